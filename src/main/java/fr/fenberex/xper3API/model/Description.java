package fr.fenberex.xper3API.model;

import fr.fenberex.xper3API.services.thread.ThreadFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.MapKeyJoinColumn;
import javax.persistence.OneToMany;

/**
 * Model class representing a description. A Description stores a map of
 * {@link DescriptionElementState} with the {@link Descriptor} as key
 */
@Entity
public class Description extends AbstractDatasetObject {
	
	/* The description elements linked to a description */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name="description_descriptionelementstate",
			joinColumns=@JoinColumn(name="description_id"),
			inverseJoinColumns=@JoinColumn(name="descriptionelementstate_id"))
	@MapKeyJoinColumn(name = "descriptor_id")
	private Map<Descriptor, DescriptionElementState> descriptionElements = null;

	/**
	 * Empty constructor of the {@link Description} class
	 */
	public Description() {
		// The LinkedHashMap keeps insertion order, which the copy, the merges and the similarity
		// scores then follow.
		this.descriptionElements = new LinkedHashMap<Descriptor, DescriptionElementState>();
	}

	/**
	 * @return the descriptionElements
	 */
	public Map<Descriptor, DescriptionElementState> getDescriptionElements() {
		return descriptionElements;
	}

	/**
	 * @param descriptionElements
	 *            the descriptionElements to set
	 */
	public void setDescriptionElements(Map<Descriptor, DescriptionElementState> descriptionElements) {
		this.descriptionElements = descriptionElements;
	}

	/**
	 * Return a specific descriptionElement from a descriptionElements map
	 * 
	 * @param descriptorId
	 *            : the id of the descriptor to search
	 * @return the associated descriptionElementState or null if not found
	 */
	public DescriptionElementState getDescriptionElement(long descriptorId) {
		// Matching by id rather than calling get finds the element even when the caller's
		// Descriptor is a different instance with the same id.
		for (Descriptor descriptor : descriptionElements.keySet()) {
			if (descriptor.getId() == descriptorId) {
				return descriptionElements.get(descriptor);
			}
		}
		return null;
	}

	/**
	 * Add a DescriptionElementState to the descriptionElements of a Description
	 * 
	 * @param descriptor
	 *            : the descriptor used as key
	 * @param descriptionElementState
	 *            : the descriptionElementState to add to the Description
	 */
	public void addDescriptionElement(Descriptor descriptor, DescriptionElementState descriptionElementState) {
		// An existing element for an equal key is replaced.
		this.descriptionElements.put(descriptor, descriptionElementState);
	}

	/**
	 * Method to calculate if a Description is full (meaning all the DescriptionElements have a value)
	 * 
	 * @return true (full) or false (not full)
	 */
	public boolean calculateIfDescriptionComplete() {
		// Unknown elements count as filled. A categorical element needs at least one state, and a
		// quantitative one needs a measure with both calculated bounds. Other types always pass,
		// and an empty map gives true.
		for (Descriptor descriptor : descriptionElements.keySet()) {
			if (!descriptionElements.get(descriptor).isUnknown()) {
				if (descriptor.isCategoricalType()) {
					if (descriptionElements.get(descriptor).getStates().size() == 0) {
						return false;
					}
				} else if (descriptor.isQuantitativeType()) {
					if (descriptionElements.get(descriptor).getQuantitativeMeasure() == null
							|| descriptionElements.get(descriptor).getQuantitativeMeasure()
									.getCalculatedMinimum() == null
							|| descriptionElements.get(descriptor)
									.getQuantitativeMeasure().getCalculatedMaximum() == null) {
						return false;
					}
				}

			}
		}
		return true;
	}
	
	/**
	 * Copy a description
	 */
	public Description copy() {
		Description copy = new Description();
		
		Map<Descriptor, DescriptionElementState> copyDescriptionElements = new LinkedHashMap<Descriptor, DescriptionElementState>();
		// For each descriptionElement, create a copy
		for (Descriptor descriptor : descriptionElements.keySet()) {
			// Only the measure (deep copied) and the states are carried over. Note, unknown,
			// weight and resources revert to defaults, and State objects and descriptor keys are
			// shared.
			DescriptionElementState desCopy = new DescriptionElementState();
			DescriptionElementState des = descriptionElements.get(descriptor);

			if (des.getQuantitativeMeasure() != null) {
				desCopy.setQuantitativeMeasure(des.getQuantitativeMeasure().copy());
			} else {
				desCopy.setQuantitativeMeasure(null);
			}

			List<State> sCopy = new ArrayList<State>();
			for (State s : des.getStates()) {
				sCopy.add(s);
			}
			desCopy.setStates(sCopy);

			copyDescriptionElements.put(descriptor, desCopy);
		}

		copy.setDescriptionElements(copyDescriptionElements);
		
		return copy;
	}
	
	/**
	 * @param listOfDescription : A list of Description to merge
	 * @return A new Description with the strict union of the given Description
	 */
	public Description mergeStrictUnion(List<Description> listOfDescription){
		Description merge = new Description();
		
		Map<Descriptor, DescriptionElementState> mergeDescriptionElements = new LinkedHashMap<Descriptor, DescriptionElementState>();
				
		// The descriptors are taken from the first description, so an empty list throws. Every
		// listed description must have an element for each of those descriptors, because the
		// lookup below is outside the try blocks.
		for (Descriptor descriptor : listOfDescription.get(0).descriptionElements.keySet()) {
			DescriptionElementState descMerge = new DescriptionElementState();
			
			QuantitativeMeasure qm = new QuantitativeMeasure();
			
			List<State> listStates = new ArrayList<State>();
			
			for(Description d : listOfDescription) {
				
				QuantitativeMeasure tQM =d.getDescriptionElement(descriptor.getId()).getQuantitativeMeasure();
				
				// A missing measure or a null min ends this step without change, so absent values
				// are skipped. For example, mins 3, absent and 1 give 1, and maxes 5 and 8 give 8.
				try {
					if(qm.getMin() == null) {
						qm.setMin(tQM.getMin());
					} else if(tQM.getMin() < qm.getMin()) {
						qm.setMin(tQM.getMin());
					}
				} catch(NullPointerException e) {}
				try {
					if(qm.getMax() == null) {
						qm.setMax(tQM.getMax());
					} else if(tQM.getMax() > qm.getMax()) {
						qm.setMax(tQM.getMax());
					}
				} catch(NullPointerException e) {}
				for(State s : d.getDescriptionElement(descriptor.getId()).getStates()) {
					// Union without duplicates, matched by equals, kept in order of first
					// appearance.
					if(!listStates.contains(s)) {
						listStates.add(s);
					}
				}
			}
			descMerge.setQuantitativeMeasure(qm);
			descMerge.setStates(listStates);
			mergeDescriptionElements.put(descriptor, descMerge);
		}
		
		merge.setDescriptionElements(mergeDescriptionElements);
		return merge;
	}
	
	/**
	 * @param listOfDescription : A list of Description to merge
	 * @return A new Description with the strict intersection of the given Description
	 */
	public Description mergeStrictIntersection(List<Description> listOfDescription){
			Description merge = new Description();
			
			Map<Descriptor, DescriptionElementState> mergeDescriptionElements = new LinkedHashMap<Descriptor, DescriptionElementState>();
					
			// Keys come from this description, not from the list, so the receiver need not be in
			// the list. Every listed description needs an element for each of them; a missing
			// measure or bound is skipped, as in the union.
			for (Descriptor descriptor : descriptionElements.keySet()) {
				DescriptionElementState descMerge = new DescriptionElementState();
				
				QuantitativeMeasure qm = new QuantitativeMeasure();
				
				List<State> listStates = new ArrayList<State>();
				
				boolean notInitialised = true;
					
				for(Description d : listOfDescription) {
					
					QuantitativeMeasure tQM =d.getDescriptionElement(descriptor.getId()).getQuantitativeMeasure();

					try {
						if(qm.getMin() == null) {
							qm.setMin(tQM.getMin());
						}
						if(tQM.getMin() > qm.getMin()) {
							qm.setMin(tQM.getMin());
						}
					} catch(NullPointerException e) {}
					try {
						if(qm.getMax() == null) {
							qm.setMax(tQM.getMax());
						}
						if(tQM.getMax() < qm.getMax()) {
							qm.setMax(tQM.getMax());
						}
					} catch(NullPointerException e) {}

					List<State> listStatesBuffer = new ArrayList<State>();
					for(State s : d.getDescriptionElement(descriptor.getId()).getStates()) {
						// The first description seeds the states, and later ones keep only states
						// also found in the running list.
						if(notInitialised) {
							listStatesBuffer.add(s);
						} else {
							if(listStates.contains(s)) {
								listStatesBuffer.add(s);
							}
						}
					}
					notInitialised=false;
					listStates=listStatesBuffer;
				}
				
				// An empty overlap clears both bounds. For example, [2,5] and [7,9] give min 7 and
				// max 5, so both become null.
				if(qm.getMax() != null && qm.getMin() != null && qm.getMax() < qm.getMin()) {
					qm.setMin(null);
					qm.setMax(null);
				}
				
				descMerge.setQuantitativeMeasure(qm);
				descMerge.setStates(listStates);
				mergeDescriptionElements.put(descriptor, descMerge);
			}
			
			merge.setDescriptionElements(mergeDescriptionElements);
			return merge;
		}

	/**
	 * Calculate a HashMap of Item-float using the similarity
	 * 
	 * @param description
	 *            : the reference Description of the researcher
	 * @param discardedItem
	 *            : the list of items to compare
	 * 
	 * @return map : A HashMap of items and their similarity score
	 */
	public static LinkedHashMap<Item, Float> getSimilarityMap(Description description, List<Item> discardedItem) {
		LinkedHashMap<Item, Float> itemSimilarityMap = new LinkedHashMap<>();
		// We put each item in the map with its similarity score as the value
		for (Item item : discardedItem) {
			// Scores follow the order of discardedItem. A repeated item keeps one entry.
			itemSimilarityMap.put(item, computeSimilarity(description, item));
		}
		return itemSimilarityMap;
	}
	
	/**
	 * Calculate a HashMap of Item-float using the similarity, computed in threads
	 * 
	 * @param description
	 *            : the reference Description of the researcher
	 * @param discardedItem
	 *            : the list of items to compare
	 * 
	 * @return map : A HashMap of items and their similarity score
	 */
	public static LinkedHashMap<Item, Float> getSimilarityMapFuture(Description description, List<Item> discardedItem) {
		return ThreadFactory.threadComputeSimilarity(description, discardedItem);
	}

	
	/**
	 * Compute the similarity
	 * 
	 * TODO Need contextual weight
	 * @param description
	 *            : the reference description
	 * @param discardedItem
	 *            : the item being compared with the description
	 * 
	 * @return float : the similarity score
	 * 
	 */
	public static float computeSimilarity(Description description, Item discardedItem) {
		// the description of the reference specimen
		Map<Descriptor, DescriptionElementState> descriptionElements = description.getDescriptionElements();
		// the description of the current specimen 
		Map<Descriptor, DescriptionElementState> ItemdescriptionElements = discardedItem.getDescription()
				.getDescriptionElements();
		// The score is the mean, over the reference descriptors, of each descriptor's similarity.
		// A categorical descriptor scores its name-matching state pairs divided by the larger
		// state count. For example, reference {red, blue} against item {red} gives 1/2. Calculated
		// and other types add 0 but still count in the divisor, as do two elements with no state.
		float commonValues = 0;
		float result = 0;
		// for each descriptor of the description of the specimen (reference) check if there is a common state for the expected specimen
		for (Descriptor descriptor : descriptionElements.keySet()) {
			DescriptionElementState descriptionElement = descriptionElements.get(descriptor);
			// The item's element is looked up by key, so the item must have an element for every
			// reference descriptor.
			DescriptionElementState ItemdescriptionElement = ItemdescriptionElements.get(descriptor);
			if (descriptor.isCategoricalType()) {
				commonValues = 0;
				// for each state in the description Element of a categorical descriptor of the reference Item 
				for (State selectedStateReferenceDescription : descriptionElement.getStates()) {
					for (State stateInTheDiscardedItem : ItemdescriptionElement.getStates()) {
						// we check for similarity 
						if (selectedStateReferenceDescription.hasSameNameAsState(stateInTheDiscardedItem)) {
							commonValues++;
						}
					}
				}
				// we then add the result of the comparison of the state between the items for the descriptor TODO need contextual weight to perform such operation
				result += (commonValues
						/ Math.max(1, Math.max(descriptionElement.getStates().size(), ItemdescriptionElement.getStates().size())));
			} else if (descriptor.isQuantitativeType()) {
				QuantitativeMeasure descriptionQm = descriptionElement.getQuantitativeMeasure();
				QuantitativeMeasure discardedItemQm = ItemdescriptionElement.getQuantitativeMeasure();
				result += descriptionQm.containsPercent(discardedItemQm);

			} else if (descriptor.isCalculatedType()) {

			}
		}
		// For example, scores 0.5, 1 and 0 over three descriptors give 0.5.
		result = result / descriptionElements.keySet().size();
		
		return result;
	}
}
