/*
 * Subtype of Flow that adds no methods of its own.
 */
package flow;

public interface CollectableFlow extends Flow {
}
