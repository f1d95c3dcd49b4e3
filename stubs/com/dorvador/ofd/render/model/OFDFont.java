// Stand-in for the missing OFD engine: a font resource with the size of the text that uses it.
package com.dorvador.ofd.render.model;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public class OFDFont {
	private String name;
	private String family;
	private float size;
	private int weight = 400;
	private boolean italic;
	private boolean embed;

	public OFDFont() {
	}

	/** A copy of this font at another size (mm). */
	public OFDFont withSize(float size) {
		OFDFont f = new OFDFont();
		f.name = name;
		f.family = family;
		f.weight = weight;
		f.italic = italic;
		f.embed = embed;
		f.size = size;
		return f;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	/** Size in mm. */
	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isEmbed() {
		return embed;
	}

	public void setEmbed(boolean embed) {
		this.embed = embed;
	}

	/** The Java2D font of this font at the given size. */
	public Font toAwt(float size) {
		String fam = family != null && !family.isEmpty() ? family : name;
		int style = (weight >= 600 ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		return new Font(fam == null ? Font.SERIF : fam, style, 1).deriveFont(size);
	}

	/** Ascent as a fraction of the em, from the Java2D font metrics. */
	public float getAscent() {
		Font f = toAwt(100f);
		return f.getLineMetrics("M", new FontRenderContext(null, true, true)).getAscent() / 100f;
	}
}
