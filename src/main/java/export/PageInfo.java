/*
 * Immutable holder of a page's start, limit and wrapped flag, all fixed by the constructor.
 */
package export;

public final class PageInfo {

    public final int start;
    public final boolean wrapped;
    public final int limit;

    public PageInfo(final int start, final int limit, final boolean wrapped) {
        this.start = start;
        this.wrapped = wrapped;
        this.limit = limit;
    }
}
