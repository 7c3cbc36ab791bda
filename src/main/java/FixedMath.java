/**
 * Fixed-point arithmetic on long values with 24 fraction bits. ONE is 1 << 24, and a value x
 * stands for x / 16777216.
 */
public abstract class FixedMath {

	private static int lfraction_bits = 24;
	private static int decimal_digits = 8;

	public static long ONE;
	private static long lfraction_mask = 16777215L;
	private static long lprecision_divisor = 100000000L;
	private static long lmask_adjust_val = 0L;
	private static long PI_VALUE;

	// Initialized parts of sine table with the following values
	private static long[] sine_table_init;

	public static long PI;

	///////////////////////////////////////////////////////////////////
	// INSTANCE VARS

	private static long[] sine_table;
	private static int tableBits = 5;

	// The following constants are converted to fixed precision at startup
	public static final long TWO_PI; 		// 2*Math.PI
	public static final long HALF_PI; //Math.PI/2
	public static final long PI_OVER_4; //Math.PI/4
	public static final long PI_OVER_8; //Math.PI/8
	public static final long PI_OVER_16; //Math.PI/16
	public static final long PI_OVER_64; //Math.PI/64
	public static final long PI_LITERAL;

	static {
		// The field initializers above run first, in textual order, so mul and div already see
		// lfraction_bits and lfraction_mask here. PI must be set before the constants derived from
		// it.
		ONE = 16777216L;
		// PI scaled by ONE: 3.14159265 * 16777216 is about 52707178.9, truncated.
		PI_VALUE = 52707178L;
		sine_table_init = new long[] { ONE, 45605201L, 123967790L, 336979391L, 916004956L };
		PI = PI_VALUE;
		TWO_PI = mul(PI, fromInt(2));
		HALF_PI = div(PI, fromInt(2));
		PI_OVER_4 = div(PI, fromInt(4));
		PI_OVER_8 = div(PI, fromInt(8));
		PI_OVER_16 = div(PI, fromInt(16));
		PI_OVER_64 = div(PI, fromInt(64));
		parseFixed("0.01745329");
		parseFixed("57.2957795");
		parseFixed("0.01");
		parseFixed("100");
		PI_LITERAL = parseFixed("3.14159265");
	}

	///////////////////////////////////////////////////////////////////
	// PUBLIC STATICS

	/** Fills the sine lookup table with one entry per 1/32 radian up to 2*PI. */
	public static final void initSinTable() {
		// This is TWO_PI << tableBits, 2*PI*32, about 201.06, which rounds
		// to 201 entries, plus one more for TWO_PI itself.
		int tableSize = ((int) roundToInt(TWO_PI << tableBits));
		long deltaAngle = ONE >> tableBits;
		sine_table = new long[tableSize + 1];
		for (int i = 0; i < tableSize; i++) {
			sine_table[i] = sinPoly(deltaAngle * i);
		}
		sine_table[tableSize] = sinPoly(TWO_PI);
	}

	/**
	 * Approximates sine with an odd polynomial after folding the angle into
	 * [-90, 90] degrees.
	 */
	public static final long sinPoly(long value) {
		// Converts radians to degrees so the folding below can use whole-degree constants.
		value = mul(value, div(fromInt(180), PI));
		value %= fromInt(360);
		if (value < 0) {
			value = fromInt(360) + value; //Readjust to positive values
		}
		// If angle in range (90, 270), reflect around 90 deg. line
		if ((value >= fromInt(90)) && (value < fromInt(270))) { // in quadrant 2 or 3
			value = fromInt(180) - value;
		} else if ((value >= fromInt(270)) && (value < fromInt(360))) { // quadrant 4
			value = -(fromInt(360) - value);
		}
		// Dividing by the plain int 90 maps [-90, 90] degrees to [-1, 1] in fixed point.
		value = value / 90;
		long value2 = mul(value, value);
		// Horner form of an odd polynomial in value. lmask_adjust_val is 0, so the coefficients
		// are used unshifted.
		return mul(mul(mul(mul((-73190L) >> (int) lmask_adjust_val, value2) + (1333581L >> (int) lmask_adjust_val), value2)
				- (10836755L >> (int) lmask_adjust_val), value2) + (26353564 >> (int) lmask_adjust_val), value);
	}

