/*
 * Checks bean name proposals from BeanNameProposalProvider: none before a project is set,
 * case-insensitive prefix matches in name order, and a switch to another project's registry.
 */
package org.zenlevik.spring.bean.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.jupiter.api.Test;
import org.zenlevik.spring.bean.ProjectFixtures;

public class BeanNameProposalProviderIT {

	@Test
	public void proposesBeanNamesOfTheProject() throws Exception {
		BeanNameProposalProvider provider = new BeanNameProposalProvider();
		// Without a project there is nothing to propose, even for an empty prefix.
		assertEquals(0, provider.getProposals("", 0).length);

		provider.setProject(ProjectFixtures.shop("assist").getProject());
		// The first 3 characters, "ORD", are the prefix and match case-insensitively. The content
		// is what remains to type: "orderRepository" without its first 3 characters is
		// "erRepository". The cursor lands at the full name length, 15.
		IContentProposal[] proposals = provider.getProposals("ORD", 3);
		assertEquals(2, proposals.length);
		assertEquals("erRepository", proposals[0].getContent());
		assertEquals("orderRepository".length(), proposals[0].getCursorPosition());
		assertEquals("orderRepository (demo.OrderRepository)", proposals[0].getLabel());
		assertEquals("orderService (demo.OrderService)", proposals[1].getLabel());

		// Another project's registry replaces the cached one.
		IProject other = ProjectFixtures.described("assistOther", "<bean id=\"orderDesk\" class=\"demo.Desk\"/>");
		provider.setProject(other);
		proposals = provider.getProposals("ord", 3);
		assertEquals(1, proposals.length);
		assertEquals("orderDesk (demo.Desk)", proposals[0].getLabel());
	}

}
