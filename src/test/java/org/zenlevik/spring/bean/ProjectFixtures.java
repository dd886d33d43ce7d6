package org.zenlevik.spring.bean;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Java projects in the test runtime's workspace, compiled by JDT against the running JDK and the
 * bundle's own Spring jar. Auto-build is off, so only {@link #build()} compiles; the workspace still
 * sends a POST_BUILD event of its own shortly after a change, so a test that needs a registry to stay
 * valid builds its new files first.
 */
public class ProjectFixtures {

	/**
	 * A Java project with source folder <code>src</code> and output folder <code>bin</code>.
	 */
	public static IJavaProject create(String name, IClasspathEntry... moreEntries) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription workspaceDescription = workspace.getDescription();
		// This is set again on every call, so auto-build stays off for each new fixture.
		workspaceDescription.setAutoBuilding(false);
		workspace.setDescription(workspaceDescription);
		IProject project = workspace.getRoot().getProject(name);
		// Creating a project whose name already exists fails, so every test needs a project name
		// of its own.
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		project.getFolder("src").create(true, true, null);
		// toFileURL gives the bundle's jar as a file on disk, which a library classpath entry
		// needs.
		String springJar = FileLocator.toFileURL(Platform.getBundle(SpringBeanPlugin.PLUGIN_ID).getEntry("lib/spring-context.jar")).getPath();
		// The JDK comes in as jrt-fs.jar under java.home, which needs a JDK 9 or later layout.
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(Arrays.asList(
				JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newLibraryEntry(new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar"), null, null),
				JavaCore.newLibraryEntry(new Path(springJar), null, null)));
		entries.addAll(Arrays.asList(moreEntries));
		IJavaProject javaProject = JavaCore.create(project);
		// The output folder is bin, where AssistUtilsIT looks for each project's classes.
		javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), project.getFullPath().append("bin"), null);
		return javaProject;
	}

	/**
	 * A Java project whose <code>.springBeans</code> names <code>config/app.xml</code>, holding the
	 * given bean definitions, built.
	 */
	public static IProject described(String name, String beans, IClasspathEntry... moreEntries) throws Exception {
		IProject project = create(name, moreEntries).getProject();
		// Only config/app.xml is listed, so any other config file counts only when app.xml imports
		// it.
		write(project, ".springBeans", "<beansProjectDescription><configs><config>config/app.xml</config></configs></beansProjectDescription>");
		write(project, "config/app.xml", beans(beans));
		build();
		return project;
	}

	/**
	 * A built project with a <code>@Service</code>, a <code>@Repository</code> and a plain class,
	 * and a <code>config/app.xml</code> that imports <code>more.xml</code> (a scoped proxy), scans
	 * the package <code>demo</code>, names the plain class and gives it an alias.
	 */
	public static IJavaProject shop(String name, IClasspathEntry... moreEntries) throws Exception {
		// The config names classes that are written only after this first build. The second build
		// compiles them, and component scan turns the annotated classes into orderService and
		// orderRepository.
		IProject project = described(name, "<import resource=\"more.xml\"/><context:component-scan base-package=\"demo\"/>"
				+ "<bean id=\"clock\" class=\"demo.Clock\"/><alias name=\"clock\" alias=\"timer\"/>", moreEntries);
		write(project, "src/demo/OrderService.java", "package demo; @org.springframework.stereotype.Service public class OrderService {}");
		write(project, "src/demo/OrderRepository.java", "package demo; @org.springframework.stereotype.Repository public class OrderRepository {}");
		write(project, "src/demo/Clock.java", "package demo; public class Clock {}");
		// more.xml is reached only through the import in app.xml.
		write(project, "config/more.xml", beans("<bean id=\"sessionClock\" class=\"demo.Clock\" scope=\"session\"><aop:scoped-proxy/></bean>"));
		build();
		return JavaCore.create(project);
	}

	/**
	 * A Spring XML file holding <code>body</code>, with the beans, context and aop namespaces.
	 */
	public static String beans(String body) {
		// schemaLocation maps each namespace to its XSD so that Spring accepts the context and aop
		// elements.
		return "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:context=\"http://www.springframework.org/schema/context\" xmlns:aop=\"http://www.springframework.org/schema/aop\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
				+ " http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context.xsd"
				+ " http://www.springframework.org/schema/aop http://www.springframework.org/schema/aop/spring-aop.xsd\">" + body + "</beans>";
	}

	/**
	 * Creates or replaces a file, with its folders.
	 */
	public static IFile write(IProject project, String path, String contents) throws CoreException {
		IFile file = project.getFile(path);
		// Missing parent folders are created first, because a file cannot be created in a folder
		// that does not exist.
		createFolders(file.getParent());
		InputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// force writes even when the file is out of sync with the disk, and no local history
			// is kept.
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	/**
	 * The project already exists and is open, so a missing container is always a folder and the
	 * cast holds. Folders are created from the top down.
	 */
	private static void createFolders(IContainer container) throws CoreException {
		if (!container.exists()) {
			createFolders(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/**
	 * An incremental workspace build, which ends with a POST_BUILD event.
	 */
	public static void build() throws CoreException {
		// This returns once the builders have run, so the build's changes are done before the test
		// goes on.
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
	}

}
