// Stand-in for the missing OFD engine: the properties of a seal (SES_ESPropertyInfo).
package com.dorvador.ofd.gmt.ses;

import java.util.Date;

public class SES_ESPropertyInfo {
	private final int type;
	private final String name;
	private final Date createDate, validStart, validEnd;

	public SES_ESPropertyInfo(int type, String name, Date createDate, Date validStart, Date validEnd) {
		this.type = type;
		this.name = name;
		this.createDate = createDate;
		this.validStart = validStart;
		this.validEnd = validEnd;
	}

	/** Seal type. */
	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public Date getValidStart() {
		return validStart;
	}

	public Date getValidEnd() {
		return validEnd;
	}
}
