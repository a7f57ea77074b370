/*
 * The server stand-in's attachments (see AppServer): the chunked upload on the upload host, the
 * files host's file/<key> (GET and HEAD), and the API's file and user/file. The chunks are the
 * app's encrypted Base64 text, kept and handed back exactly as sent, never decoded.
 */
package appserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Request;
import appserver.Accounts.Account;

public final class Files {
    /** One attachment key: its text as uploaded so far, and its plain size once registered. */
    public static final class Stored {
        public final Account owner;
        public final StringBuilder text = new StringBuilder();
        public boolean registered;
        public long size;

        Stored(Account owner) {
            this.owner = owner;
        }
    }

    public final Map<String, Stored> byKey = new LinkedHashMap<>();

    /** Bytes (plain sizes) of the account's registered files. */
    long usedBy(Account account) {
        long used = 0;
        for (Stored file : byKey.values()) {
            if (file.owner == account && file.registered) {
                used += file.size;
            }
        }
        return used;
    }

    /** One chunk: {name, content, position (char offset), size}; a gap makes the app start over. */
    Reply upload(Account account, Request r) throws JSONException {
        JSONObject chunk = new JSONObject(r.raw);
        String key = chunk.getString("name");
        int position = Integer.parseInt(chunk.getString("position"));
        Stored file = byKey.get(key);
        if (file != null && file.owner != account) {
            return Reply.refuse(403, "not yours");
        }
        if (file == null || position == 0) {
            file = new Stored(account);
            byKey.put(key, file);
        }
        if (position > file.text.length()) {
            byKey.remove(key);
            return Reply.refuse(500, "chunk missing");
        }
        file.text.setLength(position);
        file.text.append(chunk.getString("content"));
        return Reply.ok(null);
    }

    /** The files host: file/<key>, as uploaded; HEAD tells whether the upload arrived. */
    Reply serve(Request r) {
        Stored file = byKey.get(r.path.substring("file/".length()));
        if (file == null || file.text.length() == 0) {
            return Reply.status(404);
        }
        if ("HEAD".equals(r.method)) {
            return Reply.status(200);
        }
        return file.registered ? Reply.file(file.text.toString().getBytes(StandardCharsets.US_ASCII), "text/plain") : Reply.status(503);
    }

    /**
     * file: registers an uploaded key with its plain size, or deletes it (is_delete=1). Null when
     * done: the answer is then the account's space.
     */
    Reply register(Account account, Request r) {
        String key = r.field("url");
        Stored file = byKey.get(key);
        if ("1".equals(r.field("is_delete"))) {
            if (file != null && file.owner == account) {
                byKey.remove(key);
            }
            return Reply.ok(null);
        }
        if (file == null || file.owner != account || file.text.length() == 0) {
            return Reply.refuse(404, "not uploaded");
        }
        file.registered = true;
        file.size = Long.parseLong(r.field("size"));
        return null;
    }

    /** user/file: the account's registered keys. */
    JSONArray list(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Stored> entry : byKey.entrySet()) {
            if (entry.getValue().owner == account && entry.getValue().registered) {
                list.put(new JSONObject().put("url", entry.getKey()).put("size", entry.getValue().size));
            }
        }
        return list;
    }
}
