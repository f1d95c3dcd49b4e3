// Stand-in for the missing OFD engine: the signed content of a signature (TBS_Sign).
package com.dorvador.ofd.gmt.ses;

public class TBS_Sign {
	private final int version;
	private final SESeal eseal;
	private final byte[] timeInfo;
	private final byte[] dataHash;
	private final String propertyInfo;
	private final String signatureAlgorithm;

	public TBS_Sign(int version, SESeal eseal, byte[] timeInfo, byte[] dataHash, String propertyInfo, String signatureAlgorithm) {
		this.version = version;
		this.eseal = eseal;
		this.timeInfo = timeInfo;
		this.dataHash = dataHash;
		this.propertyInfo = propertyInfo;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public int getVersion() {
		return version;
	}

	/** The seal inside the signed content; may be null. */
	public SESeal getEseal() {
		return eseal;
	}

	/** The signing time as its ASCII time text (yyyyMMddHHmmss[Z]); see SESHelper.fromBuffer. */
	public byte[] getTimeInfo() {
		return timeInfo;
	}

	public byte[] getDataHash() {
		return dataHash;
	}

	public String getPropertyInfo() {
		return propertyInfo;
	}

	/** The signature algorithm's OID in dotted form; may be null. */
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
}
