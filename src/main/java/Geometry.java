/**
 * This class provides basic geometry functions and constants.
 */
public final class Geometry {

	/** Offsets in the x direction for all 16 directions. Values are -1, 0, or 1. */
	public static final int[] DIR_X = { 1, 1, 1, 0, 0, 0, -1, -1, -1, -1, -1, 0, 0, 0, 1, 1 };

	/** Offsets in the x direction for all 16 directions, double-sized. */
	public static final int[] DIR_X2 = { 2, 2, 2, 1, 0, -1, -2, -2, -2, -2, -2, -1, 0, 1, 2, 2 };

	/** Offsets in the y direction for all 16 directions. Values are -1, 0, or 1. */
	public static final int[] DIR_Y = { 0, 0, -1, -1, -1, -1, -1, 0, 0, 0, 1, 1, 1, 1, 1, 0 };

	/** Offsets in the y direction for all 16 directions, double-sized. */
	public static final int[] DIR_Y2 = { 0, -1, -2, -2, -2, -2, -2, -1, 0, 1, 2, 2, 2, 2, 2, 1 };
	/**
	 * Entry i is i * PI / 8, built from the already truncated PI_OVER_8, PI_OVER_4 and HALF_PI. It
	 * can therefore differ from i * PI / 8 by a few units. Reading these fields initializes
	 * FixedMath first.
	 */
	public static final long[] DIR_ANGLES = {
			0,
			FixedMath.PI_OVER_8,
			FixedMath.PI_OVER_4,
			FixedMath.PI_OVER_8 * 3,
			FixedMath.HALF_PI,
			FixedMath.PI_OVER_8 * 5,
			FixedMath.PI_OVER_4 * 3,
			FixedMath.PI_OVER_8 * 7,
			FixedMath.PI,
			FixedMath.PI_OVER_8 * 9,
			FixedMath.PI_OVER_4 * 5,
			FixedMath.PI_OVER_8 * 11,
			FixedMath.HALF_PI * 3,
			FixedMath.PI_OVER_8 * 13,
			FixedMath.PI_OVER_4 * 7,
			FixedMath.PI_OVER_8 * 15,
	};

	/** sqrt(1 + (i / 100)^2) for i in [0, 100], used for distances. */
	private static long[] sqrtTable;

	/**
	 * Must run before distanceRatio, rotatePoint or offsetTowardDirection. Example: i = 100 gives
	 * sqrt(2), and i = 0 gives exactly ONE.
	 */
	public static final void initSqrtTable() {
		sqrtTable = new long[101];
		long precision = FixedMath.fromInt(100);
		for (int i = 0; i <= 100; i++) {
			long tmp = FixedMath.ONE + FixedMath.square(FixedMath.div(FixedMath.fromInt(i), precision));
			sqrtTable[i] = FixedMath.sqrt(tmp);
		}
	}

	/** Answers multiplier * Math.cos(angle). */
	public static final int cosScaled(long angle, int multiplier) {
		// cos(angle) * multiplier stays in fixed point because multiplier is a plain int. Rounding
		// is half away from zero, so 0.5 * 5 = 2.5 gives 3.
		return (int) FixedMath.roundToInt(FixedMath.cos(angle) * multiplier);
	}

	/** Answers -(multiplier * Math.sin(angle)). */
	public static final int sinScaled(long angle, int multiplier) {
		// Negated so the sign agrees with DIR_Y, where direction 4 at HALF_PI has offset -1.
		return (int) -FixedMath.roundToInt(FixedMath.sin(angle) * multiplier);
	}

	public static final byte angleToDirection(long angle) {
		// Adding half a step picks the nearest direction. Dividing two fixed values yields a plain
		// sector number, and 16 (near TWO_PI) wraps to 0.
		return wrapDirection((byte) ((angle + FixedMath.PI_OVER_16) / FixedMath.PI_OVER_8));
	}

	/** Answers the next direction clockwise. */
	public static final byte nextDirection(byte dir) {
		return wrapDirection((byte) (dir + 1));
	}

	/** Answers the next direction counter-clockwise. */
	public static final byte previousDirection(byte dir) {
		return wrapDirection((byte) (dir - 1));
	}

	/** Wraps the direction to lie in the range [0, 15]. */
	public static final byte wrapDirection(byte dir) {
		if (dir < 0 || dir >= 16) {
			// Java's % keeps the sign, so -1 stays -1 here and becomes 15 below.
			dir = (byte) (dir % 16);
			if (dir < 0) {
				dir += 16;
			}
			if (dir >= 16) {
				dir -= 16;
			}
		}
		return dir;
	}

	/**
	 * Answers the smallest difference between 2 angles, in [0, PI].
	 */
	public static final long angleDistance(long angle1, long angle2) {
		long result = Math.abs(angle1 - angle2);
		if (result > FixedMath.PI) {
			result = FixedMath.TWO_PI - result;
		}
		// Only reached when the inputs are more than TWO_PI apart.
		if (result < 0) {
			throw new RuntimeException();
		}
		return result;
	}

