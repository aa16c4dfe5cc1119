package fr.fenberex.xper3API.IO.dumper;

import java.io.File;

import org.hibernate.SessionFactory;

/**
 * Writes a knowledge base as an SDD file (placeholder until the SDD export issue).
 */
public class SDDDumper {

	public File generateSDDFile(String outputFilePath, SessionFactory sessionFactory, String clientSessionId,
			Boolean exportCalculatedDescriptors) throws Exception {
		throw new UnsupportedOperationException("SDD export issue");
	}
}
