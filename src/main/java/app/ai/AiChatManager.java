/*
 * Stores AI chat conversations as rows of the ai table in SheetDatabase and converts message lists
 * between ChatMessage objects, JSON and the text form produced by IdentityProvider's
 * encodeGzipBase64. saveConversation writes a new row under the database Monitor. syncConversation
 * and syncPending read rows back and hand them to runnables on the "main" TaskRunner queue. Lists
 * go out through messagesToJson and encodeMessages, and come back through loadMessages and
 * parseMessages, with role and content kept as plain strings.
 */
package app.ai;

import android.text.TextUtils;

import com.google.common.util.concurrent.Monitor;

import app.webview.WebPageHost;

import app.ui.ActionRunnable2;

import app.identity.IdentityProvider;

import app.sync.DisplayUtils;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has two modes chosen by constructor. The three-argument form is a one-shot page callback whose
 * callbackRef is a WeakReference. The no-arg singleton keeps the AI thinking blocks by guid in
 * callbackRef, the AI chat blocks by guid in cache and the per-feature flags in featureFlags; there
 * called marks that the AI limit was reached, and sync clears it once AI access is renewed.
 */
public final class AiChatManager
{
    /**
     * Created lazily by getInstance. The three-argument constructor never assigns it, so callback
     * holders stay separate from the singleton.
     */
    public static AiChatManager instance;
    public final Object callbackRef;
    public final Serializable cache;
    public final Serializable featureFlags;
    /**
     * Guards pushResult: once it is true, later results for this holder are dropped.
     */
    public boolean called = false;
    
    // Callback holder bound to a web page host; the last argument is the callback id.
    public AiChatManager(final WebPageHost webPageHost, final String s, final String s2) {
        this.called = false;
        // Held weakly so a pending callback does not keep the page host reachable. If the host has
        // been collected, pushResult returns without doing anything.
        this.callbackRef = new WeakReference<WebPageHost>(webPageHost);
        this.cache = s;
        this.featureFlags = s2;
    }
    
    /**
     * Appends the user text s to a copy of the prior messages and serializes the whole list to
     * JSON. It then inserts a row keyed by a freshly generated id, with type s2 (null is stored as
     * ""), need_sync 2 and the current time in milliseconds. The caller's list is left unchanged.
     * Returns the new key, or null with nothing written when no key was generated or the JSON is
     * empty.
     */
    public static String saveConversation(final String s, final ArrayList list, final String s2) {
        final String key = DisplayUtils.generateId();
        final ArrayList<ChatMessage> list2 = new ArrayList<ChatMessage>();
        if (list != null) {
            list2.addAll(list);
        }
        // Added last, so lastUserMessage on the saved list returns s.
        list2.add(new ChatMessage("user", s));
        final SheetDatabase database = SheetDatabase.getInstance();
        final Monitor lock = database.lock;
        if (TextUtils.isEmpty((CharSequence)key) || list2.isEmpty()) {
            return null;
        }
        final String json = messagesToJson(list2);
        if (TextUtils.isEmpty((CharSequence)json)) {
            return null;
        }
        final String s3 = s2;
        String string = "";
        if (s3 == null) {
            string = "";
        }
        else {
            string = s2;
        }
        final String[] array = { key, json, string, String.valueOf(new Date().getTime()) };
        // The insert runs inside the database's Monitor, the same one deleteConversation enters,
        // so writes to the ai table do not interleave.
        lock.enter();
        database.query("INSERT INTO ai (key, msg, type, need_sync, timestamp) values(?, ?, ?, 2, ?)", array);
        lock.leave();
        return key;
    }
    
    /**
     * Looks up the saved session for key s. If it has messages, queues an ActionRunnable2 on the
     * "main" runner carrying the key, the session and its newest assistant reply. A missing row or
     * an empty message list queues nothing.
     */
    public static void syncConversation(final String s) {
        final ChatSession aiRequest = SheetDatabase.getInstance().getAiRequest(s);
        if (aiRequest == null) {
            return;
        }
        final ArrayList messages = aiRequest.messages;
        if (messages == null || messages.isEmpty()) {
            return;
        }
        TaskRunner.execute("main", new ActionRunnable2(s, (Object)aiRequest, (Object)lastAssistantReply(messages), 5));
    }
    
