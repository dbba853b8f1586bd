/*
 * Stand-in for the Real floating-point library for MIDP that face computes with, which no registry
 * serves. It holds a double and hands the maths to java.lang.Math; text is written with
 * java.math.BigDecimal. Only the members face calls are here, written from those calls.
 */
package calc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Real {
	/** The significant digits a double holds; no text shows more. */
	private static final int DIGITS = 15;
	public static final Real ZERO = new Real();
	public static final Real PI = new Real(Double.toString(Math.PI));

	/** How toString(NumberFormat) writes a number. */
	public static class NumberFormat {
		/** 0 none, 1 FIX, 2 SCI, 3 ENG. */
		public int fse = 0;
		/** Significant digits for none, digits after the point for FIX, SCI and ENG. */
		public int precision = DIGITS;
		/** The most characters the text may take. */
		public int maxwidth = Integer.MAX_VALUE;
	}

	private double value;

	public Real() {
	}

	public Real(int i) {
		this.value = i;
	}

	public Real(String s) {
		this.assign(s);
	}

	public Real(Real r) {
		this.value = r.value;
	}

	public void assign(Real r) {
		this.value = r.value;
	}

	public void assign(int i) {
		this.value = i;
	}

	/** Decimal text with an optional exponent; any other text gives NaN. */
	public void assign(String s) {
		this.value = isDecimal(s) ? Double.parseDouble(s) : Double.NaN;
	}

	/** face reads decimal text only and passes radix 10. */
	public void assign(String s, int radix) {
		this.assign(s);
	}

	private static int skipDigits(String s, int i) {
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
		return i;
	}

	/** An optional '-', digits with at most one point, then an optional 'e' or 'E' exponent. */
	private static boolean isDecimal(String s) {
		int i = (s.startsWith("-")) ? 1 : 0;
		int start = i;
		i = skipDigits(s, i);
		int digits = i - start;
		if (i < s.length() && s.charAt(i) == '.') {
			start = ++i;
			i = skipDigits(s, i);
			digits += i - start;
		}
		if (digits == 0) return false;
		if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			i++;
			if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
			start = i;
			i = skipDigits(s, i);
			if (i == start) return false;
		}
		return i == s.length();
	}

	public void add(Real r) {
		this.value += r.value;
	}

	public void add(int i) {
		this.value += i;
	}

	public void sub(Real r) {
		this.value -= r.value;
	}

	public void sub(int i) {
		this.value -= i;
	}

	public void mul(Real r) {
		this.value *= r.value;
	}

	public void mul(int i) {
		this.value *= i;
	}

	public void div(Real r) {
		this.value /= r.value;
	}

	public void div(int i) {
		this.value /= i;
	}

	public boolean greaterThan(Real r) {
		return this.value > r.value;
	}

	public boolean greaterEqual(Real r) {
		return this.value >= r.value;
	}

	public boolean lessThan(Real r) {
		return this.value < r.value;
	}

	public boolean lessThan(int i) {
		return this.value < i;
	}

	public boolean equalTo(Real r) {
		return this.value == r.value;
	}

	public boolean equalTo(int i) {
		return this.value == i;
	}

	public boolean isZero() {
		return this.value == 0;
	}

	public boolean isNan() {
		return Double.isNaN(this.value);
	}

	public boolean isIntegral() {
		return !Double.isInfinite(this.value) && this.value == Math.floor(this.value);
	}

	public void trunc() {
		this.value = (this.value < 0) ? Math.ceil(this.value) : Math.floor(this.value);
	}

	public void abs() {
		this.value = Math.abs(this.value);
	}

	public void neg() {
		this.value = -this.value;
	}

	public void sqr() {
		this.value *= this.value;
	}

	public void sqrt() {
		this.value = Math.sqrt(this.value);
	}

	public void exp() {
		this.value = Math.exp(this.value);
	}

	public void exp10() {
		this.value = Math.pow(10, this.value);
	}

	public void ln() {
		this.value = Math.log(this.value);
	}

	public void log10() {
		this.value = Math.log10(this.value);
	}

	public void sin() {
		this.value = Math.sin(this.value);
	}

	public void cos() {
		this.value = Math.cos(this.value);
	}

	public void tan() {
		this.value = Math.tan(this.value);
	}

	public void asin() {
		this.value = Math.asin(this.value);
	}

	public void acos() {
		this.value = Math.acos(this.value);
	}

	public void atan() {
		this.value = Math.atan(this.value);
	}

	public void sinh() {
		this.value = Math.sinh(this.value);
	}

	public void cosh() {
		this.value = Math.cosh(this.value);
	}

	public void tanh() {
		this.value = Math.tanh(this.value);
	}

	public void asinh() {
		this.value = Math.log(this.value + Math.sqrt(this.value * this.value + 1));
	}

	public void acosh() {
		this.value = Math.log(this.value + Math.sqrt(this.value * this.value - 1));
	}

	public void atanh() {
		this.value = 0.5 * Math.log((1 + this.value) / (1 - this.value));
	}

	public void pow(Real r) {
		this.value = Math.pow(this.value, r.value);
	}

	/** The n-th root; an odd root of a negative number is negative. */
	public void nroot(Real n) {
		if ((this.value < 0) && n.isIntegral() && (Math.abs(n.value % 2) == 1)) {
			this.value = -Math.pow(-this.value, 1 / n.value);
		}
		else {
			this.value = Math.pow(this.value, 1 / n.value);
		}
	}

	/** n! of an integral n >= 0, else NaN. */
	public void fact() {
		if (!this.isIntegral() || (this.value < 0)) {
			this.value = Double.NaN;
			return;
		}
		double f = 1;
		for (double i = 2; (i <= this.value) && !Double.isInfinite(f); i++) f *= i;
		this.value = f;
	}

	public String toString() {
		return this.toString(new NumberFormat());
	}

	/**
	 * None: plain text with at most precision significant digits from 1e-5 up to below 1e15 and
	 * zero, SCI outside. FIX: precision digits after the point. SCI and ENG: d.ddd with precision
	 * digits after the point and 'e' and the exponent, a multiple of 3 for ENG. Trailing zeros are
	 * dropped but in FIX. Text longer than maxwidth falls back to SCI, cut to fit.
	 */
	public String toString(NumberFormat f) {
		if (Double.isNaN(this.value)) return "nan";
		if (Double.isInfinite(this.value)) return (this.value > 0) ? "inf" : "-inf";
		BigDecimal x = round(new BigDecimal(this.value), DIGITS);
		double a = Math.abs(this.value);
		String s;
		if (f.fse == 1) {
			s = x.setScale(Math.max(0, f.precision), RoundingMode.HALF_UP).toPlainString();
		}
		else if ((f.fse == 0) && ((a == 0) || ((a >= 1e-5) && (a < 1e15)))) {
			s = plain(round(x, f.precision));
		}
		else {
			s = sci(x, (f.fse == 0) ? f.precision - 1 : f.precision, f.fse == 3);
		}
		for (int d = f.precision; (s.length() > f.maxwidth) && (d >= 0); d--) s = sci(x, d, false);
		return s;
	}

	private static BigDecimal round(BigDecimal x, int digits) {
		return x.round(new MathContext(Math.max(1, Math.min(digits, DIGITS)), RoundingMode.HALF_UP));
	}

	private static String plain(BigDecimal x) {
		return x.stripTrailingZeros().toPlainString();
	}

	private static String sci(BigDecimal x, int after, boolean eng) {
		int d = Math.max(0, after);
		int step = eng ? 3 : 1;
		int shift = 0;
		if (x.signum() != 0) {
			int e = x.precision() - x.scale() - 1;
			shift = e - ((e % step) + step) % step;
		}
		BigDecimal m = x.movePointLeft(shift).setScale(d, RoundingMode.HALF_UP);
		// Rounding up may carry into one more digit before the point: 9.99 to 1 digit is 10.0.
		if (m.abs().compareTo(BigDecimal.TEN.pow(step)) >= 0) {
			shift += step;
			m = x.movePointLeft(shift).setScale(d, RoundingMode.HALF_UP);
		}
		return plain(m) + "e" + shift;
	}
}
