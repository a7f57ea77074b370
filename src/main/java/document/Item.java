/*
 * Entry subtype with kind 3 whose equality adds a numeric identity to Entry's key match: the
 * serial of its Timing when one is attached, otherwise numericKey. hashCode mixes the same two
 * values, so equal items hash alike, and toString returns just the key.
 */
package document;

import java.util.Objects;

public final class Item extends Entry {
	public byte[] digest;
	public String title;
	public int extra;
	public long numericKey;
	public int bias;

	public Item() {
        kind = 3;
    }

    @Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null || getClass() != other.getClass()) {
			return false;
		}

		if (!super.equals(other)) {
			return false;
		}

		Item otherItem = (Item) other;

		// Example: with matching keys, an item whose timing serial is 9 equals an item with no
		// timing and numericKey 9.
		long ourBigInteger = timing != null ? timing.serial : numericKey;
		long theirBigInteger = otherItem.timing != null ? otherItem.timing.serial : otherItem.numericKey;

		if (ourBigInteger != theirBigInteger) {
			return false;
		}

		return true;
	}

    @Override
	public int hashCode() {
		return Objects.hash(key, timing != null ? timing.serial : numericKey);
	}

    @Override
	public String toString() {
		return key;
	}
}
