package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.model.AbstractDatasetObject;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The service class that allows the checking of data in a dataset. Checks whether the items
 * are equal descriptions, if a description has only unknown or inapplicable values, if a
 * state is always/never set on, not set on by mistake
 * 
 *
 */
public class CheckDatasetService {
		
	/**
	 * Filter values for getCheckDataset and getCheckDatasetDP. FULL runs both the per-descriptor
	 * checks and the pairwise item comparison; each ONLY_ value runs just one of them.
	 */
	public static int FULL = 0;
	public static int ONLY_CHECK_DESCRIPTORS = 1;
	public static int ONLY_CHECK_DESCRIPTIONS = 2;	
		
		/**
		 * Shortcut that runs every check, with the filter set to FULL.
		 */
		public static Map<String, Object> getCheckDataset(Dataset dataset) throws Xper3Exception{
			return getCheckDataset(dataset, FULL);
		}
		
		/**
		 * Goes through the entire dataset to perform the various checks and returns a map containing all
		 * the results
		 * 
		 * @param dataset the dataset to control
		 * @return map containing the results
		 * @throws Xper3Exception if an error is thrown
		 */
		public static Map<String, Object> getCheckDataset(Dataset dataset, int filter) throws Xper3Exception {			
			// Only the first tree whose type is "dependency" is used. Every applicability test
			// below goes through this tree.
			DescriptorTree dependencyTree = null;
			for (DescriptorTree d : dataset.getDescriptorTrees()) {
				if (d.getType().equals("dependency")) {
					dependencyTree = d;
					break;
				}
			}
			
			//Descriptors check
			List<Descriptor> listDescriptorsAlwaysUnknwon = new ArrayList<Descriptor>();
			List<Descriptor> listDescriptorsAlwaysInapplicables = new ArrayList<Descriptor>();
			List<State> listStatesAlwaysSetON = new ArrayList<State>();
			List<State> listStatesNeverSetON = new ArrayList<State>();
			
			// These lists start with every descriptor or state and only shrink while items are
			// scanned. Whatever is left at the end is reported as always unknown, always
			// inapplicable or never set on.
			for (Descriptor d : dataset.getDescriptors()) {
				listDescriptorsAlwaysUnknwon.add(d);
				listDescriptorsAlwaysInapplicables.add((Descriptor) prune(d));
				if (d.isCategoricalType()) {
					for (State s : ((CategoricalDescriptor)d).getStates()) 
						listStatesNeverSetON.add((State) prune(s));
				}
			}
	
			//Description check
			List<Item[]> listOfItemsWithSameDescriptions = new ArrayList<Item[]>();
			List<Item[]> listItemsNotSameDescriptionsButIncluded = new ArrayList<Item[]>();

			Map<String, Item[]> map_ItemsIncluded = new HashMap<String, Item[]>();
			Map<String, Item[]> map_ItemsNotIncluded = new HashMap<String, Item[]>();

			List<Item[]> listItemsNotSameDescriptionsAndNotIncluded = new ArrayList<Item[]>();
			List<Item> listOfItemsDescrimined = new ArrayList<Item>();
			
			Map<String, AbstractDatasetObject[]> map_UnknownToArrayItemsDescriptors = new HashMap<String, AbstractDatasetObject[]>();
			List<AbstractDatasetObject[]> listUnknownDescriptions = new ArrayList<AbstractDatasetObject[]>();
			
			Map<String, AbstractDatasetObject[]> map_NotDescribedToItemsDescriptors = new HashMap<String, AbstractDatasetObject[]>();
			List<AbstractDatasetObject[]> listEmptyDescriptions = new ArrayList<AbstractDatasetObject[]>();
			
			Map<String, AbstractDatasetObject[]> map_DescribedByMistakeToArrayItemsDescriptors = new HashMap<String, AbstractDatasetObject[]>();
			List<AbstractDatasetObject[]> listDescriptionsDescribedByMistake = new ArrayList<AbstractDatasetObject[]>();

			List<Description> listOfAllDescriptions = new ArrayList<Description>();
			// Lets a stored Description be mapped back to the item that owns it when a pair is
			// reported.
			Map<Description, Item> descriptions2items = new HashMap<Description, Item>(); 
			
			// contain only categorical states
			Map<Descriptor, List<State>> descriptorToListsOfStatesAlwaysSetOn = new HashMap<Descriptor, List<State>>(); 		
			
			// Counts pairs of items whose descriptions were found equal. One is added per matching
			// pair, so three identical items give 2 + 1 = 3.
			int nbIncoherence = 0;
			
			boolean isFirst = true;
			
			// Each item is compared only with the items before it, whose descriptions are already
			// in listOfAllDescriptions. So every unordered pair is examined once, and no item is
			// compared with itself.
			for (Item item : dataset.getItems()) {

				Description description = item.getDescription();
				descriptions2items.put(description, item);

				if ((filter == FULL) || (filter == ONLY_CHECK_DESCRIPTORS)) {
					//For each descriptor
					for (Descriptor descriptor : dataset.getDescriptors()) {

						DescriptionElementState des = description.getDescriptionElement(descriptor.getId());
						// The key joins the item's and the descriptor's toString with "___". Any
						// later entry with the same key replaces the earlier one in the map.
						if (des.isUnknown() && !map_UnknownToArrayItemsDescriptors.containsKey(item.toString()+"___"+descriptor.toString())) {
							AbstractDatasetObject[] unknownArrayData = {des, item, descriptor};
							map_UnknownToArrayItemsDescriptors.put(item.toString()+"___"+descriptor.toString(), unknownArrayData);
						} 
						else {
							// also perform forecast for 'listDescriptorsAlwaysUnknwon'
							listDescriptorsAlwaysUnknwon.remove(descriptor);
						}

						boolean isDescribed = false;

						if (descriptor.isCategoricalType()) {
							// isDescribed
							if (!des.getStates().isEmpty())
								isDescribed = true;

							// An unknown value counts as if any state could be on, so none of this
							// descriptor's states are kept as "never set on".
							if (des.isUnknown()) {
								// remove all states of the current descriptor from the 'listStatesNeverSetON'
								listStatesNeverSetON.removeAll(((CategoricalDescriptor)descriptor).getStates());
							}

							// is empty
							//TODO ne pas prendre en compte s'il y a des calculated descriptors
							// si false et pas un pb d'applicabilite du descripteur alors on affiche
							if ((!des.isUnknown() && des.getStates().isEmpty()) && 
									!DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), item)) {
								AbstractDatasetObject[] arrayData = {item, descriptor};
								map_NotDescribedToItemsDescriptors.put(item.toString()+"___"+descriptor.toString(), arrayData);
							}
							else if (!des.isUnknown()) {
								// remove states in the description element from the 'listStatesNeverSetON'
								listStatesNeverSetON.removeAll(des.getStates());

								// Always set On
								// no states from a categorical descriptor has been encountered yet
								if (isFirst) {
									List<State> listOfStates = new ArrayList<State>();
									for (State s : des.getStates()) 
										listOfStates.add((State) prune(s));
									
									descriptorToListsOfStatesAlwaysSetOn.put(descriptor, listOfStates);
								}
								// if the states of the current descriptor have been already encountered
								else if (descriptorToListsOfStatesAlwaysSetOn.containsKey(descriptor)) {
									// create a new list of the previously kept states that are also
									// in the current states of the des
									List<State> listNewState = new ArrayList<State>();
									
									// compare the previous list with the current one
									for (State s : descriptorToListsOfStatesAlwaysSetOn.get(descriptor)) {
										// Candidates are stored as pruned copies, so this check
										// depends on how State equality treats those copies.
										if (des.getStates().contains(prune(s))) {
											listNewState.add((State) prune(s));
										}
									}
									
									// keep only the intersection between the two list
									descriptorToListsOfStatesAlwaysSetOn.put(descriptor, listNewState);
								}
								// case the categorical descriptor has not been encountered yet, but not first time
								else {
									List<State> listOfStates = new ArrayList<State>();
									for (State s : des.getStates()) 
										listOfStates.add((State) prune(s));
									
									descriptorToListsOfStatesAlwaysSetOn.put(descriptor, listOfStates);
								}
							}							
						}
						else if (descriptor.isQuantitativeType()) {

							// isDescribed
							if (des.getQuantitativeMeasure().getMin() != null || des.getQuantitativeMeasure().getMax() != null || des.getQuantitativeMeasure().getMean() != null 
									|| des.getQuantitativeMeasure().getSD() != null)
								isDescribed = true;

							// is empty
							if ((!des.isUnknown() && 
									!DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), item)) 
									&& des.getQuantitativeMeasure().getMin() == null && des.getQuantitativeMeasure().getMax() == null) {
								AbstractDatasetObject[] arrayData = {item, descriptor};
								map_NotDescribedToItemsDescriptors.put(item.toString()+"___"+descriptor.toString(), arrayData);
							}
						}

