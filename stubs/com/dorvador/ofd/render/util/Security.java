// Stand-in for the missing OFD engine: adds signature entries with visible stamps.
package com.dorvador.ofd.render.util;

import com.dorvador.ofd.render.OFDocument;

public final class Security {
	private Security() {
	}

	/** Who signs: provider name, version and company, as SignedInfo/Provider records them. */
	public static class OES {
		private final String name, version, company;

		public OES(String name, String version, String company) {
			this.name = name;
			this.version = version;
			this.company = company;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public String getCompany() {
			return company;
		}
	}

	/** Where a stamp goes: 0-based page and the top-left corner in mm. */
	public static class Place {
		private final int page;
		private final float x, y;

		public Place(int page, float x, float y) {
			this.page = page;
			this.x = x;
			this.y = y;
		}

		public int getPage() {
			return page;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	/**
	 * Adds a signature with a stamp width x height mm at each place; save() writes it. The
	 * signed value records the digests of the signed files; no real cryptography is done.
	 * False when no place lies on a page of the document.
	 */
	public static boolean signature(OFDocument doc, OES oes, float width, float height, Place[] places) {
		return doc.addSignature(oes, width, height, places);
	}
}
