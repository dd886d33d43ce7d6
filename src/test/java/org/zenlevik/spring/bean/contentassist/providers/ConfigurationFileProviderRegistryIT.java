/*
 * Checks that ConfigurationFileProviderRegistry takes config files from a project's .springBeans,
 * and that BeanRegistryCache.getRegistry given only a project loads those files. A project without
 * that file gets null rather than an empty set.
 */
package org.zenlevik.spring.bean.contentassist.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.zenlevik.spring.bean.ProjectFixtures;
import org.zenlevik.spring.bean.contentassist.BeanRegistryCache;
import org.zenlevik.spring.bean.contentassist.BeanRegistryCache.BeanRegistry;

public class ConfigurationFileProviderRegistryIT {

	@Test
	public void readsTheProjectsSpringBeansFile() throws Exception {
		IProject project = ProjectFixtures.described("described", "<bean id=\"webBean\" class=\"demo.Web\"/>");
		assertEquals(Set.of(project.getFile("config/app.xml")), ConfigurationFileProviderRegistry.getFiles(project));
		// With no file set given, the cache loads the files the providers found, here only
		// config/app.xml.
		BeanRegistry registry = BeanRegistryCache.getRegistry(project);
		assertEquals(Arrays.asList("webBean"), registry.getBeanDefinitionNames());
		assertEquals(Set.of(project.getFile("config/app.xml")), registry.getConfigFiles());

		// No provider has files for a project without .springBeans.
		assertNull(ConfigurationFileProviderRegistry.getFiles(ProjectFixtures.create("bare").getProject()));
	}

}
