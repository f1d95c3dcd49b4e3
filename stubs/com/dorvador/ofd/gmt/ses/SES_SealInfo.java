// Stand-in for the missing OFD engine: the content of a seal (SES_SealInfo).
package com.dorvador.ofd.gmt.ses;

public class SES_SealInfo {
	private final SES_Header header;
	private final String esID;
	private final SES_ESPropertyInfo property;
	private final SES_ESPictrueInfo picture;

	public SES_SealInfo(SES_Header header, String esID, SES_ESPropertyInfo property, SES_ESPictrueInfo picture) {
		this.header = header;
		this.esID = esID;
		this.property = property;
		this.picture = picture;
	}

	public SES_Header getHeader() {
		return header;
	}

	public String getEsID() {
		return esID;
	}

	public SES_ESPropertyInfo getProperty() {
		return property;
	}

	/** The seal picture; may be null. */
	public SES_ESPictrueInfo getPicture() {
		return picture;
	}
}
