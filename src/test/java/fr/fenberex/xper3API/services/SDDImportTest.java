package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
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
import fr.fenberex.xper3API.utils.Xper3Exception;

public class SDDImportTest {

	private static final String NL = System.getProperty("line.separator");

	private static String sdd(String name) {
		return "src/test/resources/sdd/" + name;
	}

	private static boolean importSDD(String file, int type, boolean validation, boolean autoTermination, boolean unique, String db, boolean fast) throws Exception {
		Map<String, Object> result = ImportService.importSDD(sdd(file), type, validation, autoTermination, unique, db, "sddImport" + db, "sa", "", fast);
		return (Boolean) result.get(ImportService.IMPORT_SUCCESSFUL);
	}

	private static boolean append(String file, int type, String db) throws Exception {
		return importSDD(file, type, false, false, false, db, false);
	}

	private static String report(String file, int type, boolean unique, String verbosity, String db) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImportService.addImportSDDReportToOutputStream(sdd(file), type, false, unique, verbosity, "sddImport" + db, "sa", "", out);
		return out.toString("UTF-8");
	}

	private static Item item(String name, String db) throws Exception {
		return ItemManagementService.read(name, false, true, "sddImport" + db, "sa", "");
	}

	private static DescriptionElementState element(Item item, String descriptorName, String db) throws Exception {
		Descriptor descriptor = DescriptorManagementService.read(descriptorName, false, "sddImport" + db, "sa", "");
		return item.getDescriptionElement(descriptor.getId());
	}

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
	public void parseSDDReadsTheFirstDataset() throws Exception {
		Dataset dataset = ImportService.parseSDD(sdd("trees.xml"));
		assertEquals("Trees", dataset.getName());
		assertEquals("Three trees", dataset.getDetail());
		assertEquals("[Ann Author]", dataset.getAuthors().toString());
		assertEquals("http://example.org/trees", dataset.getAssociatedWebsite());
		assertEquals("CC0", dataset.getCopyright());
		assertEquals(2024 - 1900, dataset.getCreationDate().getYear());
		Resource resource = dataset.getResources().get(0);
		assertEquals("image|leaf|A leaf|file:src/test/resources/sdd/leaf.png", resource.getType() + "|" + resource.getName() + "|" + resource.getLegend() + "|" + resource.getUrl());
		assertEquals("[Leaf shape, Lobe form, Leaf length]", names(dataset.getDescriptors()).toString());
		CategoricalDescriptor shape = (CategoricalDescriptor) dataset.getDescriptors().get(0);
		assertEquals("[oval, lanceolate]", shape.getStates().toString());
		assertEquals("cm", ((QuantitativeDescriptor) dataset.getDescriptors().get(2)).getMeasurementUnit());
		Item elm = dataset.getItems().get(2);
		assertEquals(new ArrayList<Descriptor>(dataset.getDescriptors()), new ArrayList<Descriptor>(elm.getDescription().getDescriptionElements().keySet()));
		assertSame(shape.getStates().get(1), elm.getDescription().getDescriptionElements().get(shape).getStates().get(1));
		assertTrue(elm.getDescription().getDescriptionElements().get(dataset.getDescriptors().get(1)).isUnknown());
		assertEquals(0, dataset.getItems().get(1).getDescription().getDescriptionElements().get(dataset.getDescriptors().get(1)).getStates().size());
		assertEquals("leaf", dataset.getItems().get(0).getResources().get(0).getName());
		assertEquals(0, shape.getId() + elm.getId());
		DescriptorTree dependency = dataset.getDescriptorTrees().get(0);
		assertEquals("dependency|group|rank", dependency.getType() + "|" + dataset.getDescriptorTrees().get(1).getType() + "|" + dataset.getItemTrees().get(0).getType());
		assertEquals("Descriptor Tree : Dependency tree" + NL + NL + "Leaf shape" + NL + "\tLobe form" + NL + NL + "Leaf length" + NL + NL, dependency.toString());
		assertEquals("[lanceolate]", dependency.getNodes().get(1).getInapplicableStates().toString());
		assertTrue(dataset.getDescriptorTrees().get(1).toString().endsWith("Leaf" + NL + "\tLeaf shape" + NL + "\tLeaf length" + NL + NL));
		assertTrue(dataset.getItemTrees().get(0).toString().contains("Oak" + NL + "\tAsh" + NL));
		assertNull(ImportService.parseSDD(sdd("empty.xml")));
	}
}
