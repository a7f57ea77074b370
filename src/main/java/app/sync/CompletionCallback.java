/*
 * Callback that receives one record's fields in a single call: identifiers, status, pinned and
 * flags, creation and modification dates, sort and category keys, schema id, timestamps, config
 * and a content hash.
 */
package app.sync;

public interface CompletionCallback {
    void onComplete(
            boolean wasPresent,
            String uniqueId,
            String AndroidId,
            int status,
            boolean pinned,
            String dateCreated,
            String dateModified,
            String sortKey,
            String categoryId,
            int flags,
            long schemaId,
            long lastWritten,
            long lastOpened,
            int categoryType,
            String config,
            boolean itemName,
            String contentHash
    );
}