	public static final long roundToInt(long num) {
		long value = roundTo(num, 0);
		// Division truncates toward zero; a shift would floor a negative value one further.
		return value / ONE;
	}

	public static final long fromInt(long value) {
		return value << lfraction_bits;
	}

	/**
	 * Answers num moved by half a unit of the given decimal place, away from
	 * zero, so that a following truncation rounds it.
	 */
	public static final long roundTo(long num, int places) {
		// With places p the adjustment is 5 / 10^(p+1): places 0 adds 0.5, and places 2 adds
		// 0.005.
		long rounding = 10;
		for (int i = 0; i < places; i++) {
			rounding = rounding * 10;
		}
		// Round up or down depending on the sign of num
		long adjust = div(fromInt(5), fromInt(rounding));
		if (num < 0) {
			adjust = -adjust;
		}
		return num + adjust;
	}

	public static final long mul(long l1, long l2) {
		boolean is_negative = false;
		int fbits = lfraction_bits;
		long fmask = lfraction_mask;
		// Optimize if one is int
		if ((l1 & fmask) == 0L) {
			// A zero fraction means an integer operand, so its plain value multiplies the other
			// with no rescaling.
			return (l1 >> fbits) * l2;
		} else if ((l2 & fmask) == 0L) {
			return l1 * (l2 >> fbits);
		}
		if ((l1 < 0 && l2 > 0) || (l1 > 0 && l2 < 0)) {
			is_negative = true;
		}
		if (l1 < 0) {
			l1 = -l1;
		}
		if (l2 < 0) {
			l2 = -l2;
		}
		// Shifts both operands right, giving up fraction bits, until the larger is below 2^(63 -
		// fbits). The final left shift restores 24 fraction bits.
		while (max(l1, l2) >= (1L << (63 - fbits))) {
			l1 = l1 >> 1;
			l2 = l2 >> 1;
			fbits--;
			fmask = fmask >> 1;
		}
		// Splits each operand into integer and fraction parts so that no partial product carries
		// more than 2*fbits fraction bits before the shift.
		long result = (((l1 >> fbits) * (l2 >> fbits) << fbits) +
				(((l1 & fmask) * (l2 & fmask) >> fbits) +
						((l1 & ~fmask) * (l2 & fmask) >> fbits)) +
				((l1 & fmask) * (l2 & ~fmask) >> fbits)) << (lfraction_bits - fbits);
		// A negative magnitude means the product wrapped past Long.MAX_VALUE.
		if (result < 0) {
			throw new ArithmeticException("Overflow");
		}
		return is_negative ? -result : result;
	}

	public static final long max(long l1, long l2) {
		return l1 >= l2 ? l1 : l2;
	}

	public static final long div(long l1, long l2) {
		boolean is_negative = false;
		int fbits = lfraction_bits;
		if (l2 == ONE) {
			return l1;
		} else if ((l2 & lfraction_mask) == 0L) {
			// An integer divisor is handled by plain long division. A zero divisor lands here and
			// throws ArithmeticException.
			return l1 / (l2 >> fbits);
		}
		if ((l1 < 0 && l2 > 0) || (l1 > 0 && l2 < 0)) {
			is_negative = true;
		}
		if (l1 < 0) {
			l1 = -l1;
		}
		if (l2 < 0) {
			l2 = -l2;
		}
		// Shifting both operands keeps their ratio while making room for l1 << fbits within 63
		// bits.
		while (max(l1, l2) >= (1L << (63 - fbits))) {
			l1 = l1 >> 1;
			l2 = l2 >> 1;
			fbits--;
		}
		// Example: ONE / (ONE / 2) is (2^24 << 24) / 2^23 = 2^25, which is 2 in fixed point.
		long result = ((l1 << fbits) / l2) << (lfraction_bits - fbits);
		return is_negative ? -result : result;
	}

