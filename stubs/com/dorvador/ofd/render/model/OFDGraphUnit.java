// Stand-in for the missing OFD engine: the base of the page's graphic objects.
package com.dorvador.ofd.render.model;

/**
 * Types: 1 image, 2 path, 3 text, 7 block. The boundary is in the parent's millimetres: page
 * coordinates, or relative to the annotation boundary inside an appearance.
 */
public abstract class OFDGraphUnit {
	private String id;
	private OFDRect boundary;
	private OFDMatrix matrix;
	private OFDLine line;
	private OFDAction action;

	public abstract int getType();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public OFDRect getBoundary() {
		return boundary;
	}

	public void setBoundary(OFDRect boundary) {
		this.boundary = boundary;
	}

	public OFDMatrix getMatrix() {
		return matrix;
	}

	public void setMatrix(OFDMatrix matrix) {
		this.matrix = matrix;
	}

	public OFDLine getLine() {
		return line;
	}

	public void setLine(OFDLine line) {
		this.line = line;
	}

	public OFDAction getAction() {
		return action;
	}

	public void setAction(OFDAction action) {
		this.action = action;
	}
}
