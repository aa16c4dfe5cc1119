/*
 * JUnit tests for states of categorical descriptors and for calculated states, run against one
 * database with a dependency tree and the item oak made once. They check that a state name cannot
 * repeat within a descriptor, that a quantitative descriptor takes no state, and that a descriptor
 * stops at 36 states. Deleting a state is checked to remove every link to it: oak's element, a
 * node's inapplicable list, and any calculated state that tests it. The calculated-state link is
 * written straight through a Hibernate session and committed before the service calls read it.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CategoricalCalculatedStateElement;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

public class DescriptorStateTest {

	static final String DB = "descriptorStateTest";
	static long oak;

	@BeforeClass
	public static void base() throws Exception {
		DescriptorTree tree = new DescriptorTree("dependency");
		tree.setType("dependency");
		DescriptorTreeManagementService.create(tree, DB, "sa", "");
		oak = ItemManagementService.create(new Item("oak"), false, DB, "sa", "");
	}

	/**
	 * Expects the create call to throw an Xper3Exception of the given type; fail throws an
	 * AssertionError, which this catch does not take.
	 */
	static void refused(String type, String name, long descriptor) throws Exception {
		try {
			StateManagementService.create(name, descriptor, DB, "sa", "");
			fail();
		} catch (Xper3Exception e) {
			assertEquals(type, e.getExceptionType());
		}
	}

	@Test
	public void createReadUpdateAndRefusals() throws Exception {
		long colour = DescriptorManagementService.create(new CategoricalDescriptor("colour"), false, false, DB, "sa", "");
		long red = StateManagementService.create("red", colour, DB, "sa", "");
		StateManagementService.create("blue", colour, DB, "sa", "");
		// A second "red" in the same descriptor is refused as a duplicate.
		refused(Xper3Exception.DUPLICATE_ELEMENT_TYPE, "red", colour);
		// Adding a state to a quantitative descriptor gives -1 instead of throwing.
		assertEquals(-1, StateManagementService.create("tall", DescriptorManagementService.create(new QuantitativeDescriptor("height"), false, false, DB, "sa", ""), DB, "sa", ""));
		StateManagementService.updateBasicTypeAttributs(red, new State("crimson"), DB, "sa", "");
		assertEquals("crimson", StateManagementService.read(red, false, DB, "sa", "").getName());
		try {
			// Renaming to "blue", which the descriptor already has, must throw, and the catch
			// checks the stored name is still "crimson".
			StateManagementService.updateBasicTypeAttributs(red, new State("blue"), DB, "sa", "");
			fail();
		} catch (Xper3Exception e) {
			assertEquals("crimson", StateManagementService.read(red, false, DB, "sa", "").getName());
		}
		// Adds 34 states, for 2 to 35, which with red and blue brings the descriptor to 36.
		for (int i = 2; i < 36; i++) {
			StateManagementService.create("shade " + i, colour, DB, "sa", "");
		}
		// A 37th state is refused, and the count below stays at 36.
		refused("out_of_number", "one more", colour);
		assertEquals(36, ((CategoricalDescriptor) DescriptorManagementService.read(colour, false, DB, "sa", "")).getStates().size());
		assertEquals(34, StateManagementService.readAll(DB, true, "sa", "").stream().filter(s -> s.getName().startsWith("shade")).count());
	}

	@Test
	public void deleteDropsItsLinksAndTheCalculatedStatesTestingIt() throws Exception {
		long shape = DescriptorManagementService.create(new CategoricalDescriptor("shape"), true, false, DB, "sa", "");
		long round = StateManagementService.create("round", shape, DB, "sa", "");
		long size = DescriptorManagementService.create(new CategoricalDescriptor("size"), true, false, DB, "sa", "");
		DescriptorTree tree = DescriptorTreeManagementService.read("dependency", true, DB, "sa", "");
		long sizeNode = tree.getNodeContainingDescriptor(size).getId();
		// Puts size under shape and marks round as inapplicable for it, then selects round in
		// oak's shape element; each link must disappear when round is deleted.
		DescriptorNodeManagementService.changeParentNode(sizeNode, tree.getNodeContainingDescriptor(shape).getId(), null, DB, "sa", "");
		DescriptorNodeManagementService.addInapplicableState(sizeNode, round, DB, "sa", "");
		long element = ItemManagementService.read(oak, false, true, DB, "sa", "").getDescriptionElement(shape).getId();
		DescriptionElementStateManagementService.addState(element, round, DB, "sa", "");

		long calculated = DescriptorManagementService.create(new CalculatedDescriptor("roundish"), false, false, DB, "sa", "");
		long yes = CalculatedStateManagementService.create("yes", calculated, DB, "sa", "");
		long no = CalculatedStateManagementService.create("no", calculated, DB, "sa", "");
		// Writes the calculated-state element directly through a session, then commits and closes
		// it so the service reads that follow, in their own sessions, see the link.
		Session session = SessionFactoryManager.getInstance().getSessionFactory(DB, "sa", "").openSession();
		session.beginTransaction();
		CategoricalCalculatedStateElement test = new CategoricalCalculatedStateElement();
		test.setState((State) session.get(State.class, round));
		((CalculatedState) session.get(CalculatedState.class, yes)).addCalculatedStateElement(test);
		session.save(test);
		session.getTransaction().commit();
		session.close();
		assertEquals(1, CalculatedStateManagementService.read(yes, true, DB, "sa", "").getCalculatedStateElements().size());

		// Deleting round removes it from oak's element and from size's inapplicable states, and
		// deletes "yes", whose element tested round; "no" remains, as the count of one shows.
		StateManagementService.delete(round, DB, "sa", "");
		assertNull(StateManagementService.read(round, false, DB, "sa", ""));
		assertEquals(0, DescriptionElementStateManagementService.read(element, DB, "sa", "").getStates().size());
		assertEquals(0, DescriptorNodeManagementService.read(sizeNode, false, true, false, DB, "sa", "").getInapplicableStates().size());
		assertNull(CalculatedStateManagementService.read(yes, false, DB, "sa", ""));
		assertEquals(1, CalculatedStateManagementService.readAll(DB, false, "sa", "").size());
		CalculatedStateManagementService.delete(no, DB, "sa", "");
		assertEquals(0, CalculatedStateManagementService.readAll(DB, true, "sa", "").size());
	}
}
