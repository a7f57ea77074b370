/*
 * The server stand-in's folders and notes (see AppServer): what each account's devices upload,
 * each change numbered by the account's usn, and the lists a device takes back (every folder, every
 * live note, every erased one). Note text is kept exactly as the app sends it (its encrypted
 * zip_content) and never decoded.
 */
package appserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Request;
import appserver.Accounts.Account;

public final class Notes {
    /** A note's text larger than this is refused with HTTP 413. */
    public int maxText = 10 << 20;

    public static final class Folder {
        public String name = "";
        public String icon = "";
        public String parent = "";
        public String historyParent = "";
        public int sort;
        public int sortType;
        public int locked;
        public int usn;
        String createdAt;
        String updatedAt;
    }

    public static final class Article {
        public String folder = "0";
        public String historyFolder = "0";
        public int sort;
        public String fav = "0";
        public String pin = "0";
        String createdAt;
        String modifiedAt;
        public int usn;
        public int contentUsn;
        /** The text as the app sent it; null when the server has none. */
        public String zipContent;
        String zipMd5 = "";
        public boolean erased;
    }

    /** What one account keeps: its folders, its notes, and the number of its last change. */
    public static final class Store {
        public final Map<String, Folder> folders = new LinkedHashMap<>();
        public final Map<String, Article> articles = new LinkedHashMap<>();
        /** Locks asked for folders the server doesn't have yet. */
        final Map<String, Integer> pendingLocks = new LinkedHashMap<>();
        int usn;

        Store() {
            Folder inbox = new Folder();
            inbox.createdAt = inbox.updatedAt = now();
            inbox.usn = ++usn;
            folders.put("0", inbox);
        }

        /** Bytes of the notes' text. */
        long used() {
            long used = 0;
            for (Article article : articles.values()) {
                used += article.zipContent != null ? article.zipContent.length() : 0;
            }
            return used;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Null when the path isn't one of the notes'. */
    Reply answer(Account account, Request r) throws JSONException {
        Store store = account.notes;
        switch (r.path) {
            case "directory":
                upsertFolder(store, r.field("local_id"), r.fields);
                return Reply.ok(folders(store));
            case "directory/batch":
                return batchFolders(account, new JSONArray(r.field("data")));
            case "directory/delete":
                for (String id : r.field("local_id").split(",")) {
                    deleteFolder(store, id);
                }
                return Reply.ok(folders(store));
            case "rubbish/delete":
                emptyTrash(store);
                return Reply.ok(folders(store));
            case "alldata/directory/locked":
                return Reply.ok(folders(store));
            case "article":
                return upload(store, r, false);
            case "article/update":
                return upload(store, r, true);
            case "article/batch":
                return batchArticles(store, new JSONArray(r.field("data")));
            case "article/delete":
                for (String id : r.field("local_id").split(",")) {
                    Article article = store.articles.get(id);
                    if (article != null) {
                        erase(store, article);
                    }
                }
                return Reply.ok(null);
            case "alldata/article":
                return Reply.ok(allArticles(store));
            default:
                break;
        }
        if (r.path.startsWith("article/")) {
            Article article = store.articles.get(r.path.substring("article/".length()));
            if (article == null || article.erased) {
                return Reply.refuse(404, "no such note");
            }
            // the text only goes out as the version-2 file (data_v2), as it was uploaded
            JSONObject data = describe(r.path.substring("article/".length()), article);
            data.remove("content_usn");
            data.remove("zip_md5");
            return Reply.ok(data);
        }
        return null;
    }

    /** The files host's data_v2/<user>-<guid>.json: a note with its text, no token needed. */
    Reply file(Accounts accounts, Request r) throws JSONException {
        String name = r.path.substring("data_v2/".length());
        int dash = name.indexOf('-');
        if (dash < 0 || !name.endsWith(".json")) {
            return Reply.status(404);
        }
        Account account = accounts.byId.get(name.substring(0, dash));
        String id = name.substring(dash + 1, name.length() - ".json".length());
        Article article = account != null ? account.notes.articles.get(id) : null;
        if (article == null || article.erased) {
            return Reply.status(404);
        }
        JSONObject data = describe(id, article);
        if (article.zipContent != null) {
            data.put("zip_content", article.zipContent);
        }
        return Reply.ok(data);
    }

    private static void upsertFolder(Store store, String id, Map<String, String> fields) {
        Folder folder = store.folders.get(id);
        if (folder == null) {
            folder = new Folder();
            folder.createdAt = now();
            Integer lock = store.pendingLocks.remove(id);
            folder.locked = lock != null ? lock : 0;
            store.folders.put(id, folder);
        }
        if (fields.containsKey("name")) {
            folder.name = fields.get("name");
            folder.icon = fields.getOrDefault("icon", "");
            folder.parent = fields.getOrDefault("primary_directory_local_id", "");
            folder.historyParent = fields.getOrDefault("history_primary_directory_id", "");
            folder.sort = number(fields.get("sort"));
        }
        if (fields.containsKey("sort_type")) {
            folder.sortType = number(fields.get("sort_type"));
        }
        folder.updatedAt = now();
        folder.usn = ++store.usn;
    }

    /** Changed folders, the Inbox's sort, or locks (for subscribers); last writer wins. */
    private static Reply batchFolders(Account account, JSONArray items) throws JSONException {
        Store store = account.notes;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("local_id");
            if (item.has("is_locked")) {
                int lock = number(item.getString("is_locked"));
                if (lock == 1 && !account.paid()) {
                    return Reply.refuse(400, "locking is for subscribers");
                }
                Folder folder = store.folders.get(id);
                if (folder == null) {
                    store.pendingLocks.put(id, lock);
                } else if (folder.locked != lock) {
                    folder.locked = lock;
                    folder.updatedAt = now();
                    folder.usn = ++store.usn;
                }
                continue;
            }
            if (store.folders.containsKey(id) || id.equals("0")) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (String key : iterable(item)) {
                    fields.put(key, item.getString(key));
                }
                upsertFolder(store, id, fields);
            }
        }
        return Reply.ok(folders(store));
    }

