/*
 * Represents one named state of a categorical descriptor, with optional long detail text and a
 * list of resources it owns. Adding or setting resources points each resource back at this state
 * through setObject. setCategoricalDescriptor also appends the state to the descriptor's state
 * list. The three duplicate methods differ in which of these links they carry over.
 */
package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * The State Class represents an admitted state (category) of a categorical descriptor.
 * It contains a detailed description and references to one or several resources.
 * This class implement the IDatasetObjectWithResources interface which means that it can contain resources.
 */
@Entity
public class State extends AbstractDatasetObject implements IDatasetObjectWithResources  {
	
	//Fields and getters/setters
	@Column(nullable = false)
	private String name = null;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Cascade ALL with orphanRemoval makes resources follow the state's persistence and deletes
	 * those dropped from the list.
	 */
	@OneToMany(mappedBy = "state", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Resource> resources = null;

	@Override
	public List<Resource> getResources() {
		return resources;
	}

	/**
	 * The list must not be null; each entry is re-pointed here before the list itself is stored.
	 */
	@Override
	public void setResources(List<Resource> resources) {
		for(Resource resource:resources){
			resource.setObject(this);
		}
		this.resources = resources;
	}
	
	/**
	 * Linear scan by id; null when nothing matches.
	 */
	@Override
	public Resource getResource(long id) {
		for(Resource resource : resources){
			if(resource.getId() == id) return resource;
		}
		return null;
	}
	
	@Override
	public void addResource(Resource resource){
		resource.setObject(this);
		this.resources.add(resource);
	}
	
	
	/**
	 * Only drops the list entry; the resource keeps its link back to this state.
	 */
	@Override
	public void removeResource(Resource resource) {
		if(resources.contains(resource)){
			resources.remove(resource);
		}
	}

	
	@Override
	public void removeAllResources() {
		// iterate over a copy since removeResource modifies the list
		for(Resource resource:new ArrayList<Resource>(resources)){
			removeResource(resource);
		}		
	}


	@ManyToOne
	@JoinColumn(name = "descriptor_id")
	private CategoricalDescriptor categoricalDescriptor = null;

	public CategoricalDescriptor getCategoricalDescriptor() {
		return categoricalDescriptor;
	}

	/**
	 * Passing null only clears the field.
	 */
	public void setCategoricalDescriptor(CategoricalDescriptor categoricalDescriptor) {
		this.categoricalDescriptor = categoricalDescriptor;
		if(categoricalDescriptor!=null)
			categoricalDescriptor.getStates().add(this);		
	}
	
	@Lob
	@Column(nullable = true)
	private String detail = null;
	
	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	//Methods
	public State() {
		this(null);
	}
	
	public State(String name) {
		this.name = name;
		resources = new ArrayList<Resource>();
	}
	
	/**
	 * The new state joins the same descriptor's state list and takes over the same resource list,
	 * which re-points every resource to it.
	 */
	@Override
	public State clone(){
		State newState = new State();
		newState.setCategoricalDescriptor(categoricalDescriptor);
		newState.setName(name);
		newState.setResources(resources);
		return newState;
		
	}
	
	/**
	 * Keeps id, name and detail, with an empty resource list and no descriptor.
	 */
	public State shallowCopy(){
		State copy = new State();
		copy.setDetail((this.getDetail()!=null)? this.getDetail() : null);
		copy.setId(this.getId());
		copy.setName((this.getName()!=null)? this.getName() : null);
		copy.setResources(new ArrayList<Resource>());
		copy.setCategoricalDescriptor(null);
		return copy;
	}

	/**
	 * Both states need a descriptor, and the argument's name must not be null.
	 */
	public boolean hasSameNameAndDescriptorAsState(Object state){
		if (state instanceof State && ((State) state).getName().equals(this.name) && (categoricalDescriptor != null && ((State) state).getCategoricalDescriptor() != null) && (categoricalDescriptor.equals(((State) state).getCategoricalDescriptor())))
			return true;
		return false;
	}
	
	public boolean hasSameNameAsState(Object state){
		if (state instanceof State && ((State) state).getName().equals(this.name))
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	public State copy(){
		State copy = new State();
		copy.setName(this.getName());
		return copy;
	
	}
}
