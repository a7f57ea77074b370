/*
 * The server stand-in's AI (see AppServer). An AI service can't be had here: this plain stand-in
 * makes each reply from the task's own type and text (a tidied, shortened, listed or marked-up form
 * of what was sent), so a run sees a reply that belongs to its request. Requests are counted per
 * account and day against the limits the app shows (ai_limited, ai_limited_member).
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

/**
 * Answers the AI paths for one account from a request count and a keyed map kept on that account.
 * Each call first resets the count when the local date has changed, then compares it with the free
 * or member limit. A task with a new key, below the limit, is counted, gets an assistant message
 * built by reply from its last user message, and is stored. A key already stored gets success
 * without being counted again. Results list every stored task with an empty queue until a delete
 * path removes it.
 */
public final class Ai {
    /** Requests a day for an account without a subscription, and for a subscriber. */
    public int freeLimit = 20;
    public int memberLimit = 200;

    /** One account's requests by key, with their replies, and its count for the day. */
    public static final class Tasks {
        public final Map<String, JSONObject> byKey = new LinkedHashMap<>();
        String day = "";
        public int count;
    }

    /** Null when the path isn't the AI's. */
    Reply answer(Account account, Request r) throws JSONException {
        Tasks tasks = account.ai;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (!today.equals(tasks.day)) {
            tasks.day = today;
            tasks.count = 0;
        }
        boolean limited = tasks.count >= (account.paid() ? memberLimit : freeLimit);
        if (r.path.equals("ai-status")) {
            return limited ? Reply.refuse(400, account.paid() ? "ai_limited_member" : "ai_limited") : Reply.ok(null);
        }
        if (r.path.equals("ai")) {
            JSONObject task = new JSONObject(r.field("task"));
            String key = task.getString("key");
            if (tasks.byKey.containsKey(key)) {
                return Reply.ok(null);
            }
            if (limited) {
                return Reply.refuse(401, account.paid() ? "ai_limited_member" : "ai_limited");
            }
            tasks.count++;
            String type = task.getString("type");
            JSONArray messages = new JSONArray(task.getString("messages"));
            String asked = "";
            for (int i = 0; i < messages.length(); i++) {
                if ("user".equals(messages.getJSONObject(i).optString("role"))) {
                    asked = messages.getJSONObject(i).optString("content");
                }
            }
            messages.put(new JSONObject().put("role", "assistant").put("content", reply(type, asked)));
            tasks.byKey.put(key, new JSONObject().put("key", key).put("type", type).put("messages", messages.toString()));
            return Reply.ok(null);
        }
        if (r.path.equals("ai/results")) {
            JSONArray done = new JSONArray();
            for (JSONObject task : tasks.byKey.values()) {
                done.put(task);
            }
            return Reply.ok(new JSONObject().put("queue", new JSONArray()).put("result", done));
        }
        if (r.path.startsWith("ai/delete/")) {
            tasks.byKey.remove(r.path.substring("ai/delete/".length()));
            return Reply.ok(null);
        }
        return null;
    }

    /** The reply to a task: made from its type and the text it was sent. */
    static String reply(String type, String asked) throws JSONException {
        String text = asked.trim();
        String first = firstLine(text);
        if (type.equals("chat")) {
            int quote = text.indexOf("\n>>>>\n");
            String question = quote >= 0 ? text.substring(0, quote).trim() : text;
            String note = quote >= 0 ? firstLine(text.substring(quote + 6).trim()) : "";
            return "On \"" + question + "\"" + (note.isEmpty() ? ": here is what comes to mind." : ", the note starts with \"" + note + "\".");
        }
        if (type.equals("brainstorm")) {
            return "- " + first + ": a first idea\n- " + first + ": a second idea\n- " + first + ": a third idea";
        }
        if (type.equals("ext_node")) {
            String node = first;
            for (String line : text.split("\n")) {
                if (line.contains("{**}")) {
                    node = line.substring(line.indexOf("{**}") + 4).trim();
                }
            }
            JSONArray items = new JSONArray().put(node + ": what it needs").put(node + ": what comes next");
            return new JSONObject().put("newly-generated result items", items).toString();
        }
        if (type.equals("gen_article")) {
            StringBuilder article = new StringBuilder();
            for (String line : text.split("\n")) {
                String item = line.trim().replaceFirst("^[#-]+\\s*", "");
                if (!item.isEmpty()) {
                    article.append(article.length() == 0 ? "# " + item + "\n" : "\n" + tidy(item) + "\n");
                }
            }
            return article.toString().trim();
        }
        if (type.startsWith("translate_")) {
            return "[" + type.substring("translate_".length()) + "] " + text;
        }
        if (type.startsWith("change_style_")) {
            return "(" + type.substring("change_style_".length()) + ") " + tidy(text);
        }
        switch (type) {
            case "shorten":
            case "summary":
                return tidy(sentences(text).get(0));
            case "expand":
            case "extend":
                return tidy(text) + " More on " + first.toLowerCase() + " follows from this.";
            case "outline": {
                StringBuilder outline = new StringBuilder();
                for (String sentence : sentences(text)) {
                    outline.append(outline.length() == 0 ? "" : "\n").append("- ").append(sentence);
                }
                return outline.toString();
            }
            case "ai_review":
            case "chat_shendu":
                return "Review of \"" + first + "\": the point is clear; an example would make it stronger.";
            default:
                // polish, fixspelling and the rest: the text tidied
                return tidy(text);
        }
    }

    private static String firstLine(String text) {
        int end = text.indexOf('\n');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static List<String> sentences(String text) {
        List<String> sentences = new ArrayList<>();
        for (String sentence : text.split("(?<=[.!?])\\s+|\n+")) {
            if (!sentence.trim().isEmpty()) {
                sentences.add(sentence.trim());
            }
        }
        if (sentences.isEmpty()) {
            sentences.add(text);
        }
        return sentences;
    }

    /** Single spaces, a capital first letter, a closing stop. */
    private static String tidy(String text) {
        String tidy = text.trim().replaceAll("[ \\t]+", " ");
        if (tidy.isEmpty()) {
            return "(empty)";
        }
        tidy = Character.toUpperCase(tidy.charAt(0)) + tidy.substring(1);
        return tidy.matches("(?s).*[.!?]$") ? tidy : tidy + ".";
    }
}
