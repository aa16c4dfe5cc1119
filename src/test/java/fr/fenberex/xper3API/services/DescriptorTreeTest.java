/*
 * JUnit tests for descriptor trees and their nodes, using a dependency tree and a group tree
 * created once for the class. The node helper creates a categorical descriptor and returns the id
 * of its node in the dependency tree, not the descriptor id. The tests cover creating, renaming
 * and deleting trees, and moving and deleting nodes with their children either moved up or
 * removed. They also check inapplicable states, which a node accepts only from its parent's
 * descriptor, and group nodes, which each hold a descriptor once. One test reads Hibernate
 * statistics to check that a call on a missing node leaves no session open.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.hibernate.stat.Statistics;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.utils.Xper3Exception;

public class DescriptorTreeTest {

	static final String DB = "descriptorTreeTest";
	/**
	 * Ids of the two trees made in setup; the group tree is deleted in the last test.
	 */
	static long dependency, group;

	@BeforeClass
	public static void trees() throws Exception {
		dependency = tree("dependency");
		group = tree("group");
	}

	static long tree(String type) throws Exception {
		// The same string is used as both name and type.
		DescriptorTree tree = new DescriptorTree(type);
		tree.setType(type);
		return DescriptorTreeManagementService.create(tree, DB, "sa", "");
	}

	static long node(String descriptor) throws Exception {
		// The flags put a node into the dependency tree only; the returned value is that node's
		// id.
		long id = DescriptorManagementService.create(new CategoricalDescriptor(descriptor), true, false, DB, "sa", "");
		return DescriptorTreeManagementService.read(dependency, true, DB, "sa", "").getNodeContainingDescriptor(id).getId();
	}

	static DescriptorNode read(long node) throws Exception {
		return DescriptorNodeManagementService.read(node, true, true, true, DB, "sa", "");
	}

	@Test
	public void treesAreCreatedReadRenamedAndDeleted() throws Exception {
		long id = tree("other");
		DescriptorTree renamed = new DescriptorTree("renamed");
		DescriptorTreeManagementService.updateBasicTypeAttributs(id, renamed, DB, "sa", "");
		assertEquals("renamed", DescriptorTreeManagementService.read(id, false, DB, "sa", "").getName());
		// Looking up by the string "other" still finds the tree after it was renamed "renamed", so
		// this lookup matches the type set at creation.
		assertEquals(id, DescriptorTreeManagementService.read("other", false, DB, "sa", "").getId());
		assertNull(DescriptorTreeManagementService.read("none", false, DB, "sa", ""));
		assertTrue(DescriptorTreeManagementService.readAll(true, DB, "sa", "").stream().anyMatch(t -> t.getId() == id));
		DescriptorNode groupNode = new DescriptorNode();
		groupNode.setDescriptorTree(DescriptorTreeManagementService.read(id, false, DB, "sa", ""));
		long nodeId = DescriptorNodeManagementService.create(groupNode, DB, "sa", "");
		// Deleting the tree also deletes the node created in it.
		DescriptorTreeManagementService.delete(id, DB, "sa", "");
		assertNull(DescriptorTreeManagementService.read(id, false, DB, "sa", ""));
		assertNull(DescriptorNodeManagementService.read(nodeId, false, false, false, DB, "sa", ""));
	}

	@Test
	public void nodeDeletionRehangsOrDropsTheChildren() throws Exception {
		long top = node("top"), middle = node("middle"), first = node("first"), second = node("second");
		// Builds top, then middle, then first and second as the two children of middle.
		DescriptorNodeManagementService.updateChildNode(top, middle, DB, "sa", "");
		DescriptorNodeManagementService.updateChildNode(middle, first, DB, "sa", "");
		DescriptorNodeManagementService.updateChildNode(middle, second, DB, "sa", "");
		assertEquals(2, read(middle).getChildNodes().size());
		long plain = StateManagementService.create("plain", read(middle).getDescriptor().getId(), DB, "sa", "");
		// The inapplicable state belongs to middle's descriptor, so it must go when first is moved
		// under top.
		DescriptorNodeManagementService.addInapplicableState(first, plain, DB, "sa", "");
		// With false, first and second move up to top, giving top two children.
		DescriptorNodeManagementService.delete(middle, false, DB, "sa", "");
		assertNull(DescriptorNodeManagementService.read(middle, false, false, false, DB, "sa", ""));
		assertEquals(top, read(first).getParentNode().getId());
		assertEquals(0, read(first).getInapplicableStates().size());
		assertEquals(2, read(top).getChildNodes().size());
		// Top was a root, so its children become roots when it is deleted.
		DescriptorNodeManagementService.delete(top, false, DB, "sa", "");
		assertNull(read(second).getParentNode());
		DescriptorNodeManagementService.updateChildNode(first, second, DB, "sa", "");
		// With true, the child node second is deleted with first.
		DescriptorNodeManagementService.delete(first, true, DB, "sa", "");
		assertNull(DescriptorNodeManagementService.read(second, false, false, false, DB, "sa", ""));
		assertEquals(0, DescriptorNodeManagementService.readAll(true, DB, "sa", "").stream().filter(n -> n.getId() == top || n.getId() == first).count());
	}

	@Test
	public void inapplicableStatesComeOnlyFromTheParentDescriptor() throws Exception {
		long parent = node("leaf"), child = node("leaflet");
		long leaf = read(parent).getDescriptor().getId();
		long simple = StateManagementService.create("simple", leaf, DB, "sa", "");
		long other = StateManagementService.create("other", read(child).getDescriptor().getId(), DB, "sa", "");
		// Before the move, child has no parent, so the check with parent is false and the check
		// with null is true; it is also false for an unknown id such as -1.
		assertFalse(DescriptorNodeManagementService.checkDescriptorHasParentNode(child, parent, null, DB, "sa", ""));
		assertTrue(DescriptorNodeManagementService.checkDescriptorHasParentNode(child, null, null, DB, "sa", ""));
		DescriptorNodeManagementService.changeParentNode(child, parent, null, DB, "sa", "");
		assertTrue(DescriptorNodeManagementService.checkDescriptorHasParentNode(child, parent, null, DB, "sa", ""));
		assertFalse(DescriptorNodeManagementService.checkDescriptorHasParentNode(child, child, null, DB, "sa", ""));
		assertFalse(DescriptorNodeManagementService.checkDescriptorHasParentNode(-1L, null, null, DB, "sa", ""));
		assertTrue(DescriptorNodeManagementService.checkParentDescriptorIsCategoricalType(parent, DB, "sa", ""));
		assertFalse(DescriptorNodeManagementService.checkDescriptorIsCalculatedType(child, parent, DB, "sa", ""));
		// Only simple, a state of the parent's descriptor, is kept; other belongs to child's own
		// descriptor and is dropped without an exception.
		DescriptorNodeManagementService.addInapplicableState(child, simple, DB, "sa", "");
		DescriptorNodeManagementService.addInapplicableState(child, other, DB, "sa", "");
		assertEquals("[simple]", read(child).getInapplicableStates().toString());
		DescriptorNodeManagementService.removeInapplicableState(child, simple, DB, "sa", "");
		assertEquals(0, read(child).getInapplicableStates().size());
		long calculated = DescriptorManagementService.create(new CalculatedDescriptor("leafy"), true, false, DB, "sa", "");
		long calculatedNode = DescriptorTreeManagementService.read(dependency, true, DB, "sa", "").getNodeContainingDescriptor(calculated).getId();
		assertTrue(DescriptorNodeManagementService.checkDescriptorIsCalculatedType(calculatedNode, parent, DB, "sa", ""));
		// A null new parent with the old parent given makes child a root and leaves the parent
		// with no children.
		DescriptorNodeManagementService.changeParentNode(child, null, parent, DB, "sa", "");
		assertNull(read(child).getParentNode());
		assertEquals(0, read(parent).getChildNodes().size());
	}

	@Test
	public void nodeUnderAGroupIsApplicable() {
		DescriptorNode groupNode = new DescriptorNode();
		groupNode.setName("flowers");
		DescriptorNode node = new DescriptorNode(new CategoricalDescriptor("petal"));
		groupNode.addChildNode(node);
		assertFalse(DescriptorTree.isInapplicableRecursive(node, new Item("rose")));
	}

	@Test
	public void aNodeWithoutDescriptorIsNeitherCalculatedNorCategorical() throws Exception {
		// A group node with no descriptor is reported as neither calculated nor categorical.
		long groupNode = DescriptorNodeManagementService.createGroupNode(new DescriptorNode(), DB, "sa", "");
		assertFalse(DescriptorNodeManagementService.checkDescriptorIsCalculatedType(groupNode, groupNode, DB, "sa", ""));
		assertFalse(DescriptorNodeManagementService.checkParentDescriptorIsCategoricalType(groupNode, DB, "sa", ""));
	}

	@Test
	public void movingAMissingNodeClosesItsSession() throws Exception {
		Statistics statistics = SessionFactoryManager.getInstance().getSessionFactory(DB, "sa", "").getStatistics();
		statistics.setStatisticsEnabled(true);
		// Open sessions counted before and after; equal numbers show the call on missing node -1
		// closed the session it opened.
		long open = statistics.getSessionOpenCount() - statistics.getSessionCloseCount();
		DescriptorNodeManagementService.changeParentNode(-1L, null, null, DB, "sa", "");
		assertEquals(open, statistics.getSessionOpenCount() - statistics.getSessionCloseCount());
	}

	@Test
	public void groupNodesHoldDescriptorsOnce() throws Exception {
		DescriptorNode groupNode = new DescriptorNode();
		groupNode.setName("fruits");
		long node = DescriptorNodeManagementService.createGroupNode(groupNode, DB, "sa", "");
		// A group node is created in the group tree.
		assertEquals(group, read(node).getDescriptorTree().getId());
		DescriptorNode renamed = new DescriptorNode();
		renamed.setName("fruit group");
		renamed.setDetail("about fruits");
		DescriptorNodeManagementService.updateBasicTypeAttributs(node, renamed, DB, "sa", "");
		assertEquals("fruit group", read(node).getName());
		long fruit = DescriptorManagementService.create(new CategoricalDescriptor("fruit"), false, true, DB, "sa", "");
		DescriptorNodeManagementService.addDescriptorIntoGroup(fruit, node, DB, "sa", "");
		try {
			// Adding the same descriptor twice to one group throws "descriptor_already_in_group".
			DescriptorNodeManagementService.addDescriptorIntoGroup(fruit, node, DB, "sa", "");
			fail();
		} catch (Xper3Exception e) {
			assertEquals("descriptor_already_in_group", e.getExceptionType());
		}
		assertEquals(fruit, read(node).getChildNodes().get(0).getDescriptor().getId());
		DescriptorNodeManagementService.removeDescriptorFromGroup(fruit, node, DB, "sa", "");
		assertEquals(0, read(node).getChildNodes().size());
		// After removal from the group node, the descriptor still has its own node in the group
		// tree.
		assertEquals("fruit", DescriptorManagementService.read(fruit, false, DB, "sa", "").getDescriptorNodeInGroupTree().getDescriptor().getName());
		// Deleting the group tree removes that node and the group node.
		DescriptorTreeManagementService.delete(group, DB, "sa", "");
		assertNull(DescriptorManagementService.read(fruit, false, DB, "sa", "").getDescriptorNodeInGroupTree());
		assertNull(DescriptorNodeManagementService.read(node, false, false, false, DB, "sa", ""));
	}
}
