/*
 * Adds a measurement unit to the Descriptor data and builds copies and merges of a quantitative
 * descriptor.
 */
package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * Quantitative descriptor in a dataset: its values are measures ({@link QuantitativeMeasure}).
 */
@Entity
public class QuantitativeDescriptor extends Descriptor {

	@Column(nullable = true)
	private String measurementUnit = null;

	public QuantitativeDescriptor() {
		this(null);
	}

	public QuantitativeDescriptor(String name) {
		super(name);
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	@Override
	public boolean equals(Object o) {
		// Equality goes by name only, so descriptors with different ids but the same name are
		// equal; a null name on o throws a NullPointerException.
		return o instanceof QuantitativeDescriptor && ((QuantitativeDescriptor) o).getName().equals(getName());
	}

	@Override
	public QuantitativeDescriptor shallowCopy() {
		QuantitativeDescriptor copy = new QuantitativeDescriptor(getName());
		copy.setDetail(getDetail());
		copy.setGlobalWeight(getGlobalWeight());
		copy.setId(getId());
		copy.setQuality(getQuality());
		copy.setMeasurementUnit(measurementUnit);
		copy.setResources(new ArrayList<Resource>());
		return copy;
	}

	@Override
	public Descriptor copy(String newName) {
		QuantitativeDescriptor copy = new QuantitativeDescriptor(newName);
		copy.setDetail(getDetail());
		copy.setGlobalWeight(getGlobalWeight());
		copy.setQuality(getQuality());
		copy.setMeasurementUnit(measurementUnit);
		for (Resource r : getResources()) {
			copy.addResource(r.copy());
		}
		return copy;
	}

	/**
	 * Replaces this descriptor's resources with copies of those of each listed descriptor and sets
	 * the global weight to the integer mean of theirs, e.g. weights 2 and 5 give 7 / 2 = 3; an
	 * empty list leaves no resources and weight 3.
	 */
	public void merge(List<Descriptor> listOfDescriptors2merge) {
		this.removeAllResources();
		this.setGlobalWeight(3);
		int meanWeight = 0;
		for (Descriptor d : listOfDescriptors2merge) {
			for (Resource r : d.getResources()) {
				this.addResource(r.copy());
			}
			meanWeight += d.getGlobalWeight();
		}
		if (listOfDescriptors2merge.size() > 0) {
			this.setGlobalWeight(meanWeight / listOfDescriptors2merge.size());
		}
	}

}
