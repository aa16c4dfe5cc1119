/*
 * Builds a CSV matrix of items against descriptors, or against single categorical states, as one
 * in-memory string and writes it to a file. generateCSVFile checks the UtilsCSV preferences and
 * picks one of four layout methods from the row and column settings. The chosen method appends
 * csvDocument line by line, taking row and column labels from getHeader and cell text from one of
 * the two getCell overloads; both pass their text through protectString and wrap it in the text
 * delimiter. Progress is reported per row to ProcessProgressManager from currentStep and
 * totalStep. State numbering in stateFormat depends on listOfStates, which is kept for the life of
 * the instance.
 */
package fr.fenberex.xper3API.IO.dumper;

import fr.fenberex.xper3API.model.AbstractDatasetObject;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.services.ProcessProgressManager;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * One instance's exports share csvDocument, the step counters and listOfStates, so an instance
 * runs one export at a time.
 */
public class CSVExport {
	
	/**
	 * The csv configuration
	 */

	private UtilsCSV prefCSV;

	/**
	 * Inner non-static class, so it is created from an export object, as export.new UtilsCSV();
	 * the layout code reads its public fields directly while the CSV is built.
	 */
	public class UtilsCSV {
		public String cellDelimiter = ",";
		public String textDelimiter = "\"";
		public String indexDelimiter = ". ";

		/**
		 * generateCSVFile requires this and matrixColData to differ and one of them to be 0; the
		 * defaults put items in rows and descriptors in columns.
		 */
		public int matrixRowData = 0;// 0 for items, 1 for descriptors, 2 for
										// descriptors and states
		public int matrixColData = 1;// 0 for items, 1 for descriptors, 2 for
										// descriptors and states

		public boolean indexOfItems = false;
		public boolean nameOfItems = true;
		/**
		 * Element 0 goes before and element 1 after the label, both inside the text delimiters.
		 */
		public String[] separatorOfItems = { "", "" };

		public boolean indexOfDescriptors = false;
		public boolean nameOfDescriptors = true;
		public String[] separatorOfDescriptors = { "", "" };

		public boolean indexOfStates = false;
		public boolean nameOfStates = true;
		/**
		 * Joins several values in one cell: the chosen states of a categorical descriptor, or
		 * every calculated state that evaluates true.
		 */
		public String charSeptBetweenStates = " & ";
		/**
		 * Used around the state part of state headers and around each state name written by
		 * stateFormat.
		 */
		public String[] separatorOfStates = { "", "" };

		/**
		 * Written when the dependency tree makes the descriptor inapplicable for the item; an
		 * unknown description wins over this.
		 */
		public String inapplicableState = "not applicable";
		public String unknownState = "?";
		/**
		 * Used for a categorical descriptor with no description or no chosen state, and for a
		 * calculated descriptor that defines no states.
		 */
		public String notDescribelState = "not described";
		/**
		 * This and absentState are written only in the layouts with one column or row per state.
		 */
		public String presentState = "1";
		public String absentState = "0";
		public String unknownQuantitiative = "?";
		/**
		 * Opening mark, separator between min and max, and closing mark; the defaults give
		 * [min;max].
		 */
		public String[] separatorOfQuantitiativeMesures = { "[", ";", "]" };

	}

	/**
	 * The whole CSV is built here by string concatenation and written to disk in a single call at
	 * the end.
	 */
	private String csvDocument;
	/**
	 * State names in first-seen order, giving stateFormat its numbers; generateCSVFile does not
	 * clear it, so numbering carries over between exports on one instance.
	 */
	private List<String> listOfStates = new ArrayList<String>();
	private String clientSessionId;
	/**
	 * Progress is currentStep * 100 / totalStep in integer arithmetic; both are set by
	 * generateCSVFile and the layout methods, and the division only runs inside row loops, where
	 * totalStep is above zero.
	 */
	private int currentStep;
	private int totalStep;
	
