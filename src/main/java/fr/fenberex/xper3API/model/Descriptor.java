/*
 * Persisted base type for all descriptors, stored in one shared table with its subclasses. It
 * holds a unique name, free-text detail, a quality string, a weight and a list of owned resources,
 * plus a link to the node that places it in a group tree. The resource and node setters also set
 * the back-link on the other side, so both ends of each association agree. The kind checks use the
 * runtime class, and each subclass supplies its own equality and copy logic.
 */
package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Index;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE) //SINGLE_TABLE is the default value
public abstract class Descriptor extends AbstractDatasetObject implements IDatasetObjectWithResources {

	public final static int CATEGORICAL_TYPE = 0;
	public final static int QUANTITATIVE_TYPE = 1;
	public final static int CALCULATED_TYPE = 2;
	public final static int DESCRIPTOR_GROUP = 3;
	
	/**
	 * Must be non-null and unique across all descriptors when persisted, so the no-arg
	 * constructor's null name has to be replaced before saving.
	 */
	@Column(nullable = false, unique=true)
	@Index(name = "descriptorNameIndex")
	private String name = null;
	
	/**
	 * Owned through each resource's descriptor field: with orphanRemoval, a resource dropped from
	 * this list is deleted when the change is flushed.
	 */
	@OneToMany(mappedBy = "descriptor", cascade = CascadeType.ALL, orphanRemoval=true)
	private List<Resource> resources = null;

	/*
	 * by default, the weight attributed to a descriptor is 3
	 */
	
	private int globalWeight = 3;
		
	/**
	 * Cascades every operation, so saving or deleting the descriptor does the same to its tree
	 * node.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private DescriptorNode descriptorNodeInGroupTree;
	
	private String quality;
	
	@Lob
	@Column(nullable = true)
	private String detail = null;
		
	public Descriptor () {
		this(null);
	}

	public Descriptor (String name) {
		this.name = name;
		// Created here so that addResource works straight after construction.
		resources = new ArrayList<Resource>();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public List<Resource> getResources () {
		return resources;
	}
	
	@Override
	public void setResources(List<Resource> resources) {
		// Each resource is pointed at this descriptor before the list is swapped in; a null list
		// throws in this loop.
		for(Resource r:resources){
			r.setObject(this);
		}
		this.resources = resources;
	}
	
	@Override
	public Resource getResource(long id) {
		// Linear scan by id; the first match wins, and null is returned when none matches.
		for (Resource r:resources){
			if (r.getId()==id) return r;
		}
		return null;
	}
	
	@Override
	public void addResource(Resource resource) {
		// The back-link is set first so the owning side is right before the resource joins the
		// list.
		resource.setObject(this);
		resources.add(resource);
	}
	
	@Override
	public void removeResource(Resource resource){
		if(resources.contains(resource))
			resources.remove(resource);
	}
	
	@Override
	public void removeAllResources () {
		resources.clear();
	}


	public int getGlobalWeight() {
		return globalWeight;
	}

	public void setGlobalWeight(int globalWeight) {
		this.globalWeight = globalWeight;
	}


	public DescriptorNode getDescriptorNodeInGroupTree() {
		return descriptorNodeInGroupTree;
	}

	public void setDescriptorNodeInGroupTree(DescriptorNode descriptorNodeInGroupTree) {
		// Setting the node's descriptor keeps both sides linked; passing null only clears this
		// side.
		if(descriptorNodeInGroupTree!=null)
			descriptorNodeInGroupTree.setDescriptor(this);
		this.descriptorNodeInGroupTree = descriptorNodeInGroupTree;
	}
	
	public String getSubjectString(){
		// The subject is the parent node's name. For example, a descriptor whose node sits under a
		// group node named "Leaf" returns "Leaf"; a descriptor with no node, or one at a root,
		// returns null.
		if(descriptorNodeInGroupTree!=null && descriptorNodeInGroupTree.getParentNode()!=null){
			return descriptorNodeInGroupTree.getParentNode().getName();
		}
		return null;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}
	
	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public void setDetail(String detail) {
		this.detail = detail;
	}

	public boolean isCategoricalType(){
		// Uses instanceof, so any subclass of CategoricalDescriptor also counts as categorical.
		if(this instanceof CategoricalDescriptor) return true;
		return false;
	}
	
	public boolean isQuantitativeType(){
		if(this instanceof QuantitativeDescriptor) return true;
		return false;
	}
	
	public boolean isCalculatedType(){
		if(this instanceof CalculatedDescriptor) return true;
		return false;
	}
	
	/**
	 * Declared abstract so that every concrete descriptor must define its own equality.
	 */
	@Override
	public abstract boolean equals(Object d);

	@Override
	public String toString(){
		return name;
	}
	
	public abstract Descriptor shallowCopy();
	
	public abstract Descriptor copy(String newName);

}
