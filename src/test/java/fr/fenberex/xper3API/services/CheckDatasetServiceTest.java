package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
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
 * included in C, C and D partly overlapping, A/B and D disjoint on colour, E told apart by its empty
 * length and its wings. Wing colour is inapplicable without wings, yet set for E; smell is
 * inapplicable whatever the wings and unknown everywhere.
 */
public class CheckDatasetServiceTest {

	private static final String PAIRS = "[[A, C], [B, C]] [[C, D]]";
	private static final String CHECKS = "[w1] [w2] [[E, length]] [[A, smell], [B, smell], [C, smell], [D, smell], [E, smell], [E, wing colour]]"
			+ " [[A, smell], [B, smell], [C, smell], [D, smell], [E, smell]] [smell] [smell]";

	private long nextId = 1;
	private final Dataset dataset = buildDataset();

	@Test
	public void checkDatasetReportsEachList() throws Exception {
		Map<String, Object> result = CheckDatasetService.getCheckDataset(dataset);
		assertEquals("[[B, A]] " + PAIRS + " " + CHECKS, show(result));
		assertEquals(1, result.get("nbIncoherence"));
	}

	@Test
	public void dpVariantReportsTheSamePairs() throws Exception {
		assertEquals("[[A, B]] " + PAIRS + " " + CHECKS, show(CheckDatasetService.getCheckDatasetDP(dataset, CheckDatasetService.FULL)));
	}

	@Test
	public void filtersRunOnlyTheirChecks() throws Exception {
		String noPairs = "[] [] [] " + CHECKS;
		assertEquals(noPairs, show(CheckDatasetService.getCheckDataset(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTORS)));
		assertEquals(noPairs, show(CheckDatasetService.getCheckDatasetDP(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTORS)));
		assertTrue(show(CheckDatasetService.getCheckDataset(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTIONS)).startsWith("[[B, A]] " + PAIRS + " [] "));
		assertTrue(show(CheckDatasetService.getCheckDatasetDP(dataset, CheckDatasetService.ONLY_CHECK_DESCRIPTIONS)).startsWith("[[A, B]] " + PAIRS + " [] "));
	}

	private static String show(Map<String, Object> result) {
		StringBuilder out = new StringBuilder();
		for (String key : new String[] { "itemsWithSameDescription", "itemsWithoutSameDescriptionsButIncluded",
				"itemsWithoutSameDescriptionsAndNotIncluded", "statesAlwaysSetOn", "statesNeverSetOn", "descriptionsNotDescribed",
				"descriptionsDescribedByMistake", "descriptionsUnkown", "descriptorsAlwaysInapplicables", "descriptorsAlwaysUnknown" }) {
			List<String> values = new ArrayList<String>();
			for (Object o : (List<?>) result.get(key))
				values.add(o instanceof Object[] ? Arrays.toString((Object[]) o) : o.toString());
			Collections.sort(values);
			out.append(out.length() > 0 ? " " : "").append(values);
		}
		return out.toString();
	}

	private Dataset buildDataset() {
		Dataset built = new Dataset("check");
		categorical(built, "colour", "red", "blue", "green");
		built.addDescriptor(withId(new QuantitativeDescriptor("length")));
		CategoricalDescriptor wings = categorical(built, "wings", "present", "absent");
		DescriptorTree tree = new DescriptorTree("dependency");
		tree.setType("dependency");
		built.addDescriptorTree(tree);
		for (Descriptor descriptor : built.getDescriptors())
			tree.addNode(new DescriptorNode(descriptor));
		dependent(tree, categorical(built, "wing colour", "w1", "w2"), wings, wings.getStates().get(1));
		dependent(tree, categorical(built, "smell", "s1"), wings, wings.getStates().toArray(new State[0]));
		int[] w1 = { 0 };
		item(built, "A", new int[] { 0 }, new double[] { 1, 2 }, new int[] { 0 }, w1, null);
		item(built, "B", new int[] { 0 }, new double[] { 1, 2 }, new int[] { 0 }, w1, null);
		item(built, "C", new int[] { 0, 1 }, new double[] { 1, 2 }, new int[] { 0 }, w1, null);
		item(built, "D", new int[] { 1, 2 }, new double[] { 1, 2 }, new int[] { 0 }, w1, null);
		item(built, "E", new int[] { 0 }, new double[0], new int[] { 1 }, w1, null);
		return built;
	}

	private <T extends AbstractDatasetObject> T withId(T object) {
		object.setId(nextId++);
		return object;
	}

	private CategoricalDescriptor categorical(Dataset built, String name, String... states) {
		CategoricalDescriptor descriptor = withId(new CategoricalDescriptor(name));
		for (String state : states)
			descriptor.addState(withId(new State(state)));
		built.addDescriptor(descriptor);
		return descriptor;
	}

	private static void dependent(DescriptorTree tree, Descriptor descriptor, Descriptor parent, State... inapplicableStates) {
		DescriptorNode node = new DescriptorNode(descriptor);
		tree.addNode(node);
		node.setParentNode(tree.getNodeContainingDescriptor(parent.getId()));
		for (State state : inapplicableStates)
			node.addInapplicableState(state);
	}

	/** One value per descriptor, in order: state indexes, or {min, max} ({} empty); null is unknown. */
	private void item(Dataset built, String name, Object... values) {
		Item item = withId(new Item(name));
		for (int i = 0; i < values.length; i++) {
			Descriptor descriptor = built.getDescriptors().get(i);
			DescriptionElementState des = withId(new DescriptionElementState());
			des.setUnknown(values[i] == null);
			des.setQuantitativeMeasure(new QuantitativeMeasure());
			if (values[i] instanceof double[] && ((double[]) values[i]).length > 0) {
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
