package app.random

/**
 * A kotlin.random.Random whose numbers come from the java.util.Random a subclass supplies.
 */
abstract class RandomBase : kotlin.random.Random() {
    abstract val random: java.util.Random

    // The top bitCount bits of a 32-bit draw; 0 bits gives 0.
    override fun nextBits(bitCount: Int): Int =
        (random.nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)
}
