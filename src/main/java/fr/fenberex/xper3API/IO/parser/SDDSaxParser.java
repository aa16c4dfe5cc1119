package fr.fenberex.xper3API.IO.parser;

import fr.fenberex.xper3API.model.Dataset;

/**
 * Parses an SDD file into a Dataset (placeholder until the SDD import issue).
 */
public class SDDSaxParser {

	public SDDSaxParser(String sddPath) throws Exception {
		throw new UnsupportedOperationException("SDD import issue");
	}

	public Dataset getDataset() {
		throw new UnsupportedOperationException("SDD import issue");
	}
}
