/*
 * Writes a plain-text summary of a dataset to a file. generateTxtFile collects the dataset's
 * items, descriptors and trees. It also gathers the resources attached to descriptors, to the
 * states of categorical descriptors and to items, then hands everything to generateDocument.
 * generateDocument builds the whole text in memory as one string: a header with the export time,
 * the dataset metadata, then one block per item and per descriptor, with dashed separator lines
 * between sections. The string is written in one call and a File for the output path is returned.
 */
package fr.fenberex.xper3API.IO.dumper;

import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemTree;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TXTExport {

	/**
	 * A dashed line ending in a newline; back-to-back appends give doubled or tripled separators.
	 */
	private String sectionBreak = "--------------------------------------------------\n";

	public File generateTxtFile(String outputFilePath, Dataset dataset,
			String clientSessionId, Boolean exportCalculatedDescriptors)
			throws Exception {

		List<Item> itemsInKnowledgeBase = dataset.getItems();
		List<ItemTree> itemTreesInKnowledgeBase = dataset.getItemTrees();
		List<Descriptor> descriptorsInKnowledgeBase = dataset.getDescriptors();
		List<DescriptorTree> descriptorTreesInKnowledgeBase = dataset
				.getDescriptorTrees();
		// Resources are gathered in order: each descriptor's own, then its states' when
		// categorical, then each item's; as a list it keeps duplicates.
		List<Resource> resourcesInKnowledgeBase = new ArrayList<Resource>();

		for (Descriptor descriptor : descriptorsInKnowledgeBase) {

			resourcesInKnowledgeBase.addAll(descriptor.getResources());

			// The type check guards the cast, since only categorical descriptors are handled as
			// having states.
			if (descriptor.isCategoricalType())
				for (State s : ((CategoricalDescriptor) descriptor).getStates())
					resourcesInKnowledgeBase.addAll(s.getResources());
		}

		for (Item i : itemsInKnowledgeBase)
			resourcesInKnowledgeBase.addAll(i.getResources());

		String txtDocument = generateDocument(clientSessionId,
				exportCalculatedDescriptors, dataset, itemsInKnowledgeBase,
				itemTreesInKnowledgeBase, descriptorsInKnowledgeBase,
				descriptorTreesInKnowledgeBase, resourcesInKnowledgeBase);

		Logger.getRootLogger().info("fileStream start");
		// The FileWriter replaces any existing file at the path and uses the platform default
		// encoding.
		FileWriter fstream = new FileWriter(outputFilePath);
		BufferedWriter out = new BufferedWriter(fstream);
		// The finally block closes the buffered writer even if the write throws; closing it also
		// flushes and closes the underlying FileWriter.
		try {
			out.write(txtDocument);
		} finally {
			// Close the output stream
			out.close();
		}

		Logger.getRootLogger().info("fileStream closed");
		return new File(outputFilePath);
	}

	private String generateDocument(String clientSessionId,
			Boolean exportCalculatedDescriptors, Dataset dataset,
			List<Item> itemsInKnowledgeBase,
			List<ItemTree> itemTreesInKnowledgeBase,
			List<Descriptor> descriptorsInKnowledgeBase,
			List<DescriptorTree> descriptorTreesInKnowledgeBase,
			List<Resource> resourcesInKnowledgeBase) {

		// The document is built by repeated string concatenation and held entirely in memory
		// before being written.
		String fileContent = "";

		fileContent += sectionBreak;
		// The export moment is formatted to the second on a 24-hour clock, in the JVM's default
		// time zone.
		fileContent += "date : "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new java.sql.Timestamp(System
								.currentTimeMillis())) + "\n";
		fileContent += "source : http://taxonomy-tool.example\n";
		fileContent += sectionBreak;
		// A null metadata value prints as the text null through string concatenation.
		fileContent += "dataset name : " + dataset.getName() + "\n";
		fileContent += "dataset details : " + dataset.getDetail() + "\n";
		fileContent += "dataset authors : " + dataset.getAuthors() + "\n";
		fileContent += "dataset copyright : " + dataset.getCopyright() + "\n";
		fileContent += "dataset date creation : " + dataset.getCreationDate()
				+ "\n";
		fileContent += sectionBreak;
		fileContent += sectionBreak;

		// Each item yields three lines: its name, its details, and a blank separator line.
		for (Item i : itemsInKnowledgeBase) {
			fileContent += "item : " + i.getName() + "\n";
			fileContent += "details : " + i.getDetail() + "\n";
			fileContent += "\n";
		}
		fileContent += sectionBreak;

		for (Descriptor d : descriptorsInKnowledgeBase) {
			fileContent += "descriptor : " + d.getName() + "\n";
			fileContent += "details : " + d.getDetail() + "\n";
			fileContent += "\n";
		}
		fileContent += sectionBreak;

		fileContent += sectionBreak;
		fileContent += sectionBreak;

		return fileContent;
	}

}
