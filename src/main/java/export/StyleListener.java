/*
 * Callback that receives a run of text with its bold, code, link and marked flags.
 */
package export;

public interface StyleListener {
        void onStyle(boolean isBold, boolean isCode, boolean isLink, boolean isMarked, String text);
}
