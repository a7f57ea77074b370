/*
 * Serves two callback roles. As a file-saved listener it forwards an export result to the main
 * thread as an ExportRunnable, reusing localId as the share title and resultType as the export
 * format. As a network response callback it turns a sheet response into a map. It checks the
 * status and message, takes the sheet text either from a plain field or from an encoded, possibly
 * zipped and checksummed payload, and passes the outcome to the MapCallback. Which role applies
 * depends on what was stored in callback; the network path always casts it to MapCallback.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Base64;

import app.identity.IdentityProvider;
import app.sync.DisplayUtils;
import app.sync.MapCallback;
import app.sync.TaskRunner;
import app.sync.AccountManager;

import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import export.FileSavedListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.Zip4jConfig;

import org.json.JSONObject;

public final class ResponseCallback
        implements FileSavedListener,
                   app.sync.ResponseCallback {
    public final int mode;
    public final Object callback;
    public final String localId;
    public final int resultType;

    /**
     * Network-response form: mode is fixed to 2 and result becomes resultType, where 2 turns on
     * checksum and archive handling.
     */
    public ResponseCallback(IdentityProvider identityProvider,
            MapCallback callback, int result, String id) {
        this.mode = 2;
        this.callback = callback;
        this.resultType = result;
        this.localId = id;
    }

    /**
     * General form; for export callbacks, id carries the share title and type carries the export
     * format.
     */
    public ResponseCallback(int type, int mode, Object object,
            String id) {
        this.mode = mode;
        this.callback = object;
        this.localId = id;
        this.resultType = type;
    }

    @Override
    public void onFileSaved(String name, boolean result) {
        switch(mode) {
            case 0:
                // Mode 0 maps to ExportRunnable mode 0, mode 1 to mode 2, and any other mode to
                // the tablet branch (3), with name as the saved file path.
                wm_EditorInfoActivity infoActivity =
                    (wm_EditorInfoActivity) callback;
                /* Report the result on the main thread. */
                TaskRunner.execute("main", new
                    ExportRunnable(infoActivity, result, localId,
                                   resultType, name, 0));
                break;
            case 1:
                SheetsFragment activity =
                    (SheetsFragment) callback;
                /* Report the result on the main thread. */
                TaskRunner.execute("main", new
                    ExportRunnable(activity, result, localId,
                                   resultType, name, 2));
                break;
            default:
                wm_Tablet_MainActivity mainActivity =
                    (wm_Tablet_MainActivity) callback;
                /* Report the result on the main thread. */
                TaskRunner.execute("main", new
                    ExportRunnable(mainActivity, result, localId,
                                   resultType, name, 3));
                break;
        }
    }

    @Override
    public void onResponse(int status, String message,
            Object response) {
        MapCallback listener = (MapCallback) callback;
        // The status is handed to the identity provider first, on every response, whether or not
        // it succeeded.
        IdentityProvider.handleErrorCode(status);
        /* Try to parse the data into a hash map. */
        HashMap<String, Object> map = null;
        boolean result = false;
        // Success means status 200 with message "success", or status 0 when resultType is 2, and
        // in both cases a JSONObject body; anything else leaves result false and map null.
        if(((status == 200 && "success".equals(message)) ||
            (resultType == 2 && status == 0)) &&
            response instanceof JSONObject) {
            JSONObject object =
                (JSONObject) response;
            String sheetContent =
                object.optString("zip_content");
            result = true;
            String content;
            // An empty zip_content falls back to plain_content, with result still true.
            if(!TextUtils.isEmpty(sheetContent)) {
                if(resultType == 2) {
                    String expected =
                        object.optString("zip_md5");
                    String zMd5 = DisplayUtils.md5(sheetContent);
                    // For resultType 2, the MD5 of the encoded text must equal zip_md5. A missing
                    // checksum counts as a mismatch, which leaves content empty and result false
                    // while the map is still built.
                    result = !TextUtils.isEmpty(expected) &&
                             expected.equals(zMd5);
                    if(result) {
                        // Spaces are not Base64 characters, so each one is read back as '+' before
                        // decoding.
                        if(sheetContent.contains(" ")) {
                            sheetContent = sheetContent.replace(" ", "+");
                        }
                        /* The password for the ZIP files. */
                        String password = DisplayUtils.md5(AccountManager
                            .getInstance().userId);
                        // The archive password is derived from the current account's user id by
                        // hashing.
                        password = DisplayUtils.md5(password) + password;
                        ByteArrayOutputStream outputStream =
                            new ByteArrayOutputStream();
                        try {
                            byte[] rawBytes =
                                Base64.decode(sheetContent.getBytes(
                                    StandardCharsets.UTF_8),
                                        Base64.NO_WRAP);
                            ByteArrayInputStream inputStream =
                                new ByteArrayInputStream(rawBytes);
                            /* We want to locate the content. */
                            ZipInputStream zipReader =
                                new ZipInputStream(inputStream,
                                           password.toCharArray(),
                                           new Zip4jConfig(null, 4096, true));
                            // Entries are scanned in order until one named content is found. Its
                            // bytes are copied out in reads of up to 1024 bytes until read returns
                            // a negative value, and later entries are skipped.
                            LocalFileHeader e = zipReader.getNextEntry(null, true);
                            while(e != null) {
                                LocalFileHeader entry = e;
                                if("content".equals(entry.getFileName())) {
                                    byte[] buffer =
                                        new byte[1024];
                                    int length;
                                    while((length = zipReader.read(buffer,
                                            0, 1024)) >= 0) {
                                        outputStream.write(buffer, 0, length);
                                    }
                                    /* We have located the content. */
                                    break;
                                }
                                e = zipReader.getNextEntry(null, true);
                            }
                            outputStream.close();
                            zipReader.close();
                            inputStream.close();
                        } catch(IOException ignored) {
                            // Any read or decryption failure sets result to false; bytes already
                            // copied are still turned into text below but are then dropped,
                            // because content becomes empty.
                            result = false;
                        }
                        sheetContent = outputStream.toString();
                    }
                }
                // On success, the unzipped text (or, for other result types, the field as
                // received) goes through decodeGzipBase64; otherwise content is the empty string.
                content = result
                    ? IdentityProvider.decodeGzipBase64(sheetContent)
                    : "";
            } else {
                content = object.optString("plain_content");
            }
            /* Construct a HashMap with new data. */
            map = new HashMap<>(IdentityProvider.jsonObjectToMap(object));
            map.put("content", content);
            if(resultType == 2) {
                map.put("local_id", localId);
            }
        }
        /* Call the result callback. */
        listener.onMapResult(result, map);
    }
}
