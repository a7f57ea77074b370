/*
 * Packs one sheet into a zip and unpacks it again. exportSheet looks the sheet up, reads its
 * markdown from the sheet database and writes info.json, then content.md, then one entry for each
 * image key the markdown parser finds whose original is on this device. importRenbevio reads the
 * entries in whatever order the zip lists them and unpacks images into a fresh cache folder. It
 * then decides whether to import, stores the new images and swaps their keys in the markdown
 * before answering through the listener. The stream helpers copy in 8 KB chunks and never close
 * the stream they are handed.
 */
package app.files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.io.FileCopier;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.IntHolder;
import app.sync.SheetDatabase;
import app.sync.TaggedText;
import app.util.BoolRef;

import co.renbevio.android.wm_Application;

import export.StyleListener;

import markdown.MarkdownParser;

/**
 * Reads and writes .renbevio files: a zip holding one sheet's markdown (content.md), its guid and
 * update time (info.json), and the images the markdown names (images/KEY).
 */
public final class FileUtils {
    /**
     * Export and import must agree on these names; an image entry is IMAGE_PREFIX followed by the
     * key exactly as it appears in the markdown.
     */
    public static final String INFO_ENTRY = "info.json";
    public static final String CONTENT_ENTRY = "content.md";
    public static final String IMAGE_PREFIX = "images/";

    /**
     * Writes the sheet guid into file. Returns false, and leaves no file, when the sheet is not
     * found or writing fails. Images whose original is not on this device are left out.
     */
    public static boolean exportSheet(File file, String guid) {
        Sheet sheet = SheetManager.getInstance().findSheet(guid);
        if (sheet == null) {
            return false;
        }
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid);
        String content = SheetDatabase.getInstance().getContents(guids);
        try {
            JSONObject info = new JSONObject();
            info.put("guid", guid);
            // A sheet with no update time writes 0, so on import any sheet here with a later time
            // counts as newer.
            info.put("update_time", sheet.updateTime != null ? sheet.updateTime.getTime() : 0L);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
            try {
                putEntry(zip, INFO_ENTRY, info.toString().getBytes(StandardCharsets.UTF_8));
                putEntry(zip, CONTENT_ENTRY, content.getBytes(StandardCharsets.UTF_8));
                for (Object key : new MarkdownParser().collectImageKeys(content)) {
                    File original = AttachmentCache.getInstance().getOriginal((String) key);
                    if (original != null && original.exists()) {
                        zip.putNextEntry(new ZipEntry(IMAGE_PREFIX + key));
                        writeFile(original, zip);
                        zip.closeEntry();
                    }
                }
            } finally {
                // Closed in finally so the file is released before the catch below deletes it.
                zip.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            FileCopier.logError(e);
            // Removes the half-written zip, so a failed export leaves nothing behind.
            file.delete();
            return false;
        }
    }

