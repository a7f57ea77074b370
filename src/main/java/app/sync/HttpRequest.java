/*
 * Builds one HTTPS API call and delivers its outcome to a ResponseCallback. The constructor turns
 * the parameter map into a request body once: no map means a GET, byte[] values make a multipart
 * form, a raw# entry gives a plain text body, and anything else becomes a URL-encoded form.
 * sendDefault and sendV2 run execute on the TaskRunner queue named by threadName. execute builds
 * the URL and headers, POSTs the body or sends a GET, parses a 200 reply as JSON into code,
 * message and data, and maps failures to negative codes.
 */
package app.sync;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import app.identity.IdentityProvider;

import org.json.JSONObject;

public final class HttpRequest {
    /**
     * The API server every request goes to; the pay page is on the same host.
     */
    public static String apiHost = "api.notes.example";

    public final ResponseCallback callback;
    public final String path;
    public final String token;
    /**
     * Set only for multipart bodies; for other bodies the request carries no Content-Type header
     * of its own unless rawBody is set.
     */
    public String contentType;
    /**
     * Null when no parameter map was given, which makes execute send a GET.
     */
    public ByteArrayOutputStream body;
    /**
     * True once a raw# entry was written; execute then sends Content-Type text/plain.
     */
    public boolean rawBody;
    public String threadName;

