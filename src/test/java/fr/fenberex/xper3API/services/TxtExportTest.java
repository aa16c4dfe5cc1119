/*
 * Imports the plants CSV into the txtExportTest base and reads the dataset, items and descriptors
 * back through one Hibernate session. It then checks that the text export holds the dataset name,
 * an item and a descriptor.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertTrue;

import org.hibernate.Session;
import org.junit.Test;

import fr.fenberex.xper3API.IO.dumper.TXTExport;
import fr.fenberex.xper3API.dao.DatasetDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.Dataset;

public class TxtExportTest {

	@Test
	public void generateTxtFileWritesADatasetReadFromTheBase() throws Exception {
		CsvKB.importCsv(CsvKB.path("1-plants.csv"), ImportService.APPEND_TYPE_BASIC, "txtExportTest");
		Session session = SessionFactoryManager.getInstance().getSessionFactory("txtExportTest", "sa", "").openSession();
		Dataset dataset = DatasetDao.read(session);
		// Items and descriptors are set on the dataset from the same session before it is handed
		// to the exporter.
		dataset.setItems(ItemDao.readAll(session));
		dataset.setDescriptors(DescriptorDao.readAll(session));
		String text = CsvKB.read(new TXTExport().generateTxtFile(CsvKB.tmp(), dataset, "c", false));
		session.close();
		// The full export text is the failure message, so a missing block can be seen at once.
		assertTrue(text, text.contains("dataset name : plants\n") && text.contains("item : Oak\ndetails : null\n") && text.contains("descriptor : Height\ndetails : null\n"));
	}
}
