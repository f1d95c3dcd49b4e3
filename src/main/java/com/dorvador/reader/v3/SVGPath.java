/*
 * Converts SVG path text into a Path2D and copies the result into an ExtendedGeneralPath with the
 * same winding rule. parse hands the string and the path to a single-use Parser. Its run method
 * scans command letters, command reads their numbers through number and flag, and the drawing
 * helpers append segments while tracking the current point, the subpath start, the last control
 * point and a pending move. Errors surface as IllegalArgumentException built by error and are
 * caught in parse. Arcs are converted to cubic curves.
 */
package com.dorvador.reader.v3;

import com.dorvador.ofd.render.util.ExtendedGeneralPath;

import java.awt.geom.Path2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses SVG path data (M L H V C S Q T A Z, absolute and relative) into an engine path.
 */
public final class SVGPath {

    private static Logger log = LoggerFactory.getLogger(SVGPath.class);

    private SVGPath() {
    }

    /**
     * Parses the path data with the given winding rule. As SVG renders a path up to its first
     * error, data after an error is dropped. A move that no drawing command follows adds nothing,
     * so markers such as the "M0,0" that switches an eraser's pen (see Modifier's path field)
     * neither draw nor widen the bounds. Null or empty data gives an empty path.
     */
    public static ExtendedGeneralPath parse(String svgPathData, int windingRule) {
        Path2D.Double path = new Path2D.Double(windingRule);
        if (svgPathData != null) {
            try {
                new Parser(svgPathData, path).run();
            } catch (IllegalArgumentException e) {
                // Segments appended before the throw stay in path, because the exception only
                // stops the parser.
                log.debug("SVG path cut at error: {}", e.getMessage());
            }
        }
        ExtendedGeneralPath egp = new ExtendedGeneralPath(windingRule);
        egp.append(path, false);
        return egp;
    }

    private static class Parser {

        private final String s;
        private final Path2D.Double path;
        /**
         * Index of the next unread character; error messages report it.
         */
        private int pos;

        /** Current point and start of the current subpath. */
        private double cx, cy, sx, sy;
        /** Control point of the last curve, for S and T. */
        private double kx, ky;
        /** Upper-case letter of the last command run. */
        private char last;
        /** A move is pending until something is drawn from it. */
        private boolean pending = true;

        Parser(String s, Path2D.Double path) {
            this.s = s;
            this.path = path;
        }

        void run() {
            skip();
            while (pos < s.length()) {
                char cmd = s.charAt(pos);
                // Data must begin with a letter, so a leading number such as "10 M0 0" throws at
                // once and leaves the path empty.
                if (!Character.isLetter(cmd)) {
                    throw error("command expected");
                }
                pos++;
                char up = Character.toUpperCase(cmd);
                // Lower-case letters are relative, so their coordinates are offsets from the
                // current point.
                boolean rel = cmd != up;
                // Z takes no numbers, so it is handled here, outside the repeat loop, and never
                // reaches command.
                if (up == 'Z') {
                    close();
                    skip();
                    continue;
                }
                // A command repeats while numbers follow; pairs after a move are lines.
                boolean first = true;
                do {
                    // Example: "m1,1 2,2" is a relative move to (1,1), then a relative line to
                    // (3,3).
                    command(first || up != 'M' ? up : 'L', rel);
                    first = false;
                    skip();
                } while (pos < s.length() && isNumberStart(s.charAt(pos)));
            }
        }

