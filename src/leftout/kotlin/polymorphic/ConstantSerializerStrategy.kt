/*
 * Selects the same fixed serializer whatever values are passed; two strategies are equal exactly
 * when their serializers are equal, matching hashCode.
 */
package polymorphic

import kotlinx.serialization.KSerializer

class ConstantSerializerStrategy(val serializer: KSerializer<*>) : SerializerStrategy() {
    override fun selectSerializer(values: List<*>): KSerializer<*> = serializer

    override fun equals(other: Any?): Boolean =
        other is ConstantSerializerStrategy && other.serializer == serializer

    override fun hashCode(): Int = serializer.hashCode()
}
