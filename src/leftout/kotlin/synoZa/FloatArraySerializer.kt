/*
 * Serializes FloatArray values through the PrimitiveArraySerializer hooks. Encoding writes the
 * first size elements by index. Decoding reads each float into a FloatArrayBuilder, which appends
 * at its position. The companion instance pairs it with FloatSerializer.
 */
package synoZa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

class FloatArraySerializer(serializer: KSerializer<Float>) :
    PrimitiveArraySerializer(serializer) {

    companion object {
        val instance = FloatArraySerializer(FloatSerializer)
    }

    override fun size(obj: Any) = (obj as FloatArray).size

    override fun readElement(decoder: CompositeDecoder, index: Int, obj: Any) {
        val builder = obj as FloatArrayBuilder
        val value = decoder.decodeFloatElement(descriptor, index)
        builder.ensureCapacity()
        builder.storage[builder.position++] = value
    }

    /**
     * The builder takes the given array as its storage with position at its end, so readElement
     * appends decoded floats after the existing ones.
     */
    override fun toBuilder(obj: Any): Any {
        val array = obj as FloatArray
        val builder = FloatArrayBuilder()
        builder.storage = array
        builder.position = array.size
        builder.ensureCapacity(10)
        return builder
    }

    override fun empty(): Any = FloatArray(0)

    override fun writeContent(encoder: CompositeEncoder, obj: Any, size: Int) {
        val array = obj as FloatArray
        for (i in 0 until size)
            encoder.encodeFloatElement(descriptor, i, array[i])
    }
}
