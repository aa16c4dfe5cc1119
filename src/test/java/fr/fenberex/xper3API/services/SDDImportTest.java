/*
 * Covers SDD XML files under src/test/resources/sdd, from parsing into a Dataset, through import
 * into bases named "sddImport" plus a suffix, to the text import report, SDD analysis and the
 * progress manager. Each test picks its own suffix, so objects stored by one test never meet
 * another's. The helpers build file paths and base names from that suffix, run an import and
 * return its success flag, capture a report as UTF-8 text, and read items and their description
 * elements back by name.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.Test;

import fr.fenberex.xper3API.dao.DatasetDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemTreeDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.IDatasetObjectWithName;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

public class SDDImportTest {

	/**
	 * Trees, reports and datasets render line breaks with the platform separator, so the expected
	 * strings are built with it.
	 */
	private static final String NL = System.getProperty("line.separator");

	private static String sdd(String name) {
		return "src/test/resources/sdd/" + name;
	}

	/**
	 * The raw db string is passed as the import's progress key while "sddImport" + db names the
	 * base, which is why progress is read under keys such as "Safe" or "Stop".
	 */
	private static boolean importSDD(String file, int type, boolean validation, boolean autoTermination, boolean unique, String db, boolean fast) throws Exception {
		Map<String, Object> result = ImportService.importSDD(sdd(file), type, validation, autoTermination, unique, db, "sddImport" + db, "sa", "", fast);
		return (Boolean) result.get(ImportService.IMPORT_SUCCESSFUL);
	}

	/**
	 * An append with validation, auto-termination and unique names all off, in the non-fast mode.
	 */
	private static boolean append(String file, int type, String db) throws Exception {
		return importSDD(file, type, false, false, false, db, false);
	}

	/**
	 * The report goes to a byte buffer decoded as UTF-8; nothing is stored, as the unchanged
	 * descriptor count at the end of the report test shows.
	 */
	private static String report(String file, int type, boolean unique, String verbosity, String db) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImportService.addImportSDDReportToOutputStream(sdd(file), type, false, unique, verbosity, "sddImport" + db, "sa", "", out);
		return out.toString("UTF-8");
	}

	private static Item item(String name, String db) throws Exception {
		return ItemManagementService.read(name, false, true, "sddImport" + db, "sa", "");
	}

	/**
	 * The descriptor is found by name in the same suffixed base, and its id selects the item's
	 * element.
	 */
	private static DescriptionElementState element(Item item, String descriptorName, String db) throws Exception {
		Descriptor descriptor = DescriptorManagementService.read(descriptorName, false, "sddImport" + db, "sa", "");
		return item.getDescriptionElement(descriptor.getId());
	}

	/**
	 * Opens a raw session on the suffixed base; the caller must close it.
	 */
	private static Session session(String db) throws Exception {
		return SessionFactoryManager.getInstance().getSessionFactory("sddImport" + db, "sa", "").openSession();
	}

	private static List<String> names(List<? extends IDatasetObjectWithName> objects) {
		List<String> names = new ArrayList<String>();
		for (IDatasetObjectWithName object : objects) {
			names.add(object.getName());
		}
		return names;
	}

	@Test
	public void progressesUpdatedFromSeveralThreadsAreAllKept() throws Exception {
		final ProcessProgressManager progress = ProcessProgressManager.getInstance();
		// Eight threads each write 20000 distinct keys, 8 × 20000 = 160000 in all, and every one
		// must be readable afterwards.
		Thread[] workers = new Thread[8];
		for (int t = 0; t < workers.length; t++) {
			final String prefix = "worker" + t + "-";
			workers[t] = new Thread() {
				public void run() {
					// An exception from an update is swallowed, so a lost update shows up only as
					// a missing key in the count.
					for (int i = 0; i < 20000; i++)
						try { progress.updateProcessProgress(prefix + i, 50); } catch (Exception e) { }
				}
			};
			workers[t].start();
		}
		int kept = 0;
		for (int t = 0; t < workers.length; t++) {
			// Each worker is joined before its keys are counted, so none of its updates is still
			// running.
			workers[t].join();
			for (int i = 0; i < 20000; i++)
				if (progress.getProcessProgress("worker" + t + "-" + i) != null)
					kept++;
		}
		assertEquals(160000, kept);
	}

	@Test
	public void parseSDDReadsTheFirstDataset() throws Exception {
		// Checks the first dataset of trees.xml field by field, then how descriptions link to
		// descriptors and states.
		Dataset dataset = ImportService.parseSDD(sdd("trees.xml"));
		assertEquals("Trees", dataset.getName());
		assertEquals("Three trees", dataset.getDetail());
		assertEquals("[Ann Author]", dataset.getAuthors().toString());
		assertEquals("http://example.org/trees", dataset.getAssociatedWebsite());
		assertEquals("CC0", dataset.getCopyright());
		assertEquals("2024-01-02 03:04:05", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dataset.getCreationDate()));
		Resource resource = dataset.getResources().get(0);
		assertEquals("image|leaf|A leaf|file:src/test/resources/sdd/leaf.png", resource.getType() + "|" + resource.getName() + "|" + resource.getLegend() + "|" + resource.getUrl());
		CategoricalDescriptor shape = (CategoricalDescriptor) dataset.getDescriptors().get(0);
		Item elm = dataset.getItems().get(2);
		// Elm's description has one element per descriptor, in the dataset's descriptor order.
		assertEquals(new ArrayList<Descriptor>(dataset.getDescriptors()), new ArrayList<Descriptor>(elm.getDescription().getDescriptionElements().keySet()));
		// assertSame requires the parser to put the descriptor's own State object into the
		// description, not an equal copy.
		assertSame(shape.getStates().get(1), elm.getDescription().getDescriptionElements().get(shape).getStates().get(1));
		// Ash has an element for the second descriptor, but with an empty state list.
		assertEquals(0, dataset.getItems().get(1).getDescription().getDescriptionElements().get(dataset.getDescriptors().get(1)).getStates().size());
		assertEquals("leaf", dataset.getItems().get(0).getResources().get(0).getName());
		assertEquals("Descriptor Tree : Dependency tree" + NL + NL + "Leaf shape" + NL + "\tLobe form" + NL + NL + "Leaf length" + NL + NL, dataset.getDescriptorTrees().get(0).toString());
		// Inapplicable states are parsed onto the second node of the first tree in
		// descriptors.xml.
		assertEquals("[smooth]", ImportService.parseSDD(sdd("descriptors.xml")).getDescriptorTrees().get(0).getNodes().get(1).getInapplicableStates().toString());
	}

	@Test
	public void importSDDInSafeModeStoresTheWholeDataset() throws Exception {
		// Basic type, no validation, no auto-termination, no unique names, base suffix Safe,
		// non-fast mode.
		assertTrue(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Safe", false));
		assertEquals("[Leaf shape, Lobe form, Leaf length]", names(DescriptorManagementService.readAll(false, "sddImportSafe", "sa", "")).toString());
		assertEquals("cm", ((QuantitativeDescriptor) DescriptorManagementService.read("Leaf length", false, "sddImportSafe", "sa", "")).getMeasurementUnit());
		Item oak = item("Oak", "Safe");
		assertEquals("[oval]", element(oak, "Leaf shape", "Safe").getStates().toString());
		assertEquals("[rounded] deep lobes", element(oak, "Lobe form", "Safe").getStates() + " " + element(oak, "Lobe form", "Safe").getNote());
		assertEquals("[2.0, 5.0]", element(oak, "Leaf length", "Safe").getQuantitativeMeasure().toStringInterval());
		QuantitativeMeasure ash = element(item("Ash", "Safe"), "Leaf length", "Safe").getQuantitativeMeasure();
		assertEquals(3.5, ash.getMean(), 0);
		assertEquals(0.5, ash.getSD(), 0);
		Item elm = item("Elm", "Safe");
		assertTrue(element(elm, "Lobe form", "Safe").isUnknown());
		QuantitativeMeasure elmLength = element(elm, "Leaf length", "Safe").getQuantitativeMeasure();
		assertEquals(1.0, elmLength.getUMethLower(), 0);
		assertEquals(7.0, elmLength.getUMethUpper(), 0);
		// No progress entry is left under the key Safe once the import has returned.
		assertNull(ProcessProgressManager.getInstance().getProcessProgress("Safe"));
		Session session = session("Safe");
		try {
			Dataset dataset = DatasetDao.read(session);
			assertEquals("Trees [Ann Author] CC0", dataset.getName() + " " + dataset.getAuthors() + " " + dataset.getCopyright());
			// Checks the dependency tree, the inapplicable lanceolate state on Lobe form's node,
			// the group tree and the rank item tree, each read by type.
			DescriptorTree dependency = DescriptorTreeDao.readOnlySpecificType(session, "dependency").get(0);
			assertTrue(dependency.toString().contains("Leaf shape" + NL + "\tLobe form" + NL));
			DescriptorNode lobe = dependency.getNodeContainingDescriptor(DescriptorManagementService.read("Lobe form", false, "sddImportSafe", "sa", "").getId());
			assertEquals("[lanceolate]", lobe.getInapplicableStates().toString());
			assertTrue(DescriptorTreeDao.readOnlySpecificType(session, "group").get(0).toString().contains("Leaf" + NL + "\tLeaf shape" + NL + "\tLeaf length" + NL));
			assertTrue(ItemTreeDao.readOnlySpecificType(session, "rank").get(0).toString().contains("Oak" + NL + "\tAsh" + NL));
		} finally {
			session.close();
		}
		// the thumbnails are made by a thread that the import starts before it returns
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("thumbnailsGeneration")) {
				thread.join();
			}
		}
		assertEquals(2, ResourceManagementService.count("sddImportSafe", "sa", ""));
		assertTrue(ResourceManagementService.readAll("sddImportSafe", "sa", "").get(0).getThumbnailBlob().length > 0);
	}

	@Test
	public void importSDDInFastModeWithValidationAndUniqueNames() throws Exception {
		// With unique names on, the second import of the same file stores its descriptors and
		// items again under names ending in *, giving six descriptors and four items.
		assertTrue(importSDD("items.xml", ImportService.APPEND_TYPE_BASIC, true, false, true, "Fast", true));
		assertTrue(importSDD("items.xml", ImportService.APPEND_TYPE_BASIC, true, false, true, "Fast", true));
		assertEquals("[Leaf shape, Lobe form, Leaf length, Leaf shape*, Lobe form*, Leaf length*]", names(DescriptorManagementService.readAll(false, "sddImportFast", "sa", "")).toString());
		assertEquals(4, ItemManagementService.count("sddImportFast", "sa", ""));
		Item yew = item("Yew*", "Fast");
		assertEquals("[pointed]", element(yew, "Lobe form*", "Fast").getStates().toString());
		assertEquals(9.0, element(yew, "Leaf length*", "Fast").getQuantitativeMeasure().getMax(), 0);
		try {
			// The same file again with unique names off throws duplicate_entry instead.
			importSDD("items.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Fast", false);
			fail();
		} catch (Xper3Exception e) {
			assertEquals("duplicate_entry", e.getExceptionType());
		}
	}

	@Test
	public void importSDDStopsWhenTheClientNoLongerReadsProgress() throws Exception {
		// With auto-termination on and no reader of progress, the import stops, returns false and
		// leaves the base without descriptors.
		assertFalse(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, true, false, "Stop", false));
		assertEquals(0, DescriptorManagementService.count("sddImportStop", "sa", ""));
		// Reading the progress for Stop records a last-read date for that key.
		ProcessProgressManager.getInstance().getProcessProgress("Stop");
		// that read stays current however long the import takes
		ProcessProgressManager.getLastReadDate("Stop").setTime(Long.MAX_VALUE);
		// Now the import runs to its end and stores the three items.
		assertTrue(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, true, false, "Stop", false));
		assertEquals(3, ItemManagementService.count("sddImportStop", "sa", ""));
	}

	@Test
	public void importSDDRefusesWrongTypeInvalidFileAndTakesAFileWithoutDataset() throws Exception {
		for (String file : new String[] { "trees.xml", "malformed.xml" }) {
			try {
				// Type 7 is refused with sdd_import_wrong_parameter; malformed.xml is read with
				// validation on and fails with sdd_validation; neither leaves a progress entry.
				importSDD(file, 7, file.startsWith("m"), false, false, "Wrong", false);
				fail();
			} catch (Xper3Exception e) {
				assertEquals(file.startsWith("m") ? "sdd_validation" : "sdd_import_wrong_parameter", e.getExceptionType());
				assertNull(ProcessProgressManager.getInstance().getProcessProgress("Wrong"));
			}
		}
		// A file with no dataset still counts as a successful import, and its report holds just
		// the line below.
		assertTrue(importSDD("empty.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Wrong", false));
		assertEquals("The input file does not contain any valid Dataset !" + NL, report("empty.xml", ImportService.APPEND_TYPE_BASIC, false, "e", "Wrong"));
	}

	@Test
	public void appendItemsOrDescriptorsOnlyToTheSameDescriptorsOrItems() throws Exception {
		assertTrue(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Items", false));
		// The items-only append refuses descriptors.xml but takes items.xml, adding Yew while Oak
		// keeps its stored description.
		assertFalse(append("descriptors.xml", ImportService.APPEND_TYPE_ITEMS_ONLY, "Items"));
		assertTrue(append("items.xml", ImportService.APPEND_TYPE_ITEMS_ONLY, "Items"));
		assertEquals("[oval]", element(item("Oak", "Items"), "Leaf shape", "Items").getStates().toString());
		Item yew = item("Yew", "Items");
		assertEquals("[pointed]", element(yew, "Lobe form", "Items").getStates().toString());
		assertEquals(9.0, element(yew, "Leaf length", "Items").getQuantitativeMeasure().getMax(), 0);

		assertTrue(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Descriptors", false));
		// The descriptors-only append is the mirror case: items.xml is refused and descriptors.xml
		// adds Bark and Height, 3 + 2 = 5 descriptors, with Height under Bark in the dependency
		// tree.
		assertFalse(append("items.xml", ImportService.APPEND_TYPE_DESCRIPTORS_ONLY, "Descriptors"));
		assertTrue(append("descriptors.xml", ImportService.APPEND_TYPE_DESCRIPTORS_ONLY, "Descriptors"));
		assertEquals(5, DescriptorManagementService.count("sddImportDescriptors", "sa", ""));
		Session session = session("Descriptors");
		assertTrue(DescriptorTreeDao.readOnlySpecificType(session, "dependency").get(0).toString().contains("Bark" + NL + "\tHeight" + NL));
		session.close();
		assertEquals("[smooth, rough]", element(item("Elm", "Descriptors"), "Bark", "Descriptors").getStates().toString());
		assertEquals("[rough] 40.0", element(item("Oak", "Descriptors"), "Bark", "Descriptors").getStates() + " " + element(item("Oak", "Descriptors"), "Height", "Descriptors").getQuantitativeMeasure().getMax());
	}

	@Test
	public void importReportForEachTypeAndVerbosity() throws Exception {
		// The base holds trees.xml first, so the reports below compare each file with stored
		// objects.
		assertTrue(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Report", false));
		// With unique names on, the report names the incoming descriptors with a * suffix.
		String basic = report("trees.xml", ImportService.APPEND_TYPE_BASIC, true, "EWI", "Report");
		assertTrue(basic.contains("IMPORT : importing new Descriptor : 'Leaf shape*'") && basic.contains("3 Items will be added."));
		assertTrue(basic.contains("\tDescriptor : 'Leaf length*' --> Description : Quantitative measure : "));
		assertTrue(basic.contains("IMPORT : Item Tree : Item Tree : Ranks"));
		// With the verbosity "ewi" the IMPORT lines of the report are left out.
		assertFalse(report("trees.xml", ImportService.APPEND_TYPE_BASIC, false, "ewi", "Report").contains("IMPORT : importing"));
		String items = report("items.xml", ImportService.APPEND_TYPE_ITEMS_ONLY, false, "EWI", "Report");
		assertTrue(items.contains("OK" + NL) && items.contains("\t Descriptor : Lobe form --> Description : States : [pointed]"));
		assertTrue(items.contains("IGNORE : The Item 'Oak' already exists"));
		assertTrue(report("items.xml", ImportService.APPEND_TYPE_ITEMS_ONLY, false, "wi", "Report").endsWith("IGNORE : 1 Items already exists in the knowledge base and will not be imported." + NL + "INFO : 1 Items will be added to the knowledge base." + NL));
		String descriptors = report("descriptors.xml", ImportService.APPEND_TYPE_DESCRIPTORS_ONLY, true, "EWI", "Report");
		assertTrue(descriptors.contains("INFO : The following Descriptor will be added to the knowledge base :Bark" + NL));
		assertTrue(descriptors.contains("\t Item : 'Oak' --> Description : States : [rough]"));
		assertTrue(report("descriptors.xml", ImportService.APPEND_TYPE_DESCRIPTORS_ONLY, false, "i", "Report").endsWith("INFO :2 Descriptors will be added to the knowledge base." + NL));
		assertTrue(report("items.xml", ImportService.APPEND_TYPE_DESCRIPTORS_ONLY, false, "E", "Report").contains("not in the knowledge base :" + NL + "\tYew" + NL));
		assertTrue(report("descriptors.xml", ImportService.APPEND_TYPE_ITEMS_ONLY, false, "e", "Report").contains("ERROR : The dataset contains 2 Descriptors  that are not in the knowledge base !"));
		// The base still holds the three descriptors of trees.xml after every report.
		assertEquals(3, DescriptorManagementService.count("sddImportReport", "sa", ""));
	}

	@Test
	public void sddAnalysisListsTheFileContentAndMatchesItWithTheBase() throws Exception {
		// Lists the item, descriptor and resource names of trees.xml; no base is named in this
		// call.
		Map<String, Object> content = SDDAnalysisService.retrieveSddDatasetContent(sdd("trees.xml"), false);
		assertEquals("[Oak, Ash, Elm]", content.get(SDDAnalysisService.ITEMS_IN_SDD_DATASET).toString());
		assertEquals("[Leaf shape, Lobe form, Leaf length]", content.get(SDDAnalysisService.DESCRIPTORS_IN_SDD_DATASET).toString());
		assertEquals(1, ((List<?>) content.get(SDDAnalysisService.RESOURCES_IN_SDD_DATASET)).size());
		assertEquals(0, SDDAnalysisService.poolSddDatasetResources(sdd("items.xml"), true, "sddImportAnalysis", "sa", "").size());
		try {
			SDDAnalysisService.retrieveSddDatasetContent(sdd("malformed.xml"), true);
			fail();
		} catch (Xper3Exception e) {
			assertEquals("sdd_validation", e.getExceptionType());
		}
		assertTrue(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Analysis", false));
		Dataset dataset = ImportService.parseSDD(sdd("descriptors.xml"));
		// Mixes objects from descriptors.xml with made-up ones whose names may or may not be
		// stored, including a categorical and a quantitative Leaf shape.
		List<IDatasetObjectWithName> objects = new ArrayList<IDatasetObjectWithName>(dataset.getItems());
		objects.add(new Item("Yew"));
		objects.addAll(dataset.getDescriptors());
		objects.add(new CategoricalDescriptor("Leaf shape"));
		objects.add(new QuantitativeDescriptor("Leaf shape"));
		objects.addAll(((CategoricalDescriptor) dataset.getDescriptors().get(0)).getStates());
		objects.add(new State("oval"));
		Object[] result = (Object[]) SDDAnalysisService.checkForExistingDatasetObjects(objects, "sddImportAnalysis", "sa", "");
		// result[0] lists the objects with no stored match, and result[1] maps each matched object
		// to the stored one, whose id is positive.
		assertEquals("[Yew, Bark, Height, Leaf shape, smooth, rough]", result[0].toString());
		Map<?, ?> existing = (Map<?, ?>) result[1];
		assertEquals(5, existing.size());
		assertEquals("Leaf shape", ((Descriptor) existing.get(objects.get(6))).getName());
		assertTrue(((Descriptor) existing.get(objects.get(6))).getId() > 0);
	}

	@Test
	public void appendDescriptorsFromAFileWhoseTreesNameAStoredDescriptor() throws Exception {
		assertTrue(importSDD("trees.xml", ImportService.APPEND_TYPE_BASIC, false, false, false, "Stored", false));
		// Appending descriptors from appended.xml adds Bark and Height; the assertions below show
		// Bark placed under the stored Leaf shape in the dependency tree, with lanceolate
		// inapplicable.
		assertTrue(append("appended.xml", ImportService.APPEND_TYPE_DESCRIPTORS_ONLY, "Stored"));
		assertEquals("[Leaf shape, Lobe form, Leaf length, Bark, Height]", names(DescriptorManagementService.readAll(false, "sddImportStored", "sa", "")).toString());
		assertEquals("[rough] 40.0", element(item("Oak", "Stored"), "Bark", "Stored").getStates() + " " + element(item("Oak", "Stored"), "Height", "Stored").getQuantitativeMeasure().getMax());
		Session session = session("Stored");
		try {
			DescriptorTree dependency = DescriptorTreeDao.readOnlySpecificType(session, "dependency").get(0);
			DescriptorTree group = DescriptorTreeDao.readOnlySpecificType(session, "group").get(0);
			// Five dependency nodes match the 3 + 2 stored descriptors, and the group tree holds
			// seven nodes.
			assertEquals(5, dependency.getNodes().size());
			assertEquals(7, group.getNodes().size());
			DescriptorNode bark = dependency.getNodeContainingDescriptor(DescriptorManagementService.read("Bark", false, "sddImportStored", "sa", "").getId());
			assertEquals("Leaf shape [lanceolate]", bark.getParentNode().getDescriptor().getName() + " " + bark.getInapplicableStates());
			assertTrue(group.toString().contains("Look" + NL + "\tBark" + NL));
		} finally {
			session.close();
		}
	}
}
