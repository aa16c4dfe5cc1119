package fr.fenberex.xper3API.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Model class representing a dataset. It holds the descriptors, items, trees
 * and resources of the dataset
 *
 */
@Entity
public class Dataset extends AbstractDatasetObject implements IDatasetObjectWithResources {
	
	/*
	 * SIMPLE ATTRIBUTES
	 */
	
	/* The name of the dataset */
	@Column(nullable = true)
	private String name = null;
	
	/* The details featured on the dataset */
	@Lob
	@Column(nullable = true)
	private String detail = null;
	
	/* The list of authors who participated in the creation of the dataset */
	@ElementCollection
	private List<String> authors = null;
	
	/* A link to a page which contains more information about the data in the dataset */
	private String associatedWebsite = null;
	
	/* The copyright linked to the dataset */
	private String copyright = null;

	/* The creation date of the dataset */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate = null;

	/* The resources linked to this dataset */
	@OneToMany(mappedBy = "dataset", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Resource> resources = null;

	/*
	 * RELATIONSHIPS
	 */

	/* All the descriptors contained in the dataset. This attribute is transient */
	@Transient
	private List<Descriptor> descriptors = null;
	
	/* All the items contained in the dataset. This attribute is transient */
	@Transient
	private List<Item> items = null;

	/* All the item trees of the dataset */
	@Transient
	private List<ItemTree> itemTrees = null;

	/* All the descriptor trees of the dataset */
	@Transient
	private List<DescriptorTree> descriptorTrees = null;
	
	/* URL pointing to the SDD version of the dataset */
	@Lob
	@Column(nullable = true)
	private URL sddVersionURL = null;

	/* Whether the dataset is up to date */
	@Column(nullable = false)
	private Boolean upToDate = true;
	
	/* Link to an Interactive Identification page */
	@Lob
	@Column(nullable = true)
	private URL interactiveIdentificationURL = null;
	
	/* Link to an HTML descriptive page */
	@Lob
	@Column(nullable = true)
	private URL htmlURL = null;

	/**
	 * Empty constructor of the Dataset class
	 */
	public Dataset() {
		// Delegating here means JPA loads also get empty lists. Descriptors, items and both tree
		// lists are @Transient, so a loaded dataset starts with them empty and the caller must
		// fill them.
		this(null);
	}

	/**
	 * Constructor of the Dataset class
	 * 
	 * @param name
	 *            : the name to associate to the Dataset
	 */
	public Dataset(String name) {
		this.name = name;
		// All lists start empty, so the add methods and lookups work on a fresh dataset. The
		// setters can later replace them with any list, including null.
		this.authors = new ArrayList<String>();
		this.descriptors = new ArrayList<Descriptor>();
		this.items = new ArrayList<Item>();
		this.itemTrees = new ArrayList<ItemTree>();
		this.descriptorTrees = new ArrayList<DescriptorTree>();
		this.resources = new ArrayList<Resource>();
	}

	/**
	 * @return the name of the Dataset
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            : the name to set to the Dataset
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the details featured on the Dataset
	 */
	@Override
	public String getDetail() {
		return detail;
	}

	/**
	 * @param detail
	 *            : the details to set to the Dataset
	 */
	@Override
	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * @return the authors linked to the Dataset
	 */
	public List<String> getAuthors() {
		return authors;
	}

	/**
	 * @param authors
	 *            : the list of authors to set to the Dataset
	 */
	public void setAuthors(List<String> authors) {
		// Stores the given list itself, so later changes by the caller show through.
		this.authors = authors;
	}

	/**
	 * @return the associated website of the Dataset
	 */
	public String getAssociatedWebsite() {
		return associatedWebsite;
	}

	/**
	 * @param associatedWebsite
	 *            : associated website of the Dataset
	 */
	public void setAssociatedWebsite(String associatedWebsite) {
		this.associatedWebsite = associatedWebsite;
	}

	/**
	 * @return the copyright linked to the Dataset
	 */
	public String getCopyright() {
		return copyright;
	}

	/**
	 * @param copyright
	 *            : the copyright to set to the Dataset
	 */
	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	/**
	 * @return the creation date of the Dataset
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * @param creationDate
	 *            : the creation date to set to the Dataset
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public List<Resource> getResources() {
		return resources;
	}

	@Override
	public void setResources(List<Resource> resources) {
		// Each resource is pointed back at this dataset before the list is swapped in. Resources
		// in the previous list keep their link. A null list throws here.
		for (Resource resource : resources) {
			resource.setObject(this);
		}

		this.resources = resources;
	}

	@Override
	public Resource getResource(long id) {
		// Linear scan by id. Returns the first match, or null when none matches.
		for (Resource resource : resources) {
			if (resource.getId() == id) {
				return resource;
			}
		}
		return null;
	}

	@Override
	public void addResource(Resource resource) {
		// The back-reference is set before the resource joins the list. Nothing prevents adding
		// the same resource twice.
		resource.setObject(this);
		resources.add(resource);
	}

	@Override
	public void removeResource(Resource resource) {
		// Does nothing for a resource not in the list. Otherwise the link is cleared before
		// removal, and contains and remove both match by equals.
		if (resources.contains(resource)) {
			resource.setObject(null);
			resources.remove(resource);
		}
	}

	@Override
	public void removeAllResources() {
		// iterate over a copy, removeResource modifies the list
		for (Resource resource : new ArrayList<Resource>(resources)) {
			removeResource(resource);
		}
	}

	/**
	 * @return the descriptors associated to the Dataset
	 */
	public List<Descriptor> getDescriptors() {
		return descriptors;
	}

	/**
	 * @param descriptors
	 *            : the descriptors to set to the Dataset
	 */
	public void setDescriptors(List<Descriptor> descriptors) {
		this.descriptors = descriptors;
	}

	/**
	 * Add a descriptor to the master list of descriptors of the Dataset
	 * 
	 * @param descriptor
	 *            : the descriptor to add to the master list
	 */
	public void addDescriptor(Descriptor descriptor) {
		this.descriptors.add(descriptor);
	}

	/**
	 * Get a Descriptor using its id
	 * 
	 * @param id
	 *            : the id of the Descriptor to search
	 * @return the associated Descriptor to the given id
	 */
	public Descriptor getDescriptorById(long id) {
		// Linear scan. The first descriptor with this id wins, and null means absent.
		for (Descriptor descriptor : descriptors) {
			if (descriptor.getId() == id) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * Get a Descriptor using its name
	 * 
	 * @param descriptorName
	 *            : the name of the Descriptor to search
	 * @return the associated Descriptor to the given name
	 */
	public Descriptor getDescriptorByName(String descriptorName) {
		for (Descriptor descriptor : descriptors) {
			// Matching is case-sensitive, and the first match wins. Every descriptor must have a
			// non-null name. A null descriptorName matches nothing.
			if (descriptor.getName().equals(descriptorName)) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * Get a Descriptor using a State
	 * 
	 * @param state
	 *            : the state to search
	 * @return the Descriptor associated to the given State
	 */
	public Descriptor getDescriptorByState(State state) {
		for (Descriptor descriptor : descriptors) {
			// States are compared by identity, not equals, so an equal copy of a state finds
			// nothing. Only categorical descriptors are searched.
			if (descriptor.isCategoricalType()) {
				for (State stateBis : ((CategoricalDescriptor) descriptor).getStates()) {
					if (stateBis == state) {
						return descriptor;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get a State from the dataset with the id.
	 * 
	 * @param id
	 *            : the id of the State to look for
	 * @return the associated State with the given id
	 */
	public State getStateById(long id) {
		// Only CategoricalDescriptor instances are searched. The first state with this id wins,
		// and null means none matched.
		for (Descriptor character : descriptors) {
			if (character instanceof CategoricalDescriptor) {
				for (State state : ((CategoricalDescriptor) character).getStates()) {
					if (state.getId() == id)
						return state;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get descriptor, state or item using a Resource id
	 * @param id : The id of the Resource to look for
	 */
	public ArrayList<Object> getObjectByResourceID(long id){
		// Owners are collected in this order: descriptors, then each descriptor's states, then
		// items. Item trees and the dataset's own resources are not searched. An empty list means
		// no owner was found.
		ArrayList<Object> output = new ArrayList<Object>();
		Resource resource;
		for (Descriptor descriptor : descriptors) {
			resource = descriptor.getResource(id);
			if (resource != null)
				output.add(descriptor);
			
			if(descriptor instanceof CategoricalDescriptor){
				for (State state : ((CategoricalDescriptor)descriptor).getStates()) {
					resource = state.getResource(id);
					if (resource != null)
						output.add(state);
				}
			}
		}
		
		for (Item item : items) {
			resource = item.getResource(id);
			if (resource != null)
				output.add(item);
		}
		return output;
	} 
	
	/**
	 * Get descriptor, state or item using a Resource url
	 * @param url : The url of the Resource to look for
	 */
	public ArrayList<Object> getObjectByResourceUrl(String url){
		// URLs match ignoring case. An object is added once per matching resource, so it can
		// appear several times. Every resource searched must have a non-null url.
		ArrayList<Object> output = new ArrayList<Object>();
		
		for (Descriptor descriptor : descriptors) {
			for (Resource resource : descriptor.getResources()) {
				if (resource.getUrl().equalsIgnoreCase(url))
					output.add(descriptor);
			}
			
			if(descriptor.isCategoricalType()){
				for (State state : ((CategoricalDescriptor)descriptor).getStates()) {
					for (Resource resource : state.getResources()) {
						if (resource.getUrl().equalsIgnoreCase(url))
							output.add(state);
					}
				}
			}
		}
		
		for (Item item : items) {
			for (Resource resource : item.getResources()) {
				if (resource.getUrl().equalsIgnoreCase(url))
					output.add(item);
			}
		}
		return output;
	} 

	/*
	 * Items methods
	 */

	/**
	 * @return the items associated to a Dataset
	 */
	public List<Item> getItems() {
		return items;
	}

	/**
	 * @param items
	 *            : the items to set
	 */
	public void setItems(List<Item> items) {
		this.items = items;
	}

	/*
	 * ItemTree methods
	 */

	/**
	 * @return the itemTrees of the Dataset
	 */
	public List<ItemTree> getItemTrees() {
		return itemTrees;
	}

	/**
	 * @param itemTrees
	 *            : the itemTrees to set to the dataset
	 */
	public void setItemTrees(List<ItemTree> itemTrees) {
		this.itemTrees = itemTrees;
	}

	/**
	 * Add an ItemTree to a Dataset
	 * 
	 * @param itemTree
	 *            : the itemTree to add
	 */
	public void addItemTree(ItemTree itemTree) {
		this.itemTrees.add(itemTree);
	}

	/*
	 * DescriptorTree methods
	 */

	/**
	 * @return the descriptorTrees of the Dataset
	 */
	public List<DescriptorTree> getDescriptorTrees() {
		return descriptorTrees;
	}

	/**
	 * @param descriptorTrees
	 *            : the descriptorTrees to set to the dataset
	 */
	public void setDescriptorTrees(List<DescriptorTree> descriptorTrees) {
		this.descriptorTrees = descriptorTrees;
	}

	/**
	 * Add a DescriptorTree to a Dataset
	 * @param descriptorTree : the DescriptorTree to add
	 */
	public void addDescriptorTree(DescriptorTree descriptorTree) {
		this.descriptorTrees.add(descriptorTree);
	}

	/**
	 * Get a DescriptorNode from a State. This will check if the State is present in
	 * a CategoricalDescriptor and if it is the case, will return the
	 * DescriptorNode which holds this CategoricalDescriptor.
	 * 
	 * @param descriptorTree
	 *            : the tree to search in
	 * @param state
	 *            : the state to look for
	 * @return the DescriptorNode holding the state, or null if not found
	 */
	public static DescriptorNode getDescriptorNodeByState(DescriptorTree descriptorTree, State state) {
		// Static, so it searches only the given tree. States are matched by identity, and the
		// first node in getNodes() order wins. Every node must have a non-null descriptor. Returns
		// null when no categorical node holds the state.
		for(DescriptorNode descriptorNode : descriptorTree.getNodes()) {
			if(descriptorNode.getDescriptor().isCategoricalType()) {
				for(State stateBis : ((CategoricalDescriptor) descriptorNode.getDescriptor()).getStates()) {
					if (stateBis == state) {
						return descriptorNode;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * @return sddVersionURL
	 */
	public URL getSddVersionURL() {
		return sddVersionURL;
	}

	/**
	 * @param sddVersionURL : The new SDD version url
	 */
	public void setSddVersionURL(URL sddVersionURL) {
		this.sddVersionURL = sddVersionURL;
	}

	/**
	 * 
	 * @return the up-to-date boolean value
	 */
	public Boolean getUpToDate() {
		return upToDate;
	}

	/**
	 * 
	 * @param upToDate : a boolean value
	 */
	public void setUpToDate(Boolean upToDate) {
		// The upToDate column is declared nullable = false, so a null set here cannot be stored.
		this.upToDate = upToDate;
	}

	/**
	 * @return the interactiveIdentificationURL
	 */
	public URL getInteractiveIdentificationURL() {
		return interactiveIdentificationURL;
	}

	/**
	 * @param interactiveIdentificationURL the interactiveIdentificationURL to set
	 */
	public void setInteractiveIdentificationURL(URL interactiveIdentificationURL) {
		this.interactiveIdentificationURL = interactiveIdentificationURL;
	}

	/**
	 * @return the htmlURL
	 */
	public URL getHtmlURL() {
		return htmlURL;
	}

	/**
	 * @param htmlURL the htmlURL to set
	 */
	public void setHtmlURL(URL htmlURL) {
		this.htmlURL = htmlURL;
	}
}