    /** A folder, the folders under it and their notes go. */
    private static void deleteFolder(Store store, String id) {
        if (id.equals("0") || id.equals("1") || store.folders.remove(id) == null) {
            return;
        }
        for (Article article : store.articles.values()) {
            if (!article.erased && article.folder.equals(id)) {
                erase(store, article);
            }
        }
        for (Map.Entry<String, Folder> child : new ArrayList<>(store.folders.entrySet())) {
            if (child.getValue().parent.equals(id)) {
                deleteFolder(store, child.getKey());
            }
        }
        store.usn++;
    }

    /** The trash (folder "1"): its notes are erased, the folders in it deleted. */
    private static void emptyTrash(Store store) {
        for (Article article : store.articles.values()) {
            if (!article.erased && article.folder.equals("1")) {
                erase(store, article);
            }
        }
        for (Map.Entry<String, Folder> folder : new ArrayList<>(store.folders.entrySet())) {
            if (folder.getValue().parent.equals("1")) {
                deleteFolder(store, folder.getKey());
            }
        }
    }

    private static void erase(Store store, Article article) {
        article.erased = true;
        article.zipContent = null;
        article.zipMd5 = "";
        article.usn = ++store.usn;
    }

    private static JSONArray folders(Store store) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Folder> entry : store.folders.entrySet()) {
            Folder folder = entry.getValue();
            list.put(new JSONObject()
                    .put("local_id", entry.getKey())
                    .put("name", folder.name)
                    .put("icon", folder.icon)
                    .put("primary_directory_local_id", folder.parent)
                    .put("history_primary_directory_id", folder.historyParent)
                    .put("sort", folder.sort)
                    .put("sort_type", folder.sortType)
                    .put("usn", folder.usn)
                    .put("is_locked", folder.locked)
                    .put("created_at", folder.createdAt)
                    .put("updated_at", folder.updatedAt));
        }
        return list;
    }

    /**
     * article (a whole note) and article/update (its text, refused with 400 when another device
     * changed the text since the one it is based on).
     */
    private Reply upload(Store store, Request r, boolean update) throws JSONException {
        String id = r.field("local_id");
        Article article = store.articles.get(id);
        if (article != null && article.erased) {
            return Reply.ok(new JSONObject().put("local_id", id).put("usn", article.usn).put("content_usn", article.contentUsn));
        }
        if (r.field("zip_content").length() > maxText) {
            return Reply.status(413);
        }
        if (update && article != null && number(r.field("content_usn")) < article.contentUsn) {
            return Reply.json(400, "conflict", new JSONObject().put("local_id", id));
        }
        if (article == null) {
            article = new Article();
            article.createdAt = r.field("modified_at");
            article.folder = article.historyFolder = r.field("directory_local_id");
            store.articles.put(id, article);
        }
        if (!update) {
            article.folder = r.field("directory_local_id");
            article.historyFolder = r.field("history_directory_local_id");
            article.sort = number(r.field("sort"));
            article.fav = r.field("fav");
            article.pin = r.field("pin");
        }
        article.modifiedAt = r.field("modified_at");
        article.zipContent = r.field("zip_content");
        article.zipMd5 = r.field("zip_md5");
        article.usn = article.contentUsn = ++store.usn;
        return Reply.ok(new JSONObject().put("local_id", id).put("usn", article.usn).put("content_usn", article.contentUsn)
                .put("fav", article.fav).put("pin", article.pin));
    }

    /** Folder, place, favourite and pin of many notes; last writer wins. */
    private static Reply batchArticles(Store store, JSONArray items) throws JSONException {
        JSONArray accepted = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("local_id");
            accepted.put(new JSONObject().put("local_id", id));
            Article article = store.articles.get(id);
            if (article == null) {
                article = new Article();
                article.createdAt = article.modifiedAt = now();
                store.articles.put(id, article);
            } else if (article.erased) {
                continue;
            }
            String before = article.folder + article.historyFolder + article.sort + article.fav + article.pin;
            article.folder = item.optString("directory_local_id", article.folder);
            article.historyFolder = item.optString("history_directory_local_id", article.historyFolder);
            article.sort = number(item.optString("sort", String.valueOf(article.sort)));
            article.fav = item.optString("fav", article.fav);
            article.pin = item.optString("pin", article.pin);
            if (!before.equals(article.folder + article.historyFolder + article.sort + article.fav + article.pin)) {
                article.usn = ++store.usn;
            }
        }
        return Reply.ok(new JSONObject().put("success_arr", accepted).put("error_arr", new JSONArray()));
    }

    /** Every live note and every erased one: what a device reconciles its notes with. */
    private static JSONObject allArticles(Store store) throws JSONException {
        JSONArray live = new JSONArray();
        JSONArray erased = new JSONArray();
        for (Map.Entry<String, Article> entry : store.articles.entrySet()) {
            if (entry.getValue().erased) {
                erased.put(new JSONObject().put("local_id", entry.getKey()));
            } else {
                live.put(describe(entry.getKey(), entry.getValue()));
            }
        }
        return new JSONObject().put("article", live).put("delete", erased);
    }

    private static JSONObject describe(String id, Article article) throws JSONException {
        return new JSONObject()
                .put("local_id", id)
                .put("directory_local_id", article.folder)
                .put("history_directory_local_id", article.historyFolder)
                .put("sort", article.sort)
                .put("created_at", article.createdAt)
                .put("modified_at", article.modifiedAt)
                .put("usn", article.usn)
                .put("content_usn", article.contentUsn)
                .put("fav", article.fav)
                .put("pin", article.pin)
                .put("v2", 1)
                .put("zip_md5", article.zipMd5);
    }

    private static List<String> iterable(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }
}
