package org.zenlevik.spring.bean.contentassist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.zenlevik.spring.bean.contentassist.providers.ConfigurationFileProviderRegistry;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.parsing.PassThroughSourceExtractor;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * This singleton class can be used to query the spring context for bean
 * metadata.
 */
public class BeanRegistryCache implements IResourceChangeListener {

	private static BeanRegistryCache instance = null;

	private static final Map<IProject, BeanRegistry> cache = new Hashtable<IProject, BeanRegistry>();

	private BeanRegistryCache() {
		
	}

	/**
	 * Lazy creation is unsynchronized.
	 */
	public static BeanRegistryCache instance() {
		if (instance == null) {
			instance = new BeanRegistryCache();
		}
		return instance;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		final IResourceDelta delta = event.getDelta();
		final IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {

			public boolean visit(IResourceDelta delta) {
				if (delta.getResource() instanceof IFile) {
					IFile file = (IFile)delta.getResource();
					BeanRegistry registry = cache.get(file.getProject());
					if (registry != null) {
						// A classpath or .springBeans change invalidates the whole registry; other
						// files are checked one by one.
						if ((file.getName().equals(".classpath")) || (file.getName().equals(".springBeans"))) {
							registry.invalidate();
						}
						else {
							registry.invalidateForFile(file);
						}
					}
				}
				// Returning true keeps visiting child deltas.
				return true;
			}
		};

		try {
			delta.accept(visitor);
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Retrieves the bean registry (cache) for <code>project</code>. The cache
	 * will be created if it doesn't already exist and loaded with all the
	 * spring context configuration files defined for the project.
	 * 
	 * @param project
	 * @return BeanRegistry
	 */
	public static BeanRegistry getRegistry(IProject project) {
		return getRegistry(project, null);
	}

	/**
	 * Retrieves a bean registry (cache) for <code>project</code> . The cache
	 * will be created, if it doesn't already exist, and loaded with the
	 * provided spring context configuration files.
	 * 
	 * @param project
	 * @param inFiles the spring context configuration files
	 */
	public static BeanRegistry getRegistry(IProject project, Set<IFile> inFiles) {
		// A null project fails the assertion instead of being stored as a key.
		Assert.isNotNull(project);
		BeanRegistry registry = cache.get(project);
		if (registry != null) {
			// An existing registry is reused, reloading only when the given file set differs from
			// what it holds.
			registry.reloadIfNeeded(inFiles);
		} else {
			registry = new BeanRegistry(project, inFiles);
			cache.put(project, registry);
		}
		return registry;
	}

	public static class BeanRegistry {

		private XmlBeanDefinitionReader reader;
		private final IProject project;
		private Set<IFile> springConfigFiles = new HashSet<IFile>();
		private Set<String> beanClassNames = null;
		private boolean valid = true;

		private BeanRegistry(IProject project, Set<IFile> springConfigFiles) {
			this.project = project;
			load(springConfigFiles);
		}

		/**
		 * @return the <code>IProject</code> associated with this registry.
		 */
		public IProject getProject() {
			return project;
		}

		/**
		 * @return the list of configuration files associated with this
		 * registry, or an empty list if none are defined.
		 */
		public Set<IFile> getConfigFiles() {
			return Collections.unmodifiableSet(springConfigFiles);
		}

		public void invalidate() {
			// Both caches are dropped so the next reader access rebuilds the classloader and
			// reloads all definitions.
			valid = false;
			// This is a pretty good indication that the classpath has changed,
			// so we need to start paying attention again.
			this.beanClassNames = null;
			this.reader = null;
		}
		
		/**
		 * This is the method to invalidate the BeanDefinitionRegistry if a spring config file changes
		 * or if a Java class included in the registry changed. If a new java class is added with the
		 * same name of one registered in the registry, then eventually the cache needs to be reloaded.
		 * 
		 * @param file A file that has just changed within this BeanDefinitionRegistry
		 */
		public void invalidateForFile(IFile file) {
			IType type;
			// Already invalid registries skip further checks until reloaded.
			if (!isValid())
				return;
			if (springConfigFiles.contains(file)) {
				invalidate();
			}
			type = getType(file);
			if (type!=null) {
				String testName = type.getFullyQualifiedName();
				// If the type is already in the registry,
				// then invalidate. The VM needs to reload it.
				if (getBeanClassNames().contains(testName)) {
					invalidate();
					return;
				}				
			}
		}
		
		private IType getType(IFile file) {
			try {
				final IJavaElement je = JavaCore.create(file);
				if (je==null || !(je instanceof ICompilationUnit))
					return null;
				final ICompilationUnit	icu = (ICompilationUnit)je;
				return icu.findPrimaryType();
			} catch(Exception e) {
				return null;
			}
		}

		public boolean isValid() {
			return valid;
		}

		/**
		 * @param inFiles A list of all the resources that were modified.
		 */
		public void reloadIfNeeded(Set<IFile> inFiles) {
			if (inFiles!=null) {
				for (IFile f : inFiles) {
					// A known file that still exists needs no reload; any unknown or missing file
					// forces one full reload and ends the loop.
					if (springConfigFiles.contains(f) && f.exists()) {
						// If the file belongs to this project's config
						// file and it simply changed, no need to reload
						// the entire file set. The caches will get reset.
						continue;
					}
					// The file is unknown, deleted or moved, so reload.
					load();
					break;
				}
			}
		}

		/**
		 * Loads the bean factory.
		 */
		public void load() {
			// Copies the set because load clears springConfigFiles before reading the files to
			// keep.
			load(new HashSet<IFile>(springConfigFiles));
		}

		/**
		 * Loads the bean factory.
		 * @param inFiles a list of spring configuration files to be loaded.
		 */
		public void load(Set<IFile> inFiles) {
			valid = true;
			// Both caches are dropped so that the files are read into a new registry.
			this.beanClassNames = null;
			this.reader = null;
			// With no files given, the files defined for the project by the configuration
			// providers are used.
			if ((inFiles==null) || (inFiles.size()==0)) {
				inFiles = ConfigurationFileProviderRegistry.getFiles(project);
			}
			this.springConfigFiles.clear();
			if (inFiles!=null) {
				for(IFile f : inFiles) {
					// Files that no longer exist are dropped.
					if (f.exists()) this.springConfigFiles.add(f);
				}
			}
			final String[] springConfigFileNamesArray = convertToAbsolutePaths(springConfigFiles);
			getBeanDefinitionReader().loadBeanDefinitions(springConfigFileNamesArray);
		}

		// Converts the files to their raw location URIs.
		private String[] convertToAbsolutePaths(Collection<IFile> inFiles) {
			final Set<String> result = new HashSet<String>();
			for(IFile f : inFiles) {
				result.add(f.getRawLocationURI().toString());
			}
			return result.toArray(new String[result.size()]);
		}

		private XmlBeanDefinitionReader createBeanReader() {
			IJavaProject javaProject = JavaCore.create(project);
			final ClassLoader classLoader = AssistUtils.getClassLoaderForProject(javaProject,
					ClassUtils.getDefaultClassLoader());
			SimpleBeanDefinitionRegistry beanRegistry = new SimpleBeanDefinitionRegistry();
			// Definitions go into a simple registry, so beans are only described, never
			// instantiated.
			XmlBeanDefinitionReader xmlReader = new CollisionXmlBeanDefinitionReader(beanRegistry);
			xmlReader.setResourceLoader(new PathMatchingResourcePatternResolver(classLoader));
			// Keeps the raw source object on each definition, which the reader's default extractor
			// drops.
			xmlReader.setSourceExtractor(new PassThroughSourceExtractor());
			return xmlReader;
		}

		/**
		 * Provides the backing XmlBeanDefinitionReader for the project.
		 * @return
		 */
		protected XmlBeanDefinitionReader getBeanDefinitionReader() {
			if (reader == null) {
				reader = createBeanReader();
			}
			if (!isValid()) {
				// load calls back into this method; valid is set first, so the call does not
				// recurse again.
				load(); // If some bean detail changed, then just reload the whole context
			}
			return reader;
		}

		public BeanDefinitionRegistry getBeanDefinitionRegistry() {
			return getBeanDefinitionReader().getRegistry();
		}

		private boolean isSpringBeanName(String name) {
			// Names starting with these prefixes are treated as Spring infrastructure or scoped
			// proxy targets and are hidden.
			if (StringUtils.startsWithIgnoreCase(name, "org.springframework") || StringUtils.startsWithIgnoreCase(name, "scopedTarget")) {
				return true;
			}
			return false;
		}

		/**
		 * @return a Set of all class names of spring beans that are defined in
		 *         the bean definition registry. Note that we could probably
		 *         dispense with the reader and/or the registry, and use the spring
		 *         bean factory instead.
		 */
		public Set<String> getBeanClassNames() {
			if (beanClassNames == null) {
				beanClassNames = new HashSet<String>();
				String[] beanNamesArray = getBeanDefinitionRegistry().getBeanDefinitionNames();
				for (String beanName : beanNamesArray) {
					if (!isSpringBeanName(beanName)) {
						BeanDefinition beanDefinition = getBeanDefinitionReader().getRegistry().getBeanDefinition(beanName);
						if (beanDefinition != null) {
							beanClassNames.add(beanDefinition.getBeanClassName());
							// Decorated definitions also contribute the class name of the
							// definition they wrap.
							BeanDefinition odef = beanDefinition.getOriginatingBeanDefinition(); 
							if (odef!=null) {
								beanClassNames.add(odef.getBeanClassName());
							}
						}
					}
				}
			}
			return beanClassNames;
		}

		public List<String> getBeanDefinitionNames(String prefix) {
			List<String> beanNames = new ArrayList<String>();
			String[] beanNamesArray = getBeanDefinitionRegistry().getBeanDefinitionNames();
			for (String beanName : beanNamesArray) {
				if (!isSpringBeanName(beanName) && StringUtils.startsWithIgnoreCase(beanName, prefix)) {
					beanNames.add(beanName);
				}
			}
			return beanNames;
		}

		public List<String> getBeanDefinitionNames() {
			List<String> beanNames = new ArrayList<String>();
			String[] beanNamesArray = getBeanDefinitionRegistry().getBeanDefinitionNames();
			for (String beanName : beanNamesArray) {
				if (!isSpringBeanName(beanName)) {
					beanNames.add(beanName);
				}
			}
			return beanNames;
		}

		public List<BeanDefinitionWrapper> getBeanDefinitions() {
			List<BeanDefinitionWrapper> beanDefinitions = new ArrayList<BeanDefinitionWrapper>();
			List<String> beanNames = getBeanDefinitionNames();
			for (String beanName : beanNames) {
				if (isSpringBeanName(beanName))
					continue;
				BeanDefinitionWrapper beanDefinition = getBeanDefinition(beanName);
				if (beanDefinition != null) {
					beanDefinitions.add(beanDefinition);
				}
			}
			Collections.sort(beanDefinitions);
			return beanDefinitions;
		}

		public List<BeanDefinitionWrapper> getBeanDefinitions(String prefix) {
			List<BeanDefinitionWrapper> beanDefinitions = new ArrayList<BeanDefinitionWrapper>();
			List<String> beanNames = getBeanDefinitionNames();
			for (String beanName : beanNames) {
				if (isSpringBeanName(beanName))
					continue;
				if (!StringUtils.startsWithIgnoreCase(beanName, prefix))
					continue;
				BeanDefinitionWrapper beanDefinition = getBeanDefinition(beanName);
				if (beanDefinition != null) {
					beanDefinitions.add(beanDefinition);
				}
			}

			Collections.sort(beanDefinitions);
			return beanDefinitions;
		}

		public List<BeanDefinitionWrapper> getScannedBeans() {
			List<BeanDefinitionWrapper> scannedBeans = new ArrayList<BeanDefinitionWrapper>();
			List<BeanDefinitionWrapper> beanDefinitions = getBeanDefinitions();
			for (BeanDefinitionWrapper beanDefinition : beanDefinitions) {
				if (beanDefinition.getBeanDefinition() instanceof ScannedGenericBeanDefinition) {
					scannedBeans.add(beanDefinition);
				}
			}
			return scannedBeans;
		}

		public List<BeanDefinitionWrapper> getScannedBeans(String annotation) {
			return getScannedBeans(Collections.singletonList(annotation));
		}

		public List<BeanDefinitionWrapper> getScannedBeans(List<String> annotations) {
			List<BeanDefinitionWrapper> scannedBeansByAnnotation = new ArrayList<BeanDefinitionWrapper>();
			List<BeanDefinitionWrapper> scannedBeans = getScannedBeans();

			if ((annotations == null) || (annotations.size() <= 0)) {
				return scannedBeansByAnnotation;
			}

			for (BeanDefinitionWrapper bd : scannedBeans) {
				ScannedGenericBeanDefinition scannedBeanDefintion = (ScannedGenericBeanDefinition) bd.getBeanDefinition();
				for (String annotation : annotations) {
					Set<String> metaAnnotations = scannedBeanDefintion.getMetadata().getAnnotationTypes();
					// A bean matching several listed annotations is added once per match.
					if (metaAnnotations.contains(annotation)) {
						scannedBeansByAnnotation.add(bd);
					}
				}
			}
			return scannedBeansByAnnotation;
		}

		public BeanDefinitionWrapper getBeanDefinition(String beanName) {
			BeanDefinition beanDefinition = getBeanDefinitionReader().getRegistry().getBeanDefinition(beanName);
			BeanDefinitionWrapper wrapper = null;
			if (beanDefinition != null) {
				if (beanDefinition instanceof ScannedGenericBeanDefinition) {
					// Scanned beans whose name contains a dot are class references, not user bean
					// names, and are skipped.
					if (beanName.indexOf(".")!=-1) {
						// If the bean name contains a dot, then it is a class
						// reference
						return null;
					}
				}
				PropertyValue propertyValue = beanDefinition.getPropertyValues().getPropertyValue("targetBeanName");
				if (propertyValue != null) {
					// A targetBeanName property replaces the definition with that of the named
					// target while keeping the original bean name.
					Object targetBeanName = propertyValue.getValue();
					// A value attribute gives the name in a typed string holder.
					if (targetBeanName instanceof TypedStringValue) {
						targetBeanName = ((TypedStringValue) targetBeanName).getValue();
					}
					beanDefinition = getBeanDefinitionReader().getRegistry().getBeanDefinition((String) targetBeanName);
				}

				wrapper = new BeanDefinitionWrapper();
				wrapper.setBeanName(beanName);
				wrapper.setBeanDefinition(beanDefinition);
			}

			return wrapper;
		}

	}

}