	public static final long abs(long value) {
		return value < 0 ? -value : value;
	}

	/** Answers the square root of value using the given number of Newton steps. */
	public static final long sqrtIterative(long value, int iterations) {
		if (value < 0) {
			throw new ArithmeticException("Bad Input");
		}
		if (value == 0) {
			return 0;
		}
		// Newton's start guess is (value + 1) / 2. Each step averages result and value / result.
		long result = (value + ONE) >> 1;
		for (int i = 0; i < iterations; i++) {
			result = (result + div(value, result)) >> 1;
		}
		if (result < 0) {
			throw new ArithmeticException("Overflow");
		}
		return result;
	}

	/** Answers the square root of the specified number. */
	public static final long sqrt(long value) {
		// lfraction_bits doubles as the Newton step count.
		return sqrtIterative(value, lfraction_bits);
	}

	/**
	 * Answers the sine of the specified angle. The angle is expressed in radians.
	 * <p>
	 * The value is looked up in the sine table after wrapping the angle into
	 * [0, 2*PI).
	 */
	public static final long sin(long angle) {
		angle = normalizeAngle(angle);
		// Truncates angle * 32 to an index, with no interpolation. Because angle is below TWO_PI,
		// the index is at most 201. initSinTable must have run, or sine_table is null.
		int idx = (int) ((angle << tableBits) >> lfraction_bits);
		return sine_table[idx];
	}

	/**
	 * Answers the cosine of the specified angle. The angle is expressed in radians.
	 */
	public static final long cos(long angle) {
		// PI / 2 is a plain long division. A negative difference is wrapped by normalizeAngle
		// inside sin.
		long oppositeAngle = PI / 2 - angle;
		return sin(oppositeAngle);
	}

	/** Answers val * val. */
	public static final long square(long value) {
		return mul(value, value);
	}

	/**
	 * Parses a decimal string into a fixed point value. The fraction is padded or
	 * cut to decimal_digits digits and raised by one unit in its last place; a
	 * string without a point gets no fraction.
	 */
	public static final long parseFixed(String str) {
		int i = 0;
		if (str.charAt(0) == '-') {
			// negative number
			i = 1;
		}
		// "-1", plus the 1 added below, gives a zero fraction for strings without a point. An
		// empty str throws from charAt.
		String fraction = "-1";
		int dot;
		if ((dot = str.indexOf('.')) >= 0) {
			// has decimal point
			for (fraction = str.substring(dot + 1, str.length()); fraction.length() < decimal_digits; fraction = fraction + "0") {
			}
			// maximum fraction digits = decimal_digits
			if (fraction.length() > decimal_digits) {
				// Capping at 8 digits keeps fractionPart at most 10^8, so fractionPart << 24 stays
				// below about 1.7e15.
				fraction = fraction.substring(0, decimal_digits);
			}
		} else {
			dot = str.length();
		}
		long intPart = 0;
		if (i != dot) {
			// there are at least 1 digit left
			intPart = Long.parseLong(str.substring(i, dot));
		}
		long fractionPart = Long.parseLong(fraction) + 1L;
		// Example "0.5": the fraction 50000000 + 1 is 50000001, and (50000001 << 24) / 10^8
		// truncates to 8388608, which is ONE / 2.
		long result = (intPart << lfraction_bits) + (fractionPart << lfraction_bits) / lprecision_divisor;
		if (i == 1) {
			result = -result;
		}
		return result;
	}

	/** Answers the integer part of value. */
	public static final long toInt(long value) {
		return value >> lfraction_bits;
	}

	/** Wraps the angle into [0, TWO_PI). */
	public static final long normalizeAngle(long angle) {
		// Java's % keeps the sign of the dividend, so a negative angle needs TWO_PI added.
		angle = angle % TWO_PI;
		if (angle < 0) {
			angle += TWO_PI;
		}
		return angle;
	}
}
