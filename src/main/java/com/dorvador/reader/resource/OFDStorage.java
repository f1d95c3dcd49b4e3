package com.dorvador.reader.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A provider that stores edited documents as new versions.
 */
public interface OFDStorage {

	/** A new version for the document, greater than current. */
	long next(String id, long current);

	/** Stores the document under version, with the data of the edit. */
	boolean save(String id, long version, InputStream ofd, Map<String, ?> data) throws IOException;
}
