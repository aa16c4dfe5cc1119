package fr.fenberex.xper3API.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Abstract class representing the different kinds of calculated state elements associated with a calculated state.
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 255)
public abstract class CalculatedStateElement extends AbstractDatasetObject {

    //----------------------------------------------
    // Constants
    //----------------------------------------------
    /**
     * All the operators supported to relate calculated state elements to each other.
     */
    public static final String[] lOGICAL_OPERATORS = {"AND", "OR"};

    /**
     * All the operators supported when comparing numerical characters.
     */
    public static final String[] NUMERICAL_OPERATORS = {"<", ">", "=", "<=", ">="};

    //----------------------------------------------
    // Attributes
    //----------------------------------------------
    /**
     * The calculated state associated to this calculated state element.
     */
    @ManyToOne
    @JoinColumn(name = "calculatedState_id")
    private CalculatedState calculatedState = null;

    /**
     * The logical operator associated with the calculated state element.
     */
    @Column(nullable = true)
    private String logicalOperator = null;

    //----------------------------------------------
    // Constructor
    //----------------------------------------------
    /**
     * Constructor with zero parameters.
     */
    public CalculatedStateElement() {
        // Delegates to the named constructor, which keeps no name.
        this(null);
    }

    /**
     * Constructor with only the calculated state element name as parameter.
     * @param name the name of the calculated state element.
     */
    public CalculatedStateElement(final String name) {

    }

    //----------------------------------------------
    // Getters and Setters
    //----------------------------------------------
    /**
     * Gets the calculated state this calculated state element is associated with.
     * @return the calculated state `childed` to this calculated state element.
     */
    public CalculatedState getCalculatedState() {
        return this.calculatedState;
    }

    /**
     * Sets the calculated state this calculated state element is associated with.
     * @param calculatedState the new calculated state to associate.
     */
    public void setCalculatedState(final CalculatedState calculatedState) {
        this.calculatedState = calculatedState;
    }

    /**
     * Gets the logical operator associated with the calculated state element.
     * @return the logical operator associated with the calculated state element.
     */
    public String getLogicalOperator() {
        return this.logicalOperator;
    }

    /**
     * Sets the logical operator associated with the calculated state element.
     * @param logicalOperator the new logical operator to set.
     */
    public void setLogicalOperator(final String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    //----------------------------------------------
    // Other Methods
    //----------------------------------------------
    /**
     * Checks whether the current calculated state element is of categorical type.
     * @return <True> if the current calculated state element is of categorical type, otherwise <False>.
     */
    public boolean isCategoricalType() {
        // Type checks go through instanceof, so a subclass of these types also counts as that
        // type.
        if (this instanceof CategoricalCalculatedStateElement) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the current calculated state element is of quantitative and quantitative type.
     * @return <True> if the current calculated state element is of quantitative and quantitative type,
     * otherwise <False>.
     */
    public boolean isQuantitativeAndQuantitativeType() {
        if (this instanceof QuantitativeAndQuantitativeCalculatedStateElement) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the current calculated state element is of quantitative and value type.
     * @return <True> if the current calculated state element is of quantitative and value type, otherwise <False>.
     */
    public boolean isQuantitativeAndValueType() {
        if (this instanceof QuantitativeAndValueCalculatedStateElement) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the logical operator is valid.
     * @param logicalOperator the logical operator to check whether it belongs to the logical operator list.
     * @return <True> if the given logical operator belongs to the accepted list of logical operators,
     * otherwise <False>.
     */
    public static boolean isValidLogicalOperator(final String logicalOperator) {
        // The match is exact and case sensitive, while evaluate in CalculatedState accepts any
        // case, so "and" fails here yet is applied there. A null operator returns false.
        for (String operatorFromList : lOGICAL_OPERATORS) {
            if (operatorFromList.equals(logicalOperator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the numerical operator is valid.
     * @param numericalOperator the numerical operator to check whether it belongs to the numerical operator list.
     * @return <True> if the given numerical operator belongs to the accepted list of numerical operators,
     * otherwise <False>.
     */
    public static boolean isValidNumericalOperator(final String numericalOperator) {
        // Exact, case sensitive match against the five supported symbols; null returns false.
        for (String operatorFromList : NUMERICAL_OPERATORS) {
            if (operatorFromList.equals(numericalOperator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates a calculated state element.
     * @param item the given item for which the calculated state element should be evaluated.
     * @return <True> if the item agrees with the calculated state element, otherwise <False>.
     */
    public abstract Boolean evaluate(Item item);

    /**
     * Gets a String representation of the calculated state element.
     * @return the String representation of the calculated state element.
     */
    @Override
    public String toString() {
        // Only the three types checked below produce text; any other element type, such as
        // categorical and categorical, yields an empty string.
        String representation = "";
        if (isCategoricalType()) { // Categorical types
            String state = "";
            String categoricalDescriptor = "";
            // A missing state prints as empty names; a state without a categorical descriptor
            // throws on the next line.
            if (((CategoricalCalculatedStateElement) this).getState() != null) {
                state = ((CategoricalCalculatedStateElement) this).getState().getName();
                categoricalDescriptor = ((CategoricalCalculatedStateElement) this).getState().getCategoricalDescriptor().getName();
            }
            // Example: "AND Colour -> (red: true)". A null logical operator prints as "null".
            representation = getLogicalOperator() + " " + categoricalDescriptor + " -> (" + state + ": " + ((CategoricalCalculatedStateElement) this).isPresent() + ")";
        } else if (isQuantitativeAndQuantitativeType()) { // Quantitative and quantitative types
            String quantitativeDescriptorName1 = "";
            String quantitativeDescriptorName2 = "";
            if (((QuantitativeAndQuantitativeCalculatedStateElement) this).getQuantitativeDescriptor1() != null) {
                quantitativeDescriptorName1 = ((QuantitativeAndQuantitativeCalculatedStateElement) this).getQuantitativeDescriptor1().getName();
            }
            if (((QuantitativeAndQuantitativeCalculatedStateElement) this).getQuantitativeDescriptor2() != null) {
                quantitativeDescriptorName2 = ((QuantitativeAndQuantitativeCalculatedStateElement) this).getQuantitativeDescriptor2().getName();
            }
            representation = getLogicalOperator() + " (" + quantitativeDescriptorName1 + " " + ((QuantitativeAndQuantitativeCalculatedStateElement) this).getNumericalOperator() + " " + quantitativeDescriptorName2 + ")";
        } else if (isQuantitativeAndValueType()) { // Quantitative and value types
            String quantitativeDescriptorName = "";
            // A missing value prints as 0.0, so it cannot be told apart from a real zero.
            double value = 0d;
            if (((QuantitativeAndValueCalculatedStateElement) this).getQuantitativeDescriptor() != null) {
                quantitativeDescriptorName = ((QuantitativeAndValueCalculatedStateElement) this).getQuantitativeDescriptor().getName();
            }
            if (((QuantitativeAndValueCalculatedStateElement) this).getValue() != null) {
                value = ((QuantitativeAndValueCalculatedStateElement) this).getValue();
            }
            representation = getLogicalOperator() + " (" + quantitativeDescriptorName + " " + ((QuantitativeAndValueCalculatedStateElement) this).getNumericalOperator() + " " + value + ")";
        }
        return representation;
    }

}
