package fr.fenberex.xper3API.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * The calculated state element for categorical descriptors.
 *
 */
@Entity
public class CategoricalCalculatedStateElement extends CalculatedStateElement {

    //----------------------------------------------
    // Attributes
    //----------------------------------------------
    /**
     * A state of the categorical descriptor data type.
     */
    @OneToOne
    private State state = null;

    /**
     * <True> when the state should be present, otherwise <False>.
     */
    @Column(nullable = false, columnDefinition = "BOOLEAN DEFAULT 0")
    private boolean present = false;

    //----------------------------------------------
    // Getters and Setters
    //----------------------------------------------
    /**
     * Gets the state associated with the `Categorical` calculated state.
     * @return the state associated with the `Categorical` calculated state.
     */
    public State getState() {
        // May be null; evaluate then throws, while toString prints empty names.
        return this.state;
    }

    /**
     * Sets the state associated with the `Categorical` calculated state.
     * @param state the state to set.
     */
    public void setState(final State state) {
        this.state = state;
    }

    /**
     * Gets whether the state associated with the `Categorical` calculated state should be present or absent.
     * @return <True> if the state associated with the `Categorical` calculated state should be present,
     * otherwise <False>.
     */
    public boolean isPresent() {
        return this.present;
    }

    /**
     * Sets whether the state associated with the `Categorical` calculated state should be present or absent.
     * @param present <True> if the state associated with the `Categorical` calculated state should be present, otherwise <False>.
     */
    public void setPresent(final boolean present) {
        this.present = present;
    }

    //----------------------------------------------
    // Override Methods
    //----------------------------------------------
    @Override
    public Boolean evaluate(final Item item) {
        boolean result = false;
        // The state must be set with a categorical descriptor, and the item must hold a
        // description element for that descriptor. The lookup uses List.contains, so it relies on
        // how State defines equals.
        if (isPresent()) { // If the state should be present
            result = item.getDescriptionElement(this.state.getCategoricalDescriptor().getId()).getStates().contains(this.state);
        } else { // If the state should be absent
            result = !item.getDescriptionElement(this.state.getCategoricalDescriptor().getId()).getStates().contains(this.state);
        }
        return result;
    }

}
