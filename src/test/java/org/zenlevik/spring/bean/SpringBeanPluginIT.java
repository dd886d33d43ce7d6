/*
 * Checks that the plugin reacts to builds only while its bundle is active. A registry from a built
 * project stays valid through a config change built while the bundle is stopped. It turns invalid
 * after the same kind of change once the bundle has been started again.
 */
package org.zenlevik.spring.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.zenlevik.spring.bean.contentassist.BeanRegistryCache;

public class SpringBeanPluginIT {

	@Test
	public void listensForBuildsOnlyWhileStarted() throws Exception {
		// Loading this test class from the bundle made Eclipse activate it.
		Bundle bundle = Platform.getBundle(SpringBeanPlugin.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, SpringBeanPlugin.getDefault().getBundle());

		// The fixture has already built the project, so the registry taken next starts out valid.
		IProject project = ProjectFixtures.described("lifeCycle", "<bean id=\"clock\" class=\"demo.Clock\"/>");
		BeanRegistryCache.BeanRegistry registry = BeanRegistryCache.getRegistry(project);
		// Stopping clears the default instance, as the next assertion checks, and a build from
		// here on must not reach the registry.
		bundle.stop();
		try {
			assertNull(SpringBeanPlugin.getDefault());
			ProjectFixtures.write(project, "config/app.xml", ProjectFixtures.beans("<bean id=\"watch\" class=\"demo.Clock\"/>"));
			ProjectFixtures.build();
			assertTrue(registry.isValid());
		} finally {
			// Restarting in finally keeps the bundle active for the other tests even when an
			// assertion above fails.
			bundle.start();
		}
		assertSame(bundle, SpringBeanPlugin.getDefault().getBundle());
		ProjectFixtures.write(project, "config/app.xml", ProjectFixtures.beans("<bean id=\"timer\" class=\"demo.Clock\"/>"));
		ProjectFixtures.build();
		// After the restart, the build of a changed config file reaches the registry again and
		// marks it invalid.
		assertFalse(registry.isValid());
	}

}
