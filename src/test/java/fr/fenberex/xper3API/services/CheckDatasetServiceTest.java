/*
 * Builds a small dataset in memory and checks what CheckDatasetService reports for it, through
 * both getCheckDataset and getCheckDatasetDP and through the filter constants FULL,
 * ONLY_CHECK_DESCRIPTORS and ONLY_CHECK_DESCRIPTIONS. buildDataset gives every object an id from
 * the nextId counter, so the order of its calls fixes the ids. show flattens the ten lists of a
 * result map into one string, so each test is a single string comparison against PAIRS, DP_PAIRS
 * and CHECKS. JUnit 4 makes a new instance per test, so each test gets its own dataset with ids
 * starting at 1.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import fr.fenberex.xper3API.model.AbstractDatasetObject;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.State;

/**
 * A dataset as read from a knowledge base (every object has its id): A and B identical, A and B
 * included in C, C and D partly overlapping, D disjoint from A, B, E and F on colour, F apart from all
 * by its length and without wing colour. Wing colour is inapplicable without wings, yet set for E, so
 * only the DP variant, which leaves it out, finds E included in A, B and C. Smell is inapplicable
 * whatever the wings and unknown everywhere.
 */
public class CheckDatasetServiceTest {

	/**
	 * The first three lists of show, in its key order: identical descriptions, inclusions, then
	 * overlapping pairs.
	 */
	private static final String PAIRS = "[[B, A]] [[A, C], [B, C]] [[C, D]]";
	/**
	 * The same three lists for the DP variant: the identical pair comes as [A, B], and E is also
	 * included in A, B and C.
	 */
	private static final String DP_PAIRS = "[[A, B]] [[A, C], [B, C], [E, A], [E, B], [E, C]] [[C, D]]";
	/**
	 * The other seven lists. Absent is set on every item through wingsAny or E's {1}. No item has
	 * w3. F's wing colour is described with no state. Every smell is unknown, and so is E's wing
	 * colour, which is set under wings absent only.
	 */
	private static final String CHECKS = "[absent] [w3] [[F, wing colour]]"
			+ " [[A, smell], [B, smell], [C, smell], [D, smell], [E, smell], [E, wing colour], [F, smell]]"
			+ " [[A, smell], [B, smell], [C, smell], [D, smell], [E, smell], [F, smell]] [smell] [smell]";

	/**
	 * Must stay declared above dataset: field initialisers run in text order, so otherwise
	 * buildDataset would start from 0 and the ids would begin at 0.
	 */
	private long nextId = 1;
	private final Dataset dataset = buildDataset();

	@Test
	public void checkDatasetReportsEachList() throws Exception {
		// Default form of the check, the same call as the FULL filter in the DP test below.
		Map<String, Object> result = CheckDatasetService.getCheckDataset(dataset);
		assertEquals(PAIRS + " " + CHECKS, show(result));
		assertEquals(1, result.get("nbIncoherence"));
	}

	@Test
	public void unfilledMeasuresDoNotOverlap() {
		assertFalse(new QuantitativeMeasure().isOverlapping(new QuantitativeMeasure()));
	}

	@Test
	public void dpVariantReportsTheSamePairs() throws Exception {
		assertEquals(DP_PAIRS + " " + CHECKS, show(CheckDatasetService.getCheckDatasetDP(dataset, CheckDatasetService.FULL)));
	}

	@Test
	public void filtersRunOnlyTheirChecks() throws Exception {
		// ONLY_CHECK_DESCRIPTORS empties the three pair lists but still reports all seven checks.
		String noPairs = "[] [] [] " + CHECKS;
		assertEquals(noPairs, show(CheckDatasetService.getCheckDataset(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTORS)));
		assertEquals(noPairs, show(CheckDatasetService.getCheckDatasetDP(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTORS)));
		// ONLY_CHECK_DESCRIPTIONS keeps the pairs, but statesAlwaysSetOn is empty; the lists after
		// it are not compared.
		assertTrue(show(CheckDatasetService.getCheckDataset(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTIONS)).startsWith(PAIRS + " [] "));
		assertTrue(show(CheckDatasetService.getCheckDatasetDP(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTIONS)).startsWith(DP_PAIRS + " [] "));
	}

	private static String show(Map<String, Object> result) {
		StringBuilder out = new StringBuilder();
		// Fixed key order, so the output lines up with PAIRS and CHECKS. A missing key yields
		// null, and the cast and loop below then fail.
		for (String key : new String[] { "itemsWithSameDescription", "itemsWithoutSameDescriptionsButIncluded",
				"itemsWithoutSameDescriptionsAndNotIncluded", "statesAlwaysSetOn", "statesNeverSetOn", "descriptionsNotDescribed",
				"descriptionsDescribedByMistake", "descriptionsUnkown", "descriptorsAlwaysInapplicables", "descriptorsAlwaysUnknown" }) {
			List<String> values = new ArrayList<String>();
			for (Object o : (List<?>) result.get(key))
				values.add(o instanceof Object[] ? Arrays.toString((Object[]) o) : o.toString());
			// Sorting makes the string independent of the order in which the service lists its
			// findings.
			Collections.sort(values);
			out.append(out.length() > 0 ? " " : "").append(values);
		}
		return out.toString();
	}

