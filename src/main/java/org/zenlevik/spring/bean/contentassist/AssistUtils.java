package org.zenlevik.spring.bean.contentassist;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * This is a utility class that provides helper methods.
 */
public class AssistUtils {

	/**
	 * Creates a classloader over the classpath of the given project.
	 * 
	 * @param javaProject
	 * @param parentClassLoader
	 * @return the classloader, or null if the classpath could not be resolved.
	 */
	public static ClassLoader getClassLoaderForProject(IJavaProject javaProject,
			ClassLoader parentClassLoader) {
		
		// Stays null when the classpath cannot be resolved, and that null is what callers receive.
		URLClassLoader classLoader = null;

		try {
			// A null project gives a null URL array here.
			classLoader = URLClassLoader.newInstance(getClasspathAsURLArray(javaProject), parentClassLoader);

		} catch (JavaModelException x) {
			x.printStackTrace();
		}
		return classLoader;
	}

	/**
	 * Provides a classpath from the given <code>IJavaProject</code> as a
	 * <code>URL</code> array.
	 * @param javaProject
	 * @return
	 * @throws JavaModelException
	 */
	public static URL[] getClasspathAsURLArray(IJavaProject javaProject) throws JavaModelException {
		// A null project yields null rather than an empty array.
		if (javaProject == null) {
			return null;
		}

		// Tracks projects already walked so that cyclic or shared project dependencies are added
		// only once.
		Set<IJavaElement> visited = new HashSet<IJavaElement>();
		List<URL> urls = new ArrayList<URL>(20);
		collectClasspathURLs(javaProject, urls, visited, true);

		return urls.toArray(new URL[urls.size()]);
	}

	/**
	 * Appends the classpath for <code>javaProject</code> to <code>urls</code>.
	 * @param javaProject
	 * @param urls
	 * @param visited
	 * @param isFirstProject
	 * @throws JavaModelException
	 */
	private static void collectClasspathURLs(IJavaProject javaProject, List<URL> urls,
			Set<IJavaElement> visited, boolean isFirstProject) throws JavaModelException {
		
		if (visited.contains(javaProject)) {
			return;
		}
		visited.add(javaProject);

		// Add the project's output folder.
		IPath outPath = javaProject.getOutputLocation().removeFirstSegments(1);
		// The output location is workspace-relative and includes the project name as its first
		// segment, which is dropped before resolving against the project.
		IFile file = javaProject.getProject().getFile(outPath);
		if (file != null) {
			// The trailing separator makes URLClassLoader treat the output location as a directory
			// rather than a jar.
			URL outputURL = createFileURL(file.getLocation().addTrailingSeparator());
			if (outputURL != null) {
				urls.add(outputURL);
			}
		}
		
		IClasspathEntry[] entries = javaProject.getResolvedClasspath(true);
		for (int i = 0; i < entries.length; i++) {
			IClasspathEntry entry = entries[i];
			switch (entry.getEntryKind()) {
			// Recursively gather required projects; beyond the root project
			// only exported ones are followed.
			case IClasspathEntry.CPE_PROJECT:
				// The root project sees all its required projects; deeper projects contribute only
				// what they export.
				if (isFirstProject || entry.isExported()) {
					IJavaProject requiredProject = getJavaProject(entry);
					collectClasspathURLs(requiredProject, urls, visited, false);
				}
				break;

			case IClasspathEntry.CPE_LIBRARY:
			case IClasspathEntry.CPE_VARIABLE:
			case IClasspathEntry.CPE_CONTAINER:
				// Entries come from the resolved classpath, so variables and containers are
				// already expanded to concrete library paths here.
				collectClasspathEntryURL(entry, urls);
				break;
			}
		}
	}

	/**
	 * Given an IClasspathEntry, converts its path to a URL and adds it to
	 * <code>urls</code>.
	 * 
	 * @param entry
	 * @param urls
	 */
	private static void collectClasspathEntryURL(IClasspathEntry entry, List<URL> urls) {
		IPath path = entry.getPath();
		// A jar or class folder inside the workspace has a workspace-relative path; its location
		// is used instead.
		IResource resource = getRoot().findMember(path);
		if (resource != null) {
			path = resource.getLocation();
		}
		URL url = createFileURL(path);
		if (url != null) {
			urls.add(url);
		}
	}

	private static URL createFileURL(IPath path) {
		URL url = null;
		try {
			// Uses the path text as a local file path; a relative or workspace path becomes
			// relative to the process working directory.
			url = new File(path.toString()).toURL();
		} catch (MalformedURLException e) {
			// Should never occur.
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Gets the java project from an <code>IClasspathEntry</code>.
	 * @param entry
	 * @return
	 */
	private static IJavaProject getJavaProject(IClasspathEntry entry) {
		// For a project entry the first path segment is the project name.
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(
				entry.getPath().segment(0));
		if (proj != null) {
			return getJavaProject(proj.getName());
		}

		return null;
	}

	public static IWorkspaceRoot getRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public static IProject getProject(String projectName) {
		return getRoot().getProject(projectName);
	}

	public static IJavaProject getJavaProject(String projectName) {
		return JavaCore.create(getProject(projectName));
	}

	/**
	 * Resolves a type signature to an <code>IType</code> within the project,
	 * using the erasure of its fully qualified name.
	 * @param javaProject The containing project.
	 * @param fullyResolvedTypeSignature The resolved type signature.
	 * @return The resolved type as an <code>IType</code>, or null if the lookup fails.
	 */
	public static IType resolveType(IJavaProject javaProject, String fullyResolvedTypeSignature) {
		String fullyQualifiedName = getFullyQualifiedName(fullyResolvedTypeSignature);
		// Erasure strips type arguments, so a signature such as List<String> is looked up as
		// java.util.List.
		fullyQualifiedName = Signature.getTypeErasure(fullyQualifiedName);
		try {
		    return javaProject.findType(fullyQualifiedName);
		}
		catch (JavaModelException e) {
		    return null;
		}
	}

	public static String getFullyQualifiedName(String typeSignature) {
		String packageName = Signature.getSignatureQualifier(typeSignature);
		String typeName = Signature.getSignatureSimpleName(typeSignature);
		// Types in the default package have an empty qualifier and are returned without a leading
		// dot.
		return "".equals(packageName) ? typeName : packageName +'.' + typeName;
	}
	
}
