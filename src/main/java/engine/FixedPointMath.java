/*
 * Integer arithmetic on longs holding 16 fractional bits, so 65536 is 1.0. The conversions and
 * products shift by 16 to keep the scale. sinFixed and cosFixed reduce any angle to one turn, fold
 * it into the first quadrant with a sign, evaluate a truncated Taylor polynomial there, and cap
 * the magnitude at 1.0 before reapplying the sign.
 */
package engine;

// 16.16 fixed point helpers; 411784 is 2*PI, 205892 is PI and 102946 is PI/2.
public final class FixedPointMath {
   public static final long toFixed(long value) {
      return value << 16;
   }

   /**
    * The dividend is shifted before dividing so the quotient keeps 16 fraction bits; a zero
    * divisor throws ArithmeticException.
    */
   public static final long divFixed(long dividend, long divisor) {
      return (dividend << 16) / divisor;
   }

   public static final long fixedToLong(long value) {
      return value >> 16;
   }

   /**
    * The cast happens before the shift, and the arithmetic shift rounds toward negative infinity:
    * -1.5 (-98304) gives -2.
    */
   public static final int floorToInt(long value) {
      return (int)value >> 16;
   }

   /**
    * The full product must fit in 64 bits before the shift brings it back to 16 fraction bits.
    */
   public static final long mulFixed(long left, long right) {
      return left * right >> 16;
   }

   public static final long absFixed(long value) {
      return value < 0L?-value:value;
   }

   /**
    * The exponent is a plain integer count, not fixed point; 0 or 1 returns base unchanged.
    * Example: base 2.0 (131072) with exponent 3 gives 262144 and then 524288, which is 8.0.
    */
   public static final long powFixed(long base, long exponent) {
      long result = base;

      while(exponent > 1L) {
         result = result * base >> 16;
         --exponent;
      }

      return result;
   }

   public static final long sinFixed(long angle) {
      int sign = 1;
      // Divides by 2*PI to get turns in 16.16, keeps the fraction, and scales back to an angle in
      // [0, 2*PI). For PI (205892) turns is 32768 and x comes back as 205892.
      long turns = (angle << 16) / 411784L;
      long fraction = turns - (turns >> 16 << 16);
      long x;
      if((x = fraction * 411784L >> 16) < 0L) {
         x += 411784L;
      }

      // fold the angle into the first quadrant
      if(x > 102946L) {
         // Second quadrant mirrors to PI - x; third shifts down by PI and negates; fourth mirrors
         // to 2*PI - x and negates.
         if(x <= 205892L) {
            x = 205892L - x;
         } else if(x <= 308838L) {
            x -= 205892L;
            sign = -1;
         } else {
            x = 411784L - x;
            sign = -1;
         }
      }

      // Taylor series up to x^9
      long x2 = x * x >> 16;
      long x3 = x * x2 >> 16;
      long x5 = x3 * x2 >> 16;
      long x7 = x5 * x2 >> 16;
      long x9 = x7 * x2 >> 16;
      long result;
      // The truncated series can slightly exceed 1.0 near PI/2, so it is capped at 65536.
      if((result = x - x3 / 6L + x5 / 120L - x7 / 5040L + x9 / 362880L) > 65536L) {
         result = 65536L;
      }

      return sign * result;
   }

   public static final long cosFixed(long angle) {
      int sign = 1;
      long turns = (angle << 16) / 411784L;
      long fraction = turns - (turns >> 16 << 16);
      long x;
      if((x = fraction * 411784L >> 16) < 0L) {
         x += 411784L;
      }

      // fold the angle into the first quadrant
      if(x > 102946L) {
         // Second quadrant mirrors to PI - x and negates, third shifts by PI and negates, fourth
         // mirrors to 2*PI - x and stays positive.
         if(x <= 205892L) {
            x = 205892L - x;
            sign = -1;
         } else if(x <= 308838L) {
            x -= 205892L;
            sign = -1;
         } else {
            x = 411784L - x;
         }
      }

      // Taylor series up to x^8
      long x2 = x * x >> 16;
      long x4 = x2 * x2 >> 16;
      long x6 = x4 * x2 >> 16;
      long x8 = x6 * x2 >> 16;
      long result;
      // The series can overshoot 1.0 near zero after rounding, so it is capped at 65536.
      if((result = 65536L - x2 / 2L + x4 / 24L - x6 / 720L + x8 / 40320L) > 65536L) {
         result = 65536L;
      }

      return sign * result;
   }
}
