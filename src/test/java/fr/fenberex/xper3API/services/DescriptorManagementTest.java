/*
 * JUnit tests that drive the descriptor services against one shared database, checking creation,
 * counting, update, deletion, copying and merging of descriptors. The class setup makes a
 * "dependency" tree, a "group" tree and a single item, oak, before any test runs. The helpers
 * create categorical descriptors with states and quantitative descriptors whose min and max are
 * written into oak's measure. They also re-read trees and description elements from the database
 * after each service call. Every test adds rows to the same database in no fixed order, so counts
 * are compared as before-and-after differences, not absolute values.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.utils.Xper3Exception;

public class DescriptorManagementTest {

	/**
	 * Database name passed with every service call in this class; each test class shown here uses
	 * its own name.
	 */
	static final String DB = "descriptorManagementTest";
	/**
	 * Id of the only item this class creates; tests check that new descriptors gain a description
	 * element in this item.
	 */
	static long oak;

	@BeforeClass
	public static void trees() throws Exception {
		// Both tree types must exist before any descriptor is made, since the helpers and tests
		// later find descriptor nodes by looking up these trees by type.
		for (String type : new String[] {"dependency", "group"}) {
			DescriptorTree tree = new DescriptorTree(type);
			tree.setType(type);
			DescriptorTreeManagementService.create(tree, DB, "sa", "");
		}
		// The item is made after the trees; later descriptor creation adds an element to it, which
		// the quantitative helper depends on.
		oak = ItemManagementService.create(new Item("oak"), false, DB, "sa", "");
	}

	/**
	 * Reads the tree again from the database on each call, so assertions see the effect of earlier
	 * service calls rather than an old object.
	 */
	static DescriptorTree tree(String type) throws Exception {
		return DescriptorTreeManagementService.read(type, true, DB, "sa", "");
	}

	/**
	 * Delegates to DescriptorDescriptionTest's helper with this class's database; the delete tests
	 * expect it to give null once the descriptor is gone.
	 */
	static DescriptionElementState element(long item, long descriptor) throws Exception {
		return DescriptorDescriptionTest.element(DB, item, descriptor);
	}

	/**
	 * Both flags are true, which the first test shows places a node in both trees and an element
	 * in oak. States are created in argument order, so index 0 in stateId is the first name given
	 * here.
	 */
	static long categorical(String name, String... states) throws Exception {
		long id = DescriptorManagementService.create(new CategoricalDescriptor(name), true, true, DB, "sa", "");
		for (String state : states) {
			StateManagementService.create(state, id, DB, "sa", "");
		}
		return id;
	}

	static long stateId(long descriptor, int index) throws Exception {
		// The cast fails for a descriptor that is not categorical; the index follows the order in
		// which the states were created.
		return ((CategoricalDescriptor) DescriptorManagementService.read(descriptor, false, DB, "sa", "")).getStates().get(index).getId();
	}

	/**
	 * Min and max may be null, as "width" and "bark age" use. Creation must already have given oak
	 * an element for this descriptor, since its measure id is taken from that element.
	 */
	static long quantitative(String name, Double min, Double max) throws Exception {
		long id = DescriptorManagementService.create(new QuantitativeDescriptor(name), true, true, DB, "sa", "");
		QuantitativeMeasure measure = new QuantitativeMeasure();
		measure.setMin(min);
		measure.setMax(max);
		QuantitativeMeasureManagementService.updateBasicTypeAttributs(element(oak, id).getQuantitativeMeasure().getId(), measure, DB, "sa", "");
		return id;
	}

	@Test
	public void createPutsNodesInBothTreesAndAnElementInEveryItem() throws Exception {
		// With both flags true, the new descriptor gets a node in each tree and a quantitative
		// measure in oak's element.
		long id = DescriptorManagementService.create(new QuantitativeDescriptor("height"), true, true, DB, "sa", "");
		assertNotNull(tree("dependency").getNodeContainingDescriptor(id));
		assertNotNull(tree("group").getNodeContainingDescriptor(id));
		assertNotNull(element(oak, id).getQuantitativeMeasure());
		long parent = tree("dependency").getNodeContainingDescriptor(id).getId();
		// The child goes only into the dependency tree, under the given node, so the group lookup
		// below returns null while oak still gets an element.
		long child = DescriptorManagementService.createAndMoveInDependencyDescriptorTree(new CategoricalDescriptor("height detail"), false, parent, DB, "sa", "");
		assertEquals(parent, tree("dependency").getNodeContainingDescriptor(child).getParentNode().getId());
		assertNull(tree("group").getNodeContainingDescriptor(child));
		assertNotNull(element(oak, child));
	}

	@Test
	public void readsCountsAndUpdates() throws Exception {
		// Taken as a baseline because other tests may already have added descriptors; adding one
		// must raise both count and readAll by exactly one.
		long before = DescriptorManagementService.count(DB, "sa", "");
		long id = quantitative("width", null, null);
		assertEquals(before + 1, DescriptorManagementService.count(DB, "sa", ""));
		assertEquals(before + 1, DescriptorManagementService.readAll(false, DB, "sa", "").size());
		QuantitativeDescriptor modified = new QuantitativeDescriptor("breadth");
		modified.setMeasurementUnit("cm");
		modified.setGlobalWeight(5);
		DescriptorManagementService.updateBasicTypeAttributs(id, modified, DB, "sa", "");
		// Read by the new name "breadth" must return the same id, showing the update renamed the
		// stored row instead of creating another.
		QuantitativeDescriptor read = (QuantitativeDescriptor) DescriptorManagementService.read("breadth", true, DB, "sa", "");
		assertEquals(id, read.getId());
		assertEquals("cm", read.getMeasurementUnit());
		assertEquals(5, DescriptorManagementService.read(id, false, DB, "sa", "").getGlobalWeight());
	}

	@Test
	public void deleteRemovesElementsAndNodesAndRehangsChildren() throws Exception {
		long parent = categorical("leaf", "simple", "compound");
		long id = categorical("leaflet", "few", "many");
		// Builds three levels: leaf is the parent, leaflet sits in the middle, and leaflet length
		// is the child that must survive the middle's deletion.
		long child = quantitative("leaflet length", 1.0, 2.0);
		DescriptorTree dependency = tree("dependency");
		long parentNode = dependency.getNodeContainingDescriptor(parent).getId();
		// Hangs leaflet under leaf, then leaflet length under leaflet, in the dependency tree.
		DescriptorNodeManagementService.changeParentNode(dependency.getNodeContainingDescriptor(id).getId(), parentNode, null, DB, "sa", "");
		DescriptorNodeManagementService.changeParentNode(dependency.getNodeContainingDescriptor(child).getId(), dependency.getNodeContainingDescriptor(id).getId(), null, DB, "sa", "");
		DescriptorNode named = new DescriptorNode();
		named.setName("leaves");
		// A named group node in the group tree; leaflet and then leaflet length are hung under it
		// the same way as in the dependency tree.
		long groupNode = DescriptorNodeManagementService.createGroupNode(named, DB, "sa", "");
		DescriptorTree group = tree("group");
		DescriptorNodeManagementService.changeParentNode(group.getNodeContainingDescriptor(id).getId(), groupNode, null, DB, "sa", "");
		DescriptorNodeManagementService.changeParentNode(group.getNodeContainingDescriptor(child).getId(), group.getNodeContainingDescriptor(id).getId(), null, DB, "sa", "");
		// Selects leaflet's first state for oak, so the element to be removed holds a state.
		DescriptionElementStateManagementService.addState(element(oak, id).getId(), stateId(id, 0), DB, "sa", "");
		// Baseline count; deleting leaflet must remove exactly one element, oak's, since oak is
		// the only item made here.
		long elements = DescriptionElementStateManagementService.count(DB, "sa", "");

		// With false, the child of the deleted node is moved up to the deleted node's parent in
		// each tree, as the last two asserts check.
		DescriptorManagementService.delete(id, false, DB, "sa", "");
		assertNull(DescriptorManagementService.read(id, false, DB, "sa", ""));
		assertNull(element(oak, id));
		assertEquals(elements - 1, DescriptionElementStateManagementService.count(DB, "sa", ""));
		assertNull(tree("dependency").getNodeContainingDescriptor(id));
		assertNull(tree("group").getNodeContainingDescriptor(id));
		assertEquals(parentNode, tree("dependency").getNodeContainingDescriptor(child).getParentNode().getId());
		assertEquals(groupNode, tree("group").getNodeContainingDescriptor(child).getParentNode().getId());
	}

	@Test
	public void deleteWithChildNodesKeepsTheChildDescriptors() throws Exception {
		// Three stateless descriptors that will form the chain crown, crown shape, crown width.
		long d = categorical("crown"), e = categorical("crown shape"), f = categorical("crown width");
		DescriptorNodeManagementService.changeParentNode(tree("dependency").getNodeContainingDescriptor(e).getId(), tree("dependency").getNodeContainingDescriptor(d).getId(), null, DB, "sa", "");
		DescriptorNodeManagementService.changeParentNode(tree("dependency").getNodeContainingDescriptor(f).getId(), tree("dependency").getNodeContainingDescriptor(e).getId(), null, DB, "sa", "");
		// With true, the child node is removed along with the node: crown width loses its tree
		// node, and crown is left with no children, yet the crown width descriptor itself is still
		// readable.
		DescriptorManagementService.delete(e, true, DB, "sa", "");
		assertNull(tree("dependency").getNodeContainingDescriptor(f));
		assertEquals(0, tree("dependency").getNodeContainingDescriptor(d).getChildNodes().size());
		assertNotNull(DescriptorManagementService.read(f, false, DB, "sa", ""));
	}

	@Test
	public void deleteListRemovesEveryDescriptor() throws Exception {
		long first = categorical("bark", "smooth");
		long second = quantitative("bark thickness", 1.0, 3.0);
		long third = quantitative("bark age", null, null);
		// Gives oak the state "smooth" on bark, so deleting bark has an element state to remove.
		DescriptionElementStateManagementService.addState(element(oak, first).getId(), stateId(first, 0), DB, "sa", "");
		long thirdNode = tree("dependency").getNodeContainingDescriptor(third).getId();
		// Puts bark age under bark and marks bark's "smooth" as inapplicable for it; both links
		// point at a descriptor about to be deleted.
		DescriptorNodeManagementService.changeParentNode(thirdNode, tree("dependency").getNodeContainingDescriptor(first).getId(), null, DB, "sa", "");
		DescriptorNodeManagementService.addInapplicableState(thirdNode, stateId(first, 0), DB, "sa", "");
		// After the two deletes, bark age's node has no parent because bark's node was a root, and
		// its inapplicable state is gone because that state belonged to bark.
		DescriptorManagementService.deleteList(new long[] {first, second}, false, DB, "sa", "");
		DescriptorNode node = DescriptorNodeManagementService.read(thirdNode, false, true, false, DB, "sa", "");
		assertNull(node.getParentNode());
		assertEquals(0, node.getInapplicableStates().size());
		for (long id : new long[] {first, second}) {
			assertNull(DescriptorManagementService.read(id, false, DB, "sa", ""));
			assertNull(element(oak, id));
			assertNull(tree("dependency").getNodeContainingDescriptor(id));
		}
	}

	@Test
	public void daoDeleteByIdCommitsTheDescriptor() throws Exception {
		long id = quantitative("root depth", 1.0, 2.0);
		// Calls the DAO directly with this database's session factory; a later read through the
		// service finding nothing shows the delete was committed.
		DescriptorDao.delete(SessionFactoryManager.getInstance().getSessionFactory(DB, "sa", ""), id);
		assertNull(DescriptorManagementService.read(id, false, DB, "sa", ""));
	}

	@Test
	public void copyKeepsStatesAndDependencyParent() throws Exception {
		long parent = categorical("petal", "free", "fused");
		long id = categorical("petal colour", "red", "blue");
		DescriptorTree dependency = tree("dependency");
		long parentNode = dependency.getNodeContainingDescriptor(parent).getId();
		DescriptorNodeManagementService.changeParentNode(dependency.getNodeContainingDescriptor(id).getId(), parentNode, null, DB, "sa", "");
		// The copy gets the new name; the asserts show it keeps the state names in order and the
		// same dependency parent, and gets a group node and an element in oak.
		long copy = DescriptorManagementService.copyDescriptor(id, "sepal colour", true, true, DB, "sa", "");
		assertEquals("[red, blue]", ((CategoricalDescriptor) DescriptorManagementService.read(copy, false, DB, "sa", "")).getStates().toString());
		assertEquals(parentNode, tree("dependency").getNodeContainingDescriptor(copy).getParentNode().getId());
		assertNotNull(tree("group").getNodeContainingDescriptor(copy));
		assertNotNull(element(oak, copy));
	}

	@Test
	public void mergeUnitesStatesAndWidensMeasures() throws Exception {
		// Both descriptors have a state named brown; oak selects green on the first and grey on
		// the second.
		long first = categorical("stem colour", "green", "brown");
		long second = categorical("twig colour", "brown", "grey");
		DescriptionElementStateManagementService.addState(element(oak, first).getId(), stateId(first, 0), DB, "sa", "");
		DescriptionElementStateManagementService.addState(element(oak, second).getId(), stateId(second, 1), DB, "sa", "");
		long merged = DescriptorManagementService.mergeDescriptor(new long[] {first, second}, "stem and twig colour", true, true, DB, "sa", "");
		// The merged element holds the union of oak's selected states, in the order the
		// descriptors were given.
		assertEquals("[green, grey]", element(oak, merged).getStates().toString());
		assertNotNull(tree("dependency").getNodeContainingDescriptor(merged));
		// Two states plus two states give four, so the two states named brown are kept as separate
		// states rather than joined.
		assertEquals(4, ((CategoricalDescriptor) DescriptorManagementService.read(merged, false, DB, "sa", "")).getStates().size());

		long low = quantitative("stem length", 2.0, 8.0);
		long high = quantitative("twig length", 5.0, 12.0);
		// The ranges are 2 to 8 and 5 to 12; the merged measure takes the smaller min, 2, and the
		// larger max, 12.
		merged = DescriptorManagementService.mergeDescriptor(new long[] {low, high}, "stem and twig length", false, false, DB, "sa", "");
		QuantitativeMeasure measure = element(oak, merged).getQuantitativeMeasure();
		assertEquals(2.0, measure.getMin(), 0);
		assertEquals(12.0, measure.getMax(), 0);
		// This overload takes one more flag; with it false the merged descriptor is still
		// quantitative, but oak gets no element for it.
		long bare = DescriptorManagementService.mergeDescriptor(new long[] {low, high}, "bare length", false, false, false, DB, "sa", "");
		assertTrue(DescriptorManagementService.read(bare, false, DB, "sa", "") instanceof QuantitativeDescriptor);
		assertNull(element(oak, bare));
		try {
			DescriptorManagementService.mergeDescriptor(new long[] {first, low}, "mixed", false, false, DB, "sa", "");
			// Reached only if no exception was thrown; AssertionError is not an Xper3Exception, so
			// the catch below does not swallow it.
			throw new AssertionError();
		} catch (Xper3Exception e) {
			assertEquals("merge_categorical_and_quantitative_descriptor", e.getExceptionType());
		}
	}
}
