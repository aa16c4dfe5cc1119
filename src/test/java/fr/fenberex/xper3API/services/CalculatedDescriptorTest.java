/*
 * Drives the management services for calculated descriptors, their states and their elements
 * against one base that is filled once for all tests. The tests create, rename, move and delete
 * descriptors, states and elements by id. They check the error types returned for invalid
 * operators and duplicate names. They also evaluate a state that mixes a categorical and a
 * quantitative element on two items. Each test deletes the calculated descriptor it created, and
 * the base-wide counts in the first test rely on that.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

public class CalculatedDescriptorTest {

	static final String DB = "calculatedDescriptorTest";
	static long colour, length, width, oak, ash;
	static int red, white;

	@BeforeClass
	public static void base() throws Exception {
		// The base gets a descriptor tree of type dependency before any descriptor is created.
		DescriptorTree dependency = new DescriptorTree("dependency");
		dependency.setType("dependency");
		DescriptorTreeManagementService.create(dependency, DB, "sa", "");
		CategoricalDescriptor categorical = new CategoricalDescriptor("colour");
		categorical.addState(new State("red"));
		categorical.addState(new State("white"));
		colour = DescriptorManagementService.create(categorical, false, false, DB, "sa", "");
		// The state ids are read from the descriptor after create, once saving has given them
		// values.
		red = (int) categorical.getStates().get(0).getId();
		white = (int) categorical.getStates().get(1).getId();
		length = DescriptorManagementService.create(new QuantitativeDescriptor("length"), false, false, DB, "sa", "");
		width = DescriptorManagementService.create(new QuantitativeDescriptor("width"), false, false, DB, "sa", "");
		// Oak and ash are both red; oak's length arguments are 6 and 9, ash's 1 and 2, which the
		// evaluation test below relies on.
		oak = ItemManagementService.create(ItemTest.described(DB, colour, length, "oak", 6, 9, "red"), false, DB, "sa", "");
		ash = ItemManagementService.create(ItemTest.described(DB, colour, length, "ash", 1, 2, "red"), false, DB, "sa", "");
	}

	@Test
	public void calculatedDescriptorsStatesAndElements() throws Exception {
		long id = CalculatedDescriptorManagementService.create(new CalculatedDescriptor("size"), DB, "sa", "");
		// Renaming goes through a second CalculatedDescriptor whose name the stored one takes, as
		// the read just after expects.
		CalculatedDescriptorManagementService.updateBasicTypeAttributs(id, new CalculatedDescriptor("size class"), DB, "sa", "");
		assertEquals("size class", CalculatedDescriptorManagementService.read(id, true, DB, "sa", "").getName());
		long s1 = CalculatedStateManagementService.create("big", id, DB, "sa", "");
		long s2 = CalculatedStateManagementService.create("thin", id, DB, "sa", "");
		CalculatedState renamed = new CalculatedState("narrow");
		CalculatedStateManagementService.updateBasicTypeAttributs(s2, renamed, DB, "sa", "");
		assertEquals("narrow", CalculatedStateManagementService.read(s2, true, DB, "sa", "").getName());

		// Three elements: red present and length >= 5 on big, and length > width on the state
		// created as thin.
		long e1 = CalculatedStateElementManagementService.createCategoricalCalculatedStateElement(s1, "AND", red, true, DB, "sa", "");
		long e2 = CalculatedStateElementManagementService.createQuantitativeAndValueCalculatedStateElement(s1, "AND", (int) length, ">=", 5, DB, "sa", "");
		long e3 = CalculatedStateElementManagementService.createQuantitativeAndQuantitativeCalculatedStateElement(s2, "AND", (int) length, (int) width, ">", DB, "sa", "");
		// Each update replaces the logical operator and the condition values: e1 becomes white not
		// present, e2 length < 7, e3 width <= length.
		CalculatedStateElementManagementService.updateAttributsForCategoricalCalculatedStateElement(e1, "OR", white, false, DB, "sa", "");
		CalculatedStateElementManagementService.updateAttributsForQuantitativeAndValueCalculatedStateElement(e2, "OR", (int) length, 7, "<", DB, "sa", "");
		CalculatedStateElementManagementService.updateAttributsForQuantitativeAndQuantitativeCalculatedStateElement(e3, "OR", (int) width, (int) length, "<=", 2, DB, "sa", "");
		// Moves e3 from the second state to big, so big holds all three elements and the second
		// state none.
		CalculatedStateElementManagementService.updateCalculatedStateAttribut(e3, s1, DB, "sa", "");
		assertEquals("[OR colour -> (white: false), OR (length < 7.0), OR (width <= length)]",
				CalculatedStateElementManagementService.readAll(s1, DB, "sa", "").toString());
		assertEquals(3, CalculatedStateManagementService.read(s1, false, DB, "sa", "").getCalculatedStateElements().size());
		// Three in the whole base, so no other state holds elements at this point.
		assertEquals(3, CalculatedStateElementManagementService.readAll(DB, "sa", "").size());
		CalculatedStateElementManagementService.delete(e1, DB, "sa", "");
		assertNull(CalculatedStateElementManagementService.read(e1, DB, "sa", ""));
		// Removes the two elements left on big, emptying the base of elements.
		CalculatedStateElementManagementService.deleteAllForCalculatedState(s1, DB, "sa", "");
		assertEquals(0, CalculatedStateElementManagementService.readAll(DB, "sa", "").size());

		CalculatedStateManagementService.delete(s2, DB, "sa", "");
		// One state, big, remains in the base after the second state is deleted.
		assertEquals(1, CalculatedStateManagementService.readAll(DB, true, "sa", "").size());
		assertEquals(1, CalculatedDescriptorManagementService.readAll(DB, true, "sa", "").size());
		// Deleting the descriptor also removes its remaining state, as the count of 0 below
		// expects.
		CalculatedDescriptorManagementService.delete(id, DB, "sa", "");
		assertNull(CalculatedDescriptorManagementService.read(id, false, DB, "sa", ""));
		assertEquals(0, CalculatedStateManagementService.readAll(DB, false, "sa", "").size());
	}

	@Test
	public void invalidOperatorsAreRefused() throws Exception {
		long id = CalculatedDescriptorManagementService.create(new CalculatedDescriptor("refusals"), DB, "sa", "");
		long state = CalculatedStateManagementService.create("any", id, DB, "sa", "");
		// The first pair has an invalid logical operator, the second an invalid numerical one; the
		// exception type tells which check refused it.
		for (String[] operators : new String[][] {{"XOR", "<"}, {"AND", "!="}}) {
			try {
				CalculatedStateElementManagementService.createQuantitativeAndValueCalculatedStateElement(state, operators[0], (int) length, operators[1], 1, DB, "sa", "");
				fail();
			} catch (Xper3Exception e) {
				assertEquals(operators[0].equals("XOR") ? "logical_operator_invalid" : "numerical_operator_invalid", e.getExceptionType());
			}
		}
		try {
			// Lower-case "and" is refused, so the logical operator must match its case exactly.
			CalculatedStateElementManagementService.createCategoricalCalculatedStateElement(state, "and", red, true, DB, "sa", "");
			fail();
		} catch (Xper3Exception e) {
			assertEquals("logical_operator_invalid", e.getExceptionType());
		}
		// None of the refused calls left an element on the state.
		assertEquals(0, CalculatedStateElementManagementService.readAll(state, DB, "sa", "").size());
		CalculatedDescriptorManagementService.delete(id, DB, "sa", "");
	}

	@Test
	public void aDuplicateStateNameIsToldApartFromAnInvalidOperator() throws Exception {
		long id = CalculatedDescriptorManagementService.create(new CalculatedDescriptor("twice"), DB, "sa", "");
		CalculatedStateManagementService.create("same", id, DB, "sa", "");
		try {
			// A second state with the same name on the same descriptor is refused with
			// duplicate_element, not with an operator error type.
			CalculatedStateManagementService.create("same", id, DB, "sa", "");
			fail();
		} catch (Xper3Exception e) {
			assertEquals("duplicate_element", e.getExceptionType());
		}
		CalculatedDescriptorManagementService.delete(id, DB, "sa", "");
	}

	@Test
	public void stateCombiningCategoricalAndQuantitativeElements() throws Exception {
		long id = CalculatedDescriptorManagementService.create(new CalculatedDescriptor("red and long"), DB, "sa", "");
		long state = CalculatedStateManagementService.create("yes", id, DB, "sa", "");
		// Red AND length >= 5: oak, red with length 6 to 9, meets both, while ash, length 1 to 2,
		// fails the second.
		CalculatedStateElementManagementService.createCategoricalCalculatedStateElement(state, "AND", red, true, DB, "sa", "");
		CalculatedStateElementManagementService.createQuantitativeAndValueCalculatedStateElement(state, "AND", (int) length, ">=", 5, DB, "sa", "");

		CalculatedDescriptor calculated = CalculatedDescriptorManagementService.read(id, false, DB, "sa", "");
		String results = "";
		for (long item : new long[] {oak, ash}) {
			// Takes the first descriptor's map of state results, so this calculated descriptor
			// must be the only one evaluated at this point.
			Map<CalculatedDescriptor, HashMap<CalculatedState, Boolean>> evaluations = DescriptorManagementService
					.evaluateCalculatedStatesForItem(ItemManagementService.read(item, false, true, DB, "sa", ""), DB, "sa", "");
			// The same result is read again through generateDescriptionElementState, so both paths
			// must agree for each item.
			results += evaluations.values().iterator().next().values() + " " + CalculatedDescriptorManagementService
					.generateDescriptionElementState(ItemManagementService.read(item, false, true, DB, "sa", ""), calculated)
					.getCalculatedStatesEvaluations().values() + " ";
		}
		// Oak gives true on both paths and ash false on both.
		assertEquals("[true] [true] [false] [false] ", results);
		List<Object> counts = DescriptionManagementService.readListOfDescriptions(Arrays.asList(oak, ash), id, DB, "sa", "");
		// The element at index 1 counts one item in state yes out of oak and ash, matching oak
		// alone.
		assertEquals("{yes=1}", counts.get(1).toString());
		CalculatedDescriptorManagementService.delete(id, DB, "sa", "");
	}
}
