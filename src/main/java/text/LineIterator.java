/*
 * Iterator over the lines of a string that splits at \n, \r or \r\n and drops the break itself.
 * hasNext scans ahead once and caches the line end and break length until next consumes them, so
 * repeated hasNext calls do not rescan. A last line without a break is still returned, a trailing
 * break yields a final empty line, and an empty string yields one empty line.
 */
package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class LineIterator implements Iterator, KMappedMarker {
    public final String text;
    public int state; // 0: no data, 1: ready to return data, 2: done
    public int position;
    public int lineEnd; // Exclusive
    public int nextStart; // Length of the line break, or -1 if no next line exists

    public LineIterator(String text) {
        this.text = text;
    }

    @Override
    public boolean hasNext() {
        if (state == 0) {
            // A negative break length means the previous line ended the text, so iteration stops
            // for good.
            if (nextStart < 0) {
                state = 2;
                return false;
            }

            int type = -1;
            int end = text.length();

            for (int i = position, length = text.length(); i < length; i++) {
                char c = text.charAt(i);

                if (c == '\n' || c == '\r') {
                    type = 1;

                    if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        type = 2;
                    }

                    end = i;

                    break;
                }
            }

            state = 1;
            nextStart = type;
            lineEnd = end;
        }

        return state == 1;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        state = 0;
        int start = position;
        // Skips past the break; for example, "a\r\nb" returns "a" and moves position to 3.
        position = lineEnd + nextStart;

        return text.subSequence(start, lineEnd).toString();
    }

    @Override
	public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