        private void command(char up, boolean rel) {
            // The segment's origin is the current point for relative commands and (0,0) for
            // absolute ones.
            double ox = rel ? cx : 0, oy = rel ? cy : 0;
            double x1, y1, x2, y2, x, y;
            switch (up) {
                case 'M':
                    x = ox + number();
                    y = oy + number();
                    cx = sx = x;
                    cy = sy = y;
                    pending = true;
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    lineTo(x, y);
                    break;
                case 'H':
                    lineTo(ox + number(), cy);
                    break;
                case 'V':
                    lineTo(cx, oy + number());
                    break;
                case 'C':
                    x1 = ox + number();
                    y1 = oy + number();
                    x2 = ox + number();
                    y2 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    curveTo(x1, y1, x2, y2, x, y);
                    break;
                case 'S':
                    x2 = ox + number();
                    y2 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    // S reflects the previous C or S second control point about the current point;
                    // otherwise the first control point is the current point. Example: current
                    // point (10,10) and previous control point (8,6) give (12,14).
                    boolean smooth = last == 'C' || last == 'S';
                    curveTo(smooth ? 2 * cx - kx : cx, smooth ? 2 * cy - ky : cy, x2, y2, x, y);
                    break;
                case 'Q':
                    x1 = ox + number();
                    y1 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    quadTo(x1, y1, x, y);
                    break;
                case 'T':
                    x = ox + number();
                    y = oy + number();
                    // The same reflection for quadratics, using the single control point of a
                    // preceding Q or T.
                    boolean reflect = last == 'Q' || last == 'T';
                    quadTo(reflect ? 2 * cx - kx : cx, reflect ? 2 * cy - ky : cy, x, y);
                    break;
                case 'A':
                    // Radii and rotation are never offset by the relative origin; only the end
                    // point is.
                    double rx = number(), ry = number(), angle = number();
                    // Each flag is one '0' or '1' character with no separator needed, so "01"
                    // reads as large false and sweep true.
                    boolean large = flag(), sweep = flag();
                    x = ox + number();
                    y = oy + number();
                    arcTo(rx, ry, angle, large, sweep, x, y);
                    break;
                default:
                    throw error("unknown command " + up);
            }
            // Every command overwrites this, so S and T reflect only a curve that directly
            // precedes them.
            last = up;
        }

        private void start() {
            if (pending) {
                // The move is emitted only when something is drawn, so "M1 1 M5 5 L6 6" yields a
                // single move, to (5,5).
                path.moveTo(cx, cy);
                pending = false;
            }
        }

        private void lineTo(double x, double y) {
            start();
            path.lineTo(x, y);
            cx = x;
            cy = y;
        }

        private void curveTo(double x1, double y1, double x2, double y2, double x, double y) {
            start();
            path.curveTo(x1, y1, x2, y2, x, y);
            // The second control point is kept for a later S.
            kx = x2;
            ky = y2;
            cx = x;
            cy = y;
        }

        private void quadTo(double x1, double y1, double x, double y) {
            start();
            path.quadTo(x1, y1, x, y);
            kx = x1;
            ky = y1;
            cx = x;
            cy = y;
        }

        private void close() {
            // Z straight after a move or another Z draws nothing. The pen still returns to the
            // subpath start, and the next drawing emits a move there.
            if (!pending) {
                path.closePath();
            }
            cx = sx;
            cy = sy;
            pending = true;
            // Set here so that an S or T after Z does not reflect.
            last = 'Z';
        }

