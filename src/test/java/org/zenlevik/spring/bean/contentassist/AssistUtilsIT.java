/*
 * Exercises AssistUtils against real workspace projects: the classpath URLs it collects from
 * project, library and class-folder entries, a class loader built from them, and how it reads JDT
 * type signatures. The required project exports one project and hides another, so the test can
 * check which dependencies are followed past the first project.
 */
package org.zenlevik.spring.bean.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;
import org.zenlevik.spring.bean.ProjectFixtures;

public class AssistUtilsIT {

	@Test
	public void walksTheProjectClasspath() throws Exception {
		IJavaProject shared = ProjectFixtures.create("cpShared");
		IJavaProject hidden = ProjectFixtures.create("cpHidden");
		// cpRequired exports cpShared but not cpHidden, and adds its own folder classes as a
		// library entry; that folder is created just below, before any lookup.
		IJavaProject required = ProjectFixtures.create("cpRequired",
				JavaCore.newProjectEntry(shared.getPath(), true), JavaCore.newProjectEntry(hidden.getPath(), false),
				JavaCore.newLibraryEntry(new Path("/cpRequired/classes"), null, null));
		IFolder classes = required.getProject().getFolder("classes");
		classes.create(true, true, null);
		// shop builds the project, so bin holds the compiled demo.Clock that the class loader
		// loads at the end.
		IJavaProject project = ProjectFixtures.shop("cp",
				JavaCore.newProjectEntry(required.getPath(), false), JavaCore.newProjectEntry(shared.getPath(), false));

		List<String> paths = new ArrayList<String>();
		// Each URL is turned back into a platform path so it can be compared with the locations
		// from getLocation.
		for (URL url : AssistUtils.getClasspathAsURLArray(project)) {
			paths.add(new File(url.getPath()).getPath());
		}
		// The project's own output folder comes first on the classpath.
		assertEquals(output(project), paths.get(0));
		assertTrue(paths.contains(output(required)));
		// Reached twice, walked once; beyond the first project only exported projects count.
		assertEquals(1, Collections.frequency(paths, output(shared)));
		assertFalse(paths.contains(output(hidden)));
		assertTrue(paths.stream().anyMatch(path -> path.endsWith("spring-context.jar")));
		// A class folder inside the workspace is found at its location.
		assertTrue(paths.contains(classes.getLocation().toFile().getPath()));

		ClassLoader classLoader = AssistUtils.getClassLoaderForProject(project, null);
		assertEquals("demo.Clock", classLoader.loadClass("demo.Clock").getName());
	}

	@Test
	public void resolvesTypeSignatures() throws Exception {
		IJavaProject project = ProjectFixtures.create("types");
		// A parameterized signature resolves to the raw type, List, with its argument dropped.
		assertEquals("java.util.List", AssistUtils.resolveType(project, "Ljava.util.List<Ljava.lang.String;>;").getFullyQualifiedName());
		assertEquals("demo.Clock", AssistUtils.getFullyQualifiedName("Ldemo.Clock;"));
		// A signature without a package gives back the bare simple name.
		assertEquals("Clock", AssistUtils.getFullyQualifiedName("LClock;"));
	}

	/**
	 * On-disk location of a project's bin folder, in the same form as the paths collected above.
	 */
	private static String output(IJavaProject project) {
		return project.getProject().getFolder("bin").getLocation().toFile().getPath();
	}

}
