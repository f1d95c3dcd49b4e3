// Stand-in for the missing OFD engine: reads and writes the DER form of seals and signatures
// (GM/T 0031 layout, read tolerantly by position and tag; no cryptography).
package com.dorvador.ofd.gmt.ses.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.dorvador.ofd.gmt.ses.SES_ESPictrueInfo;
import com.dorvador.ofd.gmt.ses.SES_ESPropertyInfo;
import com.dorvador.ofd.gmt.ses.SES_Header;
import com.dorvador.ofd.gmt.ses.SES_SealInfo;
import com.dorvador.ofd.gmt.ses.SES_Signature;
import com.dorvador.ofd.gmt.ses.SESeal;
import com.dorvador.ofd.gmt.ses.TBS_Sign;

public final class SESHelper {
	private static final int INTEGER = 0x02, BIT_STRING = 0x03, OCTET_STRING = 0x04, OID = 0x06, UTF8 = 0x0C,
			SEQUENCE = 0x30, PRINTABLE = 0x13, IA5 = 0x16, UTC_TIME = 0x17, GENERALIZED_TIME = 0x18;

	private SESHelper() {
	}

	/** The time text of a time buffer ("20240102030405Z") as "2024-01-02 03:04:05". */
	public static String fromBuffer(byte[] time) {
		if (time == null) {
			return null;
		}
		String s = new String(time, StandardCharsets.US_ASCII);
		Date d = parseTime(s);
		if (d == null) {
			return s;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** The time text of a date, UTC, as GeneralizedTime writes it. */
	public static byte[] toBuffer(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date).getBytes(StandardCharsets.US_ASCII);
	}

	private static Date parseTime(String s) {
		String t = s.trim();
		boolean utc = t.endsWith("Z");
		if (utc) {
			t = t.substring(0, t.length() - 1);
		}
		int dot = t.indexOf('.');
		if (dot > 0) {
			t = t.substring(0, dot);
		}
		String pattern = t.length() == 12 ? "yyMMddHHmmss" : t.length() == 14 ? "yyyyMMddHHmmss" : null;
		if (pattern == null || !t.chars().allMatch(Character::isDigit)) {
			return null;
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(t);
		} catch (ParseException e) {
			return null;
		}
	}

	/* ------------------------------ reading ------------------------------ */

	/** One DER element. */
	private static final class Node {
		final int tag;
		final byte[] value;
		final List<Node> children = new ArrayList<>();

		Node(int tag, byte[] value) {
			this.tag = tag;
			this.value = value;
		}

		Node first(int tag, int from) {
			for (int i = from; i < children.size(); i++) {
				if (children.get(i).tag == tag) {
					return children.get(i);
				}
			}
			return null;
		}

		List<Node> all(int... tags) {
			List<Node> list = new ArrayList<>();
			for (Node n : children) {
				for (int t : tags) {
					if (n.tag == t) {
						list.add(n);
					}
				}
			}
			return list;
		}
	}

	private static Node read(byte[] b, int[] pos, int end) throws ParseException {
		if (pos[0] + 2 > end) {
			throw new ParseException("DER data ends early", pos[0]);
		}
		int tag = b[pos[0]++] & 0xFF;
		int len = b[pos[0]++] & 0xFF;
		if (len > 0x80) {
			int n = len & 0x7F;
			if (n > 4 || pos[0] + n > end) {
				throw new ParseException("Bad DER length", pos[0]);
			}
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (b[pos[0]++] & 0xFF);
			}
		} else if (len == 0x80) {
			throw new ParseException("Indefinite DER length", pos[0]);
		}
		if (len < 0 || pos[0] + len > end) {
			throw new ParseException("DER length beyond data", pos[0]);
		}
		byte[] v = new byte[len];
		System.arraycopy(b, pos[0], v, 0, len);
		Node node = new Node(tag, v);
		if ((tag & 0x20) != 0) {
			int[] p = {pos[0]};
			int e = pos[0] + len;
			while (p[0] < e) {
				node.children.add(read(b, p, e));
			}
		}
		pos[0] += len;
		return node;
	}

	private static Node root(byte[] der) throws ParseException {
		if (der == null || der.length == 0) {
			throw new ParseException("No DER data", 0);
		}
		Node n = read(der, new int[] {0}, der.length);
		if (n.tag != SEQUENCE) {
			throw new ParseException("Not a DER sequence", 0);
		}
		return n;
	}

