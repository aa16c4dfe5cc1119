/*
 * Tests SDD export against SDD import. A base is imported from an SDD fixture, exported, then
 * imported into a second base, and both must give the same content. A calculated descriptor must
 * be written or left out according to the last exportSDD argument. content turns a base into one
 * string of names and values, so two bases compare with a single assertEquals.
 */
package fr.fenberex.xper3API.IO.dumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.fenberex.xper3API.dao.DatasetDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.ItemTreeDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CategoricalCalculatedStateElement;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.services.ExportService;
import fr.fenberex.xper3API.services.ImportService;
import fr.fenberex.xper3API.services.ProcessProgressManager;

import java.util.List;

import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDDDumperTest {

	private static final String SDD = "src/test/resources/sdd/trees.xml";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportedBaseImportsAgainAsTheSame() throws Exception {
		ImportService.importSDD(SDD, ImportService.APPEND_TYPE_BASIC, false, false, false, "sddDumperIn", "sddDumperIn", "sa", "", false);
		// TemporaryFolder gives a fresh file per call and removes the folder after the test.
		String path = folder.newFile().getPath();
		ExportService.exportSDD(path, "sddDumperIn", "sa", "", false, "sddDumperOut", null);
		// The export reports progress under the name "sddDumperOut"; 100 shows it ran to the end.
		assertEquals(100, (int) ProcessProgressManager.getInstance().getProcessProgress("sddDumperOut"));
		ImportService.importSDD(path, ImportService.APPEND_TYPE_BASIC, false, false, false, "sddDumperAgain", "sddDumperAgain", "sa", "", false);
		// Passes only if the second import rebuilds every name, value, note, resource url and tree
		// that content prints.
		assertEquals(content("sddDumperIn"), content("sddDumperAgain"));
	}

	@Test
	public void calculatedDescriptorIsWrittenAsACharacterOfTheStatesThatHold() throws Exception {
		ImportService.importSDD(SDD, ImportService.APPEND_TYPE_BASIC, false, false, false, "sddDumperCalc", "sddDumperCalc", "sa", "", false);
		Session session = SessionFactoryManager.getInstance().getSessionFactory("sddDumperCalc", "sa", "").openSession();
		session.beginTransaction();
		// Oval gets two states, yes with present true and no with present false, each holding one
		// element on the first state of "Leaf shape".
		CalculatedDescriptor calculated = new CalculatedDescriptor("Oval");
		for (boolean present : new boolean[] { true, false }) {
			CategoricalCalculatedStateElement element = new CategoricalCalculatedStateElement();
			element.setState(((CategoricalDescriptor) DescriptorDao.read(session, "Leaf shape")).getStates().get(0));
			element.setPresent(present);
			CalculatedState calculatedState = new CalculatedState(present ? "yes" : "no");
			calculatedState.addCalculatedStateElement(element);
			calculated.addCalculatedState(calculatedState);
		}
		session.save(calculated);
		session.getTransaction().commit();
		session.close();

		String path = folder.newFile().getPath();
		// With true the export writes Oval, and parseSDD reads the file back into a Dataset
		// without using any base.
		ExportService.exportSDD(path, "sddDumperCalc", "sa", "", false, "sddDumperCalc", true);
		Dataset dataset = ImportService.parseSDD(path);
		Descriptor oval = dataset.getDescriptorByName("Oval");
		String values = "";
		for (Item item : dataset.getItems()) {
			values += item.getName() + item.getDescription().getDescriptionElements().get(oval).getStates();
		}
		// Oak and Elm come back with yes and Ash with no, so each item is written with the one
		// state whose element holds for it.
		assertEquals("Oak[yes]Ash[no]Elm[yes]", values);
		// With false the same export leaves Oval out of the file.
		ExportService.exportSDD(path, "sddDumperCalc", "sa", "", false, "sddDumperCalc", false);
		assertNull(ImportService.parseSDD(path).getDescriptorByName("Oval"));
	}

	/**
	 * What the base holds, by names: dataset, descriptors, item values, the three trees and the
	 * inapplicable states.
	 */
	private static String content(String dbName) throws Exception {
		Session session = SessionFactoryManager.getInstance().getSessionFactory(dbName, "sa", "").openSession();
		Dataset dataset = DatasetDao.read(session);
		// The first line joins the dataset's text fields, creation date and resource urls.
		String content = dataset.getName() + dataset.getDetail() + dataset.getAuthors() + dataset.getAssociatedWebsite()
				+ dataset.getCopyright() + dataset.getCreationDate() + urls(dataset.getResources()) + "\n";
		List<Descriptor> descriptors = DescriptorDao.readAll(session);
		for (Descriptor descriptor : descriptors) {
			// Categorical descriptors add their states and any other descriptor is cast to
			// QuantitativeDescriptor to add its unit, so the base may hold only those two kinds
			// when content runs.
			content += descriptor.getName() + (descriptor.isCategoricalType() ? ((CategoricalDescriptor) descriptor).getStates() : ((QuantitativeDescriptor) descriptor).getMeasurementUnit()) + "\n";
		}
		for (Item item : ItemDao.readAll(session)) {
			content += item.getName() + urls(item.getResources());
			for (Descriptor descriptor : descriptors) {
				// For each descriptor, in readAll order, the item's element, its unknown flag and
				// its note are appended; every item needs an element for every descriptor, or the
				// isUnknown call throws a NullPointerException.
				content += " " + item.getDescriptionElement(descriptor.getId()) + item.getDescriptionElement(descriptor.getId()).isUnknown() + item.getDescriptionElement(descriptor.getId()).getNote();
			}
			content += "\n";
		}
		// get(0) needs the import to have left at least one tree of each type.
		DescriptorTree dependencyTree = DescriptorTreeDao.readOnlySpecificType(session, DescriptorTree.DEPENDENCY_TYPE).get(0);
		for (DescriptorNode node : dependencyTree.getNodes()) {
			content += node.getDescriptor() + " inapplicable if " + node.getInapplicableStates() + "\n";
		}
		content += dependencyTree + "" + DescriptorTreeDao.readOnlySpecificType(session, DescriptorTree.GROUP_TYPE).get(0) + ItemTreeDao.readOnlySpecificType(session, "rank").get(0);
		session.close();
		return content;
	}

	private static String urls(List<Resource> resources) {
		// Each url gets a leading space; an empty list gives an empty string.
		String urls = "";
		for (Resource resource : resources) {
			urls += " " + resource.getUrl();
		}
		return urls;
	}
}
