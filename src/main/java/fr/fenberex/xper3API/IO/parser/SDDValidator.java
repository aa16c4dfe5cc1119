package fr.fenberex.xper3API.IO.parser;

import fr.fenberex.xper3API.utils.Xper3Exception;

import java.io.File;
import java.io.IOException;

import org.jdom2.input.SAXBuilder;

public class SDDValidator {

	/**
	 * this exception will be null unless an exception detected during
	 * validation will be assigned to an instance of Xper3Exception
	 */
	private Xper3Exception sddValidationException = null;

	/**
	 * @return the exception that caused the validation failure in the form of a
	 *         Xper3Exception, if any.
	 */
	public Xper3Exception getSDDValidationException() {
		return sddValidationException;
	}

	public void setSDDValidationException(Xper3Exception sDDValidationException) {
		this.sddValidationException = sDDValidationException;
	}

	/**
	 * validates the sdd file partly based on the factuality of whether the file
	 * is well formed xml. This method calls the building method of JDOM's xml
	 * document parser to find out whether an exception is thrown and to decide
	 * validation accordingly. Should that be not the case, an exception will be
	 * created locally and assigned to sddValidationException in case validation
	 * failed in order to return it when user requests such an exception
	 * 
	 * @param SDDFilePath
	 *            the file path of the SDD file to be validated
	 * @return true only if the specified SDD file is valid, otherwise false.
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public boolean validateSDD(String SDDFilePath) throws IOException {

		// Cleared first so that a failure from an earlier call is not reported after a later
		// success.
		sddValidationException = null;

		// The validating constructor plus the schema feature make the parse check the document
		// against its schema, not only its well-formedness.
		SAXBuilder builder = new SAXBuilder(true); // The constructor of this
		// class allows validation
		// against a schema. Needed
		// here.
		builder.setFeature("http://apache.org/xml/features/validation/schema", true);
		// External entities and external DTD loading are turned off for this parse.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		File sddFile = new File(SDDFilePath);
		try {
			// the document itself is not used; the call only triggers a
			// possible exception.
			builder.build(sddFile);
			return true;
		} catch (Exception e) {
			// Any failure, including a missing or unreadable file, ends here as false, with its
			// cause kept.
			sddValidationException = new Xper3Exception(e);
			sddValidationException.setExceptionType("sdd_validation");
			return false;
		}

	}

}
