/*
 * Serializes UShortArray values through the PrimitiveArraySerializer hooks, working on the signed
 * ShortArray view from asShortArray. Each element travels as an inline element encoded or decoded
 * as a Short. Decoded shorts collect in a ShortArrayBuilder that appends at its position. The
 * companion instance pairs it with UShortSerializer.
 */
package synoZa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

@OptIn(ExperimentalUnsignedTypes::class)
class ShortArraySerializer(serializer: KSerializer<UShort>) :
    PrimitiveArraySerializer(serializer) {

    companion object {
        val instance = ShortArraySerializer(UShortSerializer)
    }

    override fun size(obj: Any): Int = (obj as UShortArray).asShortArray().size

    override fun readElement(decoder: CompositeDecoder, index: Int, obj: Any) {
        val builder = obj as ShortArrayBuilder
        val value = decoder.decodeInlineElement(descriptor, index).decodeShort()
        builder.ensureCapacity()
        builder.storage[builder.position++] = value
    }

    override fun toBuilder(obj: Any): Any {
        val array = (obj as UShortArray).asShortArray()
        val builder = ShortArrayBuilder()
        builder.storage = array
        builder.position = array.size
        builder.ensureCapacity(10)
        return builder
    }

    override fun empty(): Any = UShortArray(0)

    override fun writeContent(encoder: CompositeEncoder, obj: Any, size: Int) {
        val array = (obj as UShortArray).asShortArray()
        for (i in 0 until size)
            // Elements are written as their signed bit pattern, so a UShort of 65535 goes out as
            // the Short -1; readElement decodes them the same way.
            encoder.encodeInlineElement(descriptor, i)
                .encodeShort(array[i])
    }
}