	/**
	 * Returns a File for outputFilePath after the file is written. Xper3Exception is thrown for
	 * invalid preferences before anything is written.
	 */
	public File generateCSVFile(String outputFilePath, List<Item> listOfItems, List<Descriptor> listOfDescriptors,DescriptorTree dependencyTree, String clientSessionId, UtilsCSV pref, Boolean exportCalculatedDescriptors)
			throws Exception {
		this.clientSessionId = clientSessionId;
		csvDocument = "";
		this.prefCSV = pref;
		currentStep = 0;
		totalStep = listOfItems.size();

		// Called outside a try, unlike the per-row updates, so a failure here stops the export.
		ProcessProgressManager.getInstance().updateProcessProgress(this.clientSessionId, 0);

		if (prefCSV.matrixRowData == prefCSV.matrixColData) {
			throw new Xper3Exception("[error] same data in row and column, set preferences");
		}
		// With the first check passed, this one rejects row 1 with column 2 and row 2 with column
		// 1, so items are always on one axis.
		if (prefCSV.matrixRowData != 0 && prefCSV.matrixColData != 0) {
			throw new Xper3Exception("[error] not items in row or column, set preferences");
		}

		Logger.getRootLogger().info("start CSV creation");
		// Row 0 picks by column (1 or 2); rows 1 and 2 need no column check because the checks
		// above leave column 0 as the only option.
		switch (prefCSV.matrixRowData) {
		case 0:
			switch (prefCSV.matrixColData) {
			case 1:
				rowItemsColDescriptor(listOfItems, listOfDescriptors,dependencyTree, exportCalculatedDescriptors);
				break;
			case 2:
				rowItemsColDescriptorsAndStates(listOfItems, listOfDescriptors,dependencyTree, exportCalculatedDescriptors);
				break;
			default:
				throw new Xper3Exception("[error] invalid preferences");
			}
			break;
		case 1:
			rowDescriptorsColItems(listOfItems, listOfDescriptors,dependencyTree, exportCalculatedDescriptors);
			break;
		case 2:
			rowDescriptorsAndStatesColItems(listOfItems, listOfDescriptors,dependencyTree, exportCalculatedDescriptors);
			break;
		default:
			throw new Xper3Exception("[error] invalid preferences");
		}
		Logger.getRootLogger().info("end CSV creation");

		Logger.getRootLogger().info("fileStream start");
		// FileWriter replaces any existing file and uses the platform default charset; close in
		// the finally block also flushes the buffer.
		FileWriter fstream = new FileWriter(outputFilePath);
		BufferedWriter out = new BufferedWriter(fstream);
		try {
			out.write(this.csvDocument);
		} finally {
			out.close();
		}

		Logger.getRootLogger().info("fileStream closed");

		return new File(outputFilePath);
	}
	