	private Dataset buildDataset() {
		Dataset built = new Dataset("check");
		categorical(built, "colour", "red", "blue", "green");
		built.addDescriptor(withId(new QuantitativeDescriptor("length")));
		// Descriptors are added in the order colour, length, wings, wing colour, smell, and item
		// maps its values to them by this index.
		CategoricalDescriptor wings = categorical(built, "wings", "present", "absent");
		DescriptorTree tree = new DescriptorTree("dependency");
		tree.setType("dependency");
		built.addDescriptorTree(tree);
		// Only the first three descriptors exist at this point. The two dependent ones get their
		// nodes through dependent, which needs the wings node added here.
		for (Descriptor descriptor : built.getDescriptors())
			tree.addNode(new DescriptorNode(descriptor));
		// State 1 of wings is absent, so wing colour is inapplicable when the wings are absent.
		dependent(tree, categorical(built, "wing colour", "w1", "w2", "w3"), wings, wings.getStates().get(1));
		// Smell is inapplicable under both wing states, so it can never apply.
		dependent(tree, categorical(built, "smell", "s1"), wings, wings.getStates().toArray(new State[0]));
		int[] red = { 0 }, wingsAny = { 0, 1 }, w1 = { 0 };
		double[] small = { 1, 2 };
		item(built, "A", red, small, wingsAny, w1, null);
		item(built, "B", red, small, wingsAny, w1, null);
		item(built, "C", new int[] { 0, 1 }, small, wingsAny, w1, null);
		item(built, "D", new int[] { 1, 2 }, small, wingsAny, w1, null);
		item(built, "E", red, small, new int[] { 1 }, new int[] { 1 }, null);
		// F's length [10, 20] is disjoint from everyone's [1, 2]. Its empty int array leaves wing
		// colour described but with no state, rather than unknown.
		item(built, "F", red, new double[] { 10, 20 }, wingsAny, new int[0], null);
		return built;
	}

	private <T extends AbstractDatasetObject> T withId(T object) {
		// Ids are handed out consecutively: 1 for the first object, 2 for the next, and so on.
		object.setId(nextId++);
		return object;
	}

	private CategoricalDescriptor categorical(Dataset built, String name, String... states) {
		// The descriptor takes its id before its states do, so colour is 1 and red, blue, green
		// are 2, 3, 4.
		CategoricalDescriptor descriptor = withId(new CategoricalDescriptor(name));
		for (String state : states)
			descriptor.addState(withId(new State(state)));
		built.addDescriptor(descriptor);
		return descriptor;
	}

	private static void dependent(DescriptorTree tree, Descriptor descriptor, Descriptor parent, State... inapplicableStates) {
		DescriptorNode node = new DescriptorNode(descriptor);
		tree.addNode(node);
		// The parent node is found by id, so parent must already have an id and a node in the
		// tree.
		node.setParentNode(tree.getNodeContainingDescriptor(parent.getId()));
		for (State state : inapplicableStates)
			node.addInapplicableState(state);
	}

	/** One value per descriptor, in order: state indexes ({} none), or {min, max}; null is unknown. */
	private void item(Dataset built, String name, Object... values) {
		Item item = withId(new Item(name));
		for (int i = 0; i < values.length; i++) {
			Descriptor descriptor = built.getDescriptors().get(i);
			DescriptionElementState des = withId(new DescriptionElementState());
			// Only null is unknown. An empty int array is known and has no state.
			des.setUnknown(values[i] == null);
			// Every element gets a measure, categorical ones too; it stays unfilled unless a
			// double pair is given. For E, {0} sets colour red, {1, 2} gives length [1, 2], {1}
			// sets wings absent, {1} sets wing colour w2, and null leaves smell unknown.
			des.setQuantitativeMeasure(new QuantitativeMeasure());
			if (values[i] instanceof double[]) {
				des.getQuantitativeMeasure().setMin(((double[]) values[i])[0]);
				des.getQuantitativeMeasure().setMax(((double[]) values[i])[1]);
			} else if (values[i] instanceof int[]) {
				for (int state : (int[]) values[i])
					des.addState(((CategoricalDescriptor) descriptor).getStates().get(state));
			}
			item.addDescriptionElement(descriptor, des);
		}
		built.getItems().add(item);
	}
}
