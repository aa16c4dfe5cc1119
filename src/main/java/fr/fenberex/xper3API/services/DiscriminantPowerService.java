package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.model.AbstractDatasetObject;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.State;

import java.util.Map;

/**
 * Scores how far a descriptor tells two items apart. Score method 0, the only one, gives -1 when
 * the descriptor cannot be used for the pair (inapplicable for either item, or unknown for both),
 * 1 when it tells the two items apart and 0 when it does not. An item whose value is unknown is
 * never told apart from the other one.
 */
public class DiscriminantPowerService {

	/**
	 * Categorical states tell the items apart when the two sets share no state and are not both
	 * empty.
	 * The elements are read from the items; the caller passes no table of elements.
	 */
	public static float compareWithCategoricalDescriptor(CategoricalDescriptor descriptor, Item item1, Item item2, int scoreMethod,
			DescriptorTree dependencyTree, DescriptionElementState[][] descriptionElements, Map<AbstractDatasetObject, Integer> tableIndexes) {
		DescriptionElementState des1 = item1.getDescriptionElement(descriptor.getId());
		DescriptionElementState des2 = item2.getDescriptionElement(descriptor.getId());
		// This check runs before the unknown test, so both unknown gives -1 and one unknown gives
		// 0.
		if (!isUsable(descriptor, item1, item2, dependencyTree, des1, des2))
			return -1;
		// Both items must hold an element for the descriptor, since des1 and des2 are dereferenced
		// without a null check.
		if (des1.isUnknown() || des2.isUnknown() || (des1.getStates().isEmpty() && des2.getStates().isEmpty()))
			return 0;
		// Gives 1 only when none of the first item's states is held by the second. Example: {red}
		// against {white} gives 1, and {red, white} against {white} gives 0. An empty first set
		// against a filled one gives 1, since 0 missing equals a size of 0.
		return countStatesMissing(des1, des2) == des1.getStates().size() ? 1 : 0;
	}

	/**
	 * Quantitative measures tell the items apart when their intervals lie strictly apart, or when
	 * only one of them is filled.
	 */
	public static float compareWithQuantitativeDescriptor(QuantitativeDescriptor descriptor, Item item1, Item item2, int scoreMethod,
			DescriptorTree dependencyTree, DescriptionElementState[][] descriptionElements, Map<AbstractDatasetObject, Integer> tableIndexes) {
		DescriptionElementState des1 = item1.getDescriptionElement(descriptor.getId());
		DescriptionElementState des2 = item2.getDescriptionElement(descriptor.getId());
		if (!isUsable(descriptor, item1, item2, dependencyTree, des1, des2))
			return -1;
		if (des1.isUnknown() || des2.isUnknown())
			return 0;
		QuantitativeMeasure qm1 = des1.getQuantitativeMeasure();
		QuantitativeMeasure qm2 = des2.getQuantitativeMeasure();
		if (qm1.isNotFilled() || qm2.isNotFilled())
			return qm1.isNotFilled() != qm2.isNotFilled() ? 1 : 0;
		// Both comparisons are strict, so intervals that overlap or touch give 0. Example: [2,5]
		// against [6,8] gives 1.
		return qm1.isGreaterThan(qm2, true, true) || qm1.isLowerThan(qm2, true, true) ? 1 : 0;
	}

	/**
	 * @return 0 when the two items hold the same states (or both are unknown), 1 when the first
	 *         item's states are included in the second's (or only the second is unknown), 2 the
	 *         reverse, 3 when each holds a state the other lacks
	 */
	public static int checkEqualsOrIncludeOrPartialDisc(CategoricalDescriptor descriptor, Item item1, Item item2) {
		DescriptionElementState des1 = item1.getDescriptionElement(descriptor.getId());
		DescriptionElementState des2 = item2.getDescriptionElement(descriptor.getId());
		// Inapplicability is not checked here, and both elements must be present.
		if (des1.isUnknown() || des2.isUnknown())
			return des1.isUnknown() == des2.isUnknown() ? 0 : (des2.isUnknown() ? 1 : 2);
		// An empty set counts as included in any set, so two empty sets give 0. Example: {red}
		// against {red, white} gives 1.
		boolean firstIncluded = countStatesMissing(des1, des2) == 0;
		boolean secondIncluded = countStatesMissing(des2, des1) == 0;
		if (firstIncluded)
			return secondIncluded ? 0 : 1;
		return secondIncluded ? 2 : 3;
	}

	/** The number of states of des that other does not hold, matched by id. */
	private static int countStatesMissing(DescriptionElementState des, DescriptionElementState other) {
		int missing = 0;
		for (State state : des.getStates()) {
			if (!other.containsState(state.getId()))
				missing++;
		}
		return missing;
	}

	private static boolean isUsable(Descriptor descriptor, Item item1, Item item2, DescriptorTree dependencyTree,
			DescriptionElementState des1, DescriptionElementState des2) {
		if (des1.isUnknown() && des2.isUnknown())
			return false;
		// dependencyTree must not be null. The node is looked up once for each item.
		return !DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), item1)
				&& !DescriptorTree.isInapplicableRecursive(dependencyTree.getNodeContainingDescriptor(descriptor.getId()), item2);
	}
}