        /**
         * Elliptical arc from the current point, by the endpoint-to-centre conversion of the SVG
         * specification (appendix F.6), drawn as cubic curves of at most 90 degrees each.
         */
        private void arcTo(double rx, double ry, double angle, boolean large, boolean sweep, double x, double y) {
            // An arc ending at the current point adds no segment, not even the pending move.
            if (x == cx && y == cy) {
                return;
            }
            rx = Math.abs(rx);
            ry = Math.abs(ry);
            // A zero radius degenerates the arc into a straight line.
            if (rx == 0 || ry == 0) {
                lineTo(x, y);
                return;
            }
            double phi = Math.toRadians(angle % 360), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (cx - x) / 2, dy = (cy - y) / 2;
            // (x1, y1) is half the chord, rotated by -phi into the ellipse's axis frame.
            double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
            // Radii too small to reach the end point are scaled up.
            double lambda = (x1 * x1) / (rx * rx) + (y1 * y1) / (ry * ry);
            // Example: from (0,0) to (10,0) with rx = ry = 1 and angle 0, x1 is -5 and lambda is
            // 25, so both radii become 5 and the centre falls on the chord midpoint (5,0).
            if (lambda > 1) {
                double k = Math.sqrt(lambda);
                rx *= k;
                ry *= k;
            }
            double rx2 = rx * rx, ry2 = ry * ry;
            double num = rx2 * ry2 - rx2 * y1 * y1 - ry2 * x1 * x1;
            double den = rx2 * y1 * y1 + ry2 * x1 * x1;
            // max(0, …) stops rounding from producing a tiny negative and NaN. den is positive
            // because rx and ry are nonzero and (x1, y1) cannot be (0,0) once equal end points
            // have returned.
            double coef = Math.sqrt(Math.max(0, num / den));
            // The sign picks which of the two possible centres matches the requested large-arc and
            // sweep combination.
            if (large == sweep) {
                coef = -coef;
            }
            double ccx = coef * rx * y1 / ry, ccy = -coef * ry * x1 / rx;
            // The centre is rotated back by phi and shifted by the chord midpoint.
            double ex = cos * ccx - sin * ccy + (cx + x) / 2, ey = sin * ccx + cos * ccy + (cy + y) / 2;
            double ux = (x1 - ccx) / rx, uy = (y1 - ccy) / ry;
            double vx = (-x1 - ccx) / rx, vy = (-y1 - ccy) / ry;
            double theta = Math.atan2(uy, ux);
            // theta is the start angle, and delta is the signed angle from the start vector u to
            // the end vector v.
            double delta = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
            // A false sweep must turn negatively and a true one positively, so a full turn is
            // removed or added.
            if (!sweep && delta > 0) {
                delta -= 2 * Math.PI;
            } else if (sweep && delta < 0) {
                delta += 2 * Math.PI;
            }
            // Each segment spans at most 90 degrees. The 1e-9 keeps an exact quarter turn at one
            // segment rather than two, and delta = π gives n = 2.
            int n = Math.max(1, (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9));
            // 4/3·tan(step/4) is the cubic handle length on a unit circle; for a 90-degree step it
            // is about 0.552.
            double step = delta / n, t = 4.0 / 3.0 * Math.tan(step / 4);
            start();
            for (int i = 0; i < n; i++) {
                double a1 = theta + i * step, a2 = a1 + step;
                double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
                // Both control points and the end point lie on the unit circle, then they are
                // scaled by the radii, rotated by phi and moved to the centre.
                double[] p = {c1 - t * s1, s1 + t * c1, c2 + t * s2, s2 - t * c2, c2, s2};
                for (int j = 0; j < 6; j += 2) {
                    double u = p[j] * rx, v = p[j + 1] * ry;
                    p[j] = ex + cos * u - sin * v;
                    p[j + 1] = ey + sin * u + cos * v;
                }
                // The final end point is pinned to the exact target, so rounding leaves no gap
                // before the next segment.
                if (i == n - 1) {
                    p[4] = x;
                    p[5] = y;
                }
                path.curveTo(p[0], p[1], p[2], p[3], p[4], p[5]);
            }
            cx = x;
            cy = y;
        }

        private void skip() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
                pos++;
            }
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private static boolean isNumberStart(char c) {
            return isDigit(c) || c == '-' || c == '+' || c == '.';
        }

        private boolean flag() {
            skip();
            if (pos < s.length() && (s.charAt(pos) == '0' || s.charAt(pos) == '1')) {
                return s.charAt(pos++) == '1';
            }
            throw error("flag expected");
        }

        /**
         * Reads one number; "1.5.5" is 1.5 and .5, "1-2" is 1 and -2.
         */
        private double number() {
            skip();
            int begin = pos, n = s.length();
            if (pos < n && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                pos++;
            }
            int digits = 0;
            while (pos < n && isDigit(s.charAt(pos))) {
                pos++;
                digits++;
            }
            if (pos < n && s.charAt(pos) == '.') {
                pos++;
                while (pos < n && isDigit(s.charAt(pos))) {
                    pos++;
                    digits++;
                }
            }
            // A lone "+", "-", "." or "-." holds no digits. pos is reset so the error reports
            // where the number began.
            if (digits == 0) {
                pos = begin;
                throw error("number expected");
            }
            if (pos < n && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int mark = pos++;
                if (pos < n && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                    pos++;
                }
                int exp = pos;
                while (pos < n && isDigit(s.charAt(pos))) {
                    pos++;
                }
                // An 'e' without digits is not an exponent.
                if (pos == exp) {
                    // The 'e' is left unread, so the next token starts there.
                    pos = mark;
                }
            }
            // The substring holds only a sign, digits, a dot and a complete exponent, which
            // parseDouble accepts.
            return Double.parseDouble(s.substring(begin, pos));
        }

        private IllegalArgumentException error(String message) {
            // The exception is built, not thrown, so callers write "throw error(...)" and the
            // compiler sees that the branch ends.
            return new IllegalArgumentException(message + " at " + pos + " in \"" + s + "\"");
        }
    }
}
