/*
 * Supplies JFace field-assist proposals of bean names for one project. getProposals lazily fetches
 * the project's BeanRegistry from BeanRegistryCache and asks it for definitions whose names start
 * with the typed text. It then wraps each definition as a proposal. The registry reference is kept
 * between calls and dropped only when setProject switches to a different project. With no project,
 * no proposals are returned.
 */
package org.zenlevik.spring.bean.contentassist;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

public class BeanNameProposalProvider implements IContentProposalProvider {
    private IProject project;
    private BeanRegistryCache.BeanRegistry registry;

    public BeanNameProposalProvider() {
        super();
    }

    public BeanNameProposalProvider(IProject project) {
        super();
        setProject(project);
    }

    public void setProject(IProject p) {
        // ObjectUtils.equals handles nulls, and setting the same project again keeps the held
        // registry.
        if (!ObjectUtils.equals(p, project)) {
            registry = null;
        }
        this.project = p;
    }

    protected IProject getProject() {
        return project;
    }

    public IContentProposal[] getProposals(String contents, int position) {
        List<IContentProposal> proposals = new ArrayList<IContentProposal>();
        if (project != null) {
            if (registry == null) {
                registry = BeanRegistryCache.getRegistry(project);
            }
            if (registry != null) {
                // The registry matches the prefix ignoring case and returns the definitions sorted
                // by name.
                for (BeanDefinitionWrapper wrapper : registry.getBeanDefinitions(contents)) {
                    proposals.add(new BeanNameContentProposal(wrapper, position));
                }
            }
        }
        return proposals.toArray(new IContentProposal[proposals.size()]);
    }

    public static class BeanNameContentProposal implements IContentProposal {

        private final BeanDefinitionWrapper wrapper;
        private final int position;

        public BeanNameContentProposal(BeanDefinitionWrapper wrapper, int position) {
            super();
            this.wrapper = wrapper;
            this.position = position;
        }

        public String getContent() {
            // Inserts only the untyped remainder: with "da" typed at position 2, "dataSource"
            // yields "taSource".
            return wrapper.getBeanName().substring(position);
        }

        public int getCursorPosition() {
            return wrapper.getBeanName().length();
        }

        public String getDescription() {
            return null;
        }

        public String getLabel() {
            // For example "dataSource (com.example.DataSource)". The class name comes from the
            // stored definition, which may belong to a targetBeanName target.
            return wrapper.getBeanName() + " (" + wrapper.getBeanDefinition().getBeanClassName() + ")";
        }

    }
}
