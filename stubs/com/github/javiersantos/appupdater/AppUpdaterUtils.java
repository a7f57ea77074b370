/*
 * Stand-in for com.github.javiersantos.appupdater.AppUpdaterUtils from AppUpdater
 * (com.github.javiersantos:AppUpdater), which is not served here. Only the JSON source is kept:
 * start() fetches the update JSON from the URL given to setUpdateJSON with HttpURLConnection on a
 * background thread, and reports the version found (or the failure) to the listener on the main
 * thread, as the library does. The JSON holds "latestVersion", "url", and optionally
 * "latestVersionCode" and "releaseNotes" (a string or an array of lines).
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdaterUtils {
    private final Context context;
    private UpdateListener updateListener;
    private UpdateFrom updateFrom;
    private String updateJson;

    /**
     * Receives the result of start(). Both methods do nothing unless overridden.
     */
    public interface UpdateListener {
        /**
         * isUpdateAvailable is true when the update is newer than the installed app.
         */
        default void onSuccess(Update update, Boolean isUpdateAvailable) {
        }

        default void onFailed(AppUpdaterError error) {
        }
    }

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdaterUtils setUpdateJSON(String url) {
        this.updateJson = url;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.updateListener = listener;
        return this;
    }

    public void start() {
        final String url = updateJson;
        final UpdateListener listener = updateListener;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Any source other than JSON fails with JSON_ERROR in this stub. AppUpdater itself also
        // reads the latest version from Google Play, GitHub, F-Droid, Amazon or an XML file.
        if (updateFrom != UpdateFrom.JSON || url == null) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onFailed(AppUpdaterError.JSON_ERROR);
                }
            });
            return;
        }
        new Thread(() -> {
            String body;
            try {
                body = fetch(url);
            } catch (IOException exception) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onFailed(AppUpdaterError.NETWORK_NOT_AVAILABLE);
                    }
                });
                return;
            }
            final Update update;
            try {
                update = parse(body);
            } catch (JSONException | MalformedURLException exception) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onFailed(AppUpdaterError.JSON_ERROR);
                    }
                });
                return;
            }
            final boolean available = isUpdateAvailable(update);
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onSuccess(update, available);
                }
            });
        }, "AppUpdaterUtils").start();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Update parse(String body) throws JSONException, MalformedURLException {
        JSONObject json = new JSONObject(body);
        String latestVersion = json.getString("latestVersion").trim();
        Integer latestVersionCode = json.has("latestVersionCode") ? json.getInt("latestVersionCode") : null;
        String releaseNotes;
        JSONArray notes = json.optJSONArray("releaseNotes");
        if (notes != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < notes.length(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(notes.getString(i));
            }
            releaseNotes = sb.toString();
        } else {
            releaseNotes = json.optString("releaseNotes", "");
        }
        URL download = new URL(json.getString("url").trim());
        return new Update(latestVersion, latestVersionCode, releaseNotes, download);
    }

    /**
     * Compares version codes when the JSON gives one, otherwise the version names part by part
     * ("1.10" is newer than "1.9").
     */
    private boolean isUpdateAvailable(Update update) {
        String installedName = "0";
        int installedCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                installedName = info.versionName;
            }
            installedCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Integer latestCode = update.getLatestVersionCode();
        if (latestCode != null && latestCode > 0) {
            return latestCode > installedCode;
        }
        return compareVersions(update.getLatestVersion(), installedName) > 0;
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long x = i < left.length ? number(left[i]) : 0;
            long y = i < right.length ? number(right[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }
}
