// Stand-in for the missing OFD engine: the engine's colour, the same as java.awt.Color.
package com.dorvador.ofd.render.awt;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/** Gson reads and writes it as "#rrggbbaa" text (also "#rrggbb" or an array r, g, b[, a]). */
@JsonAdapter(Color.Adapter.class)
public class Color extends java.awt.Color {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the three int-based constructors are declared here; java.awt.Color also has single-int,
	 * float and ColorSpace constructors, which this stub lacks.
	 */
	public Color(int r, int g, int b, int a) {
		super(r, g, b, a);
	}

	public Color(int r, int g, int b) {
		super(r, g, b);
	}

	public Color(int argb, boolean hasAlpha) {
		super(argb, hasAlpha);
	}

	/** The engine colour of c, or null. */
	public static Color of(java.awt.Color c) {
		if (c == null || c instanceof Color) {
			return (Color) c;
		}
		return new Color(c.getRGB(), true);
	}

	static class Adapter extends TypeAdapter<Color> {
		@Override
		public void write(JsonWriter out, Color c) throws IOException {
			if (c == null) {
				out.nullValue();
			} else {
				out.value(String.format("#%02x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
			}
		}

		@Override
		public Color read(JsonReader in) throws IOException {
			JsonToken t = in.peek();
			if (t == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			if (t == JsonToken.BEGIN_ARRAY) {
				int[] v = {0, 0, 0, 255};
				in.beginArray();
				for (int i = 0; in.hasNext(); i++) {
					int n = in.nextInt();
					if (i < 4) {
						v[i] = n;
					}
				}
				in.endArray();
				return new Color(v[0], v[1], v[2], v[3]);
			}
			String s = in.nextString().trim();
			if (s.startsWith("#")) {
				s = s.substring(1);
			}
			try {
				long v = Long.parseLong(s, 16);
				if (s.length() == 8) {
					return new Color((int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF, (int) v & 0xFF);
				}
				if (s.length() == 6) {
					return new Color((int) v, false);
				}
			} catch (NumberFormatException e) {
				// reported below
			}
			throw new IOException("Not a colour: " + s);
		}
	}
}
