// Stand-in for the missing OFD engine: one annotation of a page.
package com.dorvador.ofd.render.model;

import java.util.Map;

/**
 * Type codes: 1 Link, 2 Path, 3 Highlight, 4 FreeText, 5 Watermark, 6 Stamp, 7 StrikeOut, 0 other.
 * The boundary is in page mm; the appearance's units are placed relative to it, or in page
 * coordinates when the boundary is null.
 */
public class OFDAnnotation {
	private static final String[] NAMES = {"Unknown", "Link", "Path", "Highlight", "FreeText", "Watermark", "Stamp", "StrikeOut"};

	private String id;
	private int type;
	private String subtype;
	private String creator;
	private String lastModDate;
	private Map<String, String> parameter;
	private OFDRect boundary;
	private OFDGraphUnit appearance;
	private Boolean readonly;
	private String remark;

	public OFDAnnotation() {
	}

	/** The OFD Type name of a code. */
	public static String typeName(int type) {
		return type > 0 && type < NAMES.length ? NAMES[type] : NAMES[0];
	}

	/** The code of an OFD Type name (case ignored), 0 when unknown. */
	public static int typeCode(String name) {
		for (int i = 1; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return 0;
	}

	/** Copies every member that other sets (non-null, type not 0) into this one; not the id. */
	public void update(OFDAnnotation other) {
		if (other.type != 0) {
			type = other.type;
		}
		if (other.subtype != null) {
			subtype = other.subtype;
		}
		if (other.creator != null) {
			creator = other.creator;
		}
		if (other.lastModDate != null) {
			lastModDate = other.lastModDate;
		}
		if (other.parameter != null) {
			parameter = other.parameter;
		}
		if (other.boundary != null) {
			boundary = other.boundary;
		}
		if (other.appearance != null) {
			appearance = other.appearance;
		}
		if (other.readonly != null) {
			readonly = other.readonly;
		}
		if (other.remark != null) {
			remark = other.remark;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getLastModDate() {
		return lastModDate;
	}

	public void setLastModDate(String lastModDate) {
		this.lastModDate = lastModDate;
	}

	public Map<String, String> getParameter() {
		return parameter;
	}

	public void setParameter(Map<String, String> parameter) {
		this.parameter = parameter;
	}

	public OFDRect getBoundary() {
		return boundary;
	}

	public void setBoundary(OFDRect boundary) {
		this.boundary = boundary;
	}

	public OFDGraphUnit getAppearance() {
		return appearance;
	}

	public void setAppearance(OFDGraphUnit appearance) {
		this.appearance = appearance;
	}

	public boolean isReadonly() {
		return readonly != null && readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	/** Whether setReadonly was called (or the file said so). */
	public boolean hasReadonly() {
		return readonly != null;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
