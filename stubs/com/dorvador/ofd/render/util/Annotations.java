// Stand-in for the missing OFD engine: shortcuts to a page's annotations.
package com.dorvador.ofd.render.util;

import java.util.ArrayList;
import java.util.List;

import com.dorvador.ofd.render.OFDocument.OFDPage;
import com.dorvador.ofd.render.model.OFDAnnotation;

public final class Annotations {
	private Annotations() {
	}

	/** The page's annotations of a type code, -1 for all; the live objects. */
	public static List<OFDAnnotation> list(OFDPage page, int type) {
		List<OFDAnnotation> all = page.operator(OFDAnnotation.class).list();
		if (type == -1) {
			return all;
		}
		List<OFDAnnotation> list = new ArrayList<>();
		for (OFDAnnotation a : all) {
			if (a.getType() == type) {
				list.add(a);
			}
		}
		return list;
	}

	/** Removes the annotation with that id; false when there is none. */
	public static boolean delete(OFDPage page, String annotationId) {
		OFDAnnotation a = new OFDAnnotation();
		a.setId(annotationId);
		return page.operator(OFDAnnotation.class).delete(a);
	}
}
