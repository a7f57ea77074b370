package export;

/**
 * Renders a document into text and returns it instead of saving a file.
 */

public final class MarkdownStringExporter extends MarkdownExporter {

        /**
         * Renders with an empty name and no listener. The result is whatever render left in
         * buffer.
         */
        public final String toPlainText(String source) {
                render(source, "", null);
                return buffer.toString();
        }

        @Override
        public final void save() {

        }

}
