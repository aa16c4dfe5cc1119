package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * Calculated descriptor ({@link CalculatedDescriptor}) in a dataset.
 *
 */
@Entity
public class CalculatedDescriptor extends Descriptor {

    //----------------------------------------------
    // Attributes
    //----------------------------------------------
    /**
     * All the calculated states associated with the calculated descriptor.
     */
    @OneToMany(mappedBy = "calculatedDescriptor", cascade = {CascadeType.ALL}, orphanRemoval = true)
    private List<CalculatedState> calculatedStates = null;

    //----------------------------------------------
    // Constructor
    //----------------------------------------------
    /**
     * Constructor with zero parameters.
     */
    public CalculatedDescriptor() {
        // Delegates with a null name, so the state list is still created and addCalculatedState
        // can be used at once.
        this(null);
    }

    /**
     * Constructor with only the calculated descriptor name as parameter.
     * @param name the name of the calculated descriptor.
     */
    public CalculatedDescriptor(final String name) {
        setName(name);
        this.calculatedStates = new LinkedList<>();
    }

    //----------------------------------------------
    // Getters and Setters
    //----------------------------------------------
    /**
     * Gets all the calculated states associated with the current calculated descriptor.
     * @return the calculated states.
     */
    public List<CalculatedState> getCalculatedStates() {
        return calculatedStates;
    }

    /**
     * Sets all the calculated states associated with the current calculated descriptor.
     * @param calculatedStates new calculated states to set.
     */
    public void setCalculatedStates(final List<CalculatedState> calculatedStates) {
        // Each state is pointed back at this descriptor before the list is stored, because the
        // states own the foreign key. A null list throws a NullPointerException here.
        for (CalculatedState calculatedState : calculatedStates) {
            calculatedState.setCalculatedDescriptor(this);
        }
        this.calculatedStates = calculatedStates;
    }

    /**
     * Adds a calculated state to the current calculated descriptor.
     * @param calculatedState new calculated state to add.
     */
    public void addCalculatedState(final CalculatedState calculatedState) {
        // Both sides of the link are set: the list for in-memory use, the back reference for
        // persistence.
        this.calculatedStates.add(calculatedState);
        calculatedState.setCalculatedDescriptor(this);
    }

    //----------------------------------------------
    // Override Methods
    //----------------------------------------------
    public String getRepresentation() {
        // Builds the descriptor name on its own line, followed by each state's representation
        // (its name and elements), each ending with a line break.
        String representation = "";
        representation += this.getName() + "\n";
        for (CalculatedState calculatedState : this.calculatedStates) {
            representation += calculatedState.getRepresentation() + "\n";
        }
        return representation;
    }

    /**
     * Two descriptors are equal when their names match and they hold the same number of states;
     * the states themselves are not compared. A null name on either side throws. hashCode is not
     * overridden alongside.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof CalculatedDescriptor
                && ((CalculatedDescriptor) o).getName().equals(this.getName())
                && ((CalculatedDescriptor) o).getCalculatedStates().size() == this.getCalculatedStates().size()) {
            return true;
        }
        return false;
    }

    @Override
    public CalculatedDescriptor shallowCopy() {
        // Keeps the id, name, detail, weight and quality but starts with empty resource and state
        // lists, so no child object is shared with the original.
        CalculatedDescriptor copy = new CalculatedDescriptor();
        copy.setDetail(this.getDetail() != null ? this.getDetail() : null);
        copy.setGlobalWeight(this.getGlobalWeight());
        copy.setId(this.getId());
        copy.setName(this.getName() != null ? this.getName() : null);
        copy.setQuality(this.getQuality() != null ? this.getQuality() : null);
        copy.setResources(new ArrayList<>());
        copy.setCalculatedStates(new ArrayList<>());
        return copy;
    }

    /**
     * Always returns null, so callers of copy on this type get no descriptor back.
     */
    @Override
    public Descriptor copy(String newName) { // Not implemented
        return null;
    }

}
