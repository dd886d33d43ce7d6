/*
 * Tests BeanRegistryCache on workspace projects. It covers what a registry loaded from given
 * config files exposes and which unreadable files it skips. It also covers when a build marks a
 * registry invalid and a later query reloads it, and when a request for other files reloads a
 * registry already held.
 */
package org.zenlevik.spring.bean.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.springframework.aop.scope.ScopedProxyFactoryBean;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;
import org.zenlevik.spring.bean.ProjectFixtures;
import org.zenlevik.spring.bean.contentassist.BeanRegistryCache.BeanRegistry;

public class BeanRegistryCacheIT {

	@Test
	public void loadsBeansWithoutStartingSpring() throws Exception {
		IProject project = ProjectFixtures.shop("registry").getProject();
		IFile app = project.getFile("config/app.xml");
		// Only app.xml is passed; more.xml, with sessionClock, is reached through its import, and
		// the scanned beans through component-scan of package demo.
		BeanRegistry registry = BeanRegistryCache.getRegistry(project, Set.of(app));

		// Spring infrastructure beans and scopedTarget.sessionClock are hidden.
		assertEquals(Arrays.asList("clock", "orderRepository", "orderService", "sessionClock"), sorted(registry.getBeanDefinitionNames()));
		assertEquals(Arrays.asList("orderRepository", "orderService"), sorted(registry.getBeanDefinitionNames("ORDER")));
		assertTrue(registry.getBeanDefinitionRegistry().isAlias("timer"));
		assertEquals(Set.of(app), registry.getConfigFiles());
		// The scoped proxy adds its own class and that of the definition it wraps.
		assertEquals(Set.of("demo.Clock", "demo.OrderService", "demo.OrderRepository", ScopedProxyFactoryBean.class.getName()),
				registry.getBeanClassNames());

		// Definitions come in name order, so index 0 is clock, 1 orderRepository, 2 orderService
		// and 3 sessionClock.
		List<BeanDefinitionWrapper> beans = registry.getBeanDefinitions();
		assertEquals("clock", beans.get(0).getBeanName());
		assertNull(beans.get(0).getStereotype());
		assertEquals("demo.OrderRepository", beans.get(1).getBeanClassName());
		assertEquals(Repository.class.getName(), beans.get(1).getStereotype());
		assertEquals(Service.class.getName(), beans.get(2).getStereotype());
		// A scoped proxy answers with its target's definition.
		assertEquals("demo.Clock", beans.get(3).getBeanClassName());

		// Only the two annotated classes found by the scan count as scanned beans; a stereotype
		// name narrows them to the one Service.
		assertEquals(2, registry.getScannedBeans().size());
		assertEquals("orderService", registry.getScannedBeans(Service.class.getName()).get(0).getBeanName());

		// A target bean name given as a value attribute.
		IProject declared = ProjectFixtures.create("declaredProxy").getProject();
		IFile proxy = ProjectFixtures.write(declared, "config/app.xml", ProjectFixtures.beans("<bean id=\"clock\" class=\"demo.Clock\"/><bean id=\"sharedClock\" class=\""
				+ ScopedProxyFactoryBean.class.getName() + "\"><property name=\"targetBeanName\" value=\"clock\"/></bean>"));
		assertEquals("demo.Clock", BeanRegistryCache.getRegistry(declared, Set.of(proxy)).getBeanDefinition("sharedClock").getBeanClassName());
	}

	@Test
	public void skipsOnlyABrokenGeneratedSecurityContext() throws Exception {
		IProject project = ProjectFixtures.create("broken").getProject();
		// "<beans" is unfinished XML, so loading this file alone throws.
		IFile broken = ProjectFixtures.write(project, "config/other.xml", "<beans");
		assertThrows(BeanDefinitionStoreException.class, () -> BeanRegistryCache.getRegistry(project, Set.of(broken)));

		// The same unreadable content under the name generated-security-context.xml is skipped,
		// and the other file still loads.
		IFile security = ProjectFixtures.write(project, "config/generated-security-context.xml", "<beans");
		IFile app = ProjectFixtures.write(project, "config/app.xml", ProjectFixtures.beans("<bean id=\"clock\" class=\"demo.Clock\"/>"));
		assertEquals(Arrays.asList("clock"), BeanRegistryCache.getRegistry(project, Set.of(security, app)).getBeanDefinitionNames());
	}

