// Stand-in for the missing OFD engine: an electronic signature value (SES_Signature), read from its DER bytes.
package com.dorvador.ofd.gmt.ses;

public class SES_Signature {
	private final TBS_Sign toSign;
	private final byte[] signature;

	public SES_Signature(TBS_Sign toSign, byte[] signature) {
		this.toSign = toSign;
		this.signature = signature;
	}

	/** The signed content. */
	public TBS_Sign getToSign() {
		return toSign;
	}

	/** The signature bits as stored. */
	public byte[] getSignature() {
		return signature;
	}
}
