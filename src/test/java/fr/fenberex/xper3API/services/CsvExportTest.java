/*
 * Checks ExportService.exportCSV on a knowledge base that CsvKB.build makes once for the class.
 * Each layout is exported with items as rows and compared to an expected table, then exported
 * again with the two axis arguments swapped and checked to be its transpose. Other tests use the
 * long form, through exportCsv, to check state-row numbering and a round trip back through
 * importCSV.
 */
package fr.fenberex.xper3API.services;

import static fr.fenberex.xper3API.services.CsvKB.assertTransposed;
import static fr.fenberex.xper3API.services.CsvKB.table;
import static fr.fenberex.xper3API.services.CsvKB.tmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.model.CategoricalDescriptor;

public class CsvExportTest {

	private static final String DB = "csvExportTest";

	@BeforeClass
	public static void buildBase() throws Exception {
		// Runs once, before any test. The tests only read DB, apart from the Stateless and Again
		// bases they make themselves.
		CsvKB.build(DB);
	}

	@Test
	public void exportCsvWritesItemsAsRowsOrAsColumns() throws Exception {
		// Axis 1 gives one column per descriptor. Broad, the calculated descriptor, is yes for the
		// items with oval leaves, Elm and Oak. Yew, with no leaf shape state, is not described.
		assertLayouts(DB, 1, ",Leaf shape,Leaf length,Flower colour,Height,Broad\nAsh,lanceolate,[3.5;?],not applicable,[10.0;20.0],\nElm,oval & lanceolate,?,?,[5.0;8.0],yes\n"
				+ "Oak,oval,[2.0;5.0],red & white,?,yes\nYew,not described,[?;7.0],white,[1.0;2.0],");
	}

	@Test
	public void exportCsvWritesOneColumnOrRowPerState() throws Exception {
		// flower colour does not apply to Ash's lanceolate leaves, and is unknown for Elm
		assertLayouts(DB, 2, ",Leaf shape oval,Leaf shape lanceolate,Leaf length,Flower colour red,Flower colour white,Height,Broad\n"
				+ "Ash,0,1,[3.5;?],not applicable,not applicable,[10.0;20.0],\nElm,1,1,?,?,?,[5.0;8.0],yes\nOak,1,0,[2.0;5.0],1,1,?,yes\nYew,0,0,[?;7.0],0,1,[1.0;2.0],");
	}

	/** Items as rows give the expected table; items as columns, its transpose. */
	private static void assertLayouts(String db, int descriptorAxis, String expected) throws Exception {
		// Item axis 0 and descriptor axis as given: items become rows. Swapping the two values
		// below puts items in columns.
		File rows = ExportService.exportCSV(tmp(), db, "sa", "", "c", 0, descriptorAxis, true);
		assertEquals(expected, table(rows));
		assertTransposed(rows, ExportService.exportCSV(tmp(), db, "sa", "", "c", descriptorAxis, 0, true));
	}

	@Test
	public void exportCsvWritesNoStateColumnForADescriptorWithoutStates() throws Exception {
		// Smell is made before the bark import and Taste after it, so a stateless descriptor is
		// tried on both sides of the imported one.
		DescriptorManagementService.create(new CategoricalDescriptor("Smell"), true, true, DB + "Stateless", "sa", "");
		CsvKB.importCsv(CsvKB.path("5-bark.csv"), ImportService.APPEND_TYPE_BASIC, DB + "Stateless");
		DescriptorManagementService.create(new CategoricalDescriptor("Taste"), true, true, DB + "Stateless", "sa", "");
		// Smell, made first, and Taste, made last, have no state and so no column
		assertLayouts(DB + "Stateless", 2, ",Bark rough,Bark smooth\nAsh,0,1\nElm,1,0\nOak,1,0\nYew,?,?");
	}

	@Test
	public void csvExportReimportedGivesTheSameItemsStatesAndIntervals() throws Exception {
		// The empty unknownQuantitative argument is passed straight through; the round trip must
		// still give back the same items.
		File file = exportCsv(0, 1, false, "");
		assertTrue(CsvKB.importCsv(file.getPath(), ImportService.APPEND_TYPE_BASIC, DB + "Again"));
		// Only the first four descriptors are compared.
		assertEquals(CsvKB.rows(DB, 4), CsvKB.rows(DB + "Again", 4));
	}

	@Test
	public void exportCsvNumbersStateRowsByTheirDescriptor() throws Exception {
		String first = "";
		// Rows 2 and columns 0 put one row per state and the items across. With indexOfDescriptors
		// set, each row label starts with its descriptor's number and the ". " separator.
		for (String[] row : CsvKB.cells(exportCsv(2, 0, true, "?"))) {
			first += row[0] + "|";
		}
		// The header row's first cell is empty, hence the leading bar.
		assertEquals("|1. Leaf shape oval|1. Leaf shape lanceolate|2. Leaf length|3. Flower colour red|3. Flower colour white|4. Height|5. Broad|", first);
	}

	/** The form with every preference: the defaults, but for these. */
	private static File exportCsv(int rows, int columns, boolean indexOfDescriptors, String unknownQuantitative) throws Exception {
		String[] none = { "", "" };
		// The tokens, in order, include the "," field separator and the "\"" quote, " & " to join
		// states, the words for inapplicable, unknown and undescribed cells, "1" and "0" for a
		// state set or not, and the three bracket parts of an interval, as the expected tables
		// show.
		return ExportService.exportCSV(tmp(), DB, "sa", "", "c", rows, columns, ",", "\"", ". ", false, true, none, indexOfDescriptors, true, none, false, true, " & ", none,
				"not applicable", "?", "not described", "1", "0", unknownQuantitative, new String[] { "[", ";", "]" }, false);
	}
}
