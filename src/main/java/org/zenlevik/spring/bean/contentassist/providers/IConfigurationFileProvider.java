package org.zenlevik.spring.bean.contentassist.providers;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Provides the Spring configuration files for a project.
 */
public interface IConfigurationFileProvider {

	/**
	 * Get Spring Configuration Files
	 * 
	 * @param project the project to look in
	 * @return the configuration files.
	 */
	Set<IFile> getConfigFiles(IProject project);
	
}
