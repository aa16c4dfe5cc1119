package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;

@Entity
public class Item extends AbstractDatasetObject implements IDatasetObjectWithResources {
	
	/**
	 * Unique and non-null when persisted. equals compares names only, in line with this
	 * constraint.
	 */
	@Column(nullable = false, unique=true)
	@Index(name = "itemNameIndex")
	private String name = null;
	
	@Column(nullable = true)
	private String alternativeName = null;
	
	@Lob
	@Column(nullable = true)
	private String detail = null;
	
	@OneToMany(mappedBy = "item", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Resource> resources = null;
	
	/**
	 * The item owns its description: replacing it deletes the old one on flush.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private Description description = null;
	
	/**
	 * Not persisted. Recompute with updateDescriptionCompleteFlag after loading or editing the
	 * description.
	 */
	@Transient
	private boolean descriptionCompleteFlag = false;
	
	public Item () {
		this(null);
	}

	/**
	 * A fresh empty description lets getDescriptionElement work without calling setDescription.
	 */
	public Item (String name) {
		this.name = name;
		description = new Description();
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

	public String getAlternativeName() {
		return alternativeName;
	}

	public void setAlternativeName(String alternativeName) {
		this.alternativeName = alternativeName;
	}
	
	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	@Override
	public List<Resource> getResources() {
		return resources;
	}
	
	@Override
	public void setResources(List<Resource> resources) {
		for(Resource r:resources){
			r.setObject(this);
		}
		this.resources = resources;
	}
	
	@Override
	public Resource getResource(long id) {
		for (Resource r:resources){
			if (r.getId()==id) return r;
		}
		return null;
	}
	
	@Override
	public void addResource(Resource resource) {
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

	public Description getDescription() {
		return description;
	}
	
	public void setDescription(Description description){
		this.description = description;
	}
	
	public DescriptionElementState getDescriptionElement(long descriptorId){
		return description.getDescriptionElement(descriptorId);
	}
	
	public void addDescriptionElement(Descriptor descriptor, DescriptionElementState des){
		description.getDescriptionElements().put(descriptor, des);
	}
	
	public void updateDescriptionCompleteFlag(){
		// compute from current data if the description is complete and set the field value accordingly
		setDescriptionCompleteFlag(description.calculateIfDescriptionComplete());
	}

	/**
	 * Gets the description complete flag.
	 *
	 * @return descriptionCompleteFlag
	 */
	public boolean isDescriptionCompleteFlag() {
		return descriptionCompleteFlag;
	}

	/**
	 * Sets the description complete flag.
	 *
	 * @param descriptionCompleteFlag the new description complete flag
	 */
	public void setDescriptionCompleteFlag(boolean descriptionCompleteFlag) {
		this.descriptionCompleteFlag = descriptionCompleteFlag;
	}

	@Override
	public String toString(){
		return name;
	}
	
	@Override
	public boolean equals(Object o){
		// Two items with the same name are equal, whatever their id, description or resources.
		return (o != null && o instanceof Item && ((Item) o).getName().equals(this.name));
	}
	
	/**
	 * Performs a shallow copy of the object.
	 */
	public Item shallowCopy() {
		// Keeps id and name but sets the description to null and the resources to an empty list,
		// so set a description before calling getDescriptionElement on the copy.
		Item copy = new Item();
		copy.setId(this.getId());
		copy.setAlternativeName(this.getAlternativeName());
		copy.setDescription(null);
		copy.setDescriptionCompleteFlag(this.isDescriptionCompleteFlag());
		copy.setName(this.getName());
		copy.setResources(new ArrayList<Resource>());
		return copy;	
	}
	
	/**
	 * Performs a copy of the object and set a new name
	 * @param newName: name of duplicated object
	 */
	public Item copy(String newName) {
		// No id is set. Description and resources are copied, so changes to the copy leave the
		// original untouched; detail is copied too, unlike in shallowCopy.
		Item copy = new Item(newName);
		copy.setAlternativeName(this.getAlternativeName());
		copy.setDetail(this.getDetail());
		copy.setDescriptionCompleteFlag(this.isDescriptionCompleteFlag());
		copy.setDescription(this.getDescription().copy());
		List<Resource> copyOfResources = new ArrayList<Resource>();
		for(Resource r : this.getResources()){
			Resource copyOfResource = r.copy();
			// setResources below would point the copy at the new item anyway.
			copyOfResource.setObject(copy);
			copyOfResources.add(copyOfResource);
		}
		copy.setResources(copyOfResources);
		return copy;
	}

	/**
	 * Merges the given items into this one. Alternative name, detail and description are reset,
	 * copies of the resources of the given items are added, and the description is rebuilt as a
	 * strict union (mergeType 0) or a strict intersection (mergeType 1) of the given descriptions.
	 * Name and id are unchanged.
	 * @param listOfItems2merge: list of items to merge
	 * @param mergeType: type of merge
	 * @return true
	 */
	public boolean merge(List<Item> listOfItems2merge, int mergeType){
		setAlternativeName(null);
		setDetail(null);
		setDescription(null);
		removeAllResources();
		description = new Description();
		List<Description> listOfDescription = new ArrayList<Description>();
		for (Item i:listOfItems2merge){
			for(Resource r:i.getResources()){
				// Copies leave the source items' resources where they are. addResource points each
				// copy at this item.
				addResource(r.copy());
			}
			listOfDescription.add(i.getDescription());
		}
		// Any mergeType other than 0 or 1 keeps the fresh empty description.
		switch(mergeType){
			case 0: setDescription(description.mergeStrictUnion(listOfDescription));
			break;
			case 1: setDescription(listOfDescription.get(0).mergeStrictIntersection(listOfDescription));
			break;
		}
		updateDescriptionCompleteFlag();
		return true;
	}
}