	@Test
	public void invalidatesAfterABuild() throws Exception {
		IProject project = ProjectFixtures.shop("stale").getProject();
		IFile app = project.getFile("config/app.xml");
		BeanRegistry registry = BeanRegistryCache.getRegistry(project, Set.of(app));

		// A Java type that is no bean class leaves the registry valid; a bean class does not.
		ProjectFixtures.write(project, "src/demo/Other.java", "package demo; public class Other {}");
		ProjectFixtures.build();
		assertTrue(registry.isValid());
		ProjectFixtures.write(project, "src/demo/Clock.java", "package demo; public class Clock { int tick; }");
		ProjectFixtures.build();
		// demo.Clock is the class of clock and sessionClock, so changing it invalidates the
		// registry; the next query reloads it, and it is valid again.
		assertFalse(registry.isValid());
		assertTrue(registry.getBeanDefinitionNames().contains("clock"));
		assertTrue(registry.isValid());

		// A changed config file invalidates the registry too, and the reload shows the new bean
		// watch.
		ProjectFixtures.write(project, "config/app.xml", ProjectFixtures.beans("<bean id=\"watch\" class=\"demo.Clock\"/>"));
		ProjectFixtures.build();
		assertFalse(registry.isValid());
		assertTrue(registry.getBeanDefinitionNames().contains("watch"));

		// Emptying the config list in .springBeans also invalidates this registry, though it was
		// loaded from an explicit file set.
		ProjectFixtures.write(project, ".springBeans", "<beansProjectDescription/>");
		ProjectFixtures.build();
		assertFalse(registry.isValid());
	}

	@Test
	public void reloadsForAFileItDoesNotHoldOrThatIsGone() throws Exception {
		IProject project = ProjectFixtures.create("reload").getProject();
		IFile app = ProjectFixtures.write(project, "config/app.xml", ProjectFixtures.beans("<bean id=\"clock\" class=\"demo.Clock\"/>"));
		IFile extra = ProjectFixtures.write(project, "config/extra.xml", ProjectFixtures.beans("<bean id=\"extra\" class=\"demo.Clock\"/>"));
		ProjectFixtures.build();
		// Everything is built before loading, so a POST_BUILD from the writes above does not
		// invalidate the registry during the checks below.
		BeanRegistry registry = BeanRegistryCache.getRegistry(project, Set.of(app));

		// Changed without a build: a file the registry holds needs no reload.
		ProjectFixtures.write(project, "config/app.xml", ProjectFixtures.beans("<bean id=\"late\" class=\"demo.Clock\"/>"));
		assertFalse(BeanRegistryCache.getRegistry(project, Set.of(app)).getBeanDefinitionNames().contains("late"));
		// Another file reloads the registry's own files.
		BeanRegistryCache.getRegistry(project, Set.of(extra));
		// The registry held from the start now reads the changed app.xml and keeps its own file
		// set rather than taking in extra.xml.
		assertEquals(Arrays.asList("late"), registry.getBeanDefinitionNames());
		assertEquals(Set.of(app), registry.getConfigFiles());

		// Once app.xml is deleted, a request for it reloads the registry, which drops the missing
		// file and is left with an empty set.
		app.delete(true, null);
		BeanRegistryCache.getRegistry(project, Set.of(app));
		assertTrue(registry.getConfigFiles().isEmpty());
	}

	/**
	 * Copies before sorting, so the registry's own list keeps its order.
	 */
	private static List<String> sorted(List<String> names) {
		List<String> result = new ArrayList<String>(names);
		Collections.sort(result);
		return result;
	}

}
