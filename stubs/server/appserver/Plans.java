/*
 * The server stand-in's membership, invitations and payments (see AppServer). A billing service
 * can't be had here: this plain stand-in answers unpaid. A new account is on a trial counted from
 * its creation, then expired; a redeem code is always refused; an order (stripe/pay) stays unpaid.
 * Only a test's own call (Accounts.makePaid) makes an account paid.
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

public final class Plans {
    /** Days a new account is on trial. */
    public int trialDays = 14;
    /** Free image exports (user/info's export_count counts down from it). */
    public int freeExports = 3;

    /** An account's invitation codes, made on first ask: {code, status, is_receive}. */
    public static final class Invites {
        public final JSONArray cards = new JSONArray();
        /** Whether the invite screen has news (is_tips) not seen yet. */
        public boolean tips = true;
        public int exports;
        /** Orders by number: the product asked for; none is ever paid. */
        public final Map<String, String> orders = new LinkedHashMap<>();
    }

    /** Null when the path isn't one of the plans'. */
    Reply answer(Accounts accounts, Account account, Request r) throws JSONException {
        Invites invites = account.invites;
        switch (r.path) {
            case "user/member":
                return Reply.ok(member(account));
            case "activity/member/code":
                return Reply.ok(new JSONObject().put("is_tips", invites.tips).put("data", cards(accounts, invites)));
            case "activity/tips/code":
                invites.tips = false;
                return Reply.ok(null);
            case "activity/extend/code": {
                // rewards of codes an invitee used; none is claimable unless one was used
                boolean claimed = false;
                for (int i = 0; i < invites.cards.length(); i++) {
                    JSONObject card = invites.cards.getJSONObject(i);
                    if (card.getInt("status") != 0 && card.getInt("is_receive") == 0) {
                        card.put("is_receive", 1);
                        claimed = true;
                    }
                }
                return claimed ? Reply.ok(new JSONObject().put("end_at", account.paidUntil / 1000).put("data", invites.cards))
                        : Reply.refuse(400, "nothing to claim");
            }
            case "user/image/export":
                invites.exports++;
                return Reply.ok(null);
            default:
                break;
        }
        if (r.path.startsWith("pay/code/")) {
            return Reply.refuse(400, "invalid code");
        }
        if (r.path.startsWith("stripe/pay/")) {
            String number = accounts.hex(16);
            invites.orders.put(number, r.path.substring("stripe/pay/".length()));
            return Reply.ok(new JSONObject().put("url", "https://" + accounts.server.host + "/checkout/" + number).put("order_sn", number));
        }
        if (r.path.startsWith("order/")) {
            String number = r.path.substring("order/".length());
            String product = invites.orders.get(number);
            return product == null ? Reply.refuse(404, "no such order")
                    : Reply.ok(new JSONObject().put("order_sn", number).put("status", 0).put("commodity_price", product));
        }
        return null;
    }

    /** Trial days left from the account's creation, paid (makePaid) or expired; times in seconds. */
    JSONObject member(Account account) throws JSONException {
        long trialEnd = account.created + trialDays * 86400_000L;
        long now = System.currentTimeMillis();
        JSONObject member = new JSONObject().put("ai_end_at", 0);
        if (account.paid()) {
            return member.put("status", 1).put("end_at", account.paidUntil / 1000);
        }
        if (now < trialEnd) {
            return member.put("status", 0).put("trial", (trialEnd - now + 86400_000L - 1) / 86400_000L).put("end_at", trialEnd / 1000);
        }
        return member.put("status", 2).put("end_at", Math.max(trialEnd, account.paidUntil) / 1000);
    }

    int exportsLeft(Account account) {
        return Math.max(0, freeExports - account.invites.exports);
    }

    private static JSONArray cards(Accounts accounts, Invites invites) throws JSONException {
        while (invites.cards.length() < 3) {
            invites.cards.put(new JSONObject().put("code", accounts.hex(8).toUpperCase()).put("status", 0).put("is_receive", 0));
        }
        return invites.cards;
    }

    /**
     * The pay page (/pay/?tk=) with the plans' links the app handles, and the checkout page an
     * order opens in the browser. Null for other paths.
     */
    Reply page(Accounts accounts, Request r) throws JSONException {
        if (r.path.startsWith("checkout/")) {
            return html("<p>Checkout: no payment can be made on this server. The order stays unpaid.</p>");
        }
        if (!r.path.equals("pay/")) {
            return null;
        }
        Account account = accounts.withToken(r.field("tk"));
        StringBuilder page = new StringBuilder("<h1>Plans</h1>");
        if (account != null) {
            JSONObject member = member(account);
            int status = member.getInt("status");
            page.append("<p>").append(status == 1 ? "Subscribed" : status == 0 ? "Free trial: " + member.getInt("trial") + " days left" : "Subscription expired").append("</p>");
        }
        String[][] plans = {{"subscription", "sub-month", "Subscription, a month"}, {"subscription", "sub-year", "Subscription, a year"},
                {"ai", "ai-month", "AI, a month"}, {"subscription+ai", "sub-ai-year", "Subscription and AI, a year"}};
        for (String[] plan : plans) {
            page.append("<p><a href=\"renbevio://pay/").append(plan[0]).append('/').append(plan[1]).append("\">").append(plan[2]).append("</a></p>");
        }
        page.append("<p><a href=\"renbevio://link/https://www.notes-app.example/eula\">Terms</a></p>");
        return html(page.toString());
    }

    private static Reply html(String body) {
        return Reply.file(("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
    }
}