	private void rowItemsColDescriptor(List<Item> listOfItems,List<Descriptor> listOfDescriptors, DescriptorTree dependencyTree,
			Boolean exportCalculatedDescriptors) throws Exception {

		// header
		csvDocument += this.prefCSV.textDelimiter + this.prefCSV.textDelimiter + this.prefCSV.cellDelimiter;
		// The loop stops one short so the last column can end the line with a newline instead of a
		// delimiter.
		for (int c = 0; c < listOfDescriptors.size() - 1; c++) {
			csvDocument += getHeader(c, listOfDescriptors.get(c)) + prefCSV.cellDelimiter;
		}
		// With no descriptors the header is only the empty corner cell and its delimiter, with no
		// newline, and every item row below is likewise left unterminated.
		if (listOfDescriptors.size() > 0) {
			csvDocument += getHeader(listOfDescriptors.size() - 1, listOfDescriptors.get(listOfDescriptors.size() - 1))
					+ "\n";
		}

		// body
		for (int r = 0; r < listOfItems.size(); r++) {
			// One step per item; totalStep was set to the item count by generateCSVFile.
			currentStep++;
			csvDocument += getHeader(r, listOfItems.get(r)) + prefCSV.cellDelimiter;
			for (int c = 0; c < listOfDescriptors.size() - 1; c++) {
				csvDocument += getCell(listOfItems.get(r), listOfDescriptors.get(c), dependencyTree, exportCalculatedDescriptors) + prefCSV.cellDelimiter;
			}
			if (listOfDescriptors.size() > 0) {
				csvDocument += getCell(listOfItems.get(r), listOfDescriptors.get(listOfDescriptors.size() - 1),dependencyTree,exportCalculatedDescriptors) + "\n";
			}
			try {
				// With 7 items, the third row reports 300 / 7 = 42; a failing update is printed
				// and the export goes on.
				ProcessProgressManager.getInstance().updateProcessProgress(this.clientSessionId, (((currentStep*100)/totalStep)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like rowItemsColDescriptor, but a categorical descriptor takes one column per state, filled
	 * with presence values, while other descriptors keep one column.
	 */
	private void rowItemsColDescriptorsAndStates(List<Item> listOfItems,List<Descriptor> listOfDescriptors, DescriptorTree dependencyTree, Boolean exportCalculatedDescriptors) throws Exception {

		totalStep = listOfItems.size();
		//header
		int k=0;
		csvDocument += this.prefCSV.textDelimiter + this.prefCSV.textDelimiter + this.prefCSV.cellDelimiter;
		for( int c=0; c<listOfDescriptors.size()-1; c++){
			// k counts descriptors, not columns, so every state column of one descriptor gets the
			// same descriptor number in its header.
			if( (listOfDescriptors.get(c) instanceof CategoricalDescriptor)){
				List< State > listOfdescrState = ((CategoricalDescriptor)listOfDescriptors.get(c)).getStates();
				for (int t= 0; t < listOfdescrState.size()-1; t++){
					csvDocument += getHeader(k,listOfdescrState.get(t))+prefCSV.cellDelimiter;
				}
				if (listOfdescrState.size() > 0 ){
					// The last state of a non-final descriptor still ends with a delimiter, since
					// more columns follow; a categorical descriptor with no states adds no column.
					csvDocument += getHeader(k,listOfdescrState.get(listOfdescrState.size()-1))+prefCSV.cellDelimiter;
				}
			}else{
				csvDocument += getHeader(k,listOfDescriptors.get(c))+prefCSV.cellDelimiter;
			}
			k++;
		}
		
		// The final descriptor closes the line; a categorical one writes its states with the last
		// followed by a newline.
		if( listOfDescriptors.size() > 0 && (listOfDescriptors.get(listOfDescriptors.size()-1) instanceof CategoricalDescriptor)){
			List< State > listOfdescrState = ((CategoricalDescriptor)listOfDescriptors.get(listOfDescriptors.size()-1)).getStates();
			for (int t= 0; t < listOfdescrState.size()-1; t++){
				csvDocument +=  getHeader(k,listOfdescrState.get(t))+prefCSV.cellDelimiter;
			}
			if (listOfdescrState.size() > 0 ){
				csvDocument += getHeader(k,listOfdescrState.get(listOfdescrState.size()-1))+"\n";
			} else {
				// no state column: the line ends after the previous column, without its delimiter
				csvDocument = csvDocument.substring(0, csvDocument.length() - prefCSV.cellDelimiter.length()) + "\n";
			}
		}else if(listOfDescriptors.size() > 0 ){
			csvDocument += getHeader(k,listOfDescriptors.get(listOfDescriptors.size()-1))+"\n";
		}
		
		//body
		
		for( int r = 0 ; r<listOfItems.size() ; r++){
			// Rows are labelled by position r, so item numbering follows list order.
			csvDocument += getHeader(r,listOfItems.get(r)) + prefCSV.cellDelimiter;
			currentStep++;
			for( int c = 0; c<listOfDescriptors.size()-1 ; c++){
				if( (listOfDescriptors.get(c) instanceof CategoricalDescriptor)){
					List< State > listOfdescrState = ((CategoricalDescriptor)listOfDescriptors.get(c)).getStates();
					for (int t= 0; t < listOfdescrState.size()-1; t++){
						// The state overload of getCell returns presentState or absentState
						// instead of state names.
						csvDocument += getCell(listOfItems.get(r), listOfdescrState.get(t), dependencyTree)+prefCSV.cellDelimiter;
					}
					if(listOfdescrState.size() > 0 ){
						csvDocument += getCell(listOfItems.get(r), listOfdescrState.get(listOfdescrState.size()-1), dependencyTree)+prefCSV.cellDelimiter;
					}
				}else if(listOfDescriptors.size() > 0){
					csvDocument += getCell(listOfItems.get(r), listOfDescriptors.get(c), dependencyTree, exportCalculatedDescriptors)+prefCSV.cellDelimiter;
				}
			}
			try {
			ProcessProgressManager.getInstance().updateProcessProgress(this.clientSessionId, (((currentStep*100)/totalStep)));
			} catch (Exception e) {
			e.printStackTrace();
			}
		
			// The final descriptor is written after the progress update and ends the row with a
			// newline, mirroring the header so columns stay aligned.
			if(listOfDescriptors.size() > 0 ){
				if( (listOfDescriptors.get(listOfDescriptors.size()-1) instanceof CategoricalDescriptor)){
					List< State > listOfdescrState = ((CategoricalDescriptor)listOfDescriptors.get(listOfDescriptors.size()-1)).getStates();
					for (int t= 0; t < listOfdescrState.size()-1; t++){
						csvDocument += getCell(listOfItems.get(r), listOfdescrState.get(t), dependencyTree)+prefCSV.cellDelimiter;
					}
					if(listOfdescrState.size() > 0 ){
						csvDocument += getCell(listOfItems.get(r), listOfdescrState.get(listOfdescrState.size()-1), dependencyTree)+"\n";
					} else {
						// Strips the delimiter left by the previous column, as the header does, so
						// the row has as many cells as the header.
						csvDocument = csvDocument.substring(0, csvDocument.length() - prefCSV.cellDelimiter.length()) + "\n";
					}
				}else if(listOfDescriptors.size() > 0){
					csvDocument += getCell(listOfItems.get(r),listOfDescriptors.get(listOfDescriptors.size()-1), dependencyTree, exportCalculatedDescriptors)+"\n";
				}
			}
		}
	}

	/**
	 * Transposed layout: items become columns, and each descriptor is one row of getCell values
	 * read across all items.
	 */
	private void rowDescriptorsColItems(List<Item> listOfItems,List<Descriptor> listOfDescriptors, DescriptorTree dependencyTree, Boolean exportCalculatedDescriptors) {
		
		// Progress counts descriptor rows here, overriding the item count set by generateCSVFile.
		totalStep = listOfDescriptors.size();
		// header
		csvDocument += this.prefCSV.textDelimiter + this.prefCSV.textDelimiter + this.prefCSV.cellDelimiter;
		for (int c = 0; c < listOfItems.size() - 1; c++) {
			csvDocument += getHeader(c, listOfItems.get(c)) + prefCSV.cellDelimiter;
		}
		if (listOfItems.size() > 0) {
			csvDocument += getHeader(listOfItems.size() - 1, listOfItems.get(listOfItems.size() - 1)) + "\n";
		}

		// body
		for (int r = 0; r < listOfDescriptors.size(); r++) {
			currentStep++;
			csvDocument += getHeader(r, listOfDescriptors.get(r)) + prefCSV.cellDelimiter;
			for (int c = 0; c < listOfItems.size() - 1; c++) {
				csvDocument += getCell(listOfItems.get(c), listOfDescriptors.get(r), dependencyTree, exportCalculatedDescriptors) + prefCSV.cellDelimiter;
			}

			if (listOfItems.size() > 0) {
				csvDocument += getCell(listOfItems.get(listOfItems.size() - 1), listOfDescriptors.get(r), dependencyTree, exportCalculatedDescriptors) + "\n";
			}
			try {
				ProcessProgressManager.getInstance().updateProcessProgress(this.clientSessionId, (((currentStep*100)/totalStep)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	} 

	/**
	 * Items are the columns; each categorical descriptor adds one row per state with presence
	 * values, and each other descriptor adds one row.
	 */
	private void rowDescriptorsAndStatesColItems(List<Item> listOfItems, List<Descriptor> listOfDescriptors, DescriptorTree dependencyTree, Boolean exportCalculatedDescriptors) {

		totalStep = listOfDescriptors.size();
		// header
		int k = 0;
		csvDocument += this.prefCSV.textDelimiter + this.prefCSV.textDelimiter + this.prefCSV.cellDelimiter;
		for (int c = 0; c < listOfItems.size() - 1; c++) {
			csvDocument += getHeader(c, listOfItems.get(c)) + prefCSV.cellDelimiter;
		}
		if (listOfItems.size() > 0) {
			csvDocument += getHeader(listOfItems.size() - 1, listOfItems.get(listOfItems.size() - 1)) + "\n";
		}

		// body
		for (int r = 0; r < listOfDescriptors.size(); r++) {
			// A categorical descriptor with no states produces no row at all, but k still
			// advances.
			if ((listOfDescriptors.get(r) instanceof CategoricalDescriptor)) {
				List<State> listOfdescrState = ((CategoricalDescriptor) listOfDescriptors.get(r)).getStates();
				for (int t = 0; t < listOfdescrState.size() - 1; t++) {
					csvDocument += getHeader(k, listOfdescrState.get(t)) + prefCSV.cellDelimiter;
					for (int c = 0; c < listOfItems.size() - 1; c++) {
						csvDocument += getCell(listOfItems.get(c), listOfdescrState.get(t), dependencyTree)
								+ prefCSV.cellDelimiter;
					}
					if (listOfItems.size() > 0) {
						csvDocument += getCell(listOfItems.get(listOfItems.size() - 1), listOfdescrState.get(t), dependencyTree)
								+ "\n";
					}
				}
				// The last state row is built exactly like those in the loop; each state row ends
				// with a newline.
				if (listOfdescrState.size() > 0) {
					csvDocument += getHeader(k, listOfdescrState.get(listOfdescrState.size() - 1)) + prefCSV.cellDelimiter;
					for (int c = 0; c < listOfItems.size() - 1; c++) {
						csvDocument += getCell(listOfItems.get(c), listOfdescrState.get(listOfdescrState.size() - 1), dependencyTree)
								+ prefCSV.cellDelimiter;
					}
					if (listOfItems.size() > 0) {
						csvDocument += getCell(listOfItems.get(listOfItems.size() - 1),
								listOfdescrState.get(listOfdescrState.size() - 1), dependencyTree) + "\n";
					}
				}

			} else if (listOfDescriptors.size() > 0) {

				// Uses k rather than r, though both move together, one per descriptor.
				csvDocument += getHeader(k, listOfDescriptors.get(r)) + prefCSV.cellDelimiter;
				for (int c = 0; c < listOfItems.size() - 1; c++) {
					csvDocument += getCell(listOfItems.get(c), listOfDescriptors.get(r), dependencyTree, exportCalculatedDescriptors)
							+ prefCSV.cellDelimiter;
				}
				if (listOfItems.size() > 0) {
					csvDocument += getCell(listOfItems.get(listOfItems.size() - 1), listOfDescriptors.get(r), dependencyTree, exportCalculatedDescriptors) + "\n";
				}

			}
			// Counted after the descriptor's rows are written, so the report reaches 100 only when
			// the last descriptor is done.
			currentStep++;
			try {
				ProcessProgressManager.getInstance().updateProcessProgress(this.clientSessionId, (((currentStep*100)/totalStep)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			k++;
		}
	} 
	/**
	 * Builds a label from optional index and name inside the type's separators. For an item with n
	 * = 2, name Oak and both flags on, the text is 3. Oak, returned as "3. Oak" with the default
	 * quotes.
	 */
	private String getHeader(int n, AbstractDatasetObject o) {
		String header = "";
		if (o instanceof Item) {
			header += this.prefCSV.separatorOfItems[0];
			if (prefCSV.indexOfItems)
				header += (n + 1);
			if (prefCSV.indexOfItems && prefCSV.nameOfItems)
				header += prefCSV.indexDelimiter;
			if (prefCSV.nameOfItems)
				header += ((Item) o).getName();
			header += this.prefCSV.separatorOfItems[1];
		} else if (o instanceof Descriptor) {
			header += this.prefCSV.separatorOfDescriptors[0];
			if (prefCSV.indexOfDescriptors)
				header += (n + 1);
			if (prefCSV.indexOfDescriptors && prefCSV.nameOfDescriptors)
				header += prefCSV.indexDelimiter;
			if (prefCSV.nameOfDescriptors)
				header += (((Descriptor) o).getName());
			header += this.prefCSV.separatorOfDescriptors[1];
		} else if (o instanceof State) {
			// A state header uses the descriptor settings for its descriptor part, then a space,
			// then the state part under the state settings.
			header += this.prefCSV.separatorOfDescriptors[0]; 
			if (prefCSV.indexOfDescriptors)
				header += (n + 1);
			if (prefCSV.indexOfDescriptors && (prefCSV.nameOfDescriptors))
				header += prefCSV.indexDelimiter;
			if ((prefCSV.nameOfDescriptors))
				header += (((State) o).getCategoricalDescriptor().getName());
			header += this.prefCSV.separatorOfDescriptors[1];
			header += " ";
			header += this.prefCSV.separatorOfStates[0]; 
			if (prefCSV.indexOfStates)
				header += (((State) o).getCategoricalDescriptor().getStates().indexOf(o));
			if (prefCSV.indexOfStates && (prefCSV.nameOfStates))
				header += prefCSV.indexDelimiter;
			if ((prefCSV.nameOfStates))
				header += (((State) o).getName());
			header += this.prefCSV.separatorOfStates[1];
		}
		// Doubles any text delimiter inside the label before wrapping it, so a quote in a name
		// stays inside the cell.
		return prefCSV.textDelimiter + protectString(header) + prefCSV.textDelimiter;
	}

	/**
	 * Checks run in order: unknown, then inapplicable through the dependency tree, then by
	 * descriptor type. A descriptor that matches no branch, or a calculated one when
	 * exportCalculatedDescriptors is false, gives an empty quoted cell.
	 */
	private String getCell(Item i, Descriptor d, DescriptorTree dependencyTree, Boolean exportCalculatedDescriptors) {

		String cellContent = "";
		// An unknown description returns unknownState even where the descriptor would also be
		// inapplicable.
		if (i.getDescriptionElement(d.getId())!=null && i.getDescriptionElement(d.getId()).isUnknown()) {
			cellContent += prefCSV.unknownState;
			// si le parent n'est pas applicaitble ou Desc null
		} else if (dependencyTree.getNodeContainingDescriptor(d.getId())!=null && DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(d.getId()), i)){
			cellContent += prefCSV.inapplicableState;
		} else if (d instanceof CategoricalDescriptor) {
			// Chosen states are joined in the description's order, each run through stateFormat;
			// with the defaults, red and blue give red & blue.
			if ( i.getDescriptionElement(d.getId()) != null && !i.getDescriptionElement(d.getId()).getStates().isEmpty()) {
				List<State> tmpListOfState = i.getDescriptionElement(d.getId()).getStates();
				for (int n = 0; n < tmpListOfState.size() - 1; n++) {
					cellContent += stateFormat((tmpListOfState.get(n)).getName()) + prefCSV.charSeptBetweenStates;
				}
				cellContent += stateFormat((tmpListOfState.get(tmpListOfState.size() - 1)).getName());
			} else if (i.getDescriptionElement(d.getId()) == null || i.getDescriptionElement(d.getId()).getStates().isEmpty()) {
				cellContent += prefCSV.notDescribelState;
			}

		} else if (d instanceof QuantitativeDescriptor) {
			// With no description element the cell stays empty and is written as two delimiters.
			if (i.getDescriptionElement(d.getId()) != null) {

				String min = prefCSV.unknownQuantitiative;
				String max = prefCSV.unknownQuantitiative;

				if (i.getDescriptionElement(d.getId()).getQuantitativeMeasure().getMin() != null) {
					min = i.getDescriptionElement(d.getId()).getQuantitativeMeasure().getMin().toString();
				}
				if (i.getDescriptionElement(d.getId()).getQuantitativeMeasure().getMax() != null) {
					max = i.getDescriptionElement(d.getId()).getQuantitativeMeasure().getMax().toString();
				}
				// A missing bound becomes unknownQuantitiative: a min whose text is 2 with no max
				// gives [2;?].
				cellContent = prefCSV.separatorOfQuantitiativeMesures[0] + min
						+ prefCSV.separatorOfQuantitiativeMesures[1] + max
						+ prefCSV.separatorOfQuantitiativeMesures[2];
			}
		} else if(d instanceof CalculatedDescriptor && exportCalculatedDescriptors) {
			//here, the descriptorDescription is not taken into account
			boolean firstElement = true;
			
			// Calculated states are evaluated against the item itself; if none evaluates true the
			// cell is left empty, which differs from the not-described text used when no states
			// exist.
			List<CalculatedState> statesList = ((CalculatedDescriptor) d).getCalculatedStates();
			
			if (!statesList.isEmpty()) {
				for (CalculatedState calculatedState : statesList) {
					// The flag puts charSeptBetweenStates before every matching name except the
					// first.
					if (calculatedState.evaluate(i)) {
						//remove this if statement to add all boolean states
						if (firstElement) {
							firstElement=false;
						}
						else {
							cellContent+=prefCSV.charSeptBetweenStates;
						}
						cellContent += stateFormat(calculatedState.getName());
					}
				}
			} else {
				cellContent+=prefCSV.notDescribelState;
			}
		}
		// Cell text goes through protectString and the text delimiter just as header labels do.
		return prefCSV.textDelimiter + protectString(cellContent) + prefCSV.textDelimiter;

	}

	/**
	 * Presence value of one state for one item, using the same unknown and inapplicable checks as
	 * the descriptor overload.
	 */
	private String getCell(Item i, State state, DescriptorTree dependencyTree) {
		CategoricalDescriptor d = state.getCategoricalDescriptor();
		String cellContent = "";
		if (i.getDescriptionElement(d.getId())!=null && i.getDescriptionElement(d.getId()).isUnknown()) {
			cellContent += prefCSV.unknownState;
			// si le parent n'est pas applicable ou Desc null
		} else if (dependencyTree.getNodeContainingDescriptor(d.getId())!=null && DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(d.getId()), i)){
			cellContent += prefCSV.inapplicableState;
		} else if (i.getDescriptionElement(d.getId()) != null && !i.getDescriptionElement(d.getId()).getStates().isEmpty()) {
			// A state counts as present only if the item's description lists it; other chosen
			// states make it absent.
			if (i.getDescriptionElement(d.getId()).getStates().contains(state)) {
				cellContent += prefCSV.presentState;
			} else {
				cellContent += prefCSV.absentState;
			}
		} else if (i.getDescriptionElement(d.getId()) == null || i.getDescriptionElement(d.getId()).getStates().isEmpty()) {
			cellContent += prefCSV.absentState;
		}

		return prefCSV.textDelimiter + protectString(cellContent) + prefCSV.textDelimiter;
	}

	/**
	 * Method to format states
	 */
	private String stateFormat(String s) {
		// With indexOfStates on, the number comes from listOfStates, keyed by name alone, so equal
		// names in different descriptors share one number.
		String stateName = "";
		if (prefCSV.indexOfStates) {
			if (!listOfStates.contains(s)) {
				listOfStates.add(s);
			}
			// Numbers start at 1 in first-seen order: red, then blue, then red again gives 1, 2,
			// 1.
			stateName += listOfStates.indexOf(s) + 1;
		}
		if (prefCSV.indexOfStates && prefCSV.nameOfStates) {
			stateName += prefCSV.indexDelimiter;
		}
		if (prefCSV.nameOfStates)
			stateName += s;

		return prefCSV.separatorOfStates[0] + stateName + prefCSV.separatorOfStates[1];
	}

	private String protectString(String s) {
		// replaceAll reads the delimiter as a regular expression and the replacement as a pattern;
		// the default double quote has no special meaning in either, so each quote is doubled as
		// CSV requires.
		return s.replaceAll(prefCSV.textDelimiter, prefCSV.textDelimiter + prefCSV.textDelimiter);
	}
}
