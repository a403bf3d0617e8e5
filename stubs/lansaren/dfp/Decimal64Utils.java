// Stand-in for the outside decimal floating-point library (lansaren.dfp), which no registry serves.
// A value is an IEEE 754-2008 decimal64 number in the BID (binary integer decimal) encoding,
// held in a long:
//   bit 63         sign
//   bits 62..61    when not "11": 10-bit biased exponent in bits 62..53, coefficient in bits 52..0
//                  when "11" (and bits 60..59 not "11"): exponent in bits 60..51, coefficient is
//                  binary 100 followed by bits 50..0
//   bits 62..58    "11110" infinity, "11111" NaN
// The exponent bias is 398; a coefficient holds at most 16 decimal digits.
package lansaren.dfp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public final class Decimal64Utils {

    private static final long NaN = 0x7C00000000000000L;
    private static final long POSITIVE_INFINITY = 0x7800000000000000L;
    private static final long NEGATIVE_INFINITY = 0xF800000000000000L;

    private static final long SIGN_MASK = 0x8000000000000000L;
    private static final long SPECIAL_MASK = 0x6000000000000000L;
    private static final long INFINITY_MASK = 0x7800000000000000L;
    private static final long NAN_MASK = 0x7C00000000000000L;
    private static final int BIAS = 398;
    private static final int MIN_EXPONENT = -BIAS;
    private static final int MAX_EXPONENT = 767 - BIAS;
    private static final long MAX_COEFFICIENT = 9_999_999_999_999_999L;
    private static final MathContext DIGITS_16 = new MathContext(16, RoundingMode.HALF_EVEN);

    private Decimal64Utils() {
    }

    /**
     * The shortest decimal that gives the double back (as Double.toString prints it), rounded
     * to 16 significant digits, with trailing zeros of the coefficient removed.
     */
    public static long fromDouble(double value) {
        if (Double.isNaN(value)) {
            return NaN;
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
        }
        long sign = (Double.doubleToRawLongBits(value) < 0) ? SIGN_MASK : 0L;
        if (value == 0) {
            return encode(sign, 0L, 0);
        }
        BigDecimal decimal = BigDecimal.valueOf(Math.abs(value)).round(DIGITS_16).stripTrailingZeros();
        if (-decimal.scale() < MIN_EXPONENT) {
            // Too many digits after the point for the smallest exponent: round them away.
            decimal = decimal.setScale(-MIN_EXPONENT, RoundingMode.HALF_EVEN);
        }
        long coefficient = decimal.unscaledValue().longValueExact();
        int exponent = -decimal.scale();
        while (exponent > MAX_EXPONENT && coefficient != 0 && coefficient <= MAX_COEFFICIENT / 10) {
            coefficient *= 10;
            exponent--;
        }
        if (coefficient == 0) {
            return encode(sign, 0L, 0);
        }
        if (exponent > MAX_EXPONENT) {
            return sign | POSITIVE_INFINITY;
        }
        return encode(sign, coefficient, exponent);
    }

    public static double toDouble(long value) {
        if (isNaN(value)) {
            return Double.NaN;
        }
        if (isInfinity(value)) {
            return value < 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        long coefficient = coefficient(value);
        double result = coefficient == 0 ? 0.0
                : new BigDecimal(BigInteger.valueOf(coefficient), -exponent(value)).doubleValue();
        return value < 0 ? -result : result;
    }

    /**
     * Orders by numeric value: negative infinity first, then the finite values, positive
     * infinity, and NaN last (NaN equals NaN). Zeros of either sign are equal.
     */
    public static int compareTo(long a, long b) {
        boolean aNaN = isNaN(a);
        boolean bNaN = isNaN(b);
        if (aNaN || bNaN) {
            return aNaN == bNaN ? 0 : (aNaN ? 1 : -1);
        }
        int aRank = rank(a);
        int bRank = rank(b);
        if (aRank != 0 || bRank != 0) {
            return Integer.compare(aRank, bRank);
        }
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    private static int rank(long value) {
        if (isInfinity(value)) {
            return value < 0 ? -1 : 1;
        }
        return 0;
    }

    private static boolean isNaN(long value) {
        return (value & NAN_MASK) == NAN_MASK;
    }

    private static boolean isInfinity(long value) {
        return (value & NAN_MASK) == INFINITY_MASK;
    }

    private static BigDecimal toBigDecimal(long value) {
        BigDecimal result = BigDecimal.valueOf(coefficient(value), -exponent(value));
        return value < 0 ? result.negate() : result;
    }

    private static long encode(long sign, long coefficient, int exponent) {
        long biased = exponent + BIAS;
        if (coefficient < (1L << 53)) {
            return sign | (biased << 53) | coefficient;
        }
        return sign | SPECIAL_MASK | (biased << 51) | (coefficient & ((1L << 51) - 1));
    }

    private static long coefficient(long value) {
        if ((value & SPECIAL_MASK) != SPECIAL_MASK) {
            return value & ((1L << 53) - 1);
        }
        long coefficient = (value & ((1L << 51) - 1)) | (1L << 53);
        // A coefficient above 16 digits is not canonical and stands for zero.
        return coefficient > MAX_COEFFICIENT ? 0L : coefficient;
    }

    private static int exponent(long value) {
        if ((value & SPECIAL_MASK) != SPECIAL_MASK) {
            return (int) ((value >>> 53) & 0x3FF) - BIAS;
        }
        return (int) ((value >>> 51) & 0x3FF) - BIAS;
    }
}
