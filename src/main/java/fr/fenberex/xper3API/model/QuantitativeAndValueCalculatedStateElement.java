/*
 * Decides whether an item meets a condition that compares its measure for one quantitative
 * descriptor with a fixed number. Once the descriptor, operator and value are set, evaluate looks
 * up the item's description element by descriptor id. The operator string then picks the
 * QuantitativeMeasure comparison against value.
 */
package fr.fenberex.xper3API.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * Compares an item's measure for a quantitative descriptor with a fixed value.
 */
@Entity
public class QuantitativeAndValueCalculatedStateElement extends CalculatedStateElement {

	@ManyToOne
	private QuantitativeDescriptor quantitativeDescriptor = null;

	private String numericalOperator = null;

	private Double value = null;

	public QuantitativeDescriptor getQuantitativeDescriptor() {
		return quantitativeDescriptor;
	}

	public void setQuantitativeDescriptor(QuantitativeDescriptor quantitativeDescriptor) {
		this.quantitativeDescriptor = quantitativeDescriptor;
	}

	public String getNumericalOperator() {
		return numericalOperator;
	}

	public void setNumericalOperator(String numericalOperator) {
		this.numericalOperator = numericalOperator;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 * False when the item has no filled measure for the descriptor or no value is set.
	 */
	@Override
	public Boolean evaluate(Item item) {
		DescriptionElementState element = item.getDescriptionElement(quantitativeDescriptor.getId());
		// Checked before the switch, so a missing element, an absent measure or an unset value
		// gives false without any comparison.
		if (element == null || element.getQuantitativeMeasure() == null || value == null)
			return false;
		QuantitativeMeasure measure = element.getQuantitativeMeasure();
		Boolean result = null;
		// Any operator outside the five cases leaves result null and yields false; a null operator
		// makes the switch throw a NullPointerException.
		switch (numericalOperator) {
			case "<": result = measure.isLowerThan(value, true); break;
			case ">": result = measure.isGreaterThan(value, true); break;
			case "=": result = measure.isEqualTo(value, true); break;
			case "<=": result = measure.isLowerOrEqualTo(value, true); break;
			case ">=": result = measure.isGreaterOrEqualTo(value, true); break;
		}
		return Boolean.TRUE.equals(result);
	}

}
