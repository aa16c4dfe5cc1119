/*
 * Shared helpers for the CSV tests. They locate the files of src/test/resources/csv, make
 * temporary output files and run the short form of importCSV. build turns 1-plants.csv into a base
 * with a dependency and a calculated descriptor. rows renders items as sorted text lines, and
 * table, cells and assertTransposed read exported files back with opencsv for comparison.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import au.com.bytecode.opencsv.CSVReader;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.State;

/** The CSV files of src/test/resources/csv, and a knowledge base built from them. */
class CsvKB {

	/** 1-plants.csv, one line per item (sorted): states joined by &, min;max, ? for unknown. */
	static final String PLANTS = "Ash:lanceolate|3.5;null||10.0;20.0\nElm:oval&lanceolate|?|?|5.0;8.0\nOak:oval|2.0;5.0|red&white|?\nYew:|null;7.0|white|1.0;2.0";

	static String path(String name) {
		// A relative path, resolved against the working directory, so the tests must run from the
		// project root.
		return new File("src/test/resources/csv/" + name).getAbsolutePath();
	}

	static String tmp() throws Exception {
		// The file exists but is empty. It is removed when the JVM exits, and callers write over
		// it.
		File file = File.createTempFile("export", ".csv");
		file.deleteOnExit();
		return file.getPath();
	}

	static boolean importCsv(String file, int importType, String db) throws Exception {
		// Items as rows (0) and descriptors as columns (1), with the "c" option and the "sa" login
		// and empty password used by every test.
		return ImportService.importCSV(file, importType, 0, 1, false, false, "c", db, "sa", "");
	}

	/** 1-plants.csv, Flower colour inapplicable for lanceolate leaves, and "Broad" = oval leaves. */
	static void build(String db) throws Exception {
		importCsv(path("1-plants.csv"), ImportService.APPEND_TYPE_BASIC, db);
		// Leaf shape's states are taken in file order, oval (0) then lanceolate (1), as the steps
		// below rely on.
		CategoricalDescriptor shape = (CategoricalDescriptor) DescriptorManagementService.read("Leaf shape", false, db, "sa", "");
		DescriptorTree tree = DescriptorTreeManagementService.read("dependency", true, db, "sa", "");
		long colourNode = tree.getNodeContainingDescriptor(DescriptorManagementService.read("Flower colour", false, db, "sa", "").getId()).getId();
		// Flower colour is moved under Leaf shape, and lanceolate then makes it inapplicable.
		DescriptorNodeManagementService.changeParentNode(colourNode, tree.getNodeContainingDescriptor(shape.getId()).getId(), null, db, "sa", "");
		DescriptorNodeManagementService.addInapplicableState(colourNode, shape.getStates().get(1).getId(), db, "sa", "");
		// made by its own service, it has no node in the dependency tree
		long broad = CalculatedDescriptorManagementService.create(new CalculatedDescriptor("Broad"), db, "sa", "");
		long yes = CalculatedStateManagementService.create("yes", broad, db, "sa", "");
		// Broad's yes state holds when the leaf shape is oval, state 0.
		CalculatedStateElementManagementService.createCategoricalCalculatedStateElement(yes, "AND", (int) shape.getStates().get(0).getId(), true, db, "sa", "");
	}

	static String rows(List<Item> items, List<Descriptor> descriptors) {
		List<String> lines = new ArrayList<String>();
		for (Item item : items) {
			String line = item.getName() + ":";
			for (Descriptor d : descriptors) {
				// Id 0 marks a descriptor from openCSV that was never saved, so its element is
				// found by object in the description map instead of by id.
				DescriptionElementState e = d.getId() == 0 ? item.getDescription().getDescriptionElements().get(d) : item.getDescriptionElement(d.getId());
				// "?" for unknown, "min;max" for a quantitative value (a missing bound prints as
				// null), and an empty start for a categorical one. For Elm with both shapes, the
				// states appended below make "oval&lanceolate".
				String cell = e.isUnknown() ? "?" : d.isQuantitativeType() ? e.getQuantitativeMeasure().getMin() + ";" + e.getQuantitativeMeasure().getMax() : "";
				for (State s : d.isCategoricalType() && !e.isUnknown() ? e.getStates() : new ArrayList<State>()) {
					cell += (cell.isEmpty() ? "" : "&") + s.getName();
				}
				// Compared by identity with the first descriptor, so no bar comes before the first
				// cell.
				line += (d == descriptors.get(0) ? "" : "|") + cell;
			}
			lines.add(line);
		}
		// Sorted so that the order of items in the file or the base does not matter.
		Collections.sort(lines);
		return String.join("\n", lines);
	}

	/** The rows of the base's items for its first n descriptors. */
	static String rows(String db, int n) throws Exception {
		// subList throws if the base has fewer than n descriptors.
		return rows(ItemManagementService.readAll(false, true, db, "sa", ""), DescriptorManagementService.readAll(false, db, "sa", "").subList(0, n));
	}

	/** The file's cells, a line per row joined by commas, the rows after the first sorted. */
	static String table(File file) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String[] row : cells(file)) {
			lines.add(String.join(",", row));
		}
		// The header row stays first; only the item rows are sorted.
		Collections.sort(lines.subList(1, lines.size()));
		return String.join("\n", lines);
	}

	static List<String[]> cells(File file) throws Exception {
		CSVReader reader = new CSVReader(new FileReader(file));
		List<String[]> cells = reader.readAll();
		reader.close();
		return cells;
	}

	static void assertTransposed(File file, File transposed) throws Exception {
		List<String[]> a = cells(file), b = cells(transposed);
		// The width of file's header must equal the number of rows of transposed, and every cell
		// [r][c] must match [c][r].
		assertEquals(a.get(0).length, b.size());
		for (int r = 0; r < a.size(); r++) {
			for (int c = 0; c < b.size(); c++) {
				assertEquals(a.get(r)[c], b.get(c)[r]);
			}
		}
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
