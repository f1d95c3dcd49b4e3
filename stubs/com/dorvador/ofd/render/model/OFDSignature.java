// Stand-in for the missing OFD engine: one signature of the document with its stamps.
package com.dorvador.ofd.render.model;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import com.dorvador.ofd.gmt.ses.SES_Signature;
import com.dorvador.ofd.gmt.ses.SESeal;
import com.dorvador.ofd.gmt.ses.util.SESHelper;

public class OFDSignature {

	/** A visible stamp of the signature. */
	public static class Stamp {
		private final int page;
		private final OFDRect boundary;

		public Stamp(int page, OFDRect boundary) {
			this.page = page;
			this.boundary = boundary;
		}

		/** 0-based page index. */
		public int getPage() {
			return page;
		}

		/** The stamp's area on the page, in mm. */
		public OFDRect getBoundary() {
			return boundary;
		}
	}

	private final long uid;
	private final String info;
	private final String method;
	private final String dateTime;
	private final String checkMethod;
	private final Map<String, String> references;
	private final List<Stamp> stamps;
	private final byte[] signedValue;
	private final byte[] sealData;

	/**
	 * references: each signed file (package path) with its recorded digest (base64) made by
	 * checkMethod. signedValue and sealData are the DER files; either may be null.
	 */
	public OFDSignature(long uid, String info, String method, String dateTime, String checkMethod, Map<String, String> references,
			List<Stamp> stamps, byte[] signedValue, byte[] sealData) {
		this.uid = uid;
		this.info = info;
		this.method = method;
		this.dateTime = dateTime;
		this.checkMethod = checkMethod;
		this.references = references;
		this.stamps = stamps;
		this.signedValue = signedValue;
		this.sealData = sealData;
	}

	/** The signature's ID in the package. */
	public long getUid() {
		return uid;
	}

	/** The parsed signed value; throws when it is missing or not DER. */
	public SES_Signature getValue() throws ParseException {
		if (signedValue == null) {
			throw new ParseException("The signature " + uid + " has no signed value", 0);
		}
		return SESHelper.parse(signedValue);
	}

	/** Provider of the signature, as its SignedInfo names it. */
	public String getInfo() {
		return info;
	}

	/** The seal file of the signature, or null when there is none or it cannot be read. */
	public SESeal getSeal() {
		if (sealData == null) {
			return null;
		}
		try {
			return SESHelper.parseSeal(sealData);
		} catch (ParseException e) {
			return null;
		}
	}

	public List<Stamp> getStamps() {
		return stamps;
	}

	public String getMethod() {
		return method;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getCheckMethod() {
		return checkMethod;
	}

	public Map<String, String> getReferences() {
		return references;
	}

	public byte[] getSignedValue() {
		return signedValue;
	}
}
