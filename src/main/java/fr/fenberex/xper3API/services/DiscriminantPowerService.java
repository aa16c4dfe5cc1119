package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;

/**
 * Scores how a descriptor tells two items apart (placeholder until the dataset-check issue).
 */
public class DiscriminantPowerService {

	public static float compareWithCategoricalDescriptor(CategoricalDescriptor descriptor, Item item1, Item item2, int scoreMethod,
			DescriptorTree dependencyTree, DescriptionElementState[][] descriptionElements, Object cache) {
		throw new UnsupportedOperationException("dataset-check issue");
	}

	public static float compareWithQuantitativeDescriptor(QuantitativeDescriptor descriptor, Item item1, Item item2, int scoreMethod,
			DescriptorTree dependencyTree, DescriptionElementState[][] descriptionElements, Object cache) {
		throw new UnsupportedOperationException("dataset-check issue");
	}

	public static int checkEqualsOrIncludeOrPartialDisc(CategoricalDescriptor descriptor, Item item1, Item item2) {
		throw new UnsupportedOperationException("dataset-check issue");
	}
}
