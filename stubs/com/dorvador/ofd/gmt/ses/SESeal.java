// Stand-in for the missing OFD engine: an electronic seal (SESeal).
package com.dorvador.ofd.gmt.ses;

public class SESeal {
	private final SES_SealInfo sealInfo;

	public SESeal(SES_SealInfo sealInfo) {
		this.sealInfo = sealInfo;
	}

	public SES_SealInfo getSealInfo() {
		return sealInfo;
	}
}
