package com.dorvador.reader.v3;

import com.dorvador.ofd.render.util.ExtendedGeneralPath;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Conversions between java.awt shapes and the engine's ExtendedGeneralPath, glyph outlines and SVG
 * path data.
 */
public final class AWT {

    /** Outlines are taken without a device transform, antialiased, with fractional metrics. */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private AWT() {
    }

    /**
     * Outline of the text set in the font, in the font's units, with the baseline at y = 0.
     */
    public static Shape shape(Font font, String text) {
        if (text == null || text.isEmpty()) {
            return new GeneralPath();
        }
        char[] chars = text.toCharArray();
        return font.layoutGlyphVector(FRC, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT).getOutline();
    }

    /**
     * Engine path with the segments and winding rule of the iterator.
     */
    public static ExtendedGeneralPath iterate(PathIterator it) {
        Path2D.Double path = new Path2D.Double(it.getWindingRule());
        path.append(it, false);
        return egp(path, it.getWindingRule());
    }

    /**
     * java.awt copy of an engine path, for stroking and Area operations.
     */
    public static GeneralPath transfer(ExtendedGeneralPath egp) {
        return new GeneralPath(egp);
    }

    /**
     * Engine copy of a java.awt path.
     */
    public static ExtendedGeneralPath transfer(GeneralPath gp) {
        return egp(gp, gp.getWindingRule());
    }

    private static ExtendedGeneralPath egp(Shape shape, int windingRule) {
        ExtendedGeneralPath egp = new ExtendedGeneralPath(windingRule);
        egp.append(shape, false);
        return egp;
    }

    /**
     * Scratch Graphics2D on a 1x1 image, for font metrics only. The caller disposes it.
     */
    public static Graphics2D g2d() {
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        return bi.createGraphics();
    }

    /**
     * SVG path data of the shape, e.g. "M0 0 L10 0 L10 5 Z", with at most three decimals. A null
     * shape gives "".
     */
    public static String toSVG(Shape shape) {
        if (shape == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        DecimalFormat format = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int n;
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    sb.append('M');
                    n = 2;
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append('L');
                    n = 2;
                    break;
                case PathIterator.SEG_QUADTO:
                    sb.append('Q');
                    n = 4;
                    break;
                case PathIterator.SEG_CUBICTO:
                    sb.append('C');
                    n = 6;
                    break;
                default:
                    sb.append('Z');
                    n = 0;
                    break;
            }
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                String v = format.format(c[i]);
                sb.append("-0".equals(v) ? "0" : v);
            }
            sb.append(' ');
        }
        return sb.toString().trim();
    }
}
