package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * States ({@link CalculatedState}) of a dataset.
 *
 */
@Entity
public class CalculatedState extends AbstractDatasetObject implements IDatasetObjectWithResources {

    //----------------------------------------------
    // Attributes
    //----------------------------------------------
    /**
     * Name of the calculated state.
     */
    @Column(nullable = false)
    private String name = null;

    /**
     * All the resources associated with the calculated state.
     */
    @OneToMany(mappedBy = "calculatedState", cascade = {CascadeType.ALL}, orphanRemoval = true)
    private List<Resource> resources = null;

    /**
     * The descriptor this state is associated with.
     */
    @ManyToOne
    @JoinColumn(name = "descriptor_id")
    private CalculatedDescriptor calculatedDescriptor = null;

    /**
     * Calculated state elements associated with this calculated state.
     */
    @OneToMany(mappedBy = "calculatedState", cascade = {CascadeType.ALL}, orphanRemoval = true)
    private List<CalculatedStateElement> calculatedStateElements = null;

    /**
     * Detailed description of the calculated state.
     */
    @Lob
    @Column(nullable = true)
    private String detail = null;

    //----------------------------------------------
    // Constructor
    //----------------------------------------------
    /**
     * Constructor with zero parameters.
     */
    public CalculatedState() {
        // Delegates with a null name so the resource and element lists are always created; the
        // name column is not nullable, so a name must be set before persisting.
        this(null);
    }

    /**
     * Constructor with only the calculated state name as parameter.
     * @param name the name of the calculated state.
     */
    public CalculatedState(final String name) {
        this.name = name;
        this.resources = new ArrayList<>();
        this.calculatedStateElements = new LinkedList<>();
    }

    //----------------------------------------------
    // Getters and Setters
    //----------------------------------------------
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public void setResources(final List<Resource> resources) {
        // The back reference is set on every resource before the list is stored; a null list
        // throws.
        for (Resource resource : resources) {
            resource.setObject(this);
        }
        this.resources = resources;
    }

    @Override
    public Resource getResource(final long id) {
        // Linear search by id; returns null when no resource matches.
        for (Resource resource : this.resources) {
            if (resource.getId() == id) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public void addResource(final Resource resource) {
        resource.setObject(this);
        this.resources.add(resource);
    }

    @Override
    public void removeResource(final Resource resource) {
        // Only a resource already in the list is detached, so removing an unknown resource changes
        // nothing.
        if (this.resources.contains(resource)) {
            resource.setObject(null);
            this.resources.remove(resource);
        }
    }

    @Override
    public void removeAllResources() {
        // Iterate over a copy, since removeResource modifies the list
        for (Resource resource : new ArrayList<>(this.resources)) {
            removeResource(resource);
        }
    }

    /**
     * Gets the descriptor this state is associated with.
     * @return the calculated descriptor associated with the calculated state.
     */
    public CalculatedDescriptor getCalculatedDescriptor() {
        return calculatedDescriptor;
    }

    /**
     * Sets the calculated descriptor associated with the calculated state.
     * @param calculatedDescriptor the new calculated descriptor to set.
     */
    public void setCalculatedDescriptor(final CalculatedDescriptor calculatedDescriptor) {
        this.calculatedDescriptor = calculatedDescriptor;
    }

    /**
     * Gets all the calculated state elements associated with the current calculated state.
     * @return the calculated state elements associated with the current calculated state.
     */
    public List<CalculatedStateElement >getCalculatedStateElements() {
        return calculatedStateElements;
    }

    /**
     * Sets all the calculated state elements associated with the current calculated state.
     * @param calculatedStateElements new calculated state elements to set.
     */
    public void setCalculatedStateElements(final List<CalculatedStateElement> calculatedStateElements) {
        // Each element is pointed back at this state before the list is stored, because the
        // element holds the join column.
        for (CalculatedStateElement calculatedStateElement : calculatedStateElements) {
            calculatedStateElement.setCalculatedState(this);
        }
        this.calculatedStateElements = calculatedStateElements;
    }

    /**
     * Adds a calculated state element to the current calculated state.
     * @param calculatedStateElement new calculated state element to add.
     */
    public void addCalculatedStateElement(final CalculatedStateElement calculatedStateElement) {
        this.calculatedStateElements.add(calculatedStateElement);
        calculatedStateElement.setCalculatedState(this);
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public void setDetail(final String detail) {
        this.detail = detail;
    }

    //----------------------------------------------
    // Override Methods
    //----------------------------------------------
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Gets a String representation of the calculated state (state name + calculated state elements).
     * @return the String representation of the calculated state.
     */
    public String getRepresentation() {
        // Starts with the state name, then each element on its own line, using the elements'
        // toString.
        String representation = "";
        representation += name;
        for (CalculatedStateElement calculatedStateElement : getCalculatedStateElements()) {
            representation += "\n" + calculatedStateElement.toString();
        }
        return representation;
    }

    /**
     * Evaluates the whole calculated state (with all the calculated state elements associated with it),
     * combining the elements in order with their logical operators.
     * @param item the item on which the calculated state should be evaluated.
     * @return <True> if the combined calculated state elements are true, otherwise <False>.
     */
    public Boolean evaluate(final Item item) {
        // An empty element list evaluates to false.
        Boolean result = false;
        if (!this.calculatedStateElements.isEmpty()) {
            // The first element's operator is ignored; it only seeds the result.
            result = this.calculatedStateElements.get(0).evaluate(item);
            for (int i = 1; i < this.calculatedStateElements.size(); i++) {
                CalculatedStateElement currentCalculatedStateElement = this.calculatedStateElements.get(i);
                // Operators are applied strictly left to right with no precedence: A OR B AND C is
                // (A OR B) AND C. Because of && and ||, later elements are not evaluated once the
                // result is decided. An element whose operator is neither AND nor OR is skipped,
                // and a null operator throws here.
                if (currentCalculatedStateElement.getLogicalOperator().equalsIgnoreCase("AND")) {
                    result = result && currentCalculatedStateElement.evaluate(item);
                } else if (currentCalculatedStateElement.getLogicalOperator().equalsIgnoreCase("OR")) {
                    result = result || currentCalculatedStateElement.evaluate(item);
                }
            }
        }
        return result;
    }

}
