/*
 * Pairs a Spring bean definition with the name it is registered under. It orders wrappers by that
 * name, ignoring case, and reports whether the definition came from classpath scanning and, if so,
 * whether it carries @Service or @Repository. Both fields are set through setters, so compareTo
 * and getBeanClassName need them to be non-null.
 */
package org.zenlevik.spring.bean.contentassist;

import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;

public class BeanDefinitionWrapper implements Comparable<BeanDefinitionWrapper> {

    private BeanDefinition beanDefinition;
    private String beanName;

    public BeanDefinition getBeanDefinition() {
        return beanDefinition;
    }

    public void setBeanDefinition(BeanDefinition beanDefinition) {
        this.beanDefinition = beanDefinition;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    /**
     * Ignores case: "alpha" sorts before "Beta". A null name on either side throws
     * NullPointerException.
     */
    public int compareTo(BeanDefinitionWrapper compareTo) {
        return beanName.compareToIgnoreCase(compareTo.getBeanName());
    }

    public String getBeanClassName() {
        return beanDefinition.getBeanClassName();
    }

    /**
     * Returns null unless the definition is scanned and has one of the two stereotypes.
     */
    public String getStereotype() {
        if (isScanned()) {
            // The cast is guarded by the isScanned check above.
            ScannedGenericBeanDefinition scannedBeanDefintion = (ScannedGenericBeanDefinition) beanDefinition;
            
            Set<String> annotationTypes = scannedBeanDefintion.getMetadata().getAnnotationTypes();
            // If both annotations are present, the one returned depends on the set's iteration
            // order.
            for (String annotationType : annotationTypes) {
                if (Service.class.getName().equals(annotationType))
                    return annotationType;
                else if (Repository.class.getName().equals(annotationType))
                    return annotationType;
            }
        }
        return null;
    }

    public boolean isScanned() {
        return (beanDefinition instanceof ScannedGenericBeanDefinition);
    }
}