	private static int intOf(Node n) {
		if (n == null) {
			return 0;
		}
		int v = 0;
		for (byte x : n.value) {
			v = (v << 8) | (x & 0xFF);
		}
		return v;
	}

	private static String text(Node n) {
		return n == null ? null : new String(n.value, n.tag == UTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	private static byte[] bits(Node n) {
		if (n == null) {
			return null;
		}
		if (n.tag != BIT_STRING || n.value.length == 0) {
			return n.value;
		}
		byte[] v = new byte[n.value.length - 1];
		System.arraycopy(n.value, 1, v, 0, v.length);
		return v;
	}

	private static String oid(Node n) {
		if (n == null || n.value.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		long v = 0;
		boolean first = true;
		for (byte x : n.value) {
			v = (v << 7) | (x & 0x7F);
			if ((x & 0x80) == 0) {
				if (first) {
					int a = (int) Math.min(v / 40, 2);
					sb.append(a).append('.').append(v - a * 40L);
					first = false;
				} else {
					sb.append('.').append(v);
				}
				v = 0;
			}
		}
		return sb.toString();
	}

	/** Reads a DER SES_Signature: toSign (version, seal, time, hash, property, algorithm), signature. */
	public static SES_Signature parse(byte[] der) throws ParseException {
		Node sig = root(der);
		Node tbs = sig.first(SEQUENCE, 0);
		if (tbs == null) {
			throw new ParseException("No TBS_Sign in the signature", 0);
		}
		Node sealNode = tbs.first(SEQUENCE, 0);
		SESeal seal = sealNode == null ? null : seal(sealNode);
		Node time = tbs.first(GENERALIZED_TIME, 0);
		if (time == null) {
			time = tbs.first(UTC_TIME, 0);
		}
		List<Node> bitStrings = tbs.all(BIT_STRING);
		if (time == null && !bitStrings.isEmpty()) {
			time = bitStrings.remove(0);
		}
		Node alg = tbs.first(OID, 0);
		if (alg == null) {
			alg = sig.first(OID, 0);
		}
		List<Node> strings = tbs.all(IA5, UTF8, PRINTABLE);
		TBS_Sign toSign = new TBS_Sign(intOf(tbs.first(INTEGER, 0)), seal, time == null ? null : (time.tag == BIT_STRING ? bits(time) : time.value),
				bitStrings.isEmpty() ? null : bits(bitStrings.get(0)), strings.isEmpty() ? null : text(strings.get(0)), oid(alg));
		return new SES_Signature(toSign, bits(sig.first(BIT_STRING, 0)));
	}

	/** Reads a DER SESeal, such as a seal file of the package. */
	public static SESeal parseSeal(byte[] der) throws ParseException {
		return seal(root(der));
	}

	private static SESeal seal(Node seal) throws ParseException {
		Node info = seal.first(SEQUENCE, 0);
		if (info == null) {
			throw new ParseException("No SES_SealInfo in the seal", 0);
		}
		List<Node> parts = info.all(SEQUENCE);
		SES_Header header = null;
		SES_ESPropertyInfo property = null;
		SES_ESPictrueInfo picture = null;
		if (parts.size() > 0) {
			Node h = parts.get(0);
			List<Node> s = h.all(IA5, UTF8, PRINTABLE);
			header = new SES_Header(s.isEmpty() ? null : text(s.get(0)), intOf(h.first(INTEGER, 0)), s.size() < 2 ? null : text(s.get(s.size() - 1)));
		}
		if (parts.size() > 1) {
			Node p = parts.get(1);
			List<Node> s = p.all(UTF8, IA5, PRINTABLE);
			List<Node> times = p.all(GENERALIZED_TIME, UTC_TIME);
			Date[] d = new Date[3];
			for (int i = 0; i < 3 && i < times.size(); i++) {
				d[i] = parseTime(new String(times.get(i).value, StandardCharsets.US_ASCII));
			}
			property = new SES_ESPropertyInfo(intOf(p.first(INTEGER, 0)), s.isEmpty() ? null : text(s.get(0)), d[0], d[1], d[2]);
		}
		if (parts.size() > 2) {
			Node p = parts.get(2);
			List<Node> s = p.all(IA5, UTF8, PRINTABLE);
			List<Node> ints = p.all(INTEGER);
			Node data = p.first(OCTET_STRING, 0);
			picture = new SES_ESPictrueInfo(s.isEmpty() ? null : text(s.get(0)), data == null ? null : data.value,
					ints.size() > 0 ? intOf(ints.get(0)) : 0, ints.size() > 1 ? intOf(ints.get(1)) : 0);
		}
		Node esId = info.first(IA5, 0);
		return new SESeal(new SES_SealInfo(header, esId == null ? null : text(esId), property, picture));
	}

	/* ------------------------------ writing ------------------------------ */

	private static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			content.write(p, 0, p.length);
		}
		int len = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write((len >> (8 * i)) & 0xFF);
			}
		}
		byte[] c = content.toByteArray();
		out.write(c, 0, c.length);
		return out.toByteArray();
	}

	private static byte[] integer(int v) {
		return tlv(INTEGER, java.math.BigInteger.valueOf(v).toByteArray());
	}

	private static byte[] string(int tag, String s) {
		return tlv(tag, (s == null ? "" : s).getBytes(tag == UTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
	}

	private static byte[] bitString(byte[] b) {
		byte[] v = new byte[(b == null ? 0 : b.length) + 1];
		if (b != null) {
			System.arraycopy(b, 0, v, 1, b.length);
		}
		return tlv(BIT_STRING, v);
	}

	private static byte[] time(Date d) {
		return d == null ? new byte[0] : tlv(GENERALIZED_TIME, toBuffer(d));
	}

	private static byte[] oidBytes(String dotted) {
		String[] p = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] arcs = new long[p.length - 1];
		arcs[0] = Long.parseLong(p[0]) * 40 + Long.parseLong(p[1]);
		for (int i = 2; i < p.length; i++) {
			arcs[i - 1] = Long.parseLong(p[i]);
		}
		for (long a : arcs) {
			int n = 1;
			while ((a >> (7 * n)) != 0) {
				n++;
			}
			for (int i = n - 1; i >= 0; i--) {
				out.write((int) ((a >> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
			}
		}
		return tlv(OID, out.toByteArray());
	}

	private static byte[] seal(SESeal seal) {
		if (seal == null || seal.getSealInfo() == null) {
			return new byte[0];
		}
		SES_SealInfo i = seal.getSealInfo();
		SES_Header h = i.getHeader();
		byte[] header = h == null ? new byte[0] : tlv(SEQUENCE, string(IA5, h.getId()), integer(h.getVersion()), string(IA5, h.getVid()));
		SES_ESPropertyInfo p = i.getProperty();
		byte[] prop = p == null ? new byte[0] : tlv(SEQUENCE, integer(p.getType()), string(UTF8, p.getName()), tlv(SEQUENCE),
				time(p.getCreateDate()), time(p.getValidStart()), time(p.getValidEnd()));
		SES_ESPictrueInfo c = i.getPicture();
		byte[] pic = c == null ? new byte[0] : tlv(SEQUENCE, string(IA5, c.getType()), tlv(OCTET_STRING, c.getData() == null ? new byte[0] : c.getData()),
				integer(c.getWidth()), integer(c.getHeight()));
		return tlv(SEQUENCE, tlv(SEQUENCE, header, string(IA5, i.getEsID()), prop, pic));
	}

	/** The DER bytes of a seal, in the layout parseSeal reads. */
	public static byte[] encodeSeal(SESeal seal) {
		return seal(seal);
	}

	/** The DER bytes of a signature, in the layout parse reads. */
	public static byte[] encode(SES_Signature s) {
		TBS_Sign t = s.getToSign();
		byte[] seal = seal(t.getEseal());
		byte[] tbs = tlv(SEQUENCE, integer(t.getVersion()), seal,
				t.getTimeInfo() == null ? new byte[0] : tlv(GENERALIZED_TIME, t.getTimeInfo()),
				bitString(t.getDataHash()), string(IA5, t.getPropertyInfo()),
				t.getSignatureAlgorithm() == null ? new byte[0] : oidBytes(t.getSignatureAlgorithm()));
		return tlv(SEQUENCE, tbs, bitString(s.getSignature()));
	}
}
