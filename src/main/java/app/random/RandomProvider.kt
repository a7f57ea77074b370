/*
 * Its random property returns whatever ValueHolder(1) holds, cast to Random.
 */
package app.random

import app.holder.ValueHolder
import java.util.Random

class RandomProvider : RandomBase() {
    val holder: ValueHolder = ValueHolder(1)
    override val random: Random
        get() = holder.get() as Random

}
