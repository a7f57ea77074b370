/*
 * Decoding contract: supports tests a raw class; deserialize converts a JSON value, with null
 * meaning declined.
 */
package json.mapper;

import java.lang.reflect.Type;

public interface TypeAdapter
{
    boolean supports(final Class p0);
    
    Object deserialize(final Object p0, final Type p1);
}
