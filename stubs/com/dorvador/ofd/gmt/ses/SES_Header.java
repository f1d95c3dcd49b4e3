// Stand-in for the missing OFD engine: the header of a seal (SES_Header).
package com.dorvador.ofd.gmt.ses;

public class SES_Header {
	private final String id;
	private final int version;
	private final String vid;

	public SES_Header(String id, int version, String vid) {
		this.id = id;
		this.version = version;
		this.vid = vid;
	}

	/** The format id ("ES"). */
	public String getId() {
		return id;
	}

	public int getVersion() {
		return version;
	}

	/** The vendor id. */
	public String getVid() {
		return vid;
	}
}
