/*
 * Decides whether an item meets a condition that compares its measure for quantitativeDescriptor1
 * with its measure for quantitativeDescriptor2 scaled by factor. The setters fill in both
 * descriptors, the operator and, if needed, the factor before evaluate is called. Evaluate finds
 * both of the item's description elements by descriptor id. It then scales the bounds and mean of
 * a copy() of the second measure. Finally the operator string picks which QuantitativeMeasure
 * comparison gives the answer.
 */
package fr.fenberex.xper3API.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * Compares an item's measure for a first quantitative descriptor with its measure for a second
 * one, multiplied by a factor.
 */
@Entity
public class QuantitativeAndQuantitativeCalculatedStateElement extends CalculatedStateElement {

	@ManyToOne
	private QuantitativeDescriptor quantitativeDescriptor1 = null;

	@ManyToOne
	private QuantitativeDescriptor quantitativeDescriptor2 = null;

	/**
	 * Only "<", ">", "=", "<=" and ">=" reach a comparison; any other string leaves the result
	 * null, so evaluate returns false, and a null operator makes the switch throw a
	 * NullPointerException.
	 */
	private String numericalOperator = null;

	/**
	 * Stays 1.0, an unscaled comparison, until setFactor is called.
	 */
	private double factor = 1.0;

	public QuantitativeDescriptor getQuantitativeDescriptor1() {
		return quantitativeDescriptor1;
	}

	public void setQuantitativeDescriptor1(QuantitativeDescriptor quantitativeDescriptor1) {
		this.quantitativeDescriptor1 = quantitativeDescriptor1;
	}

	public QuantitativeDescriptor getQuantitativeDescriptor2() {
		return quantitativeDescriptor2;
	}

	public void setQuantitativeDescriptor2(QuantitativeDescriptor quantitativeDescriptor2) {
		this.quantitativeDescriptor2 = quantitativeDescriptor2;
	}

	public String getNumericalOperator() {
		return numericalOperator;
	}

	public void setNumericalOperator(String numericalOperator) {
		this.numericalOperator = numericalOperator;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	/**
	 * False when the item has no filled measure for either descriptor.
	 */
	@Override
	public Boolean evaluate(Item item) {
		DescriptionElementState element1 = item.getDescriptionElement(quantitativeDescriptor1.getId());
		DescriptionElementState element2 = item.getDescriptionElement(quantitativeDescriptor2.getId());
		if (element1 == null || element2 == null || element1.getQuantitativeMeasure() == null || element2.getQuantitativeMeasure() == null)
			return false;
		QuantitativeMeasure measure = element1.getQuantitativeMeasure();
		QuantitativeMeasure other = element2.getQuantitativeMeasure().copy();
		// The calculated bounds are scaled and written back as min and max, and a missing bound
		// stays null; example: width [6,8] with factor 0.25 becomes [1.5,2], against which length
		// [2,5] holds only for ">=".
		other.setMin(other.getCalculatedMinimum() != null ? other.getCalculatedMinimum() * factor : null);
		other.setMax(other.getCalculatedMaximum() != null ? other.getCalculatedMaximum() * factor : null);
		other.setMean(other.getMean() != null ? other.getMean() * factor : null);
		Boolean result = null;
		switch (numericalOperator) {
			case "<": result = measure.isLowerThan(other, true, true); break;
			case ">": result = measure.isGreaterThan(other, true, true); break;
			case "=": result = measure.isEqualTo(other, true); break;
			case "<=": result = measure.isLowerOrEqualTo(other, true); break;
			case ">=": result = measure.isGreaterOrEqualTo(other, true); break;
		}
		return Boolean.TRUE.equals(result);
	}

}