    /**
     * Scans a reversed copy, so the newest assistant message wins and the caller's order is
     * untouched. Example: roles [user "a", assistant "b", user "c", assistant "d"] give "d"; a
     * list with no assistant message gives "".
     */
    public static String lastAssistantReply(final ArrayList collection) {
        final ArrayList<ChatMessage> list = new ArrayList<ChatMessage>(collection);
        Collections.reverse(list);
        for (final ChatMessage chatMessage : list) {
            if (!chatMessage.role.equals("assistant")) {
                continue;
            }
            return chatMessage.content;
        }
        return "";
    }
    
    /**
     * Same newest-first scan as lastAssistantReply, but matching role "user". Returns "" when no
     * user message exists.
     */
    public static String lastUserMessage(final ArrayList collection) {
        final ArrayList<ChatMessage> list = new ArrayList<ChatMessage>(collection);
        Collections.reverse(list);
        for (final ChatMessage chatMessage : list) {
            if (!chatMessage.role.equals("user")) {
                continue;
            }
            return chatMessage.content;
        }
        return "";
    }
    
    /**
     * Inverse of encodeMessages: decodes s with IdentityProvider.decodeGzipBase64, then parses the
     * JSON. Returns null when decoding yields an empty result or the JSON does not parse.
     */
    public static ArrayList loadMessages(final String s) {
        final String decodeGzipBase64 = IdentityProvider.decodeGzipBase64(s);
        if (!TextUtils.isEmpty((CharSequence)decodeGzipBase64)) {
            return parseMessages(decodeGzipBase64);
        }
        return null;
    }
    
    /**
     * Parses a JSON array of {role, content} objects into ChatMessage instances. Malformed JSON is
     * swallowed and yields null. A missing role or content becomes "", so later equals checks on
     * role never see null. Each list element must be a HashMap, or the cast throws.
     */
    public static ArrayList parseMessages(final String s) {
        ArrayList list = null;
        try {
            list = IdentityProvider.jsonArrayToList(new JSONArray(s));
        }
        catch (Exception ex) {}
        if (list == null) {
            return null;
        }
        final ArrayList<ChatMessage> list2 = new ArrayList<ChatMessage>();
        for (final Object entry : list) {
            final HashMap hashMap = (HashMap)entry;
            String s2 = (String)hashMap.get("content");
            if (s2 == null) {
                s2 = "";
            }
            final String s3 = (String)hashMap.get("role");
            String s4;
            if (s3 == null) {
                s4 = "";
            }
            else {
                s4 = s3;
            }
            list2.add(new ChatMessage(s4, s2));
        }
        return list2;
    }
    
    /**
     * Serializes the messages to JSON and passes the JSON to IdentityProvider.encodeGzipBase64,
     * producing the text that loadMessages reads back.
     */
    public static String encodeMessages(final ArrayList list) {
        final String jsonArray = messagesToJson(list);
        if (!TextUtils.isEmpty((CharSequence)jsonArray)) {
            return IdentityProvider.encodeGzipBase64(jsonArray);
        }
        return null;
    }
    
