/*
 * Builds a small knowledge base with CsvKB and checks the NEXUS text that
 * ExportService.exportNexus writes into a temporary file, first for every descriptor and then for
 * one chosen by id, and then for a base holding a descriptor with no node in the dependency tree.
 */
package fr.fenberex.xper3API.services;

import static fr.fenberex.xper3API.services.CsvKB.read;
import static fr.fenberex.xper3API.services.CsvKB.tmp;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fr.fenberex.xper3API.model.CategoricalDescriptor;

public class NexusExportTest {

	private static final String DB = "nexusExportTest";

	@Test
	public void exportNexusWritesAllOrChosenDescriptors() throws Exception {
		CsvKB.build(DB);
		// With both flags true and a null id array every descriptor that qualifies is written, two
		// here across four taxa.
		String all = read(ExportService.exportNexus(tmp(), DB, "sa", "", "c", true, true, null));
		// only categorical descriptors; ? unknown or without state, N inapplicable (Ash's lanceolate leaves have no flower colour)
		assertTrue(all, all.contains("Dimensions NTax=4 NChar=2;\n") && all.contains("\t1 Leaf_shape/ oval lanceolate, \n\t2 Flower_colour/ red white\n;"));
		for (String row : new String[] { "\nOak\t0(01)\n", "\nAsh\t1N\n", "\nElm\t(01)?\n", "\nYew\t?1\n" }) {
			assertTrue(row, all.contains(row));
		}
		assertTrue(all.endsWith("Options DefType = Ord;\nEnd;\n"));
		long colour = DescriptorManagementService.read("Flower colour", false, DB, "sa", "").getId();
		// Passing just the colour id gives one character column, so Ash's row is only N and Elm's
		// only ?.
		String one = read(ExportService.exportNexus(tmp(), DB, "sa", "", "c", false, false, new long[] { colour }));
		assertTrue(one, one.contains("NChar=1;") && one.contains("\nAsh\tN\n") && one.contains("\nElm\t?\n") && one.endsWith(";\nEnd;\n"));
	}

	@Test
	public void exportNexusWritesADescriptorWithoutNodeInTheDependencyTree() throws Exception {
		// A separate base named DB plus "NoNode", so adding Smell leaves the first base unchanged.
		CsvKB.importCsv(CsvKB.path("5-bark.csv"), ImportService.APPEND_TYPE_BASIC, DB + "NoNode");
		DescriptorManagementService.create(new CategoricalDescriptor("Smell"), false, false, DB + "NoNode", "sa", "");
		String all = read(ExportService.exportNexus(tmp(), DB + "NoNode", "sa", "", "c", true, true, null));
		assertTrue(all, all.contains("\nOak\t0?\n"));
	}
}
