package org.zenlevik.spring.bean.contentassist.providers;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.NodeList;

/**
 * Provides the Spring configuration files listed in the project's <code>.springBeans</code> file,
 * where the text of each <code>config</code> element is a project-relative path.
 */
public class SpringBeansConfigurationFileProvider implements IConfigurationFileProvider {

	public Set<IFile> getConfigFiles(IProject project) {
		// A project without .springBeans, or with one that cannot be read, gets an empty set, so
		// the registry goes on to the next provider.
		Set<IFile> files = new HashSet<IFile>();
		IFile springBeans = project.getFile(".springBeans");
		if (springBeans.exists()) {
			// Try-with-resources closes the stream even when parsing fails.
			try (InputStream in = springBeans.getContents()) {
				NodeList configs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("config");
				for (int index = 0; index < configs.getLength(); index++) {
					// Each path is trimmed and resolved against the project, and the set merges
					// duplicates. A path naming a missing file still yields a handle here.
					files.add(project.getFile(configs.item(index).getTextContent().trim()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return files;
	}

}
