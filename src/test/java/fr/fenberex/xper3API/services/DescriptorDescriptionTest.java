/*
 * Checks the management services for description elements, quantitative measures and descriptions
 * against one base built once for the class. That base holds items oak and ash and descriptors
 * colour (red, white) and length, and the static ids are kept for the tests. The tests share and
 * change this base, each on its own item or descriptor: oak's colour, ash's length, a new elm, and
 * a new size under colour with ash set to red. A test that reused another's target would depend on
 * the order in which the tests run.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;

public class DescriptorDescriptionTest {

	static final String DB = "descriptorDescriptionTest";
	static long oak, ash, colour, red, white, length;

	@BeforeClass
	public static void base() throws Exception {
		// The dependency tree is made first. Descriptors created after it get a node in it, as the
		// size test relies on.
		DescriptorTree tree = new DescriptorTree("dependency");
		tree.setType("dependency");
		DescriptorTreeManagementService.create(tree, DB, "sa", "");
		// Items exist before the descriptors, and creating a descriptor gives them an element for
		// it, which element then reads back.
		oak = ItemManagementService.create(new Item("oak"), false, DB, "sa", "");
		ash = ItemManagementService.create(new Item("ash"), false, DB, "sa", "");
		colour = DescriptorManagementService.create(new CategoricalDescriptor("colour"), true, false, DB, "sa", "");
		red = StateManagementService.create("red", colour, DB, "sa", "");
		white = StateManagementService.create("white", colour, DB, "sa", "");
		length = DescriptorManagementService.create(new QuantitativeDescriptor("length"), true, false, DB, "sa", "");
	}

	static DescriptionElementState element(String db, long item, long descriptor) throws Exception {
		// Null when the item has no element for that descriptor.
		return ItemManagementService.read(item, false, true, db, "sa", "").getDescriptionElement(descriptor);
	}

	@Test
	public void elementStatesAreAddedRemovedUpdatedAndDeleted() throws Exception {
		long id = element(DB, oak, colour).getId();
		DescriptionElementStateManagementService.addState(id, red, DB, "sa", "");
		DescriptionElementStateManagementService.addState(id, white, DB, "sa", "");
		// Adding white a second time leaves it listed once, so after red is removed only white
		// remains.
		DescriptionElementStateManagementService.addState(id, white, DB, "sa", "");
		DescriptionElementStateManagementService.removeState(id, red, DB, "sa", "");
		DescriptionElementState modified = new DescriptionElementState();
		modified.setUnknown(true);
		modified.setContextualWeight(5);
		// Sets unknown and contextual weight but leaves the states as they were.
		DescriptionElementStateManagementService.updateBasicTypeAttributs(id, modified, DB, "sa", "");
		DescriptionElementState read = DescriptionElementStateManagementService.read(Arrays.asList(id), DB, "sa", "").get(0);
		assertEquals("[white]", read.getStates().toString());
		assertTrue(read.isUnknown());
		assertEquals(5, DescriptionElementStateManagementService.read(id, DB, "sa", "").getContextualWeight());

		long count = DescriptionElementStateManagementService.count(DB, "sa", "");
		assertEquals(count, DescriptionElementStateManagementService.readAll(DB, "sa", "").size());
		long loose = DescriptionElementStateManagementService.create(new DescriptionElementState(), DB, "sa", "");
		assertEquals(count + 1, DescriptionElementStateManagementService.count(DB, "sa", ""));
		DescriptionElementStateManagementService.delete(loose, DB, "sa", "");
		// One element was created and two deleted, so the count drops by one. Oak is left with its
		// length element only.
		DescriptionElementStateManagementService.delete(id, DB, "sa", "");
		assertEquals(count - 1, DescriptionElementStateManagementService.count(DB, "sa", ""));
		assertNull(element(DB, oak, colour));
		assertEquals(1, ItemManagementService.read(oak, false, true, DB, "sa", "").getDescription().getDescriptionElements().size());
	}

	@Test
	public void statesOfAnUnknownElementAreLeftAlone() throws Exception {
		// Id -1 names no element; these calls must return without throwing.
		DescriptionElementStateManagementService.addState(-1, red, DB, "sa", "");
		DescriptionElementStateManagementService.removeState(-1, red, DB, "sa", "");
	}

	@Test
	public void measuresAreCreatedUpdatedAndDeleted() throws Exception {
		long count = QuantitativeMeasureManagementService.count(DB, "sa", "");
		long loose = QuantitativeMeasureManagementService.create(new QuantitativeMeasure(), DB, "sa", "");
		assertEquals(count + 1, QuantitativeMeasureManagementService.readAll(DB, "sa", "").size());
		long id = element(DB, ash, length).getQuantitativeMeasure().getId();
		QuantitativeMeasure measure = new QuantitativeMeasure();
		measure.setMin(2.0);
		measure.setMax(4.0);
		// Sets ash's length measure to the interval 2 to 4.
		QuantitativeMeasureManagementService.updateBasicTypeAttributs(id, measure, DB, "sa", "");
		assertEquals(4.0, QuantitativeMeasureManagementService.read(id, DB, "sa", "").getMax(), 0);
		QuantitativeMeasureManagementService.delete(id, DB, "sa", "");
		QuantitativeMeasureManagementService.delete(loose, DB, "sa", "");
		// Deleting a measure leaves its element in place with no measure.
		assertNull(element(DB, ash, length).getQuantitativeMeasure());
		assertEquals(count - 1, QuantitativeMeasureManagementService.count(DB, "sa", ""));
	}

	@Test
	public void descriptionsAreCreatedReadAndDeleted() throws Exception {
		int before = DescriptionManagementService.readAll(DB, "sa", "").size();
		long id = DescriptionManagementService.create(new Description(), DB, "sa", "");
		assertEquals(0, DescriptionManagementService.read(id, DB, "sa", "").getDescriptionElements().size());
		assertEquals(before + 1, DescriptionManagementService.readAll(DB, "sa", "").size());
		DescriptionManagementService.delete(id, DB, "sa", "");
		long elm = ItemManagementService.create(new Item("elm"), false, DB, "sa", "");
		long elements = DescriptionElementStateManagementService.count(DB, "sa", "");
		// Deleting elm's description also deletes its elements, which is why the element count is
		// expected to fall by two.
		DescriptionManagementService.delete(ItemManagementService.read(elm, false, false, DB, "sa", "").getDescription().getId(), DB, "sa", "");
		assertNull(ItemManagementService.read(elm, false, false, DB, "sa", "").getDescription());
		assertEquals(before, DescriptionManagementService.readAll(DB, "sa", "").size());
		assertEquals(elements - 2, DescriptionElementStateManagementService.count(DB, "sa", ""));
		// Removes elm so that the count of descriptions is back where it started.
		ItemManagementService.delete(elm, true, DB, "sa", "");
	}

	@Test
	public void listOfDescriptionsCountsInapplicableItems() throws Exception {
		long size = DescriptorManagementService.create(new QuantitativeDescriptor("size"), true, false, DB, "sa", "");
		DescriptorTree tree = DescriptorTreeManagementService.read("dependency", true, DB, "sa", "");
		long node = tree.getNodeContainingDescriptor(size).getId();
		// size becomes a child of colour and is inapplicable when red is set, then ash gets red.
		DescriptorNodeManagementService.changeParentNode(node, tree.getNodeContainingDescriptor(colour).getId(), null, DB, "sa", "");
		DescriptorNodeManagementService.addInapplicableState(node, red, DB, "sa", "");
		DescriptionElementStateManagementService.addState(element(DB, ash, colour).getId(), red, DB, "sa", "");
		List<Long> items = Arrays.asList(ash);
		// The list holds the descriptor, the given items' elements, then a count. It is 0 for
		// colour and 1 for size, since ash's red makes size inapplicable.
		List<Object> categorical = DescriptionManagementService.readListOfDescriptions(items, colour, DB, "sa", "");
		assertEquals("colour", ((CategoricalDescriptor) categorical.get(0)).getName());
		assertEquals("[red]", ((List<DescriptionElementState>) categorical.get(1)).get(0).getStates().toString());
		assertEquals(0, categorical.get(2));
		List<Object> quantitative = DescriptionManagementService.readListOfDescriptions(items, size, DB, "sa", "");
		assertEquals(1, ((List<?>) quantitative.get(1)).size());
		assertEquals(1, quantitative.get(2));
	}
}
