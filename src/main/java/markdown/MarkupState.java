/*
 * Mutable parse state holding pending text, a depth, and start and end spans, which start as null
 * or zero.
 */
package markdown;

public final class MarkupState {
	public String pendingText = null;

	public int depth = 0;
	public TextSpan startStyle = null;
	public TextSpan endStyle = null;
}