						// applicability and mistakes(unknown or describe)
						// if this descriptor is found valid for this item
						// remove it from this list
						if (!DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), item)) {
							listDescriptorsAlwaysInapplicables.remove(prune(descriptor));
						}
						else if (des.isUnknown() || isDescribed) {
							AbstractDatasetObject[] arrayData = {item, descriptor};
							map_DescribedByMistakeToArrayItemsDescriptors.put(item.toString()+"___"+descriptor.toString(), arrayData);
						}
					} 
				}
				// Cleared after the first item, so only the first item's values can take the
				// isFirst branch.
				isFirst = false;

				if ((filter == FULL) || (filter == ONLY_CHECK_DESCRIPTIONS)) {
					//For each test description already done
					for (Description alreadyTestedDescription : listOfAllDescriptions) {

						int nbIncludedCurrentInTest = 0;
						int nbIncludedTestInCurrent = 0;
						int nbNotIncluded = 0;
						int nbDescrimined = 0;

						//For each descriptor 
						for (Descriptor descriptor : dataset.getDescriptors()) {

							DescriptionElementState des = description.getDescriptionElement(descriptor.getId());
							DescriptionElementState desTest = alreadyTestedDescription.getDescriptionElement(descriptor.getId());

							// Both values unknown add nothing. If only one side is unknown, the
							// known side counts as included in the unknown side.
							if (des.isUnknown() && desTest.isUnknown()) {								
								//Descriptor equals -> on continue
								//nothing for now
							}
							else if (des.isUnknown() && !desTest.isUnknown()) {
								//a is included in b for this descriptor
								nbIncludedTestInCurrent++;
							}
							else if (!des.isUnknown() && desTest.isUnknown()) {
								//b is included in a for this descriptor
								nbIncludedCurrentInTest++;
							}
							else {
								//Test if descriptor set (not unknwon)
								if (descriptor.isCategoricalType()) {

									// nbDiscrCvT counts states of the current item missing from
									// the tested one, and nbDiscrTvC counts the reverse. For
									// example, {a,b} against {b,c} gives 1 and 1, so the two are
									// not included in each other.
									int nbDiscrCvT = 0;
									int nbDiscrTvC = 0;
									for (State s : des.getStates()) {
										if (!desTest.containsState(s.getId()))
											nbDiscrCvT++;
									}
									for (State s : desTest.getStates()) {
										if (!des.containsState(s.getId()))
											nbDiscrTvC++;
									}

									//One of the 2 is included in the other?? OR One of the 2 states is containing more than just 1 value ("medium small"	)
									//TODO test
									//on a 0 discriminated states
									int nbDiscr = nbDiscrCvT+nbDiscrTvC;

									//Items equals -> on continue
									if (nbDiscr == 0) {
										//nothing
									}
									//Or they are all discrimines
									else if (nbDiscr == (des.getStates().size()+desTest.getStates().size())) {
										//this is discriminated -> next descriptor
										nbDescrimined++;
										// One discriminating descriptor is enough to tell the pair
										// apart, so the remaining descriptors are skipped.
										break;
									}
									else {
										// nbDiscrCvT of 0 means every current state also appears
										// in the tested item. For example, {a} against {a,b} makes
										// the current item included in the tested one.
										if (nbDiscrCvT == 0)
											nbIncludedCurrentInTest++; //a included b
										else if (nbDiscrTvC == 0)
											nbIncludedTestInCurrent++; 	//b included a
										else
											nbNotIncluded++; //Not included
									}
								}
								else if (descriptor.isQuantitativeType()) {

									QuantitativeMeasure qm = des.getQuantitativeMeasure();
									QuantitativeMeasure qmTest = desTest.getQuantitativeMeasure();

									boolean isStrickDiff = false;
									boolean currentIncludedInTest = false;
									boolean testIncludedInCurrent = false;

									// A filled measure against an empty one is treated as a strict
									// difference. When both are empty, the descriptor is left
									// neutral.
									if (qm.isNotFilled() || qmTest.isNotFilled()) {
										if ((qm.isNotFilled() && !qmTest.isNotFilled()) || (!qm.isNotFilled() && qmTest.isNotFilled())) {
											isStrickDiff = true;
										}
									}
									else {
										// Strict comparisons are tried first, so only values that
										// are not strictly apart reach the overlap and width
										// tests. An overlap counts as inclusion in both
										// directions.
										if (!qm.isEqualTo(qmTest, true)) {
											if (qm.isGreaterThan(qmTest, true, true) || qm.isLowerThan(qmTest, true, true))
												isStrickDiff = true;
											else if (qm.isGreaterThan(qmTest, true, false) || qm.isLowerThan(qmTest, true, false)) {
												currentIncludedInTest = true;
												testIncludedInCurrent = true;				
											}
											else if (qm.isOverlapping(qmTest)) {
												currentIncludedInTest = true;
												testIncludedInCurrent = true;
											}
											else if (qm.isWiderThan(qmTest, false)) {
												testIncludedInCurrent = true;
											}
											else if (qmTest.isWiderThan(qm, false))	{
												currentIncludedInTest = true;	
											}
										}
									}
									// A strict quantitative difference discriminates the pair just
									// as a disjoint categorical value does, and the remaining
									// descriptors are skipped.
									if (isStrickDiff) {
										nbDescrimined++;
										break;
									}
									else {
										if (currentIncludedInTest)
											nbIncludedCurrentInTest++;
										if (testIncludedInCurrent)
											nbIncludedTestInCurrent++;
									}									
								}
							}
						}

						// No inclusion in either direction, no partial overlap and no discriminating
						// descriptor are read as identical descriptions.
						if ((nbIncludedCurrentInTest+nbIncludedTestInCurrent == 0) && (nbNotIncluded == 0) && (nbDescrimined == 0)) { //items have the same description
							Item[] equalsItems = {(Item) prune(item), (Item) prune(descriptions2items.get(alreadyTestedDescription))};
							if (!listOfItemsWithSameDescriptions.contains(equalsItems))
								listOfItemsWithSameDescriptions.add(equalsItems);

							nbIncoherence++;
							listOfItemsDescrimined.remove(prune(descriptions2items.get(alreadyTestedDescription)));
						} 
						else {
							if (nbDescrimined == 0) {								
								if (nbDescrimined > 0)
									throw new Xper3Exception();								

								else if ((nbNotIncluded > 0) || (nbIncludedCurrentInTest > 0 && nbIncludedTestInCurrent > 0)) { //Items does not have the same description and are not included in one another
									Item[] equalsItems = {(Item) prune(descriptions2items.get(alreadyTestedDescription)), (Item) prune(item)};
									if (!map_ItemsNotIncluded.containsKey(descriptions2items.get(alreadyTestedDescription)+"___"+item))
										map_ItemsNotIncluded.put(descriptions2items.get(alreadyTestedDescription)+"___"+item, equalsItems);

									listOfItemsDescrimined.remove(prune(descriptions2items.get(alreadyTestedDescription)));
								}
								else if (nbIncludedCurrentInTest > 0) { //Item a included in b =>(item a, item b)
									Item[] equalsItems = {(Item) prune(item), (Item) prune(descriptions2items.get(alreadyTestedDescription))};
									if (!map_ItemsIncluded.containsKey(descriptions2items.get(alreadyTestedDescription)+"___"+item))
										map_ItemsIncluded.put(descriptions2items.get(alreadyTestedDescription)+"___"+item, equalsItems);

									listOfItemsDescrimined.remove(prune(descriptions2items.get(alreadyTestedDescription)));
								}
								else if (nbIncludedTestInCurrent > 0) { //Item b included in a =>(item b, item a)
									Item[] equalsItems = {(Item) prune(descriptions2items.get(alreadyTestedDescription)), (Item) prune(item)};
									if (!map_ItemsIncluded.containsKey(item+"___"+descriptions2items.get(alreadyTestedDescription)))
										map_ItemsIncluded.put(item+"___"+descriptions2items.get(alreadyTestedDescription), equalsItems);

									listOfItemsDescrimined.remove(prune(descriptions2items.get(alreadyTestedDescription)));
								}
							}
						}
					}
				}
				// The description is added only after the comparisons, which is what keeps an item
				// from being compared with itself.
				listOfAllDescriptions.add(description);								
			}
			
			// retrieve the entryset elements(categorical descriptor and its lis of state associated) inside the dedicated map 
			// in order to add them to the listStatesAlwaysSetON which will be displayed afterward
			for (Map.Entry<Descriptor, List<State>> entry : descriptorToListsOfStatesAlwaysSetOn.entrySet()) {
				List<State> statesToAdd = new ArrayList<State>();
				for (State s : entry.getValue()) {
					statesToAdd.add((State) prune(s));
				}
				listStatesAlwaysSetON.addAll(statesToAdd);
			}

			//Unknown check
			for (Entry<String, AbstractDatasetObject[]>  entry : map_UnknownToArrayItemsDescriptors.entrySet()) {
				AbstractDatasetObject[] array = entry.getValue();
				Item i = (Item)array[1];
				Descriptor d = (Descriptor)array[2];
				AbstractDatasetObject[] data = {prune(i), prune(d)};
				listUnknownDescriptions.add(data);
			}

			//Included check
			for (Entry<String, Item[]> entry : map_ItemsIncluded.entrySet())
				listItemsNotSameDescriptionsButIncluded.add(entry.getValue());

			//Not Included 
			for (Entry<String, Item[]> entry : map_ItemsNotIncluded.entrySet())
				listItemsNotSameDescriptionsAndNotIncluded.add(entry.getValue());

			//Empty check
			for (Entry<String, AbstractDatasetObject[]>  entry : map_NotDescribedToItemsDescriptors.entrySet()) {
				AbstractDatasetObject[] array = entry.getValue();				
				Item i = (Item)array[0];
				Descriptor d = (Descriptor)array[1];
				AbstractDatasetObject[] data = {prune(i), prune(d)};
				listEmptyDescriptions.add(data);
			}

			//Described by mistake 
			for (Entry<String, AbstractDatasetObject[]>  entry : map_DescribedByMistakeToArrayItemsDescriptors.entrySet()) {
				AbstractDatasetObject[] array = entry.getValue();				
				Item i = (Item)array[0];
				Descriptor d = (Descriptor)array[1];
				AbstractDatasetObject[] data = {prune(i), prune(d)};
				listDescriptionsDescribedByMistake.add(data);
			}

			// Result keys that callers read. getCheckDatasetDP returns the same keys except
			// nbIncoherence.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("nbIncoherence", nbIncoherence);
			data.put("itemsWithSameDescription", listOfItemsWithSameDescriptions);
			data.put("itemsWithoutSameDescriptionsButIncluded", listItemsNotSameDescriptionsButIncluded);
			data.put("itemsWithoutSameDescriptionsAndNotIncluded", listItemsNotSameDescriptionsAndNotIncluded);
			data.put("statesAlwaysSetOn", listStatesAlwaysSetON);
			data.put("statesNeverSetOn", listStatesNeverSetON);
			data.put("descriptionsNotDescribed", listEmptyDescriptions);
			data.put("descriptionsDescribedByMistake", listDescriptionsDescribedByMistake);
			data.put("descriptionsUnkown", listUnknownDescriptions);
			data.put("descriptorsAlwaysInapplicables", listDescriptorsAlwaysInapplicables);
			data.put("descriptorsAlwaysUnknown", listDescriptorsAlwaysUnknwon);
			
			return data;
		}
		
		/**
		 * Builds a light copy that keeps only the name and id. Items lose their description, and a
		 * state keeps a copy of its descriptor emptied of states. Any other type returns null.
		 */
		private static AbstractDatasetObject prune(AbstractDatasetObject ori) {
			AbstractDatasetObject ret = null;
			if (ori instanceof Item) {
				ret = new Item(((Item) ori).getName());
				ret.setId(ori.getId());
				((Item)ret).setDescription(null);
			}
			else if (ori instanceof CategoricalDescriptor) {
				ret = new CategoricalDescriptor(((CategoricalDescriptor) ori).getName());
				ret.setId(ori.getId());				
			}
			else if (ori instanceof QuantitativeDescriptor) {
				ret = new QuantitativeDescriptor(((QuantitativeDescriptor) ori).getName());
				ret.setId(ori.getId());				
			}
			else if (ori instanceof State) {
				ret = new State(((State) ori).getName());
				ret.setId(ori.getId());
				((State)ret).setCategoricalDescriptor((CategoricalDescriptor)prune(((State) ori).getCategoricalDescriptor()));
				((State)ret).getCategoricalDescriptor().removeAllStates();				
			}
			return ret;
		}
		
		
		
		
		/**
		 * Variant that judges item pairs through DiscriminantPowerService scores instead of
		 * comparing description elements directly. The per-descriptor checks are the same as in
		 * getCheckDataset.
		 */
		public static Map<String, Object> getCheckDatasetDP(Dataset dataset,int filter) throws Xper3Exception{			
			// An array is used so that pairs can be walked by index as (a, b) with b greater than
			// a.
			Item[] tabOfItem = dataset.getItems().toArray(new Item[dataset.getItems().size()]);
			DescriptorTree dependencyTree = null;
			for (DescriptorTree d : dataset.getDescriptorTrees()) {
				if (d.getType().equals("dependency")) {
					dependencyTree = d;
					break;
				}
			}
			// Score method 0 is passed unchanged to every comparison call.
			int scoreMethod = 0;
			List<Item[]> listOfItemsPartialDiscriminated = new ArrayList<Item[]>();
			List<Item[]> listOfItemsIncluded = new ArrayList<Item[]>();
			List<Item[]> listOfItemsEquals = new ArrayList<Item[]>();
			// Starts false and is never set true, so only the intersection and fresh-entry
			// branches below run.
			boolean isFirst = false;
			
			//Descriptors check
			List<Descriptor> listDescriptorsAlwaysUnknwon = new ArrayList<Descriptor>();
			List<Descriptor> listDescriptorsAlwaysInapplicables = new ArrayList<Descriptor>();
			List<State> listStatesAlwaysSetON = new ArrayList<State>();
			List<State> listStatesNeverSetON = new ArrayList<State>();
			
			for (Descriptor d : dataset.getDescriptors()) {
				listDescriptorsAlwaysUnknwon.add(d);
				listDescriptorsAlwaysInapplicables.add((Descriptor) prune(d));
				if (d.isCategoricalType()) {
					for (State s : ((CategoricalDescriptor)d).getStates()) 
					listStatesNeverSetON.add((State) prune(s));
				}
			}
			Map<String, AbstractDatasetObject[]> map_UnknownToArrayItemsDescriptors = new HashMap<String, AbstractDatasetObject[]>();
			List<AbstractDatasetObject[]> listUnknownDescriptions = new ArrayList<AbstractDatasetObject[]>();
			
			Map<String, AbstractDatasetObject[]> map_NotDescribedToItemsDescriptors = new HashMap<String, AbstractDatasetObject[]>();
			List<AbstractDatasetObject[]> listEmptyDescriptions = new ArrayList<AbstractDatasetObject[]>();
			
			Map<String, AbstractDatasetObject[]> map_DescribedByMistakeToArrayItemsDescriptors = new HashMap<String, AbstractDatasetObject[]>();
			List<AbstractDatasetObject[]> listDescriptionsDescribedByMistake = new ArrayList<AbstractDatasetObject[]>();

			// contain only categorical states
			Map<Descriptor, List<State>> descriptorToListsOfStatesAlwaysSetOn = new HashMap<Descriptor, List<State>>(); 		

			
				
			for (int a = 0; a < tabOfItem.length; a++) {
				if ((filter == FULL) || (filter == ONLY_CHECK_DESCRIPTORS)) {
					//For each descriptor 
					for (Descriptor descriptor : dataset.getDescriptors()) {

						DescriptionElementState des = tabOfItem[a].getDescription().getDescriptionElement(descriptor.getId());
						if (des.isUnknown() && !map_UnknownToArrayItemsDescriptors.containsKey(tabOfItem[a].toString()+"___"+descriptor.toString())) {
							AbstractDatasetObject[] unknownArrayData = {des, tabOfItem[a], descriptor};
							map_UnknownToArrayItemsDescriptors.put(tabOfItem[a].toString()+"___"+descriptor.toString(), unknownArrayData);
						} 
						else {
							// also perform forecast for 'listDescriptorsAlwaysUnknwon'
							listDescriptorsAlwaysUnknwon.remove(descriptor);
						}

						boolean isDescribed = false;

						if (descriptor.isCategoricalType()) {
							// isDescribed
							if (!des.getStates().isEmpty())
								isDescribed = true;

							if (des.isUnknown()) {
								// remove all states of the current descriptor from the 'listStatesNeverSetON'
								listStatesNeverSetON.removeAll(((CategoricalDescriptor)descriptor).getStates());
							}

							// is empty
							//TODO ne pas prendre en compte s'il y a des calculated descriptors
							// si false et pas un pb d'applicabilite du descripteur alors on affiche
							if ((!des.isUnknown() && des.getStates().isEmpty()) && 
									!DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), tabOfItem[a])) {
								AbstractDatasetObject[] arrayData = {tabOfItem[a], descriptor};
								map_NotDescribedToItemsDescriptors.put(tabOfItem[a].toString()+"___"+descriptor.toString(), arrayData);
							}
							else if (!des.isUnknown()) {
								// remove states in the description element from the 'listStatesNeverSetON'
								listStatesNeverSetON.removeAll(des.getStates());

								// Always set On
								// no states from a categorical descriptor has been encountered yet
								if (isFirst) {
									List<State> listOfStates = new ArrayList<State>();
									for (State s : des.getStates()) 
										listOfStates.add((State) prune(s));
									
									descriptorToListsOfStatesAlwaysSetOn.put(descriptor, listOfStates);
								}
								// if the states of the current descriptor have been already encountered
								else if (descriptorToListsOfStatesAlwaysSetOn.containsKey(descriptor)) {
									// create a new list of the previously kept states that are also
									// in the current states of the des
									List<State> listNewState = new ArrayList<State>();
									
									// compare the previous list with the current one
									for (State s : descriptorToListsOfStatesAlwaysSetOn.get(descriptor)) {
										if (des.getStates().contains(prune(s))) {
											listNewState.add((State) prune(s));
										}
									}
									
									// keep only the intersection between the two list
									descriptorToListsOfStatesAlwaysSetOn.put(descriptor, listNewState);
								}
								// case the categorical descriptor has not been encountered yet, but not first time
								else {
									List<State> listOfStates = new ArrayList<State>();
									for (State s : des.getStates()) 
										listOfStates.add((State) prune(s));
									
									descriptorToListsOfStatesAlwaysSetOn.put(descriptor, listOfStates);
								}
							}							
						}
						else if (descriptor.isQuantitativeType()) {

							// isDescribed
							if (des.getQuantitativeMeasure().getMin() != null || des.getQuantitativeMeasure().getMax() != null || des.getQuantitativeMeasure().getMean() != null 
									|| des.getQuantitativeMeasure().getSD() != null)
								isDescribed = true;

							// is empty
							if ((!des.isUnknown() && 
									!DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), tabOfItem[a])) 
									&& des.getQuantitativeMeasure().getMin() == null && des.getQuantitativeMeasure().getMax() == null) {
								AbstractDatasetObject[] arrayData = {tabOfItem[a], descriptor};
								map_NotDescribedToItemsDescriptors.put(tabOfItem[a].toString()+"___"+descriptor.toString(), arrayData);
							}
						}

						// applicability and mistakes(unknown or describe)
						// if this descriptor is found valid for this item
						// remove it from this list
						if (!DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), tabOfItem[a])) {
							listDescriptorsAlwaysInapplicables.remove(prune(descriptor));
						}
						else if (des.isUnknown() || isDescribed) {
							AbstractDatasetObject[] arrayData = {tabOfItem[a], descriptor};
							map_DescribedByMistakeToArrayItemsDescriptors.put(tabOfItem[a].toString()+"___"+descriptor.toString(), arrayData);
						}
					}
				}
				isFirst = false;
				if ((filter == FULL) || (filter == ONLY_CHECK_DESCRIPTIONS)) {
					// compare with each following item only, never with itself
					for(int b = a + 1; b <tabOfItem.length;b++){
						boolean isDiscriminated = false;
						boolean isPartialDiscriminated = false;
						boolean isItemAIncludedinItemB = false;
						boolean isItemBIncludedinItemA = false;
						for(Descriptor d : dataset.getDescriptors()){
							// -1 stays when no score is computed, as for a descriptor that is
							// neither categorical nor quantitative. Such a descriptor has no
							// effect on the pair.
							float f = -1.0f;
							if(d.isCategoricalType()){
								f = DiscriminantPowerService.compareWithCategoricalDescriptor((CategoricalDescriptor)d, tabOfItem[a], tabOfItem[b], scoreMethod, dependencyTree, null, null);							
							}else if(d.isQuantitativeType()){
								f = DiscriminantPowerService.compareWithQuantitativeDescriptor((QuantitativeDescriptor)d, tabOfItem[a], tabOfItem[b], scoreMethod, dependencyTree, null, null);
							}else{
								// calculated case
								
							}
							// Only the exact scores -1, 0 and 1 are handled. Any other value
							// changes none of the flags.
							if(f==-1.0){

							}else if(f==0.0 && d.isCategoricalType()){
								// A categorical descriptor scored 0 is refined into a code. 1 means a is included in b,
								// 2 means b is included in a, 3 means partly discriminated, and
								// any other code leaves the flags unchanged.
								int checkGrp = DiscriminantPowerService.checkEqualsOrIncludeOrPartialDisc((CategoricalDescriptor)d, tabOfItem[a], tabOfItem[b]);
								switch (checkGrp){
									case 1:
										isItemAIncludedinItemB = true;
									break;
									case 2:
										isItemBIncludedinItemA = true;
									break;
									case 3:
										isPartialDiscriminated = true;
									break;
									default:
									break;
								}
							}else if(f==1.0){
								isDiscriminated = true;
								// A fully discriminating descriptor settles the pair, so the
								// remaining descriptors are skipped.
								break;
							}
						}
						if(!isDiscriminated){
							// Inclusion in both directions is reported with the partly
							// discriminated pairs, not as an inclusion.
							if(isPartialDiscriminated || (isItemAIncludedinItemB && isItemBIncludedinItemA)){
								Item[] dataItems = {(Item) prune(tabOfItem[a]), (Item) prune(tabOfItem[b])};
								listOfItemsPartialDiscriminated.add(dataItems);
							}else{
								if(isItemAIncludedinItemB){
									Item[] dataItems = {(Item) prune(tabOfItem[a]), (Item) prune(tabOfItem[b])};
									listOfItemsIncluded.add(dataItems);
								}else if(isItemBIncludedinItemA){
									// The included item always comes first in the stored pair.
									Item[] dataItems = {(Item) prune(tabOfItem[b]), (Item) prune(tabOfItem[a])};
									listOfItemsIncluded.add(dataItems);
								}else{
									// A pair that is neither discriminated nor included is
									// reported as having the same description.
									Item[] dataItems = {(Item) prune(tabOfItem[a]), (Item) prune(tabOfItem[b])};
									listOfItemsEquals.add(dataItems);
								}								
							}						
						}											
					}
				}
			}
			
			//Empty check				
			for (Entry<String, AbstractDatasetObject[]>  entry : map_NotDescribedToItemsDescriptors.entrySet()) {
				AbstractDatasetObject[] array = entry.getValue();				
				Item i = (Item)array[0];
				Descriptor d = (Descriptor)array[1];			
				AbstractDatasetObject[] data = {prune(i), prune(d)};
				listEmptyDescriptions.add(data);	
			}
	
			//Described by mistake check
			
			for (Entry<String, AbstractDatasetObject[]>  entry : map_DescribedByMistakeToArrayItemsDescriptors.entrySet()) {
				AbstractDatasetObject[] array = entry.getValue();
				Item i = (Item)array[0];
				Descriptor d = (Descriptor)array[1];								
				AbstractDatasetObject[] data = {prune(i), prune(d)};
				listDescriptionsDescribedByMistake.add(data);	
			}
			
			//Unknown check								
			for (Entry<String, AbstractDatasetObject[]>  entry : map_UnknownToArrayItemsDescriptors.entrySet()) {
				AbstractDatasetObject[] array = entry.getValue();
				Item i = (Item)array[1];
				Descriptor d = (Descriptor)array[2];			
				AbstractDatasetObject[] data = {prune(i), prune(d)};
				listUnknownDescriptions.add(data);	
			}	
			
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("itemsWithSameDescription", listOfItemsEquals);
			data.put("itemsWithoutSameDescriptionsButIncluded", listOfItemsIncluded);
			data.put("itemsWithoutSameDescriptionsAndNotIncluded", listOfItemsPartialDiscriminated);
			for (List<State> states : descriptorToListsOfStatesAlwaysSetOn.values())
				listStatesAlwaysSetON.addAll(states);
			data.put("statesAlwaysSetOn", listStatesAlwaysSetON);
			data.put("statesNeverSetOn", listStatesNeverSetON);
			data.put("descriptionsNotDescribed", listEmptyDescriptions);
			data.put("descriptionsDescribedByMistake", listDescriptionsDescribedByMistake);
			data.put("descriptionsUnkown", listUnknownDescriptions);
			data.put("descriptorsAlwaysInapplicables", listDescriptorsAlwaysInapplicables);
			data.put("descriptorsAlwaysUnknown", listDescriptorsAlwaysUnknwon);
			return data;
		}

}
