// Stand-in for the missing ralleza library: the legacy paged-document provider interface.
package ralleza.content;

import java.io.InputStream;

import ralleza.defs.DocInfo;
import ralleza.defs.ProviderInfo;

/** A document provider found through ServiceLoader. */
public interface IPagableResource {

	/** Facts about a document, or null when the provider does not know the id. */
	DocInfo getFileInfo(String docId);

	/** The document's bytes, or null when there are none. */
	InputStream getFileStream(String docId) throws Exception;

	/** A JSON object of booleans (read, copy, print, download, write) for the user. */
	String getDocAuthority(String docId, String userId, String argsJson) throws Exception;

	/** Describes the provider; may be null. */
	ProviderInfo getProviderInfo();
}
