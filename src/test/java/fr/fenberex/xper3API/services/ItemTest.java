/*
 * Exercises the item, item-tree and item-node services and the concurrent delete helpers of
 * ThreadFactory against one shared base named by DB, logging in as "sa" with an empty password.
 * The class setup stores a rank item tree and two descriptors, colour with red and white and a
 * quantitative length, and keeps their ids in static fields. described builds unsaved items over
 * those two descriptors, and node finds an item's node in the rank tree. The tests share the base
 * without clearing it, so where other tests also add items, counts are taken before a change and
 * compared after it.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemNode;
import fr.fenberex.xper3API.model.ItemTree;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.services.thread.ThreadFactory;

public class ItemTest {

	/**
	 * Every call in the class opens this base with user "sa" and an empty password; the lock test
	 * uses a base of its own instead.
	 */
	static final String DB = "itemTest";
	/**
	 * Ids returned when base() stores the two descriptors; described and the assertions look up
	 * description elements by them.
	 */
	static long colourId, lengthId;

	@BeforeClass
	public static void base() throws Exception {
		// node() looks the tree up by this type, not by its name, so the string "rank" must match
		// in both places.
		ItemTree rank = new ItemTree("ranks");
		rank.setType("rank");
		ItemTreeManagementService.create(rank, DB, "sa", "");
		CategoricalDescriptor colour = new CategoricalDescriptor("colour");
		colour.addState(new State("red"));
		colour.addState(new State("white"));
		// The id is kept rather than the object, since described reads the descriptor back from
		// the base to get its stored states.
		colourId = DescriptorManagementService.create(colour, false, false, DB, "sa", "");
		lengthId = DescriptorManagementService.create(new QuantitativeDescriptor("length"), false, false, DB, "sa", "");
	}

	// An item whose colour holds the named states and whose length is [min, max].
	static Item described(String db, long colourId, long lengthId, String name, double min, double max, String... states) throws Exception {
		// Reading the stored descriptor means the states put into the element are the persisted
		// State objects, not new ones with the same names.
		CategoricalDescriptor colour = (CategoricalDescriptor) DescriptorManagementService.read(colourId, false, db, "sa", "");
		Item item = new Item(name);
		DescriptionElementState element = new DescriptionElementState();
		// Names not among the stored states are skipped without error, and the chosen states
		// follow the descriptor's order, not the argument order.
		for (State state : colour.getStates())
			if (Arrays.asList(states).contains(state.getName()))
				element.getStates().add(state);
		item.addDescriptionElement(colour, element);
		element = new DescriptionElementState();
		// The element gets a fresh QuantitativeMeasure so min and max have an object to land on;
		// arguments 2 and 5 give the interval [2, 5].
		element.setQuantitativeMeasure(new QuantitativeMeasure());
		element.getQuantitativeMeasure().setMin(min);
		element.getQuantitativeMeasure().setMax(max);
		item.addDescriptionElement(DescriptorManagementService.read(lengthId, false, db, "sa", ""), element);
		return item;
	}

	static ItemNode node(long itemId) throws Exception {
		// Reads the whole rank tree with its nodes on each call and scans it in order; null means
		// the item has no node in that tree, which the delete assertions rely on.
		for (ItemNode node : ItemTreeManagementService.read("rank", true, DB, "sa", "").getNodes())
			if (node.getItem().getId() == itemId)
				return node;
		return null;
	}

	@Test
	public void items() throws Exception {
		Item oak = new Item("oak");
		// Two resources of different types, so deleteAllResources can be checked first with a type
		// filter and then without one.
		oak.addResource(new Resource("image", "file:oak.png"));
		oak.addResource(new Resource("sound", "file:oak.wav"));
		// With the flag true the item also gets a node in the rank tree, and a fresh item sits at
		// its root, as the null parent shows.
		long a = ItemManagementService.create(oak, true, DB, "sa", "");
		assertNull(node(a).getParentNode());
		// The second argument is the parent's node id, not the parent item's id, so node(a) is
		// resolved first.
		long b = ItemManagementService.createAndMoveInRankItemTree(new Item("ash"), node(a).getId(), DB, "sa", "");
		assertEquals(node(a).getId(), node(b).getParentNode().getId());
		Item ash = ItemManagementService.read(b, true, true, DB, "sa", "");
		// ash was created without a description, yet reading it with descriptions yields one
		// element per stored descriptor, colour and length, with the length measure left unfilled.
		assertEquals(2, ash.getDescription().getDescriptionElements().size());
		assertTrue(ash.getDescriptionElement(lengthId).getQuantitativeMeasure().isNotFilled());
		assertEquals("ash", ItemManagementService.read("ash", false, false, DB, "sa", "").getName());
		assertEquals(2, ItemManagementService.read(Arrays.asList(a, b), false, false, DB, "sa", "").size());

		Item changed = new Item("oak2");
		changed.setAlternativeName("quercus");
		ItemManagementService.updateBasicTypeAttributs(a, changed, DB, "sa", "");
		assertEquals("quercus", ItemManagementService.read(a, false, false, DB, "sa", "").getAlternativeName());

		// The copy of ash, named elm, is placed under the same parent node as ash and carries both
		// description elements over.
		long c = ItemManagementService.copyItem(b, "elm", DB, "sa", "");
		assertEquals(node(a).getId(), node(c).getParentNode().getId());
		assertEquals(2, ItemManagementService.read(c, false, true, DB, "sa", "").getDescription().getDescriptionElements().size());

		// The trailing varargs are resource types: "sound" removes just the sound file and leaves
		// the image, while the call below with no types removes the rest.
		ItemManagementService.deleteAllResources(a, DB, "sa", "", "sound");
		assertEquals(1, ItemManagementService.read(a, true, false, DB, "sa", "").getResources().size());
		ItemManagementService.deleteAllResources(a, DB, "sa", "");
		assertEquals(0, ItemManagementService.read(a, true, false, DB, "sa", "").getResources().size());

		// Other tests add items to the same base, so the count is taken here and the check after
		// the delete is relative to it.
		long count = ItemManagementService.count(DB, "sa", "");
		assertEquals(count, ItemManagementService.readAll(false, true, DB, "sa", "").size());
		// Deleting with false removes the item and its rank node, which node(c) returning null
		// confirms.
		ItemManagementService.delete(c, false, DB, "sa", "");
		assertNull(ItemManagementService.read(c, false, false, DB, "sa", ""));
		assertNull(node(c));
		assertEquals(count - 1, ItemManagementService.count(DB, "sa", ""));
	}

	@Test
	public void itemDeleteRehangsChildNodes() throws Exception {
		// Builds the chain p, q, r in the rank tree, each created under the node of the one
		// before.
		long p = ItemManagementService.create(new Item("p"), true, DB, "sa", "");
		long q = ItemManagementService.createAndMoveInRankItemTree(new Item("q"), node(p).getId(), DB, "sa", "");
		long r = ItemManagementService.createAndMoveInRankItemTree(new Item("r"), node(q).getId(), DB, "sa", "");
		// Deleting the middle item without its child nodes moves r's node up to q's parent, so r
		// now hangs under p.
		ItemManagementService.delete(q, false, DB, "sa", "");
		assertEquals(node(p).getId(), node(r).getParentNode().getId());
		// With the child nodes, r's node goes with p's and the item r stays.
		ItemManagementService.delete(p, true, DB, "sa", "");
		assertNull(node(r));
		assertEquals("r", ItemManagementService.read(r, false, false, DB, "sa", "").getName());
	}

	@Test
	public void itemTreesAndNodes() throws Exception {
		// A second tree of type "other", so reads by type can tell it from the rank tree made in
		// base().
		ItemTree tree = new ItemTree("T");
		tree.setType("other");
		long t = ItemTreeManagementService.create(tree, DB, "sa", "");
		ItemTreeManagementService.updateBasicTypeAttributs(t, new ItemTree("T2"), DB, "sa", "");
		assertEquals("T2", ItemTreeManagementService.read(t, false, DB, "sa", "").getName());
		assertEquals(t, ItemTreeManagementService.read("other", false, DB, "sa", "").getId());
		// Two trees, the rank tree and this one; the count holds while no other test stores an
		// item tree in DB.
		assertEquals(2, ItemTreeManagementService.readAll(false, DB, "sa", "").size());

		tree = ItemTreeManagementService.read(t, false, DB, "sa", "");
		ItemNode n1 = new ItemNode(), n2 = new ItemNode(), n3 = new ItemNode();
		tree.addNodes(Arrays.asList(n1, n2, n3));
		// n1, n2 and n3 form a chain; each node is created after its parent so the parent already
		// has an id when the child is saved.
		ItemNodeManagementService.create(n1, DB, "sa", "");
		n2.setParentNode(n1);
		ItemNodeManagementService.create(n2, DB, "sa", "");
		n3.setParentNode(n2);
		ItemNodeManagementService.create(n3, DB, "sa", "");
		assertEquals(n3.getId(), ItemNodeManagementService.read(n2.getId(), true, DB, "sa", "").getChildNodes().get(0).getId());
		assertTrue(ItemNodeManagementService.checkItemHasParentNode(n2.getId(), n1.getId(), null, DB, "sa", ""));
		// -1L as the parent id asks whether the node is a root: true for n1, false for n3.
		assertTrue(ItemNodeManagementService.checkItemHasParentNode(n1.getId(), -1L, null, DB, "sa", ""));
		assertFalse(ItemNodeManagementService.checkItemHasParentNode(n3.getId(), -1L, null, DB, "sa", ""));

		// Moves n3 from n2 to n1, as the assertions after it show: its parent becomes n1 and n2 is
		// no longer its parent.
		ItemNodeManagementService.changeParentNode(n3.getId(), n1.getId(), n2.getId(), DB, "sa", "");
		assertEquals(n1.getId(), ItemNodeManagementService.read(n3.getId(), false, DB, "sa", "").getParentNode().getId());
		assertFalse(ItemNodeManagementService.checkItemHasParentNode(n3.getId(), n2.getId(), null, DB, "sa", ""));
		// Deleting n1 without its children leaves n2 and n3 as roots.
		ItemNodeManagementService.delete(n1.getId(), false, DB, "sa", "");
		assertNull(ItemNodeManagementService.read(n2.getId(), false, DB, "sa", "").getParentNode());
		assertNull(ItemNodeManagementService.read(n3.getId(), false, DB, "sa", "").getParentNode());
		ItemNodeManagementService.changeParentNode(n3.getId(), n2.getId(), null, DB, "sa", "");
		// n3 was put back under n2 just before, so deleting n2 with its child nodes removes n3 and
		// empties the tree.
		ItemNodeManagementService.delete(n2.getId(), true, DB, "sa", "");
		assertNull(ItemNodeManagementService.read(n3.getId(), false, DB, "sa", ""));
		assertFalse(ItemNodeManagementService.checkItemHasParentNode(n3.getId(), n2.getId(), null, DB, "sa", ""));
		assertEquals(0, ItemTreeManagementService.read(t, false, DB, "sa", "").getNodes().size());

		// The node count across all trees is taken before n4 is added, so deleting the tree must
		// remove n4 with it for the count to match again.
		int nodes = ItemNodeManagementService.readAll(true, DB, "sa", "").size();
		ItemNode n4 = new ItemNode();
		tree.addNode(n4);
		ItemNodeManagementService.create(n4, DB, "sa", "");
		ItemTreeManagementService.delete(t, DB, "sa", "");
		assertNull(ItemTreeManagementService.read("other", false, DB, "sa", ""));
		assertNull(ItemNodeManagementService.read(n4.getId(), false, DB, "sa", ""));
		assertEquals(nodes, ItemNodeManagementService.readAll(true, DB, "sa", "").size());
	}

	@Test
	public void mergeUnionAndIntersection() throws Exception {
		long x = ItemManagementService.create(described(DB, colourId, lengthId, "x", 2, 5, "red"), true, DB, "sa", "");
		long y = ItemManagementService.create(described(DB, colourId, lengthId, "y", 4, 8, "red", "white"), true, DB, "sa", "");
		// Mode 0 merges as a union and mode 1 as an intersection, as the assertions show.
		Item union = ItemManagementService.read(ItemManagementService.mergeItem(new long[] {x, y}, "x|y", 0, DB, "sa", ""), false, true, DB, "sa", "");
		Item inter = ItemManagementService.read(ItemManagementService.mergeItem(new long[] {x, y}, "x&y", 1, DB, "sa", ""), false, true, DB, "sa", "");
		assertEquals("[red, white]", union.getDescriptionElement(colourId).getStates().toString());
		assertEquals("[red]", inter.getDescriptionElement(colourId).getStates().toString());
		QuantitativeMeasure u = union.getDescriptionElement(lengthId).getQuantitativeMeasure();
		QuantitativeMeasure i = inter.getDescriptionElement(lengthId).getQuantitativeMeasure();
		// Union length is [2, 8], the lowest min and highest max of [2, 5] and [4, 8];
		// intersection is their overlap [4, 5].
		assertEquals("2.0 8.0 4.0 5.0", u.getMin() + " " + u.getMax() + " " + i.getMin() + " " + i.getMax());
		assertTrue(node(x) != null && node(ItemManagementService.read("x&y", false, false, DB, "sa", "").getId()) != null);
	}

	@Test
	public void similarityBothWays() throws Exception {
		ItemManagementService.create(described(DB, colourId, lengthId, "s1", 2, 4, "red"), false, DB, "sa", "");
		ItemManagementService.create(described(DB, colourId, lengthId, "s2", 3, 4, "red", "white"), false, DB, "sa", "");
		// readAll returns every item in the shared base, so the map covers items from other tests
		// too and just s1 and s2 are checked by name.
		List<Item> items = ItemManagementService.readAll(false, true, DB, "sa", "");
		Description reference = null;
		for (Item item : items)
			if (item.getName().equals("s1"))
				reference = item.getDescription();
		Map<Item, Float> scores = Description.getSimilarityMap(reference, items);
		// The sequential and Future-based computations must give equal maps.
		assertEquals(scores, Description.getSimilarityMapFuture(reference, items));
		assertEquals(items.size(), scores.size());
		// s1 against its own description scores exactly 1; s2, with white added and length [3, 4],
		// does not.
		for (Item item : items)
			if (item.getName().matches("s[12]"))
				assertEquals(item.getName().equals("s1"), scores.get(item) == 1f);
	}

	@Test
	public void similarityOfElementsWithoutStates() {
		Item bare = new Item("bare");
		bare.addDescriptionElement(new CategoricalDescriptor("colour"), new DescriptionElementState());
		assertEquals(0f, Description.computeSimilarity(bare.getDescription(), bare), 0);
	}

	@Test
	public void mergeSetsTheCompleteFlag() {
		Item merged = new Item("merged");
		merged.merge(Arrays.asList(new Item("empty")), 0);
		assertTrue(merged.isDescriptionCompleteFlag());
	}

	@Test
	public void mergeIntoStoredItem() throws Exception {
		Item beech = new Item("beech");
		beech.addResource(new Resource("image", "file:beech.png"));
		long id = ItemManagementService.create(beech, false, DB, "sa", "");
		Session session = SessionFactoryManager.getInstance().getSessionFactory(DB, "sa", "").openSession();
		Transaction transaction = session.beginTransaction();
		// Runs inside a Hibernate transaction so the change to the persistent beech is flushed at
		// commit; the read below finds it has no resources left.
		ItemDao.read(session, id).merge(Arrays.asList(new Item("empty")), 0);
		transaction.commit();
		session.close();
		assertEquals(0, ItemManagementService.read(id, true, false, DB, "sa", "").getResources().size());
	}

	@Test
	public void bulkDeletes() throws Exception {
		SessionFactory factory = SessionFactoryManager.getInstance().getSessionFactory(DB, "sa", "");
		// Items with rank nodes, deleted concurrently: each delete reads every node of the tree
		long[] ids = new long[16];
		List<Long> firstHalf = new ArrayList<Long>();
		for (int i = 0; i < 16; i++) {
			ids[i] = ItemManagementService.create(new Item("bulk" + i), true, DB, "sa", "");
			if (i < 8) firstHalf.add(ids[i]);
		}
		List<Item> items = ItemManagementService.read(firstHalf, false, false, DB, "sa", "");
		// Each helper returns true when its deletes succeed and false when they fail, as the lock
		// test shows.
		assertTrue(ThreadFactory.threadDeleteItem(factory, items));
		assertTrue(ThreadFactory.threadDeleteItemById(factory, Arrays.copyOfRange(ids, 8, 16)));
		for (long id : ids)
			assertNull(ItemManagementService.read(id, false, false, DB, "sa", ""));

		DescriptorTree group = new DescriptorTree("groups");
		group.addNode(new DescriptorNode());
		group.addNode(new DescriptorNode());
		DescriptorTreeManagementService.create(group, DB, "sa", "");
		assertTrue(ThreadFactory.threadDeleteDescriptorNode(factory, group.getNodes()));
		assertEquals(0, DescriptorTreeManagementService.read(group.getId(), false, DB, "sa", "").getNodes().size());
		// Descriptors deleted concurrently, each removed from the same described items
		for (int i = 0; i < 8; i++)
			ItemManagementService.create(described(DB, colourId, lengthId, "described" + i, 1, 2, "red"), false, DB, "sa", "");
		// Each descriptor is read back so the helper gets stored instances with ids.
		List<Descriptor> descriptors = new ArrayList<Descriptor>();
		for (int i = 0; i < 3; i++) {
			long d = DescriptorManagementService.create(new QuantitativeDescriptor("bulk" + i), false, false, DB, "sa", "");
			descriptors.add(DescriptorManagementService.read(d, false, DB, "sa", ""));
		}
		assertTrue(ThreadFactory.threadDeleteDescriptor(factory, descriptors));
		for (Descriptor descriptor : descriptors)
			assertNull(DescriptorManagementService.read(descriptor.getId(), false, DB, "sa", ""));
	}

	@Test
	public void bulkDeletesReportFailures() throws Exception {
		// A base of its own, so the rows locked here hold nothing any other test uses.
		String db = "itemLocks";
		SessionFactory factory = SessionFactoryManager.getInstance().getSessionFactory(db, "sa", "");
		long item = ItemManagementService.create(new Item("locked"), false, db, "sa", "");
		long descriptor = DescriptorManagementService.create(new QuantitativeDescriptor("locked"), false, false, db, "sa", "");
		DescriptorTree group = new DescriptorTree("locked");
		group.addNode(new DescriptorNode());
		DescriptorTreeManagementService.create(group, db, "sa", "");
		// Another transaction holds the rows, so each delete fails on its lock timeout
		Session other = factory.openSession();
		Transaction locks = other.beginTransaction();
		try {
			// Setting a column to itself changes no data but takes a row lock held until this
			// transaction ends.
			other.createSQLQuery("update Item set name = name where id = :id").setLong("id", item).executeUpdate();
			other.createSQLQuery("update Descriptor set name = name where id = :id").setLong("id", descriptor).executeUpdate();
			other.createSQLQuery("update DescriptorNode set name = name where id = :id").setLong("id", group.getNodes().get(0).getId()).executeUpdate();
			assertFalse(ThreadFactory.threadDeleteItem(factory, ItemManagementService.read(Arrays.asList(item), false, false, db, "sa", "")));
			assertFalse(ThreadFactory.threadDeleteItemById(factory, new long[] {item}));
			assertFalse(ThreadFactory.threadDeleteDescriptor(factory, Arrays.asList(DescriptorManagementService.read(descriptor, false, db, "sa", ""))));
			assertFalse(ThreadFactory.threadDeleteDescriptorNode(factory, group.getNodes()));
		} finally {
			// Rolling back in finally releases the locks even when an assertion fails.
			locks.rollback();
			other.close();
		}
	}
}
