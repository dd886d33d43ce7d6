/*
 * Delegates to BeanDefinitionWrapper.compareTo, so sorting uses the case-insensitive bean-name
 * order.
 */
package org.zenlevik.spring.bean.contentassist;

import java.util.Comparator;

public class BeanDefinitionWrapperComparator implements Comparator<BeanDefinitionWrapper> {

    public int compare(BeanDefinitionWrapper o1, BeanDefinitionWrapper o2) {
        return o1.compareTo(o2);
    }
}