	/** Answers the difference between the 2 directions in [0, 8]. */
	public static final int directionDistance(int dir1, int dir2) {
		int result = Math.abs(dir1 - dir2);
		// Example: directions 1 and 15 differ by 14, which is 2 the short way.
		if (result > 8) {
			result = 16 - result;
		}
		return result;
	}

	/**
	 * Answers true if d1 is ahead of d2 by fewer than 8 steps and differs
	 * from it.
	 */
	public static final boolean isAdjacent(byte d1, byte d2) {
		// Example: d1 = 0 and d2 = 15 give -15, which wraps to 1, so the answer is true.
		long tmp = wrapDirection((byte) (d1 - d2));
		return tmp < 8 && tmp != 0;
	}

	/**
	 * Answers true if a1 is ahead of a2 by less than PI radians. Returns false if
	 * they are the same angle.
	 */
	public static final boolean isAngleAhead(long a1, long a2) {
		long tmp = FixedMath.normalizeAngle(a1 - a2);
		return tmp < FixedMath.PI && tmp != 0;
	}

	/**
	 * Answers true if a1 is behind a2 by less than PI radians. Returns false if
	 * they are the same angle.
	 */
	public static final boolean isAngleBehind(long a1, long a2) {
		long tmp = FixedMath.normalizeAngle(a2 - a1);
		return tmp < FixedMath.PI && tmp != 0;
	}

	/**
	 * Answers <code>(xx, yy)</code> taken relative to <code>(bx, by)</code> and
	 * expressed in a frame whose x-axis points along <code>(px - bx, py - by)</code>,
	 * together with the length of that vector.
	 */
	public static final int[] rotatePoint(int bx, int by, int px, int py, int xx, int yy, int[] result) {
		int dx = px - bx;
		int dy = py - by;
		int offsetX = xx - bx;
		int offsetY = yy - by;

		// If (px, py) equals (bx, by), this is 0 and the division below throws
		// ArithmeticException.
		int magnitude = distanceRatio(Math.abs(dx), Math.abs(dy));

		long x_hat = FixedMath.div(FixedMath.fromInt(dx), FixedMath.fromInt(magnitude));
		long y_hat = FixedMath.div(FixedMath.fromInt(dy), FixedMath.fromInt(magnitude));

		// x_hat and y_hat form a fixed-point unit vector multiplied by plain ints. xPrime is the
		// component along it and yPrime the component across it. result needs at least 3 slots.
		int xPrime = (int) FixedMath.roundToInt(x_hat * offsetX + y_hat * offsetY);
		int yPrime = (int) FixedMath.roundToInt(-y_hat * offsetX + x_hat * offsetY);

		result[0] = xPrime;
		result[1] = yPrime;
		result[2] = magnitude;
		return result;
	}

	/**
	 * Returns <code>(xx, yy)</code> rotated under
	 * <code>(bx, by) -> (bx + 100 * DIR_X2[dir], by + 100 * DIR_Y2[dir])</code>.
	 */
	public static final int[] offsetTowardDirection(int bx, int by, byte dir, int xx, int yy,
			int[] result) {
		// dir must lie in [0, 15]. Every DIR_X2/DIR_Y2 pair has a nonzero component, so the
		// reference vector is never zero.
		return rotatePoint(bx, by, bx + 100 * DIR_X2[dir], by + 100 * DIR_Y2[dir], xx, yy,
				result);
	}

	public static final long projectAngle(long angle, long projectTo) {
		return FixedMath.mul(angle, FixedMath.cos(projectTo));
	}

	/**
	 * Answers PI/2 - angle, normalized to [0, 2*PI).
	 */
	public static final long complementAngle(long angle) {
		return FixedMath.normalizeAngle(FixedMath.HALF_PI - angle);
	}

	/** Approximates sqrt(p1^2 + p2^2) for 0 <= p1, p2 using the ratio table. */
	public static final int distanceRatio(int p1, int p2) {
		long result = 0;
		if (p1 < p2) {
			// The smaller side over the larger, in hundredths, keeps index in [0, 100]. Example: 3
			// and 4 give 75; sqrtTable[75] is 1.25, and 1.25 times 4 is 5. Two zeros give 0.
			long index = 100 * p1 / p2;
			result = sqrtTable[(int) index] * p2;
		} else if (p1 > 0) {
			long index = 100 * p2 / p1;
			result = sqrtTable[(int) index] * p1;
		}
		result = FixedMath.roundToInt(result);
		return (int) result;
	}

	/** Answers interpolation between v1, v2 by pos / range. */
	public static final int lerpScaled(int v1, int v2, int range, int pos) {
		// A fixed value times the plain pos, divided plainly by the integer range; a range of 0
		// throws. Example: from 0 to 10 at pos 1 of 4 is 2.5, which rounds to 3.
		return (int) (v1 + FixedMath.roundToInt(FixedMath.div(FixedMath.fromInt(v2 - v1) * pos, FixedMath.fromInt(range))));
	}

	/**
	 * Answers the sign of value. <br>
	 * If value < 0, then answer will be -1 <br>
	 * If value == 0, then answer will be 0 <br>
	 * If value > 0, then answer will be 1
	 */
	public static final int sign(int value) {
		if (value < 0)
			return -1;
		if (value == 0)
			return 0;
		return 1;
	}
}
