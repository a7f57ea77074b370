/*
 * The server stand-in's accounts (see AppServer): e-mail codes, sign-in by e-mail and password,
 * by Google, WeChat and Apple (plain stand-ins: the token or code such a service hands over is
 * accepted as it is and names the account), tokens, devices, profile and settings. Kept in memory.
 */
package appserver;

import app.sync.DisplayUtils;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Request;

public final class Accounts {
    /** A token lives a year; the app refreshes it once less than 360 days are left. */
    static final long TOKEN_SECONDS = 365L * 86400;
    /** An e-mailed code is good for ten minutes. */
    static final long CODE_SECONDS = 600;
    /** At most five codes an hour for one address. */
    static final int CODES_PER_HOUR = 5;
    static final long FREE_SPACE = 100L << 20;
    static final long MEMBER_SPACE = 10L << 30;

    /** Devices one account may be signed in on; a sign-in past it is refused (409, deviceOver). */
    public int deviceLimit = 3;
    /** How often (ms) the app reports its device, answered with the device count. */
    public int deviceSyncMillis = 240000;

    final AppServer server;
    final Map<String, Account> byId = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, MailCode> codes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    /** What user/notice hands out: {_id, system, build, content, format, created_at, once}. */
    public final java.util.List<JSONObject> notices = new ArrayList<>();

    Accounts(AppServer server) {
        this.server = server;
    }

    public static final class Account {
        public final String id;
        long created = System.currentTimeMillis();
        public String email = "";
        public String password;
        /** The sign-in service and the key it gave ("google", "wechat", "apple"), if any. */
        public String service;
        public String serviceKey;
        public String name = "";
        public byte[] avatar;
        public int avatarVersion;
        public int loginType;
        public final Map<String, String> devices = new LinkedHashMap<>();
        public final Map<String, String> settings = new LinkedHashMap<>();
        public final Notes.Store notes = new Notes.Store();
        public final Ai.Tasks ai = new Ai.Tasks();
        public final Plans.Invites invites = new Plans.Invites();
        boolean bindFrameShown;
        /** Paid until (ms); only a test's own call (makePaid) sets it. */
        long paidUntil;

        Account(String id) {
            this.id = id;
        }

        boolean paid() {
            return paidUntil > System.currentTimeMillis();
        }
    }

    /** A test's own call: the account subscribes for this many days. Nothing else makes one paid. */
    public synchronized void makePaid(Account account, int days) {
        account.paidUntil = System.currentTimeMillis() + days * 86400_000L;
    }

    /** A test's own call: the account was made this many days earlier (its trial runs out). */
    public synchronized void backdate(Account account, int days) {
        account.created -= days * 86400_000L;
    }

    /** Bytes the account keeps on the server: avatar, notes' text, files. */
    public synchronized long usedSpace(Account account) {
        return (account.avatar != null ? account.avatar.length : 0) + account.notes.used() + server.files.usedBy(account);
    }

    private JSONObject space(Account account) throws JSONException {
        return new JSONObject().put("size", account.paid() ? MEMBER_SPACE : FREE_SPACE).put("use_size", usedSpace(account));
    }

    static final class Session {
        final Account account;
        final long expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        String device;

        Session(Account account) {
            this.account = account;
        }
    }

    static final class MailCode {
        String code;
        long sent;
        long firstSent;
        int sends;
        boolean verified;
    }

