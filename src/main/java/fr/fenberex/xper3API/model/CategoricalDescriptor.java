package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * Categorical ({@link CategoricalDescriptor}) in a dataset.
 *
 */
@Entity
public class CategoricalDescriptor extends Descriptor {

    //----------------------------------------------
    // Attributes
    //----------------------------------------------
    /**
     * All the states associated with the categorical descriptor.
     */
    @OneToMany(mappedBy = "categoricalDescriptor", cascade = {CascadeType.ALL}, orphanRemoval = true)
    private List<State> states = null;

    //----------------------------------------------
    // Constructor
    //----------------------------------------------
    /**
     * Constructor with zero parameters.
     */
    public CategoricalDescriptor() {
        // Delegates so the state list always exists even without a name.
        this(null);
    }

    /**
     * Constructor with only the categorical descriptor name as parameter.
     * @param name the name of the categorical descriptor.
     */
    public CategoricalDescriptor(final String name) {
        setName(name);
        this.states = new ArrayList<>();
    }

    //----------------------------------------------
    // Getters and Setters
    //----------------------------------------------
    /**
     * Gets all the states associated with the current categorical descriptor.
     * @return the states.
     */
    public List<State> getStates() {
        return states;
    }

    /**
     * Sets all the states associated with the current categorical descriptor.
     * @param states new states to set.
     */
    public void setStates(List<State> states) {
        // Sets the back reference on every state before storing the list; a null list throws.
        for (State state : states) {
            state.setCategoricalDescriptor(this);
        }
        this.states = states;
    }

    /**
     * Adds a state to the current categorical descriptor.
     * @param state new state to add.
     */
    public void addState(final State state) {
        // setCategoricalDescriptor sets the back reference and appends the state to this
        // descriptor's list.
        state.setCategoricalDescriptor(this);
    }

    /**
     * Removes a state from the current categorical descriptor.
     * @param state state to remove.
     * @return <True> if the state could be removed, otherwise <False>.
     */
    public boolean removeState(final State state) {
        for (State currentState : this.states) {
            // Compares ids with ==; if getId returns a boxed Long, this compares references. The
            // loop returns right after the removal, so it never continues over a changed list.
            if (currentState.getId() == state.getId()) {
                return this.states.remove(currentState);
            }
        }
        return false;
    }

    /**
     * Removes all the states from the current categorical descriptor.
     */
    public void removeAllStates() {
        // With orphanRemoval, cleared states are deleted when the descriptor is saved.
        this.states.clear();
    }

    //----------------------------------------------
    // Other methods
    //----------------------------------------------
    /**
     * Compares two categorical descriptors by checking their name and lists of states.
     * @param o the second categorical descriptor to compare.
     * @return <True> if the two categorical descriptor are the same, otherwise <False>.
     */
    @Override
    public boolean equals(final Object o) {
        // A null name on this or the other descriptor throws.
        if (o instanceof CategoricalDescriptor
                && ((CategoricalDescriptor) o).getName().equals(getName())) {
            List<State> firstList = states;
            List<State> secondList = ((CategoricalDescriptor) o).getStates();

            if (firstList.size() != secondList.size()) {
                return false;
            }

            // Compares the first list with the second
            int nCommon = 0;
            int nDiff = 0; // States of the first list without a match in the second

            // Each state of this list must match at least one state of the other by name.
            // Duplicate names are counted more than once, so with A,A here and A,B there nCommon
            // is 4 and the result is false.
            for (State s1 : firstList) {
                int nEqualLoop = 0;

                for (State s2 : secondList) {
                    if (s1.hasSameNameAsState(s2)) {
                        nCommon++;
                        nEqualLoop++;
                    }
                }

                if (nEqualLoop == 0) { // No state of the second list has the same name
                    nDiff++;
                }
            }

            // nCommon equal to the size means every state matched exactly once in total; nDiff
            // being 0 rules out unmatched states.
            if (nCommon == firstList.size() && nDiff == 0) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    @Override
    public CategoricalDescriptor shallowCopy() {
        // New empty resource and state lists, so the copy shares no child object with the
        // original.
        CategoricalDescriptor copy = new CategoricalDescriptor();
        copy.setDetail(this.getDetail() != null ? this.getDetail() : null);
        copy.setGlobalWeight(this.getGlobalWeight());
        copy.setId(this.getId());
        copy.setName(this.getName() != null ? this.getName() : null);
        copy.setQuality(this.getQuality() != null ? this.getQuality() : null);
        copy.setResources(new ArrayList<>());
        copy.setStates(new ArrayList<>());
        return copy;
    }

    @Override
    public Descriptor copy(final String newName) {
        // The copy has no id, so it is persisted as a new descriptor.
        CategoricalDescriptor copy = new CategoricalDescriptor();
        copy.setName(newName);
        copy.setDetail(this.getDetail() != null ? this.getDetail() : null);
        copy.setGlobalWeight(this.getGlobalWeight());
        copy.setQuality(this.getQuality() != null ? this.getQuality() : null);

        for (Resource r : this.getResources()) {
            Resource tRessource = r.copy();
            tRessource.setObject(copy);
            copy.addResource(tRessource);
        }

        for (State s : this.getStates()) {
            State tState = s.copy();
            // setCategoricalDescriptor and addState each append the copied state, so the copy's
            // list holds it twice until it is saved and read back.
            tState.setCategoricalDescriptor(copy);
            copy.addState(tState);
        }

        return copy;
    }

    public void merge(List<Descriptor> listOfDescriptors2merge) {

        // reset
        this.removeAllStates();
        // Clears states and resources first, so a descriptor that appears in the list it merges
        // loses its own children before they are read.
        this.removeAllResources();
        // Weight 3 remains only when the list is empty.
        this.setGlobalWeight(3);
        int meanWeight = 0;

        // merge
        for (Descriptor d : listOfDescriptors2merge) {
            for (Resource r : d.getResources()) {
                Resource tRessource = r.copy();
                tRessource.setObject(this);
                this.addResource(tRessource);
            }

            // Every descriptor in the list must be categorical, or the cast throws
            // ClassCastException.
            for (State s : ((CategoricalDescriptor) d).getStates()) {
                State tState = s.copy();
                tState.setCategoricalDescriptor(this);
                this.addState(tState);
            }

            meanWeight += d.getGlobalWeight();
        }

        if (listOfDescriptors2merge.size() > 0) {
            // Integer division rounds the mean down: weights 3 and 4 give 3.
            this.setGlobalWeight(meanWeight / listOfDescriptors2merge.size());
        }

    }

}