    /**
     * Builds one {role, content} object per message, in list order. A message whose fields cannot
     * be put is skipped rather than failing the whole array. org.json drops a key put with a null
     * value, and parseMessages turns that absent key back into "". An empty list gives "[]".
     */
    public static String messagesToJson(final ArrayList list) {
        final JSONArray jsonArray = new JSONArray();
        for (final Object entry : list) {
            final ChatMessage chatMessage = (ChatMessage)entry;
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("role", (Object)chatMessage.role);
                jsonObject.put("content", (Object)chatMessage.content);
                jsonArray.put((Object)jsonObject);
            }
            catch (Exception ex) {}
        }
        return jsonArray.toString();
    }
    
    /**
     * Overwrites the content of the newest assistant message and stops. Only the list order is
     * copied; the ChatMessage objects are shared, so the change shows through the caller's list.
     * With no assistant message, nothing changes.
     */
    public static void setLastAssistantReply(final String content, final ArrayList list) {
        final ArrayList<ChatMessage> list2 = new ArrayList<ChatMessage>(list);
        Collections.reverse(list2);
        for (final ChatMessage chatMessage : list2) {
            if (!chatMessage.role.equals("assistant")) {
                continue;
            }
            chatMessage.content = content;
            break;
        }
    }
    
    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized AiChatManager getInstance() {
        if (AiChatManager.instance == null) {
            AiChatManager.instance = new AiChatManager();
        }
        return AiChatManager.instance;
    }
    
    // Delivers the result to the page once; arguments are escaped so the script stays well-formed.
    public void pushResult(final JSONObject jsonObject) {
        if (this.called) {
            return;
        }
        // Only valid on a callback holder: the cast needs the WeakReference that the
        // three-argument constructor stored.
        final Reference reference = (WeakReference)this.callbackRef;
        Object get;
        if (reference == null) {
            get = null;
        }
        else {
            get = reference.get();
        }
        final WebPageHost webPageHost = (WebPageHost)get;
        if (webPageHost == null) {
            return;
        }
        this.called = true;
        String replace = "";
        // In callback mode, featureFlags holds the callback id.
        final String s2 = (String)this.featureFlags;
        if (!TextUtils.isEmpty((CharSequence)s2)) {
            replace = escapeJsString(s2);
        }
        final String string = jsonObject.toString();
        String replace2 = "";
        if (!TextUtils.isEmpty((CharSequence)string)) {
            replace2 = escapeJsString(string);
        }
        // Calls the page-side bridge callback with the escaped id and the escaped JSON as
        // single-quoted string arguments. An empty id or JSON is passed as an empty string.
        webPageHost.loadUrl("javascript:window.AlipayJSBridge.callBackFromNativeFunc('" + replace + "','" + replace2 + "');");
    }
    
    private static String escapeJsString(final String s) {
        final StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c == '&') {
                final String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; ++j) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Queues work for two key lists. Each key in list goes through syncConversation. Each key in
     * list2 is handed, with this manager, to a DispatchRunnable on the "main" runner. Either list
     * may be null or empty, and keys must be Strings.
     */
    public void syncPending(final ArrayList list, final ArrayList list2) {
        if (list != null && !list.isEmpty()) {
            for (final Object key : list) {
                syncConversation((String)key);
            }
        }
        if (list2 == null || list2.isEmpty()) {
            return;
        }
        for (final Object key : list2) {
            final String s2 = (String)key;
            TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(13, this, s2));
        }
    }
    
    /**
     * Only valid on the singleton, where callbackRef maps guids to thinking blocks. The row is kept
     * and marked need_sync -1, not deleted.
     */
    public void deleteConversation(final String s) {
        ((HashMap)this.callbackRef).remove(s);
        // The in-memory entry is removed before the row update, so it is gone even if the database
        // call throws.
        final SheetDatabase database = SheetDatabase.getInstance();
        final Monitor lock = database.lock;
        lock.enter();
        database.query("UPDATE ai set need_sync = -1 WHERE key = ?", new String[] { s });
        lock.leave();
    }
    
    /**
     * Singleton state. callbackRef and cache start as empty maps, and featureFlags holds
     * per-feature flags. Only chat and brainstorm start enabled.
     */
    public AiChatManager() {
        this.callbackRef = new HashMap<String, Object>();
        this.cache = new HashMap<String, Object>();
        // featureFlags is typed Serializable, so each put below casts it back to the HashMap
        // created here.
        this.featureFlags = new HashMap<String, Boolean>();
        final Serializable flags = this.featureFlags;
        final Boolean value = true;
        ((HashMap<String, Boolean>)flags).put("chat", value);
        final Serializable flags2 = this.featureFlags;
        final Boolean value2 = false;
        ((HashMap<String, Boolean>)flags2).put("outline", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("summary", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("fixspelling", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("brainstorm", value);
        ((HashMap<String, Boolean>)this.featureFlags).put("ai_review", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("chat_shendu", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("polish", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("polish_deep", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("polish_poetic", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("polish_concise", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_formal", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_narrative", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_humor", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_marketing", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_storytelling", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_gzh", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_xhs", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_dy", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("change_style_bz", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("shorten", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("expand", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("extend", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_eng", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_kor", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_chs", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_jap", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_spa", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_fra", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_por", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_ger", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_ita", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_nld", value2);
        ((HashMap<String, Boolean>)this.featureFlags).put("translate_ind", value2);
    }
}
