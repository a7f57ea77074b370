package app.io;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies, extension lookup, recursive deletes, and the log lines the callers write around
 * them.
 */
public final class FileCopier {
    public static final String TAG = "FileCopier";

    /**
     * Copies source over target, replacing what is there. The target's folder must exist.
     */
    public static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        copy(source, target);
    }

    /**
     * The text after the last dot of the last path segment, without the dot. A name with no dot
     * gives "", so "a/b.c/readme" gives "" and "photo.JPG" gives "JPG".
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        if (dot <= slash) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /**
     * Deletes file, or a folder with everything in it. A missing file is not an error; one that
     * is still there after its delete throws.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete " + file.getAbsolutePath());
        }
    }

    public static void deleteDirectory(File directory) throws IOException {
        deleteRecursively(directory);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
