package org.zenlevik.spring.bean.contentassist;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;

/**
 * This class implements an xml bean definition reader that ignores
 * bean definition store failures in generated security context files.
 */
public class CollisionXmlBeanDefinitionReader extends XmlBeanDefinitionReader {

	public CollisionXmlBeanDefinitionReader(BeanDefinitionRegistry registry) {
		super(registry);
	}

	@Override
	public int loadBeanDefinitions(Resource resource) throws BeanDefinitionStoreException {
		try {
			return super.loadBeanDefinitions(resource);
		} catch(BeanDefinitionStoreException ex) {
			// Failures in the generated security context are skipped; all others are rethrown.
			if (resource.getFilename().endsWith("generated-security-context.xml")) {
				return 0;
			}
			throw ex;
		}
	}
	
}
