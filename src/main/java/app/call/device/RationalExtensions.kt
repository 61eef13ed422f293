/*
 * Helpers for clamping a Rational into a fixed range and comparing two ratios to two decimal
 * places.
 */
package app.call.device

import android.util.Rational
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Clamps into [100/239, 239/100]; for example, 3/1 becomes 239/100 and 1/1 is unchanged.
 */
fun Rational.toInvertedRatio(): Rational =
    coerceIn(Rational(100, 239), Rational(239, 100))

internal fun Rational?.isSameRatio(other: Rational): Boolean {
    if (this == null) {
        return false
    }
    // Divides to 10 places, then rounds to 2, so 4/3 (1.33) matches 1333/1000 (1.33). Both sides
    // end at scale 2, so BigDecimal equality holds.
    val thisDec = BigDecimal(this.numerator.toLong()).divide(BigDecimal(this.denominator.toLong()), 10, RoundingMode.HALF_EVEN)
        .setScale(2, RoundingMode.HALF_UP)
    val otherDec = BigDecimal(other.numerator.toLong()).divide(BigDecimal(other.denominator.toLong()), 10, RoundingMode.HALF_EVEN)
        .setScale(2, RoundingMode.HALF_UP)
    return thisDec == otherDec
}
