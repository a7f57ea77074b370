package export;

/**
 * Receives the path of a file written by an exporter.
 */
public interface FileSavedListener {
        /**
         * MarkdownExporter passes the absolute path and always true.
         */
        void onFileSaved(String filePath, boolean isSuccess);
}