    public HttpRequest(String path, String token, HashMap parameters, ResponseCallback callback) {
        super();

        this.callback = callback;
        this.path = path;
        this.token = token;
        this.body = null;
        this.rawBody = false;
        this.threadName = "co.renbevio.android.api_thread";

        if (parameters == null) {
            return;
        }

        Collection values = parameters.values();

        // One byte[] value anywhere switches every entry to multipart, because a file part cannot
        // be sent in a URL-encoded form.
        boolean isMultipart = false;
        for (Object e : values) {
            if (e instanceof byte[]) {
                isMultipart = true;
                break;
            }
        }

        this.body = new ByteArrayOutputStream();
        String multipartBoundary = isMultipart ? DisplayUtils.generateId() : null;

        if (isMultipart) {
            this.contentType = "multipart/form-data; boundary=" + multipartBoundary;
        }

        Set keySet = parameters.keySet();

        // HashMap iteration order is unspecified, so fields and parts are written in no particular
        // order. A key beginning with content_type# carries the MIME type for the byte[] entry
        // named by the rest of the key, and is never sent itself.
        for (Object item : keySet) {
            String key = (String) item;
            if (key.startsWith("content_type#")) {
                continue;
            }

            if (isMultipart) {
                Object element = parameters.get(key);
                try {
                    Charset charset = StandardCharsets.UTF_8;
                    if (element instanceof byte[]) {
                        String contentType = (String) parameters.get("content_type#" + key);

                        // Each file part gets a freshly generated name; only image/jpeg and
                        // image/png add an extension.
                        String fileName = DisplayUtils.generateId();
                        if ("image/jpeg".equals(contentType)) {
                            fileName += ".jpeg";
                        } else if ("image/png".equals(contentType)) {
                            fileName += ".png";
                        }

                        String dash = "--";
                        this.body.write((dash + multipartBoundary + "\r\n").getBytes(charset));
                        this.body.write(("Content-Disposition: form-data; name=" + key + "; filename=" + fileName + "\r\n")
                                .getBytes(charset));
                        this.body.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes(charset));
                        this.body.write((byte[]) element);
                        this.body.write("\r\n".getBytes(charset));
                        // Each part writes only its opening delimiter; the closing delimiter
                        // (--boundary--) follows the last part.
                    } else {
                        String dash = "--";
                        this.body.write((dash + multipartBoundary + "\r\n").getBytes(charset));
                        this.body.write(("Content-Disposition: form-data; name=" + key + "\r\n\r\n").getBytes(charset));
                        // Non-file values go through String.format with %s, so any object is sent
                        // as its toString text.
                        this.body.write(String.format("%s\r\n", element).getBytes(charset));
                    }
                } catch (IOException e) {
                }
                continue;
            }

            // raw# writes its value verbatim, with no key and no escaping; a null value writes
            // nothing.
            boolean isRaw = key.equals("raw#");
            if (isRaw) {
                String rawValue = "";
                String stored = (String) parameters.get(key);
                if (stored != null) {
                    rawValue = stored;
                }
                try {
                    this.body.write(rawValue.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                }
                this.rawBody = true;
                continue;
            }

            String value = "";
            String stored = (String) parameters.get(key);
            if (stored != null) {
                value = stored;
            }

            String encoded = DisplayUtils.escape(value);
            try {
                // An ampersand precedes every field except when the body is still empty. Example:
                // a=1 then b=2 yields a=1&b=2.
                if (this.body.size() > 0) {
                    this.body.write("&".getBytes(StandardCharsets.UTF_8));
                }
                this.body.write((key + "=" + encoded).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
            }
        }

        if (isMultipart) {
            try {
                this.body.write(("--" + multipartBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
            }
        }
    }

    public HttpRequest(String path, String token, HashMap parameters, String threadName, ResponseCallback callback) {
        this(path, token, parameters, callback);
        this.threadName = threadName;
    }

    /**
     * Treats null, the empty string, and the texts null and <null> all as empty.
     */
    public static boolean isEmptyOrNull(String value) {
        boolean empty = TextUtils.isEmpty(value);
        if (!empty && (value.equals("null") || value.equals("<null>"))) {
            return true;
        }
        return empty;
    }

    /**
     * threadName defaults to "co.renbevio.android.api_thread", so this is asynchronous unless it was
     * set to null.
     */
    public final void sendDefault() {
        String thread = this.threadName;

        if (thread != null) {
            Runnable apiCallTask = new ApiCallTask(this, 0);

            TaskRunner.execute(thread, apiCallTask);
            return;
        }
        this.execute(apiHost, null);
    }

    /**
     * Same dispatch as sendDefault, but execute asks for API version v2.
     */
    public final void sendV2() {
        String thread = this.threadName;

        if (thread != null) {
            Runnable apiCallTask = new ApiCallTask(this, 1);

            TaskRunner.execute(thread, apiCallTask);
            return;
        }

        execute(apiHost, "v2");
    }

    public final void execute(String host, String apiVersion) {
        ResponseCallback callback = this.callback;

        HttpsURLConnection connection;
        try {
            // A host starting with http is taken as a full URL and must be https, because any
            // other connection fails the cast and is reported as -100. Under the files host's
            // data_v2/ prefix the path is appended; any other full URL is used alone, and path is
            // ignored.
            boolean useDirectUrl = host.startsWith("http");
            if (useDirectUrl) {
                // The files host's version-2 notes: the path is the file's name.
                String avatarBase = IdentityProvider.filesHost + "data_v2/";
                boolean isAvatarConfig = host.startsWith(avatarBase);
                if (isAvatarConfig) {
                    URL url = new URL(host + this.path);
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    URL url = new URL(host);
                    connection = (HttpsURLConnection) url.openConnection();
                }
            } else {
                String apiSegment = this.path.startsWith("login") ? "app" : "api";
                String version = TextUtils.isEmpty(apiVersion) ? "v1" : apiVersion;
                String urlString = "https://" + host + "/" + apiSegment + "/" + version + "/" + this.path;

                URL url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
            }

            // A read timeout of 60 seconds and a connect timeout of 30 seconds; when either
            // expires, the exception is reported as -100.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);

            String type = this.contentType;
            if (type != null) {
                connection.setRequestProperty("Content-Type", type);
            }

            String authToken = this.token;
            if (authToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            // Every call carries a platform header, 6 on a tablet and 4 otherwise, and a ver
            // header of 2.
            String platform = DisplayUtils.isTablet() ? "6" : "4";
            connection.setRequestProperty("platform", platform);
            connection.setRequestProperty("ver", "2");
            // Set after contentType, so the plain text type replaces it; rawBody and contentType
            // are never both set, because raw# is handled only outside multipart.
            if (this.rawBody) {
                connection.setRequestProperty("Content-Type", "text/plain");
            }

            ByteArrayOutputStream bodyStream = this.body;
            if (bodyStream != null) {
                connection.setRequestMethod("POST");
                // Without it the JDK's connection refuses to hand out a body stream.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                DataOutputStream dataOut = new DataOutputStream(os);
                dataOut.write(bodyStream.toByteArray());
                dataOut.flush();
                dataOut.close();
            } else {
                connection.setRequestMethod("GET");
            }

            // getResponseCode sends the request and blocks until the status line arrives.
            int statusCode = connection.getResponseCode();

            if (statusCode == 200) {
                String responseText;

                InputStream input = connection.getInputStream();

                if (input == null) {
                    responseText = null;
                } else {
                    // Lines are joined without separators; JSON tolerates this, since raw newlines
                    // there can only be whitespace.
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            result.append(line);
                        }
                    } catch (IOException e) {
                    } finally {
                        br.close();
                    }
                    responseText = result.toString();
                }

                if (responseText != null) {
                    // A body that is not a JSON object throws here and is reported as -100.
                    JSONObject json = new JSONObject(responseText);

                    String msg = json.optString("msg");
                    String codeString = json.optString("code");
                    String databaseKey = SheetDatabase.databaseKey;

                    // The code field is parsed from its text form; a missing or non-numeric value
                    // leaves 0.
                    int code = 0;
                    try {
                        code = Integer.parseInt(codeString);
                    } catch (Exception ex) {
                    }

                    Object dataObj = json.opt("data");

                    if (isEmptyOrNull(msg)) {
                        msg = "";
                    }

                    // A data value equal to the string <null> is passed on as null.
                    if (dataObj != null && dataObj.equals("<null>")) {
                        dataObj = null;
                    }

                    if (callback != null) {
                        callback.onResponse(code, msg, dataObj);
                        return;
                    }
                }
                // With a null body or no callback, nothing is reported.
                return;
            }

            // Non-200 replies map to negative codes: 401 gives -401, 413 gives -413, and any other
            // status gives -100, each with a null message and null data.
            if (statusCode == 401) {
                if (callback != null) {
                    callback.onResponse(-401, null, null);
                }
                return;
            }
            if (statusCode == 413) {
                if (callback != null) {
                    callback.onResponse(-413, null, null);
                }
                return;
            }

            if (callback != null) {
                callback.onResponse(-100, null, null);
            }
        } catch (Exception exception) {
            if (callback != null) {
                callback.onResponse(-100, null, null);
            }
        }
    }

}
