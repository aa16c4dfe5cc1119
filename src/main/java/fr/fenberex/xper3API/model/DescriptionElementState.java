package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Model class representing a descriptionElementState. It will store a set of
 * state (or a quantitative measure).
 *
 */
@Entity
public class DescriptionElementState extends AbstractDatasetObject {
	
	/* The resources linked to this description element state */
	@OneToMany(mappedBy = "descriptionElementState", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Resource> resources = null;

	/*
	 * SIMPLE ATTRIBUTES
	 */

	/* A note about this specific description element state */
	@Lob
	@Column(nullable = true)
	private String note = null;

	/*
	 * RELATIONSHIPS
	 */

	/* The states of a description element state */
	@ManyToMany
	@JoinTable(name="descriptionelementstate_state",
			joinColumns=@JoinColumn(name="descriptionelementstate_id"),
			inverseJoinColumns=@JoinColumn(name="state_id"))
	private List<State> states = null;

	/* The quantitative measure of a description element state */
	@OneToOne(cascade = CascadeType.ALL)
	private QuantitativeMeasure quantitativeMeasure = null;

	/* The contextual weight of this description element state */
	private int contextualWeight = 3;

	/* List of CalculatedState and their associated boolean evaluation */
	@Transient
	private Map<CalculatedState, Boolean> calculatedStatesEvaluations = null;

	/* Boolean value representing the fact that a character is unknown for a
	 * specific specimen */
	@Column(nullable = false)
	@Type(type = "boolean")
	private boolean unknown = false;

	/**
	 * The empty constructor of the DescriptionElementState class. Initializes the
	 * collections lists
	 */
	public DescriptionElementState() {
		// The quantitative measure stays null until set, and the contextual weight starts at 3,
		// with no range enforced.
		this.states = new ArrayList<State>();
		this.calculatedStatesEvaluations = new LinkedHashMap<CalculatedState, Boolean>();
		this.resources = new ArrayList<Resource>();
	}

	public List<Resource> getResources() {
		return resources;
	}

	public void setResources(List<Resource> resources) {
		for(Resource resource : resources) {
			// Each resource is pointed back at this element before the list is swapped in.
			// Resources in the old list keep their link, and a null list throws.
			resource.setObject(this);
		}

		this.resources = resources;
	}

	public Resource getResource(long id) {
		for(Resource resource : resources) {
			if(resource.getId() == id) {
				return resource;
			}
		}
		return null;
	}

	public void addResource(Resource resource) {
		// The back-reference is set first. The same resource can be added twice.
		resource.setObject(this);
		resources.add(resource);
	}

	public void removeResource(Resource resource) {
		// A resource not in the list is ignored. Otherwise its link is cleared before removal.
		if(resources.contains(resource)) {
			resource.setObject(null);
			resources.remove(resource);
		}
	}

	public void removeAllResources() {
		// iterate over a copy, removeResource modifies the list
		for(Resource resource : new ArrayList<Resource>(resources)) {
			removeResource(resource);
		}
	}

	/**
	 * @return states
	 */
	public List<State> getStates() {
		return states;
	}

	/**
	 * @param states
	 *            the states to set
	 */
	public void setStates(List<State> states) {
		this.states = states;
	}

	/**
	 * Add a state to the description element
	 * 
	 * @param state
	 *            : the state to add
	 */
	public void addState(State state) {
		this.states.add(state);
	}

	/**
	 * Remove a state from the description element
	 * 
	 * @param state
	 *            : the state to delete
	 */
	public void removeState(State state) {
		// Removes only the first occurrence matched by equals, while addState accepts duplicates.
		this.states.remove(state);
	}

	/**
	 * 
	 * @param stateId
	 *            : the id of the state to look for
	 * @return true if the state is contained in the descriptionElementState.
	 *         False if not
	 */
	public boolean containsState(long stateId) {
		// Matches by id, so an equal State instance is not required.
		for (State state : this.getStates()) {
			if (state.getId() == stateId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the quantitativeMeasure
	 */
	public QuantitativeMeasure getQuantitativeMeasure() {
		return quantitativeMeasure;
	}

	/**
	 * @param quantitativeMeasure
	 *            the quantitativeMeasure to set
	 */
	public void setQuantitativeMeasure(QuantitativeMeasure quantitativeMeasure) {
		this.quantitativeMeasure = quantitativeMeasure;
	}

	public Map<CalculatedState, Boolean> getCalculatedStatesEvaluations() {
		return calculatedStatesEvaluations;
	}

	public void setCalculatedStatesEvaluations(Map<CalculatedState, Boolean> calculatedStatesEvaluations) {
		this.calculatedStatesEvaluations = calculatedStatesEvaluations;
	}

	/**
	 * @return the unknown value
	 */
	public boolean isUnknown() {
		return unknown;
	}

	/**
	 * @param unknown
	 *            the unknown to set
	 */
	public void setUnknown(boolean unknown) {
		// calculateIfDescriptionComplete treats an unknown element as filled whatever its states
		// or measure.
		this.unknown = unknown;
	}

	/**
	 * @return contextualWeight
	 */
	public int getContextualWeight() {
		return contextualWeight;
	}

	/**
	 * @param contextualWeight
	 *            : the new contextual weight of the descriptionElementState
	 */
	public void setContextualWeight(int contextualWeight) {
		this.contextualWeight = contextualWeight;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note
	 *            the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public String toString() {
		// A measure takes precedence, so any states are not shown once a measure is set.
		if (quantitativeMeasure != null) {
			return "Quantitative measure : " + quantitativeMeasure.toString();
		} else {
			return "States : " + states.toString();
		}
	}

}
