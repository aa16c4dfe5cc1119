/*
 * Checks how CSV files become datasets. ImportService.openCSV parses a file into an unsaved
 * Dataset, while importCSV writes into a named base, either in full or appending only descriptors
 * or only items. addImportCSVReportToOutputStream writes a text report of what an import would
 * add. Results are turned into sorted item lines with CsvKB.rows and compared to strings such as
 * PLANTS.
 */
package fr.fenberex.xper3API.services;

import static fr.fenberex.xper3API.services.CsvKB.PLANTS;
import static fr.fenberex.xper3API.services.CsvKB.importCsv;
import static fr.fenberex.xper3API.services.CsvKB.path;
import static fr.fenberex.xper3API.services.CsvKB.rows;
import static fr.fenberex.xper3API.services.CsvKB.tmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import fr.fenberex.xper3API.model.Dataset;

public class CsvImportTest {

	@Test
	public void openCsvReadsItemsAsRowsOrAsColumns() throws Exception {
		// Items as rows (0) and descriptors as columns (1). The dataset takes the name "plants"
		// from the file 1-plants.csv.
		Dataset dataset = ImportService.openCSV(path("1-plants.csv"), 0, 1);
		assertEquals("plants", dataset.getName());
		// a column's first known cell fixes its type: "[10;20]" makes Height quantitative, "red & white" Flower colour categorical;
		// "?" is then unknown in both, "not applicable" and "not described" give no state
		assertTrue(dataset.getDescriptorByName("Height").isQuantitativeType());
		assertTrue(dataset.getDescriptorByName("Flower colour").isCategoricalType());
		assertEquals(PLANTS, rows(dataset.getItems(), dataset.getDescriptors()));
		// The same reading with the axes swapped, for a file that has items in columns.
		dataset = ImportService.openCSV(path("2-transposed.csv"), 1, 0);
		assertEquals("Ash:lanceolate|?\nOak:oval|2.0;5.0", rows(dataset.getItems(), dataset.getDescriptors()));
	}

	@Test
	public void openCsvTypesAColumnWhoseFirstCellIsUnknownByALaterCell() throws Exception {
		// "?" is unknown in both types: Oak's cells type Flower colour and Height
		Dataset dataset = ImportService.openCSV(file("\"\",\"Flower colour\",\"Height\"\n\"Elm\",\"?\",\"?\"\n\"Oak\",\"red\",\"[1;2]\""), 0, 1);
		assertEquals("Elm:?|?\nOak:red|1.0;2.0", rows(dataset.getItems(), dataset.getDescriptors()));
	}

	@Test
	public void openCsvReadsALabelWithoutStateAsQuantitativeWithDescriptorSeparators() throws Exception {
		String[] none = { "", "" };
		// Semicolon-separated, with descriptor names between < and > and state names between ( and
		// ). The "1" in the oval column sets that state, and "[2;5]" becomes the interval 2 to 5.
		Dataset dataset = ImportService.openCSV(file("\"\";\"<Leaf shape>(oval)\";\"<Leaf length>\"\n\"Oak\";\"1\";\"[2;5]\""), 0, 2, ";", "\"", ". ", false, true, none, false, true,
				new String[] { "<", ">" }, false, true, " & ", new String[] { "(", ")" }, "not applicable", "?", "not described", "1", "0", "?", new String[] { "[", ";", "]" });
		assertEquals("Oak:oval|2.0;5.0", rows(dataset.getItems(), dataset.getDescriptors()));
	}

	private static String file(String text) throws Exception {
		// A fresh temporary file, filled with the text as UTF-8, so openCSV reads exactly these
		// cells.
		String path = tmp();
		Files.write(Paths.get(path), text.getBytes("UTF-8"));
		return path;
	}

	@Test
	public void importCsvShortFormImportsTheWholeFile() throws Exception {
		assertTrue(importCsv(path("1-plants.csv"), ImportService.APPEND_TYPE_BASIC, "csvImportFull"));
		assertEquals(PLANTS, rows("csvImportFull", 4));
		// One dependency-tree node for each of the four imported descriptors.
		assertEquals(4, DescriptorTreeManagementService.read("dependency", true, "csvImportFull", "sa", "").getNodes().size());
	}

	@Test
	public void importCsvFullFormReadsOneColumnPerStateAndTheCallersTokens() throws Exception {
		String[] none = { "", "" };
		// Full form: states one per column (2), separator ";", and "NA" as the unknown
		// quantitative token.
		assertTrue(ImportService.importCSV(path("3-states.csv"), ImportService.APPEND_TYPE_BASIC, 0, 2, ";", "\"", ". ", false, true, new String[] { "<", ">" }, false, true, none, false, true, " & ", new String[] { "(", ")" },
				"not applicable", "?", "not described", "1", "0", "NA", new String[] { "[", ";", "]" }, false, false, "c", "csvImportStates", "sa", ""));
		assertEquals("Ash:lanceolate|?\nOak:oval|2.0;5.0", rows("csvImportStates", 2));
	}

	@Test
	public void importCsvAppendsDescriptorsThenItems() throws Exception {
		String db = "csvImportAppend";
		importCsv(path("1-plants.csv"), ImportService.APPEND_TYPE_BASIC, db);
		// refused: a wrong import type, items appended from a file with other descriptors
		assertFalse(importCsv(path("5-bark.csv"), 3, db));
		assertFalse(importCsv(path("5-bark.csv"), ImportService.APPEND_TYPE_ITEMS_ONLY, db));
		// Adding Bark brings the tree from four nodes to five.
		assertTrue(importCsv(path("5-bark.csv"), ImportService.APPEND_TYPE_DESCRIPTORS_ONLY, db));
		assertEquals(5, DescriptorTreeManagementService.read("dependency", true, db, "sa", "").getNodes().size());
		// Adds the items of 4-more.csv. Fir and Pine now appear among the six items, with Bark as
		// the fifth column.
		assertTrue(importCsv(path("4-more.csv"), ImportService.APPEND_TYPE_ITEMS_ONLY, db));
		assertEquals("Ash:lanceolate|3.5;null||10.0;20.0|smooth\nElm:oval&lanceolate|?|?|5.0;8.0|rough\nFir:oval|?|?|9.0;null|rough\nOak:oval|2.0;5.0|red&white|?|rough\n"
				+ "Pine:oval&lanceolate|1.0;2.0|red&white|30.0;40.0|rough&smooth\nYew:|null;7.0|white|1.0;2.0|?", rows(db, 5));
		// the appended items hold the base's states
		assertEquals(6, StateManagementService.readAll(db, false, "sa", "").size());
		// a short row leaves the last descriptors without a cell
		assertTrue(importCsv(path("6-short.csv"), ImportService.APPEND_TYPE_ITEMS_ONLY, db));
	}

	@Test
	public void importCsvReportTellsWhatAFullImportWouldAdd() throws Exception {
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// Writes the report into memory for the same file and settings instead of importing. The
		// test only looks for three phrases in it.
		ImportService.addImportCSVReportToOutputStream(path("1-plants.csv"), ImportService.APPEND_TYPE_BASIC, 0, 1, true, "ewI", "csvImportReport", "sa", "", report);
		String text = report.toString("UTF-8");
		assertTrue(text, text.contains("4 Descriptors will be added.") && text.contains("IMPORT : importing new Item : 'Oak'") && text.contains("4 Items will be added."));
	}
}
