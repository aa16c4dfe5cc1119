package fr.fenberex.xper3API.example;

import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.services.DescriptorManagementService;
import fr.fenberex.xper3API.services.ExportService;
import fr.fenberex.xper3API.services.ImportService;
import fr.fenberex.xper3API.services.ItemManagementService;

import java.io.File;

/**
 * README example: imports the SDD file named first into an in-memory knowledge base, prints its
 * descriptors and items, and exports the base as SDD to the second path.
 */
public class SDDExample {

	/**
	 * args[0] is the SDD file to read and args[1] the export path; with fewer than two arguments
	 * this throws.
	 */
	public static void main(String[] args) throws Exception {
		String dbName = "example";
		// The same base name, user sa and empty password are used by every call below, so all of
		// them reach the base filled here.
		ImportService.importSDD(args[0], ImportService.APPEND_TYPE_BASIC, false, false, false, "example", dbName, "sa", "", false);
		for (Descriptor descriptor : DescriptorManagementService.readAll(false, dbName, "sa", "")) {
			System.out.println("descriptor: " + descriptor.getName());
		}
		for (Item item : ItemManagementService.readAll(false, false, dbName, "sa", "")) {
			System.out.println("item: " + item.getName());
		}
		// Returns the file written, whose path is printed.
		File sddFile = ExportService.exportSDD(args[1], dbName, "sa", "", false, "example", false);
		System.out.println("exported to " + sddFile.getPath());
	}
}