    /**
     * Reads a .renbevio file and hands its markdown to listener as onStyle(success, exists,
     * sameContent, spaceFull, content). With checkExisting, a file whose sheet is still here is
     * not imported: exists is set, and sameContent tells whether it holds the same text (else the
     * sheet here is newer). Images are stored under new keys, which replace the old ones in the
     * markdown; images already here keep theirs. An unreadable file gives all false.
     */
    public static void importRenbevio(File file, boolean checkExisting, StyleListener listener) {
        // Each import gets its own folder under a generated id, so images from two imports never
        // mix; the finally below removes it.
        File workDir = new File(wm_Application.instance.getCacheDir(), "import_" + DisplayUtils.generateId());
        try {
            String guid = null;
            long updateTime = 0L;
            String content = null;
            HashMap<String, File> images = new HashMap<>();
            try {
                ZipFile zip = new ZipFile(file);
                try {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String name = entry.getName();
                        if (INFO_ENTRY.equals(name)) {
                            // A missing guid gives null, which skips the existing-sheet check; a
                            // missing update_time gives 0.
                            JSONObject info = new JSONObject(readText(zip, entry));
                            guid = info.optString("guid", null);
                            updateTime = info.optLong("update_time", 0L);
                        } else if (CONTENT_ENTRY.equals(name)) {
                            content = readText(zip, entry);
                        } else if (name.startsWith(IMAGE_PREFIX) && !entry.isDirectory()) {
                            // Only the last name segment is used, so no entry writes outside
                            // workDir.
                            String key = new File(name).getName();
                            if (!key.isEmpty()) {
                                workDir.mkdirs();
                                File target = new File(workDir, key);
                                InputStream in = zip.getInputStream(entry);
                                try {
                                    OutputStream out = new FileOutputStream(target);
                                    try {
                                        copyStream(in, out);
                                    } finally {
                                        out.close();
                                    }
                                } finally {
                                    in.close();
                                }
                                images.put(key, target);
                            }
                        }
                    }
                } finally {
                    zip.close();
                }
            } catch (IOException | JSONException e) {
                FileCopier.logError(e);
                // Any read or parse failure drops the content even if content.md was already read,
                // so the listener gets the all-false answer.
                content = null;
            }

            if (content == null) {
                listener.onStyle(false, false, false, false, null);
                return;
            }

            // Example: a file with update_time 100 and different text, while the sheet here has
            // 200, reports exists without importing; with 50 here, it falls through and imports.
            if (checkExisting && guid != null) {
                Sheet existing = SheetManager.getInstance().findSheet(guid);
                if (existing != null) {
                    ArrayList<String> guids = new ArrayList<>();
                    guids.add(guid);
                    boolean sameContent = content.equals(SheetDatabase.getInstance().getContents(guids));
                    long existingTime = existing.updateTime != null ? existing.updateTime.getTime() : 0L;
                    if (sameContent || existingTime > updateTime) {
                        listener.onStyle(false, true, sameContent, false, null);
                        return;
                    }
                }
            }

            AttachmentCache cache = AttachmentCache.getInstance();
            for (Map.Entry<String, File> image : images.entrySet()) {
                String key = image.getKey();
                // An image whose key already has an original keeps that key, and its markdown is
                // left unchanged.
                if (cache.getOriginal(key) != null) {
                    continue;
                }
                BoolRef overQuota = new BoolRef();
                // Over the storage quota ends the whole import with only spaceFull set; an image
                // that is merely too big is skipped.
                if (!AttachmentCache.isSizeAllowed(image.getValue(), overQuota)) {
                    if (overQuota.value) {
                        listener.onStyle(false, false, false, true, null);
                        return;
                    }
                    // An image over the size limit is left out; the sheet still imports.
                    continue;
                }
                // storeFile gives the new key, or null, in which case the old key stays in the
                // markdown.
                String newKey = cache.storeFile(image.getValue(), true, new IntHolder(), new IntHolder(), new TaggedText());
                if (newKey != null) {
                    // Plain text replace, so every occurrence of the old key anywhere in the
                    // markdown is rewritten.
                    content = content.replace(key, newKey);
                }
            }
            listener.onStyle(true, false, false, false, content);
        } finally {
            try {
                // Runs after every return above; a failed delete is only logged, so it cannot
                // replace the answer already given to the listener.
                FileCopier.deleteRecursively(workDir);
            } catch (IOException e) {
                FileCopier.logError(e);
            }
        }
    }

    /**
     * Writes one complete entry; the zip stays open for the next one.
     */
    public static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Reads the whole entry into memory and decodes it as UTF-8, the encoding exportSheet writes
     * with.
     */
    public static String readText(ZipFile zip, ZipEntry entry) throws IOException {
        InputStream in = zip.getInputStream(entry);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copyStream(in, bytes);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Closes only its own input; out stays open because the zip keeps writing further entries into
     * it.
     */
    public static void writeFile(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copyStream(in, out);
        } finally {
            in.close();
        }
    }

    /**
     * Copies until end of stream, writing only the bytes each read returned; it neither flushes
     * nor closes either stream, which is left to the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
