/*
 * Collects configuration-file providers contributed to an Eclipse extension point, orders them by
 * descending priority, and asks them in turn for a project's Spring configuration files. A lazily
 * created singleton reads the extension registry once in its constructor, instantiating each
 * contributed class and wrapping it with its parsed priority in a sorted set. getFiles walks that
 * set and returns the first non-empty result, or null when no provider answers or one throws.
 */
package org.zenlevik.spring.bean.contentassist.providers;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.springframework.util.Assert;

public class ConfigurationFileProviderRegistry {
	public static final String EXTENSION_POINT = "org.zenlevik.spring.bean.configurationFileProvider";

	private class ProviderEntry implements Comparable<ProviderEntry> {
		private final IConfigurationFileProvider provider;
		private final int priority;

		public ProviderEntry(IConfigurationFileProvider provider, int priority) {
			Assert.notNull(provider);
			this.provider = provider;
			this.priority = priority;
		}

		public IConfigurationFileProvider getProvider() {
			return provider;
		}

		/**
		 * Subtracting this priority from the other's reverses natural order, so priority 10 sorts
		 * before 5; ties fall back to provider class name, so two providers of one class and
		 * priority compare equal and the TreeSet keeps only the first added.
		 */
		public int compareTo(ProviderEntry o) {
			// reverse - highest number means first
			int result = o.priority - priority;
			if (result == 0) {
				// sort by name if priority is the same
				result = provider.getClass().getName().compareTo(o.provider.getClass().getName());
			}
			return result;
		}

		@Override
		public int hashCode() {
			return provider.hashCode() + priority;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ProviderEntry) {
				ProviderEntry e = (ProviderEntry) o;
				if (e.priority == priority && e.provider == provider) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Built on the first call to instance(), which is synchronized so concurrent first callers
	 * create only one registry.
	 */
	private static ConfigurationFileProviderRegistry instance = null;

	private Set<ProviderEntry> entries = new TreeSet<ProviderEntry>();

	private ConfigurationFileProviderRegistry() {
		load();
	}

	public static Set<IFile> getFiles(IProject project) {
		try {
			Set<IFile> files = null;
			Iterator<ProviderEntry> iterator = getEntries().iterator();
			// first provider (by priority) returning a non-empty set wins
			while (iterator.hasNext()) {
				ProviderEntry entry = iterator.next();
				files = entry.getProvider().getConfigFiles(project);
				if(files != null && files.size()>0){
					return files;
				}
			}
			return null;
		} catch (Exception e) {
			// An exception from any provider ends the whole search and yields null instead of
			// trying lower-priority providers.
			e.printStackTrace();
			return null;
		}
	}

	private static Set<ProviderEntry> getEntries() {
		return instance().entries;
	}

	private synchronized static ConfigurationFileProviderRegistry instance() {
		if (instance == null) {
			instance = new ConfigurationFileProviderRegistry();
		}
		return instance;
	}

	private void load() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(EXTENSION_POINT);
		if (extensionPoint != null) {
			IExtension[] extensions = extensionPoint.getExtensions();
			if (extensions != null && extensions.length > 0) {
				for (int index = 0; index < extensions.length; index++) {
					loadProviders(extensions[index].getConfigurationElements());
				}
			} else {
				return;
			}
		}
	}

	private void loadProviders(IConfigurationElement[] elements) {
		for (IConfigurationElement element : elements) {
			int priority = getPriority(element.getAttribute("priority"));
			String providerClassName = element.getAttribute("class");
			// Elements without a class attribute are skipped; a class that fails to load or cast
			// is printed and skipped so the remaining providers still register.
			if(!StringUtils.isBlank(providerClassName)){
				try {
					IConfigurationFileProvider provider = (IConfigurationFileProvider) element.createExecutableExtension("class");
					ProviderEntry entry = new ProviderEntry(provider, priority);
					entries.add(entry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private int getPriority(String val) {
		int result = 0;
		try {
			// A missing or non-numeric priority makes parseInt throw, leaving the default 0; "7"
			// gives 7.
			result = Integer.parseInt(val);
		} catch (Exception e) {
			// default
		}
		return result;
	}

}
