// Stand-in for the missing ralleza library: facts about one document of a provider.
package ralleza.defs;

import java.util.Date;

public class DocInfo {
	private String docId;
	private String docName;
	private long fileSize;
	private Date lastModify;

	public DocInfo() {
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	/** Size in bytes. */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/** Last change; its time is the document's version. May be null. */
	public Date getLastModify() {
		return lastModify;
	}

	public void setLastModify(Date lastModify) {
		this.lastModify = lastModify;
	}
}
