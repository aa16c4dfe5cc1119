package fr.fenberex.xper3API.model;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * The calculated state element for categorical descriptors with categorical descriptors.
 *
 */
@Entity
public class CategoricalAndCategoricalCalculatedStateElement extends CalculatedStateElement {

    //----------------------------------------------
    // Attributes
    //----------------------------------------------
    /**
     * The first categorical descriptor.
     */
    @OneToOne
    private CategoricalDescriptor categoricalDescriptor1 = null;

    /**
     * The second categorical descriptor.
     */
    @OneToOne
    private CategoricalDescriptor categoricalDescriptor2 = null;

    /**
     * Whether the two categorical descriptors are expected to share a state.
     */
    @Column(nullable = false, columnDefinition = "BOOLEAN DEFAULT 0")
    private boolean sameStates = false;

    //----------------------------------------------
    // Constructor
    //----------------------------------------------
    /**
     * Constructor with zero parameters.
     */
    public CategoricalAndCategoricalCalculatedStateElement() {

    }

    /**
     * Constructor with only the categorical and categorical calculated state element name as parameter.
     * @param name the name of categorical and categorical calculated state element.
     */
    public CategoricalAndCategoricalCalculatedStateElement(final String name) {
        super(name);
    }

    //----------------------------------------------
    // Getters and Setters
    //----------------------------------------------
    /**
     * Gets the first categorical descriptor associated with the `Categorical And Categorical` calculated state.
     * @return the first categorical descriptor associated with the `Categorical And Categorical` calculated state.
     */
    public CategoricalDescriptor getCategoricalDescriptor1() {
        return this.categoricalDescriptor1;
    }

    /**
     * Sets the first categorical descriptor associated with the `Categorical And Categorical` calculated state.
     * @param categoricalDescriptor1 the new first categorical descriptor for the `Categorical And Categorical` calculated state.
     */
    public void setCategoricalDescriptor1(final CategoricalDescriptor categoricalDescriptor1) {
        this.categoricalDescriptor1 = categoricalDescriptor1;
    }

    /**
     * Gets the second categorical descriptor associated with the `Categorical And Categorical` calculated state.
     * @return the second categorical descriptor associated with the `Categorical And Categorical` calculated state.
     */
    public CategoricalDescriptor getCategoricalDescriptor2() {
        return this.categoricalDescriptor2;
    }

    /**
     * Sets the second categorical descriptor associated with the `Categorical And Categorical` calculated state.
     * @param categoricalDescriptor2 the new second categorical descriptor for the `Categorical And Categorical`
     * calculated state.
     */
    public void setCategoricalDescriptor2(final CategoricalDescriptor categoricalDescriptor2) {
        this.categoricalDescriptor2 = categoricalDescriptor2;
    }

    /**
     * Gets whether the two categorical descriptors associated with the `Categorical And Categorical`
     * calculated state have to share a state or not.
     * @return <True> if the two categorical descriptors associated with the `Categorical And Categorical`
     * calculated state have to share a state, otherwise <False>.
     */
    public boolean isSameStates() {
        return this.sameStates;
    }

    /**
     * Sets whether the two categorical descriptors associated with the `Categorical And Categorical`
     * calculated state have to share a state or not.
     * @param sameStates <True> if the two categorical descriptors associated with the
     * `Categorical And Categorical` calculated state have to share a state, otherwise <False>.
     */
    public void setSameStates(final boolean sameStates) {
        this.sameStates = sameStates;
    }

    //----------------------------------------------
    // Override Methods
    //----------------------------------------------
    @Override
    public Boolean evaluate(final Item item) {
        // Both descriptors must be set and the item must hold a description element for each;
        // otherwise this throws.
        List<State> categoricalDescriptor1States = item.getDescriptionElement(this.categoricalDescriptor1.getId()).getStates();
        List<State> categoricalDescriptor2States = item.getDescriptionElement(this.categoricalDescriptor2.getId()).getStates();
        // Check if the two categorical descriptors share a same state
        for (State categoricalDescriptor1State : categoricalDescriptor1States) { // Loops through all the states of
            // the first categorical descriptor
            for (State categoricalDescriptor2State : categoricalDescriptor2States) { // Loops through all the states
                // of the second categorical descriptor
                if (categoricalDescriptor1State != null && categoricalDescriptor2State != null
                        && categoricalDescriptor1State.getName() != null && categoricalDescriptor2State.getName() != null) {
                    // States are matched by name ignoring case, not by identity, so equal names
                    // from different descriptors count as shared.
                    if (categoricalDescriptor1State.getName().equalsIgnoreCase(categoricalDescriptor2State.getName())) {
                        // Returns at the first shared name: true when sharing was required, false
                        // when it was forbidden.
                        return this.sameStates;
                    }
                }
            }
        }
        // If either item holds no states, no name is shared and this branch decides the result.
        return !this.sameStates; // If no common state is found, then return exactly the opposite boolean value
        // of `sameStates` attribute
    }
}
