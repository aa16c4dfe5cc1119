/*
 * Describes one attached file or link by name, type, URL and optional thumbnail bytes, author,
 * legend and keywords. It can point to eight kinds of owner through separate many-to-one links.
 * setObject clears them all before setting the one that matches the owner's type, and getObject
 * returns the first non-null link in a fixed order. Two resources are equal when their URLs are
 * equal.
 */
package fr.fenberex.xper3API.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * The Resource Class can be associated to Item, Dataset, State, Descriptor, DescriptionElementState, CalculatedDescriptor, CalculatedState or DescriptorNode. 
 * It contains a name, a URL (which is the unique identifier of the Resource), a type (and a legend, an author and keywords if necessary).
 */
@Entity
public class Resource extends AbstractDatasetObject {

	//Fields and getters/setters
	@Column(nullable = true)
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Column(nullable = false)
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	@Column(nullable = false)
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Stored as a large object; copy() hands the same array to the new resource rather than
	 * duplicating it.
	 */
	@Lob
	@Column(nullable = true)
	private byte[] thumbnailBlob;

	public byte[] getThumbnailBlob() {
		return thumbnailBlob;
	}

	public void setThumbnailBlob(byte[] thumbnailBlob) {
		this.thumbnailBlob = thumbnailBlob;
	}

	private String author = null;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	@Lob
	private String legend = null;

	public String getLegend() {
		return legend;
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}
	
	private String keywords = null;

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	@ManyToOne
	@JoinColumn(name = "item_id")
	private Item item;

	@ManyToOne
	@JoinColumn(name = "descriptor_id")
	private Descriptor descriptor;

	@ManyToOne
	@JoinColumn(name = "state_id")
	private State state;
	
	@ManyToOne
	@JoinColumn(name = "dataset_id")
	private Dataset dataset;

	@ManyToOne
	@JoinColumn(name = "descriptionelementstate_id")
	private DescriptionElementState descriptionElementState;

	@ManyToOne
	@JoinColumn(name = "calculatedDescriptor_id")
	private CalculatedDescriptor calculatedDescriptor;

	@ManyToOne
	@JoinColumn(name = "calculatedState_id")
	private CalculatedState calculatedState;
	@ManyToOne
	@JoinColumn(name = "descriptornode_id")
	private DescriptorNode descriptorNode;
	
	/**
	 * Gives both non-null columns a starting value: type "image" and an empty URL.
	 */
	public Resource() {
		this("image", "");
	}

	public Resource(String type, String url) {
		this.type = type;
		this.url = url;
	}
	

	/**
	 * Identity rests on url alone, so resources with different names or owners but the same URL
	 * are equal; the argument's url must not be null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Resource && ((Resource) o).getUrl().equals(this.url))
			return true;
		return false;
	}

	//Methods
	public Object getObject(){
			// Returns the first set link in this order, or null when none is set.
			if(item != null) return(item);
			else if(descriptor != null) return(descriptor);
			else if(state != null) return(state);
			else if(dataset != null) return(dataset);
			else if (descriptionElementState != null) return (descriptionElementState);
			else if (calculatedDescriptor != null) return (calculatedDescriptor);
			else if (calculatedState != null) return (calculatedState);
			else if (descriptorNode != null) return (descriptorNode);
			else return(null);
	}
	
	/**
	 * Clearing first means a new owner replaces the old one; an object of none of the eight types
	 * leaves the resource with no owner.
	 */
	public void setObject(Object simpleObject){
		removeObject();
		if(simpleObject instanceof Item) item = (Item) simpleObject;
		else if(simpleObject instanceof Descriptor) descriptor = (Descriptor) simpleObject;		
		else if(simpleObject instanceof State) state = (State) simpleObject;
		else if(simpleObject instanceof Dataset) dataset = (Dataset) simpleObject;
		else if(simpleObject instanceof DescriptionElementState) descriptionElementState = (DescriptionElementState) simpleObject;
		else if(simpleObject instanceof CalculatedDescriptor) calculatedDescriptor = (CalculatedDescriptor) simpleObject;
		else if(simpleObject instanceof CalculatedState) calculatedState = (CalculatedState) simpleObject;
		else if(simpleObject instanceof DescriptorNode) descriptorNode = (DescriptorNode) simpleObject;
	}
	public void removeObject(){
		item = null;
		descriptor = null;
		state = null;
		dataset = null;
		descriptionElementState = null;
		calculatedDescriptor = null;
		calculatedState = null;
		descriptorNode = null;
	}
	
	/**
	 * Copies the descriptive fields and the owner link but not the id.
	 */
	public Resource copy(){
		Resource copy = new Resource();
		copy.setName(name);
		copy.setAuthor(author);
		copy.setKeywords(keywords);
		copy.setLegend(legend);
		copy.setType(type);
		copy.setThumbnailBlob(thumbnailBlob);
		copy.setUrl(url);
		copy.setObject(this.getObject());
		return copy;
	}
}
