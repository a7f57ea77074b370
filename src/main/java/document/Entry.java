package document;

import java.util.List;
import java.util.Objects;

// Entry (abstract base)
public abstract class Entry extends Element {
	public Timing timing;
    public List children;
    public byte[] data;
    public int offset;
    public int index;
    public long startTime = 0;
    public long endTime = 0;
    public long lastAccess = 0;
    public int priority = 1;
	public String key;
	public int version;
	public int count;
	public boolean hidden;
	public boolean visible;
	public boolean enabled;
	public boolean locked;
	public long timestamp;
    public DefaultStyle defaults;

    @Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		// Entries of the same class are equal when their keys match, whatever their other fields.
		// This entry's key must be non-null.
		return key.equals(((Entry) other).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}
}
