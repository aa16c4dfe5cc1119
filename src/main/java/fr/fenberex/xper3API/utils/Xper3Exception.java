/*
 * Checked exception for the API that can carry a string type code, drawn from the constants
 * declared here, besides a message and cause. None of the constructors sets the type, so it stays
 * null until setExceptionType is called after construction.
 */
package fr.fenberex.xper3API.utils;

public class Xper3Exception extends Exception {

	/**
	 * Each constant is a distinct type code to pass to setExceptionType; more codes are declared
	 * below the accessors.
	 */
	public static final String SDD_VALIDATION_EXCEPTION_TYPE = "sdd_validation";
	public static final String SDD_IMPORT_PARAMETER_EXCEPTION_TYPE = "sdd_import_wrong_parameter";
	public static final String SDD_IMPORT_EXCEPTION_TYPE = "sdd_import";
	public static final String SDD_IMPORT_CPU_LOAD_TYPE = "sdd_import_cpu_load_too_high";
	public static final String DUPLICATE_ENTRY_EXCEPTION_TYPE = "duplicate_entry";
	public static final String LOGICAL_OPERATOR_INVALID_TYPE = "logical_operator_invalid";
	public static final String NUMERICAL_OPERATOR_INVALID_TYPE = "numerical_operator_invalid";
	public static final String DUPLICATE_ELEMENT_TYPE = "duplicate_element";
	public static final String COPY_CALCULATED_DESCRIPTOR_EXCEPTION_TYPE = "calculated_descriptor_copy";
	public static final String MERGE_CALCULATED_EXCEPTION_TYPE = "merge_calculated_descriptor";
	public static final String MERGE_CATEGORICAL_AND_QUANTITATIVE_EXCEPTION_TYPE = "merge_categorical_and_quantitative_descriptor";
	public static final String UNAUTHORIZED_OWNERSHIP_TRANSFER_EXCEPTION_TYPE = "unauthorized_ownership_transfer";
	
	/**
	 * Null means no type was assigned, and getExceptionType returns it unchanged, so handlers must
	 * allow for null.
	 */
	private String exceptionType = null;

    public Xper3Exception() {
    }

    public Xper3Exception(String message) {
        super(message);
    }

    public Xper3Exception(Throwable cause) {
        super(cause);
    }

    public Xper3Exception(String message, Throwable cause) {
        super(message, cause);
    }

	public String getExceptionType() {
		return exceptionType;
	}

	/**
	 * Accepts any string, including null, with no check against the declared codes.
	 */
	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public static final String OUT_OF_NUMBER = "out_of_number";
	public static final String CSV_IMPORT_CPU_LOAD_TYPE="csv_import_cpu_load_too_high";

	public static final String DESCIPTOR_ALREADY_IN_GROUP = "descriptor_already_in_group";
}
