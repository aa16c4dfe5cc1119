/*
 * Reads a delimited text matrix into a Dataset of items and descriptors, driven by the UtilsCSV
 * preferences passed in. openAndParseCSVFile resets the per-call state, checks that exactly one
 * axis of the matrix holds items, and dispatches to one of four readers: one descriptor per column
 * or per row, or one descriptor/state label per column or per row. Each reader turns header labels
 * into items, descriptor names or descriptor/state pairs, then hands every cell to setDescription
 * or setDescriptionState, which create descriptors and states as cells reveal them and add
 * elements to each item's Description. After reading, pending unknown cells are resolved,
 * descriptors are added to the dataset in header order and each item gets one ItemNode in a new
 * ItemTree.
 */
package fr.fenberex.xper3API.IO.parser;

import au.com.bytecode.opencsv.CSVReader;

import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemNode;
import fr.fenberex.xper3API.model.ItemTree;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CSVParser {

	/**
	 * Built by openAndParseCSVFile and returned by getDataset; null until the first call.
	 */
	private Dataset dataset;
	/**
	 * Read by every helper, so it must be assigned before the dispatch to a layout reader.
	 */
	private UtilsCSV prefCSV;

	/**
	 * Items in the order their labels are read; readers fetch the item for a cell by its row or
	 * column position.
	 */
	private List<Item> listOfItems;

	/**
	 * Descriptor name to Descriptor, filled lazily by setDescription or addDescriptorState.
	 */
	private Map<String, Descriptor> name2descriptor;
	/**
	 * Descriptor names in label order; the plain layouts index it by position, and it fixes the
	 * order descriptors enter the dataset.
	 */
	private List<String> listOfDescriptorsName;
	/**
	 * Raw descriptor/state labels in read order, indexed by position in the state layouts; each is
	 * a key of name2descriptorState.
	 */
	private List<String> listOfDescriptorsStateName;

	/**
	 * Raw label to a pair {Descriptor, State}; the State is null when the label names a
	 * quantitative descriptor.
	 */
	private Map<String, Object[]> name2descriptorState;

	/**
	 * Cells whose descriptor type was still open, as {Item, descriptor name}, resolved after
	 * reading.
	 */
	private Map<String, Object[]> map_Key2tempoUnknown;

	/*
	 * Param : the absolute path to the CSV file and the object config. Return
	 * true on successful reading.
	 */
	public boolean openAndParseCSVFile(String clientSessionId, String csvFile2Open, UtilsCSV pref)
			throws Exception {

		// The name runs from after the last '/' to the last '.', so "/data/12-Trees.csv" gives
		// "12-Trees", then "Trees" below.
		String csvName = csvFile2Open.substring(csvFile2Open.lastIndexOf('/') + 1, csvFile2Open.lastIndexOf('.'));

		/*
		 * Everything up to and including the first '-' is removed from the
		 * file name to get the dataset name.
		 */
		if (csvName.contains("-")) {
			csvName = csvName.substring(csvName.indexOf("-") + 1, csvName.length());
		}

		dataset = new Dataset(csvName);

		// All collections are rebuilt on each call, so one parser can read several files in turn,
		// the last one winning.
		listOfItems = new ArrayList<Item>();

		name2descriptor = new HashMap<String, Descriptor>();
		listOfDescriptorsName = new ArrayList<String>();
		listOfDescriptorsStateName = new ArrayList<String>();

		name2descriptorState = new HashMap<String, Object[]>();

		map_Key2tempoUnknown = new HashMap<String, Object[]>();

		prefCSV = pref;

		// Only four pairs pass: row 0 with column 1 or 2, and row 1 or 2 with column 0; items
		// always lie on the axis coded 0.
		if (prefCSV.matrixRowData == prefCSV.matrixColData) {
			throw new Xper3Exception("[error] same data in row and column, set preferences");
		} else if (prefCSV.matrixRowData != 0 && prefCSV.matrixColData != 0) {
			throw new Xper3Exception("[error] not items in row or column, set preferences");
		}

		Logger.getRootLogger().info("start CSV reading");

		// Row 0/col 1: items per row, descriptors per column; 0/2: items per row, descriptor/state
		// labels per column; 1/0 and 2/0 are the transposes.
		switch (prefCSV.matrixRowData) {
		case 0:
			switch (prefCSV.matrixColData) {
			case 1:
				rowItemsColDescriptor(csvFile2Open, listOfItems, listOfDescriptorsName, name2descriptor,
						map_Key2tempoUnknown);
				break;
			case 2:
				rowItemsColDescriptorsAndStates(csvFile2Open, listOfItems, listOfDescriptorsStateName,
						name2descriptorState, listOfDescriptorsName, name2descriptor);
				break;
			default:
				throw new Xper3Exception("[error] invalid preferences");
			}
			break;
		case 1:
			rowDescriptorsColItems(csvFile2Open, listOfItems, listOfDescriptorsName, name2descriptor,
					map_Key2tempoUnknown);
			break;
		case 2:
			rowDescriptorsAndStatesColItems(csvFile2Open, listOfItems, listOfDescriptorsStateName, name2descriptor,
					listOfDescriptorsName, name2descriptorState);
			break;
		default:
			throw new Xper3Exception("[error] invalid preferences");
		}

		Logger.getRootLogger().info("end CSV reading");

		/*
		 * mark the pending unknown values on their descriptions.
		 */
		for (Map.Entry<String, Object[]> entry : map_Key2tempoUnknown.entrySet()) {

			// Each pending entry carries the item and the descriptor name of one unknown cell.
			Object[] dataArray = entry.getValue();
			Item i = (Item) dataArray[0];
			String s = (String) dataArray[1];

			// A later cell may have fixed the type, so the unknown then attaches to that
			// descriptor; otherwise the descriptor is made categorical here.
			if (!name2descriptor.containsKey(s)) {
				name2descriptor.put(s, new CategoricalDescriptor(s));
			}

			DescriptionElementState des = new DescriptionElementState();
			des.setUnknown(true);
			i.getDescription().addDescriptionElement(name2descriptor.get(s), des);
		}

		Logger.getRootLogger().info("start dataset creation");

		// Descriptors enter the dataset in header order. In the layouts without states, a
		// descriptor is put in name2descriptor only when a data cell has been read for it; one
		// with no data cell is categorical, as one whose cells are all unknown.
		for (String dName : listOfDescriptorsName) {
			if (!name2descriptor.containsKey(dName)) {
				name2descriptor.put(dName, new CategoricalDescriptor(dName));
			}
			dataset.addDescriptor(name2descriptor.get(dName));
		}

		// Each item gets its own ItemNode added to the tree, in list order.
		ItemTree itemTree = new ItemTree();
		for (Item i : listOfItems) {
			itemTree.addNode(new ItemNode(i));
		}

		dataset.setItems(listOfItems);

		dataset.addItemTree(itemTree);

		Logger.getRootLogger().info("end dataset creation");

		// Failures surface as exceptions, so a completed call always returns true.
		return true;
	}

	/* O(n*m) */
	private void rowItemsColDescriptor(String csvFile2Open, List<Item> listOfItems,
			List<String> listOfDescriptorsName, Map<String, Descriptor> name2descriptor,
			Map<String, Object[]> map_Key2tempoUnknown) throws IOException {

		// Only the first character of each delimiter string reaches the opencsv reader, as its
		// separator and quote characters.
		char cellDelimiter = prefCSV.cellDelimiter.charAt(0);
		char textDelimiter = prefCSV.textDelimiter.charAt(0);

		CSVReader reader = new CSVReader(new FileReader(csvFile2Open), cellDelimiter, textDelimiter);

		try {
			int rowCount = 0;
			int colCount = 0;

			/* get header */

			String[] nextLine = reader.readNext();
			// Cell 0 of the header is the corner cell and is skipped; cells 1 onward name the
			// descriptors.
			for (int c = 1; c < nextLine.length; c++) {
				addDescriptor(nextLine[c], listOfDescriptorsName);
			}

			while ((nextLine = reader.readNext()) != null) {

				colCount = 0;

				addItem(nextLine[0], listOfItems);

				for (int c = 1; c < nextLine.length; c++) {
					// rowCount is the index of the item just added and colCount the descriptor
					// position; a row longer than the header makes get throw
					// IndexOutOfBoundsException, while a shorter one leaves the trailing
					// descriptors without an element for that item.
					setDescription(listOfItems.get(rowCount), listOfDescriptorsName.get(colCount), nextLine[c],
							name2descriptor, map_Key2tempoUnknown);
					colCount++;
				}

				rowCount++;
			}
		} finally {
			reader.close();
		}
	}

	/* O(n*m) */
	private void rowDescriptorsColItems(String csvFile2Open, List<Item> listOfItems,
			List<String> listOfDescriptorsName, Map<String, Descriptor> name2descriptor,
			Map<String, Object[]> map_Key2tempoUnknown) throws IOException {

		char cellDelimiter = prefCSV.cellDelimiter.charAt(0);
		char textDelimiter = prefCSV.textDelimiter.charAt(0);

		CSVReader reader = new CSVReader(new FileReader(csvFile2Open), cellDelimiter, textDelimiter);

		try {
			int rowCount = 0;
			int colCount = 0;

			/* get header */
			String[] nextLine = reader.readNext();
			// Transposed layout: header cells name items and each later row starts with a
			// descriptor name.
			for (int c = 1; c < nextLine.length; c++) {
				addItem(nextLine[c], listOfItems);
			}

			while ((nextLine = reader.readNext()) != null) {

				colCount = 0;

				addDescriptor(nextLine[0], listOfDescriptorsName);

				for (int c = 1; c < nextLine.length; c++) {
					// Here the column picks the item and the row picks the descriptor name.
					setDescription(listOfItems.get(colCount), listOfDescriptorsName.get(rowCount), nextLine[c],
							name2descriptor, map_Key2tempoUnknown);
					colCount++;
				}

				rowCount++;
			}
		} finally {
			reader.close();
		}
	}

	/* O(n*m) */
	private void rowDescriptorsAndStatesColItems(String csvFile2Open, List<Item> listOfItems,
			List<String> listOfDescriptorsStateName, Map<String, Descriptor> name2descriptor,
			List<String> listOfDescriptorsName, Map<String, Object[]> name2descriptorState) throws IOException, Xper3Exception {

		char cellDelimiter = prefCSV.cellDelimiter.charAt(0);
		char textDelimiter = prefCSV.textDelimiter.charAt(0);

		CSVReader reader = new CSVReader(new FileReader(csvFile2Open), cellDelimiter, textDelimiter);

		try {
			int rowCount = 0;
			int colCount = 0;

			/* get header */

			String[] nextLine = reader.readNext();
			// Header cells name items; each later row starts with a descriptor/state label.
			for (int c = 1; c < nextLine.length; c++) {
				addItem(nextLine[c], listOfItems);
			}

			while ((nextLine = reader.readNext()) != null) {

				colCount = 0;

				addDescriptorState(nextLine[0], name2descriptor,
						listOfDescriptorsName, listOfDescriptorsStateName, name2descriptorState);

				for (int c = 1; c < nextLine.length; c++) {
					// The row position picks the raw label registered for that row, which resolves
					// to its descriptor and state.
					setDescriptionState(listOfItems.get(colCount), listOfDescriptorsStateName.get(rowCount), nextLine[c],
							name2descriptorState);
					colCount++;
				}

				rowCount++;
			}
		} finally {
			reader.close();
		}
	}

	/* O(n*m) */
	private void rowItemsColDescriptorsAndStates(String csvFile2Open, List<Item> listOfItems,
			List<String> listOfDescriptorsStateName, Map<String, Object[]> name2descriptorState,
			List<String> listOfDescriptorsName, Map<String, Descriptor> name2descriptor)
					throws IOException, Xper3Exception {

		char cellDelimiter = prefCSV.cellDelimiter.charAt(0);
		char textDelimiter = prefCSV.textDelimiter.charAt(0);

		CSVReader reader = new CSVReader(new FileReader(csvFile2Open), cellDelimiter, textDelimiter);

		try {
			int rowCount = 0;
			int colCount = 0;

			/* get header */

			String[] nextLine = reader.readNext();
			// Header cells are descriptor/state labels, each registered once in header order.
			for (int c = 1; c < nextLine.length; c++) {
				addDescriptorState(nextLine[c], name2descriptor,
						listOfDescriptorsName, listOfDescriptorsStateName, name2descriptorState);
			}

			while ((nextLine = reader.readNext()) != null) {

				colCount = 0;

				addItem(nextLine[0], listOfItems);

				for (int c = 1; c < nextLine.length; c++) {
					// The column position picks the raw label and the row position picks the item.
					setDescriptionState(listOfItems.get(rowCount), listOfDescriptorsStateName.get(colCount), nextLine[c],
							name2descriptorState);
					colCount++;
				}

				rowCount++;
			}
		} finally {
			reader.close();
		}
	}

	/* O(1) */
	private void addDescriptorState(String rawName,
			Map<String, Descriptor> name2descriptor,
			List<String> listOfDescriptorsName,
			List<String> listOfDescriptorsStateName, Map<String, Object[]> name2descriptorState)
					throws Xper3Exception {

		// Opening and closing separators of descriptors and states must both differ, so the
		// all-empty defaults are rejected here.
		if (prefCSV.separatorOfDescriptors[0].equals(prefCSV.separatorOfStates[0])
				|| (prefCSV.separatorOfDescriptors[1].equals(prefCSV.separatorOfStates[1]))) {
			throw new Xper3Exception("[error] csv configuration: can not separate Descriptors and States");
		}

		Descriptor d = null;
		State s = null;

		boolean isQuantitative = false;
		String dName = "";

		try {
			// With descriptor separators "[" "]" and state separators "" ";", "[Color]red" gives
			// "Color" and "[Height]" gives a quantitative "Height"; a label with no closing "]"
			// makes substring throw and is read whole as quantitative.
			if (prefCSV.separatorOfDescriptors[0].equals("")) {
				dName = rawName.substring(0, rawName.lastIndexOf(prefCSV.separatorOfStates[0]));
			} else {
				dName = rawName.substring(prefCSV.separatorOfDescriptors[0].length(),
						rawName.lastIndexOf(prefCSV.separatorOfDescriptors[1]));
				// nothing after the descriptor part: the label names a quantitative descriptor
				isQuantitative = rawName.endsWith(prefCSV.separatorOfDescriptors[1]);
			}

		} catch (java.lang.StringIndexOutOfBoundsException sioobe) {
			// no state part in the label: the whole label names a quantitative descriptor
			dName = rawName;
			isQuantitative = true;
		}

		// Index stripping applies to the descriptor part only; the state part is cleaned
		// separately below.
		if (prefCSV.indexOfDescriptors) {
			dName = cleanIndex(dName);
		}

		// A quantitative label is registered in both the map and the name list on every
		// occurrence.
		if (isQuantitative) {
			d = new QuantitativeDescriptor(dName);
			name2descriptor.put(dName, d);
			listOfDescriptorsName.add(dName);
		} else {
			String sName = "";
			// With no state opening separator the state is all text after the last descriptor
			// closing separator, so "[Color]red" gives "red"; otherwise it lies between the last
			// state opening and closing separators.
			if (prefCSV.separatorOfStates[0].equals("")) {
				sName = rawName.substring(
						rawName.lastIndexOf(prefCSV.separatorOfDescriptors[1])
						+ prefCSV.separatorOfDescriptors[1].length(),
						rawName.length());
			} else {
				sName = rawName.substring(
						rawName.lastIndexOf(prefCSV.separatorOfStates[0]) + prefCSV.separatorOfStates[0].length(),
						rawName.lastIndexOf(prefCSV.separatorOfStates[1]));
			}

			if (prefCSV.indexOfStates) {
				sName = cleanIndex(sName);
			}

			// A categorical descriptor is created and listed once, on its first label; later
			// labels only add a state to it.
			if (name2descriptor.containsKey(dName)) {
				d = name2descriptor.get(dName);
			} else {
				d = new CategoricalDescriptor(dName);
				name2descriptor.put(dName, d);
				listOfDescriptorsName.add(dName);
			}
			// Each label makes a new State, and the cast below assumes the descriptor found under
			// this name is categorical.
			s = new State(sName);

			((CategoricalDescriptor) d).addState(s);
		}

		// The list keeps the position of the label for the readers, the map keeps what it resolves
		// to.
		listOfDescriptorsStateName.add(rawName);

		Object[] o = { d, s };
		name2descriptorState.put(rawName, o);

	}

	/* O(1) */
	private void setDescriptionState(Item item, String descrStateLabel, String s,
			Map<String, Object[]> name2descriptorState) {

		Description description = item.getDescription();
		// Labels were registered by addDescriptorState in the same reader, so every lookup here
		// finds its pair.
		Object[] rawData = name2descriptorState.get(descrStateLabel);
		Descriptor descriptor = (Descriptor) rawData[0];

		if (descriptor.isQuantitativeType()) {
			// For a quantitative label the cell holds the measure itself, in the bracketed form
			// splitMinMax expects.
			if (s.equals(prefCSV.unknownQuantitiative)) {
				DescriptionElementState des = new DescriptionElementState();
				des.setUnknown(true);
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);
			} else {
				Object[] minMax = splitMinMax(s);

				QuantitativeMeasure qm = new QuantitativeMeasure();

				if ((boolean) minMax[2])
					qm.setMin((double) minMax[0]);
				if ((boolean) minMax[3])
					qm.setMax((double) minMax[1]);

				DescriptionElementState des = new DescriptionElementState();
				des.setQuantitativeMeasure(qm);
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);
			}
		} else if (descriptor.isCategoricalType()) {
			// Present: states already recorded for this descriptor on this item are carried into
			// the new element, so several present cells of one descriptor build up one list.
			if (s.equals(prefCSV.presentState)) {

				List<State> listOfStates = new ArrayList<State>();

				if ((description.getDescriptionElements().get(descriptor) != null)
						&& (!description.getDescriptionElements().get(descriptor).getStates()
								.isEmpty())) {
					listOfStates = description.getDescriptionElements().get(descriptor)
							.getStates();
				}

				listOfStates.add((State) rawData[1]);

				DescriptionElementState des = new DescriptionElementState();
				des.setStates(listOfStates);
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);

			} else if (s.equals(prefCSV.unknownState)) {
				// Unknown: the element is replaced by one flagged unknown, whatever states earlier
				// cells recorded.
				DescriptionElementState des = new DescriptionElementState();
				des.setUnknown(true);
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);
			} else if (s.equals(prefCSV.absentState)) {
				// Absent: the element keeps the states recorded so far, or an empty list, which
				// still marks the descriptor as described. Any other cell value records nothing.
				List<State> listOfStates = new ArrayList<State>();

				if ((description.getDescriptionElements().get(descriptor) != null)
						&& (!description.getDescriptionElements().get(descriptor).getStates()
								.isEmpty())) {
					listOfStates = description.getDescriptionElements().get(descriptor)
							.getStates();
				}

				DescriptionElementState des = new DescriptionElementState();
				des.setStates(listOfStates);
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);
			}
		}
	}

	private void setDescription(Item item, String descriptorName, String s, Map<String, Descriptor> name2descriptor,
			Map<String, Object[]> map_Key2tempoUnknown) {

		/* make Descriptor */
		Descriptor descriptor = null;
		// The type of a descriptor is fixed by the first cell read for it: unknownQuantitiative or
		// a bracketed pair such as "[2;5]" makes it quantitative, anything else categorical. A cell
		// that is both unknown markers ("?" by default) fixes no type: it is kept pending, and the
		// descriptor is made by a later cell, or as categorical once the file is read.
		if (name2descriptor.containsKey(descriptorName)) {
			descriptor = name2descriptor.get(descriptorName);
		} else {
			// Keys are the map size as text, "0", "1" and so on; entries are never removed, so
			// each key is new.
			if (s.equals(prefCSV.unknownQuantitiative) && s.equals(prefCSV.unknownState)) {
				map_Key2tempoUnknown.put(String.valueOf(map_Key2tempoUnknown.size()), new Object[] { item, descriptorName });
				return;
			} else if (s.equals(prefCSV.unknownQuantitiative)) {
				descriptor = new QuantitativeDescriptor(descriptorName);
			} else if (s.startsWith(prefCSV.separatorOfQuantitiativeMesures[0])
					&& s.endsWith(prefCSV.separatorOfQuantitiativeMesures[2])
					&& s.split(prefCSV.separatorOfQuantitiativeMesures[1]).length == 2) {
				// "[2;5]" splits on ";" into "[2" and "5]", two parts, so it counts as
				// quantitative; "[2]" gives one part and makes the descriptor categorical.
				descriptor = new QuantitativeDescriptor(descriptorName);
			} else {
				descriptor = new CategoricalDescriptor(descriptorName);
			}
			name2descriptor.put(descriptorName, descriptor);
		}

		if (descriptor instanceof CategoricalDescriptor) {
			// Inapplicable and not described both give an empty state list; only the unknown
			// marker sets the unknown flag.
			if (s.equals(prefCSV.inapplicableState)) {
				/* not applicable: described with an empty list of states */

				DescriptionElementState des = new DescriptionElementState();
				des.setStates(new ArrayList<State>());

				Description description = item.getDescription();
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);

			} else if (s.equals(prefCSV.unknownState)) {
				/* unknown: the description element is flagged as unknown */

				DescriptionElementState des = new DescriptionElementState();
				des.setUnknown(true);

				Description description = item.getDescription();
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);

			} else if (s.equals(prefCSV.notDescribelState) || s.equals("")) {
				/* not described, or an empty cell: described with an empty list of states */

				DescriptionElementState des = new DescriptionElementState();
				des.setStates(new ArrayList<State>());

				Description description = item.getDescription();
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);
			} else {
				List<State> listOfStatesOfTheDescription = new ArrayList<State>();

				// With the default " & " and empty state separators, "red & blue" gives "red" and
				// "blue".
				String[] listOfStates = splitStates(s);

				for (String state : listOfStates) {

					boolean isDuplicateState = false;

					// States are matched by name against those the descriptor already has, so the
					// same text in several cells maps to one State object.
					for (State putativeDuplicateState : ((CategoricalDescriptor) descriptor).getStates()) {
						if (putativeDuplicateState.getName().equals(state)) {
							isDuplicateState = true;
							listOfStatesOfTheDescription.add(putativeDuplicateState);
						}
					}

					if (!isDuplicateState) {
						// A state seen for the first time is added to the descriptor as well as to
						// this item's element.
						State newState = new State(state);
						((CategoricalDescriptor) descriptor).addState(newState);
						listOfStatesOfTheDescription.add(newState);
					}
				}

				DescriptionElementState des = new DescriptionElementState();
				des.setStates(listOfStatesOfTheDescription);

				Description description = item.getDescription();
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);
			}
		} else if (descriptor instanceof QuantitativeDescriptor) {
			// Once the descriptor is quantitative, every other value but an empty cell must be
			// bracketed, because splitMinMax cuts off the first and last separators.
			if (s.equals(prefCSV.unknownQuantitiative)) {
				/* unknown value: the description element is flagged as unknown */

				DescriptionElementState des = new DescriptionElementState();
				des.setUnknown(true);

				Description description = item.getDescription();
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);

			} else {
				/*
				 * Min and max
				 */
				Object[] minMax = splitMinMax(s);

				// Only the bounds flagged as parsed are set, so "[;5]" records a max but no min.
				QuantitativeMeasure qm = new QuantitativeMeasure();

				if ((boolean) minMax[2])
					qm.setMin((double) minMax[0]);
				if ((boolean) minMax[3])
					qm.setMax((double) minMax[1]);

				DescriptionElementState des = new DescriptionElementState();
				des.setQuantitativeMeasure(qm);

				Description description = item.getDescription();
				description.addDescriptionElement(descriptor, des);
				item.setDescription(description);
			}
		}
	}

	private String[] splitStates(String s) {
		// String.split reads the separator as a regular expression, so a separator containing
		// characters such as "|" or "." acts as a pattern.
		String[] listOfStatesRaw = s.split(prefCSV.charSeptBetweenStates);
		String[] listOfStates = new String[listOfStatesRaw.length];

		String cleanName;

		for (int i = 0; i < listOfStatesRaw.length; i++) {

			// Each part is trimmed like addItem: with separators "<" ">", "<red> & <blue>" gives
			// "red" and "blue"; with empty ones lastIndexOf("") is the length and the part is kept
			// whole.
			cleanName = listOfStatesRaw[i].substring(prefCSV.separatorOfStates[0].length(),
					listOfStatesRaw[i].lastIndexOf(prefCSV.separatorOfStates[1]));

			if (prefCSV.indexOfStates) {
				cleanName = cleanIndex(cleanName);
			}
			listOfStates[i] = cleanName;
		}

		return listOfStates;
	}

	/* O(1) */
	private Object[] splitMinMax(String s) {
		// remove the opening separator at the beginning and the closing one at the end. An empty
		// cell has none, and reads as "[]".
		String toSplit = s.equals("") ? s : s.substring(prefCSV.separatorOfQuantitiativeMesures[0].length(),
				s.lastIndexOf(prefCSV.separatorOfQuantitiativeMesures[2]));

		// tab[0] is the min and the [1] is the max
		String[] tab = toSplit.split(prefCSV.separatorOfQuantitiativeMesures[1]);

		// Unparsed bounds stay 0 and are marked unset by the flags, so callers ignore them.
		double min;
		double max;

		min = 0;
		max = 0;

		boolean isMinSet = false;
		boolean isMaxSet = false;

		// "[2;5]" gives 2 and 5; "[;5]" gives an empty min and max 5; "[2;]" splits to one part
		// because split drops trailing empty strings, so reading tab[1] throws, is caught and only
		// min is set. Text that is not a number throws NumberFormatException out of this method.
		try {
			if (!tab[0].equals("")) {
				min = Double.parseDouble(tab[0]);
				isMinSet = true;
			}

			if (!tab[1].equals("")) {
				max = Double.parseDouble(tab[1]);
				isMaxSet = true;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		// Values come back boxed as Double, Double, Boolean, Boolean; callers unbox them by cast.
		return new Object[] { min, max, isMinSet, isMaxSet };
	}

	/* O(1) */
	private void addItem(String rawName, List<Item> listOfItems) {

		// Item labels are trimmed with the item separators. With the empty defaults the
		// whole label is kept. With < and >, "<Oak>" gives "Oak". A missing closing separator
		// makes substring throw.
		String cleanName = rawName.substring(prefCSV.separatorOfItems[0].length(),
				rawName.lastIndexOf(prefCSV.separatorOfItems[1]));

		// Index stripping runs after the separators are removed.
		if (prefCSV.indexOfItems) {
			cleanName = cleanIndex(cleanName);
		}

		// Items are appended, so their position matches the order in which labels are read.
		Item i = new Item(cleanName);
		listOfItems.add(i);
	}

	/* O(1) */
	private void addDescriptor(String rawName, List<String> listOfDescriptorsName) {

		// The same trimming rule as addItem, with the descriptor separators.
		String cleanName = rawName.substring(prefCSV.separatorOfDescriptors[0].length(),
				rawName.lastIndexOf(prefCSV.separatorOfDescriptors[1]));

		if (prefCSV.indexOfDescriptors) {
			cleanName = cleanIndex(cleanName);
		}

		listOfDescriptorsName.add(cleanName);
	}

	/*
	 * Removes the leading index, which ends with the configured index delimiter.
	 */
	private String cleanIndex(String s) {
		// With the default ". ", "3. Leaf shape" gives "Leaf shape"; only the text between the
		// first and any second delimiter is kept, and a label without the delimiter throws
		// ArrayIndexOutOfBoundsException.
		return s.split(Pattern.quote(prefCSV.indexDelimiter))[1];

	}

	/**
	 * Holds the result of the last openAndParseCSVFile call.
	 */
	public Dataset getDataset() {
		return dataset;
	}

	/**
	 * A non-static inner class, so an instance is made through a parser, as parser.new UtilsCSV().
	 */
	public class UtilsCSV {
		/**
		 * Only the first character of cellDelimiter and textDelimiter is used.
		 */
		public String cellDelimiter = ",";
		public String textDelimiter = "\"";
		public String indexDelimiter = ". ";

		public int matrixRowData = 0; // 0 for items ; 1 for Descriptors ; 2 for
										// States
		public int matrixColData = 1; // 0 for items ; 1 for Descriptors ; 2 for
										// States

		public boolean indexOfItems = false;
		public boolean nameOfItems = true;
		/**
		 * Each pair is {opening, closing} text cut from the start and end of a label; empty
		 * strings keep the label whole.
		 */
		public String[] separatorOfItems = { "", "" };

		public boolean indexOfDescriptors = false;
		public boolean nameOfDescriptors = true;
		public String[] separatorOfDescriptors = { "", "" };

		public boolean indexOfStates = false;
		public boolean nameOfStates = true;
		/**
		 * Used as a regular expression by splitStates.
		 */
		public String charSeptBetweenStates = " & ";
		public String[] separatorOfStates = { "", "" };

		/**
		 * These markers are compared whole against cell text; presentState and absentState are
		 * read only in the state layouts.
		 */
		public String inapplicableState = "not applicable";
		public String unknownState = "?";
		public String notDescribelState = "not described";
		public String presentState = "1";
		public String absentState = "0";

		/**
		 * When this equals unknownState, the first such cell of a new descriptor leaves its type
		 * open.
		 */
		public String unknownQuantitiative = "?";
		/**
		 * Opening, between and closing texts of a quantitative cell; the middle one is also used
		 * as a regular expression.
		 */
		public String[] separatorOfQuantitiativeMesures = { "[", ";", "]" };
	}
}