    public synchronized Account find(String email) {
        for (Account account : byId.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Account withToken(String token) {
        Session session = token != null ? sessions.get(token) : null;
        return session != null ? session.account : null;
    }

    Reply answer(Request r) throws JSONException {
        String path = r.path;
        switch (path) {
            case "mail":
                return sendCode(r.field("email"), "1".equals(r.field("is_bind")));
            case "mail/verification":
                return verify(r.field("email"), r.field("code"));
            case "mail/register":
                return register(r.field("email"), r.field("password"), r.field("code"));
            case "mail/login":
                return mailLogin(r.field("email"), r.field("password"));
            case "mail/forget":
                return forget(r.field("email"), r.field("password"), r.field("code"), "1".equals(r.field("is_login")));
            case "login/google":
                return signIn("google", r.field("token"), 4);
            case "login/web/apple":
                return appleWeb(r.fields.containsKey("id_token") ? r.field("id_token") : r.field("code"));
            default:
                break;
        }
        if (path.startsWith("mail/register/")) {
            return registered(URLDecoder.decode(path.substring(14).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        if (path.startsWith("login/weixin/")) {
            return signIn("wechat", path.substring(13), 1);
        }
        // every other path needs a token the stand-in issued; then the path is looked up
        Session session = r.token != null ? sessions.get(r.token) : null;
        if (session == null || session.expires < System.currentTimeMillis()) {
            return Reply.status(401);
        }
        return authed(session, r);
    }

    private Reply authed(Session session, Request r) throws JSONException {
        Account account = session.account;
        switch (r.path) {
            case "mail/reset":
                if (account.password == null || !account.password.equals(r.field("password"))) {
                    return Reply.refuse(400, "wrong password");
                }
                account.password = r.field("new_password");
                return Reply.ok(null);
            case "mail/bind": {
                String email = r.field("email");
                Account other = find(email);
                if (other != null && other != account) {
                    return Reply.refuse(401, "email used");
                }
                MailCode code = codes.get(email.toLowerCase());
                if (code == null || !code.verified || expired(code)) {
                    return Reply.refuse(403, "code expired");
                }
                codes.remove(email.toLowerCase());
                account.email = email;
                account.password = r.field("password");
                return Reply.ok(null);
            }
            case "relieve/mail":
                account.email = "";
                account.password = null;
                return Reply.ok(null);
            case "user/info":
                return Reply.ok(profile(account));
            case "user/update":
                if (r.fields.containsKey("name")) {
                    account.name = r.field("name");
                }
                if (r.files.containsKey("avatar")) {
                    account.avatar = r.files.get("avatar");
                    account.avatarVersion++;
                }
                return Reply.ok(new JSONObject().put("name", account.name).put("avatar", avatarUrl(account)));
            case "user/set":
                if (r.hasBody) {
                    String oldMd5 = r.fields.get("old_dir_password_md5");
                    String stored = account.settings.get("dir_password");
                    if (oldMd5 != null && stored != null && !oldMd5.equals(DisplayUtils.md5(stored))) {
                        return Reply.refuse(405, "wrong folder password");
                    }
                    for (Map.Entry<String, String> field : r.fields.entrySet()) {
                        if (!field.getKey().equals("old_dir_password_md5")) {
                            account.settings.put(field.getKey(), field.getValue());
                        }
                    }
                }
                return Reply.ok(new JSONObject(account.settings));
            case "user/logout":
                end(r.token);
                return Reply.ok(null);
            case "user/cancellation":
                byId.remove(account.id);
                for (String token : new ArrayList<>(sessions.keySet())) {
                    if (sessions.get(token).account == account) {
                        sessions.remove(token);
                    }
                }
                codes.remove(account.email.toLowerCase());
                server.print("account " + account.id + " removed");
                return Reply.ok(null);
            case "jwt/validity":
                return Reply.ok(new JSONObject().put("validity_period", (session.expires - System.currentTimeMillis()) / 1000));
            case "jwt/refresh": {
                String token = newSession(account);
                // the old token stays good until it expires; the device goes with the new one
                sessions.get(token).device = session.device;
                session.device = null;
                return Reply.ok(new JSONObject().put("token", token));
            }
            case "user/frame": {
                // 0 once for an account without an e-mail address (the app then asks to bind one),
                // 1 after that or with an address (the app stops asking)
                boolean shown = !account.email.isEmpty() || account.bindFrameShown;
                account.bindFrameShown = true;
                return Reply.ok(new JSONObject().put("is_bind_mail_frame", shown ? 1 : 0));
            }
            case "user/notice": {
                JSONArray shown = new JSONArray();
                for (JSONObject notice : notices) {
                    if (notice.optString("system").equals(r.field("system")) && notice.optInt("build") > Notes.number(r.field("build"))) {
                        shown.put(notice);
                    }
                }
                return Reply.ok(shown);
            }
            case "user/file":
                return Reply.ok(server.files.list(account));
            case "file": {
                Reply refused = server.files.register(account, r);
                return refused != null ? refused : Reply.ok(space(account));
            }
            default: {
                if (!r.path.startsWith("sync/")) {
                    Reply reply = server.notes.answer(account, r);
                    if (reply == null) {
                        reply = server.ai.answer(account, r);
                    }
                    return reply != null ? reply : server.plans.answer(this, account, r);
                }
                // sync/<device>?name=
                String device = r.path.substring("sync/".length());
                session.device = device;
                account.devices.put(device, r.field("name"));
                return Reply.ok(new JSONObject().put("count", account.devices.size()).put("time", deviceSyncMillis));
            }
        }
    }

    /** The files host: avatars, notes (data_v2/), attachments (file/), the chunk upload. */
    Reply answerFile(Request r) throws JSONException {
        if (r.path.startsWith("avatar/")) {
            for (Account account : byId.values()) {
                if (account.avatar != null && r.path.equals("avatar/" + account.id + "-" + account.avatarVersion + ".jpeg")) {
                    return Reply.file(account.avatar, "image/jpeg");
                }
            }
        } else if (r.path.startsWith("data_v2/")) {
            return server.notes.file(this, r);
        } else if (r.path.startsWith("file/")) {
            return server.files.serve(r);
        } else if (r.path.equals("latest/upload")) {
            Session session = r.token != null ? sessions.get(r.token) : null;
            return session == null ? Reply.status(401) : server.files.upload(session.account, r);
        }
        return server.plans.page(this, r);
    }

    private Reply sendCode(String email, boolean bind) {
        if (email.isEmpty()) {
            return Reply.refuse(400, "no address");
        }
        if (bind && find(email) != null) {
            return Reply.refuse(401, "email used");
        }
        long now = System.currentTimeMillis();
        MailCode code = codes.computeIfAbsent(email.toLowerCase(), key -> new MailCode());
        if (now - code.firstSent >= 3600_000L) {
            code.firstSent = now;
            code.sends = 0;
        }
        if (code.sends >= CODES_PER_HOUR) {
            return Reply.refuse(400, "too many requests");
        }
        code.sends++;
        code.code = String.format("%06d", random.nextInt(1_000_000));
        code.sent = now;
        code.verified = false;
        server.print("mail code for " + email + ": " + code.code);
        return Reply.ok(null);
    }

    private Reply verify(String email, String typed) {
        MailCode code = codes.get(email.toLowerCase());
        if (code == null || expired(code) || !code.code.equals(typed)) {
            return Reply.refuse(400, "wrong code");
        }
        code.verified = true;
        return Reply.ok(null);
    }

    private boolean codeGood(String email, String typed) {
        MailCode code = codes.get(email.toLowerCase());
        return code != null && !expired(code) && code.code.equals(typed);
    }

    private static boolean expired(MailCode code) {
        return System.currentTimeMillis() - code.sent > CODE_SECONDS * 1000;
    }

    private Reply registered(String email) {
        Account account = find(email);
        return account != null && account.password != null ? Reply.ok(null) : Reply.refuse(404, "not registered");
    }

    private Reply register(String email, String password, String code) throws JSONException {
        if (!codeGood(email, code)) {
            return Reply.refuse(403, "code expired");
        }
        if (find(email) != null) {
            return Reply.refuse(401, "email used");
        }
        codes.remove(email.toLowerCase());
        Account account = create();
        account.email = email;
        account.password = password;
        return login(account, 3);
    }

    private Reply mailLogin(String email, String password) throws JSONException {
        Account account = find(email);
        if (account == null || account.password == null) {
            return Reply.refuse(401, "wrong email or password");
        }
        if (!account.password.equals(password)) {
            return Reply.refuse(403, "wrong password");
        }
        return login(account, 3);
    }

    private Reply forget(String email, String password, String code, boolean login) throws JSONException {
        if (!codeGood(email, code)) {
            return Reply.refuse(400, "code expired");
        }
        Account account = find(email);
        if (account == null) {
            return Reply.refuse(404, "not registered");
        }
        codes.remove(email.toLowerCase());
        account.password = password;
        return login ? login(account, 3) : Reply.ok(new JSONObject().put("user_id", account.id));
    }

    private Reply signIn(String service, String key, int loginType) throws JSONException {
        if (key.isEmpty()) {
            return Reply.refuse(400, "no " + service + " sign-in");
        }
        return login(withService(service, key), loginType);
    }

    /** Where Apple's web sign-in posts: the answer sends the browser back into the app. */
    private Reply appleWeb(String key) {
        if (key.isEmpty()) {
            return Reply.redirect("renbevio://login?deviceOver=0");
        }
        Account account = withService("apple", key);
        if (account.devices.size() >= deviceLimit) {
            return Reply.redirect("renbevio://login?deviceOver=1");
        }
        account.loginType = 2;
        return Reply.redirect("renbevio://login?token=" + newSession(account) + "&userId=" + account.id + "&deviceOver=0");
    }

    private Account withService(String service, String key) {
        for (Account account : byId.values()) {
            if (service.equals(account.service) && key.equals(account.serviceKey)) {
                return account;
            }
        }
        Account account = create();
        account.service = service;
        account.serviceKey = key;
        return account;
    }

    private Account create() {
        Account account = new Account(hex(12));
        byId.put(account.id, account);
        server.print("account " + account.id + " made");
        return account;
    }

    private Reply login(Account account, int loginType) throws JSONException {
        if (account.devices.size() >= deviceLimit) {
            return Reply.refuse(409, "device over");
        }
        account.loginType = loginType;
        return Reply.ok(new JSONObject().put("token", newSession(account)).put("user_id", account.id));
    }

    private String newSession(Account account) {
        String token = hex(32);
        sessions.put(token, new Session(account));
        return token;
    }

    /** Ends a session; its device leaves the account unless another session still uses it. */
    private void end(String token) {
        Session session = sessions.remove(token);
        if (session != null && session.device != null) {
            for (Session other : sessions.values()) {
                if (other.account == session.account && session.device.equals(other.device)) {
                    return;
                }
            }
            session.account.devices.remove(session.device);
        }
    }

    private JSONObject profile(Account account) throws JSONException {
        return new JSONObject()
                .put("_id", account.id)
                .put("name", account.name)
                .put("avatar", avatarUrl(account))
                .put("sex", 0)
                .put("is_vvip", "0")
                .put("unionid_id", "wechat".equals(account.service) ? account.serviceKey : "")
                .put("apple_id", "apple".equals(account.service) ? account.serviceKey : "")
                .put("email", account.email)
                .put("login_type", account.loginType)
                .put("size", account.paid() ? MEMBER_SPACE : FREE_SPACE)
                .put("use_size", usedSpace(account))
                .put("member_size", MEMBER_SPACE)
                .put("export_count", server.plans.exportsLeft(account))
                .put("dir_password", account.settings.getOrDefault("dir_password", ""))
                .put("is_ai_tip", account.settings.getOrDefault("is_ai_tip", "0"))
                .put("mobile", "");
    }

    private String avatarUrl(Account account) {
        return account.avatar == null ? "" : "https://" + server.host + "/avatar/" + account.id + "-" + account.avatarVersion + ".jpeg";
    }

    String hex(int length) {
        StringBuilder out = new StringBuilder();
        while (out.length() < length) {
            out.append(Integer.toHexString(random.nextInt(16)));
        }
        return out.toString();
    }
}
