// Stand-in for the missing OFD engine: a path object (graph unit type 2).
package com.dorvador.ofd.render.model.gu;

import java.awt.Shape;

import com.dorvador.ofd.render.awt.Color;
import com.dorvador.ofd.render.model.OFDGraphUnit;

/** The shape's coordinates are relative to the boundary's top-left corner, in mm. */
public class OFDPath extends OFDGraphUnit {
	private Shape path;
	private Color fill;
	private Color stroke;

	public OFDPath() {
	}

	@Override
	public int getType() {
		return 2;
	}

	public void setPath(Shape path) {
		this.path = path;
	}

	public Shape getShape() {
		return path;
	}

	/** Fill colour, null for none. */
	public Color getFill() {
		return fill;
	}

	public void setFill(java.awt.Color fill) {
		this.fill = Color.of(fill);
	}

	/** Stroke colour, null for none. */
	public Color getStroke() {
		return stroke;
	}

	public void setStroke(java.awt.Color stroke) {
		this.stroke = Color.of(stroke);
	}
}
