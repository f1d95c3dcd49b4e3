// Stand-in for the missing OFD engine: a text object (graph unit type 3).
package com.dorvador.ofd.render.model.gu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorvador.ofd.render.awt.Color;
import com.dorvador.ofd.render.model.OFDFont;
import com.dorvador.ofd.render.model.OFDGraphUnit;

public class OFDText extends OFDGraphUnit implements Iterable<TextCode> {
	private OFDFont font;
	private Color fill;
	private Color stroke;
	private float hScale = 1f;
	private int row, column;
	private final List<TextCode> codes = new ArrayList<>();

	public OFDText() {
	}

	@Override
	public int getType() {
		return 3;
	}

	public OFDFont getFont() {
		return font;
	}

	public void setFont(OFDFont font) {
		this.font = font;
	}

	/** Text colour, null for none. */
	public Color getFill() {
		return fill;
	}

	public void setFill(java.awt.Color fill) {
		this.fill = Color.of(fill);
	}

	/** Outline colour, null for none. */
	public Color getStroke() {
		return stroke;
	}

	public void setStroke(java.awt.Color stroke) {
		this.stroke = Color.of(stroke);
	}

	public void addCode(TextCode code) {
		codes.add(code);
	}

	@Override
	public Iterator<TextCode> iterator() {
		return codes.iterator();
	}

	/** Horizontal scale, 1 for normal. */
	public float getHScale() {
		return hScale;
	}

	public void setHScale(float hScale) {
		this.hScale = hScale;
	}

	/** The text's line on its page, counted from 0. */
	public int getRow() {
		return row;
	}

	/** The text's place in its line, counted from 0. */
	public int getColumn() {
		return column;
	}

	public void setCoord(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public String getText() {
		StringBuilder sb = new StringBuilder(codes.size());
		for (TextCode c : codes) {
			sb.append(c.getC());
		}
		return sb.toString();
	}
}
