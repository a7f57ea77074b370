/*
 * Keeps the signed-in account's profile, subscription, storage quota, lock password and recent
 * items in memory, and mirrors each change into SheetDatabase's key/value info store. The
 * singleton constructor loads every value from storage once and normalises it: subscription is cut
 * down to a known value, and past expiry dates are downgraded or cleared. The mutators write
 * storage and fields together, then queue an EventTask or EventPostTask on the "main" runner.
 * saveUserInfo and updateSubscription do nothing without a token, so onLogin sets the token before
 * calling them and logout calls updateSubscription before clearing the token.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import co.renbevio.android.wm_Application;

import app.ui.EventPostTask;

import app.theme.ThemeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pro.renbevio.android.R;

public final class AccountManager {
    /**
     * Created lazily by getInstance; the first call runs the constructor, which reads every stored
     * account value.
     */
    public static AccountManager instance;
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Final and loaded once, so it stays the same for the life of this instance even after logout.
     */
    public final String deviceId;
    public String token;
    public String username;
    public String avatarUrl;
    public String subscription;
    public String subscriptionInfo;
    /**
     * Holds a "yyyy-MM-dd" date, or "" when no AI end date is stored or the stored date had
     * already passed at load time.
     */
    public String aiEndAt;
    public String email;
    public boolean initialContributed;
    public String userId;
    public int loginType;
    public long space;
    public long usedSpace;
    public int exportCount;
    public boolean showBindEmailAlert;
    /**
     * Holds the MD5 hex of the lock password, or "" when no lock is set; the plain password is
     * never kept.
     */
    public String lockPasswordMd5 = null;
    public boolean hasPending;
    /**
     * Null until getItemList or setRecentItems runs; after setRecentItems it holds at most three
     * entries.
     */
    public ArrayList recentItems;
    public boolean hasUnread;

    public boolean aiPrivacyShown;

    public String mobile;
    /**
     * Set by setRecentItems to true when none of the given items had status 0.
     */
    public boolean allSynced;
    public AccountManager() {
        allSynced = false;

        SheetDatabase db = SheetDatabase.getInstance();
        String token = db.getInfo("token");
        this.token = token;
        if (TextUtils.isEmpty(token)) {
            // With no stored token the account starts logged out, and event task 26 is queued on
            // the main runner.
            TaskRunner.execute("main", new EventPostTask(26));
        }
        // Kept under the key clearAll spares, so a wiped database still reports the same device.
        String deviceId = db.getInfo("device_uuid");
        if (TextUtils.isEmpty(deviceId)) {
            // A new id is generated only when none is stored, and it is saved right away so the
            // next launch reads the same value.
            deviceId = DisplayUtils.generateId();
            db.setInfo(deviceId, "device_uuid");
            deviceId = deviceId != null ? deviceId : "";
        }
        this.deviceId = deviceId;
        username = db.getInfo("name");
        // Stored URLs are upgraded to https in memory only; the stored value keeps its original
        // scheme.
        avatarUrl = db.getInfo("avatar_url").replace("http://", "https://");
        String gender = db.getInfo("gender");
        try {
            int genderInt = Integer.parseInt(gender);
        } catch (Exception ignored) {
        }
        subscription = db.getInfo("subscription");
        subscriptionInfo = db.getInfo("subscription_info");
        // Any stored value other than the three known states becomes "", so isSubscribed and
        // updateSubscription only ever compare against these.
        if (!"subscriped".equals(subscription) && !"expired".equals(subscription) && !"trial".equals(subscription)) {
            subscription = "";
        }
        // Only a paid subscription can expire here: subscriptionInfo is read as its end date, e.g.
        // "2020-01-01" falls before today, so subscription becomes "expired". An unparsable or
        // empty date leaves it unchanged.
        if ("subscriped".equals(subscription)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date expireDate = null;
            try {
                expireDate = dateFormat.parse(subscriptionInfo != null ? subscriptionInfo : "");
            } catch (ParseException ignored) {
            }
            if (expireDate != null && expireDate.compareTo(new Date()) < 0) {
                subscription = "expired";
            }
        }

        aiEndAt = db.getInfo("ai_end_at");
        // Clears an AI end date that has already passed, so isAiActive reports false; an
        // unparsable date is kept as it is, which still counts as active.
        if (!TextUtils.isEmpty(aiEndAt)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date aiExpireDate = dateFormat.parse(aiEndAt);
                if (aiExpireDate != null && aiExpireDate.compareTo(new Date()) < 0) {
                    aiEndAt = "";
                }
            } catch (ParseException ignored) {
            }
        }

        initialContributed = SheetDatabase.toBoolean(db.getInfo("initial_contributed_user"));
        String unionId = db.getInfo("unionid_id");
        this.userId = db.getInfo("user_id");
        String appleId = db.getInfo("apple_id");
        this.email = db.getInfo("email");
        String loginType = db.getInfo("login_type");
        int loginTypeInt = 0;
        // A missing or non-numeric login_type falls back to 0; export_count below does the same.
        try {
            loginTypeInt = Integer.parseInt(loginType);
        } catch (Exception ignored) {
        }
        this.loginType = loginTypeInt;
        this.space = SheetDatabase.parseLong(db.getInfo("space"));
        this.usedSpace = SheetDatabase.parseLong(db.getInfo("used_space"));
        long size = SheetDatabase.parseLong(db.getInfo("member_space"));
        String exportCount = db.getInfo("export_count");
        int exportInt = 0;
        try {
            exportInt = Integer.parseInt(exportCount);
        } catch (Exception ignored) {
        }
        this.exportCount = exportInt;
        this.lockPasswordMd5 = db.getInfo("lock_password_md5");
        this.hasUnread = false;
        this.hasPending = false;
        this.recentItems = null;
        this.showBindEmailAlert = SheetDatabase.toBoolean(db.getInfo("show_bind_email_alert"));
        if (TextUtils.isEmpty(username) && !TextUtils.isEmpty(email)) {
            if (email.contains("@")) {
                String[] parts = email.split("@");
                if (parts.length > 1) {
                    username = parts[0];
                }
            } else {
                username = email;
            }
        }
        // Starts loading or announcing the avatar as soon as the profile is read.
        refreshAvatar();
        SyncManager.getInstance().loggedOut = false;
        boolean showPrivacy = SheetDatabase.toBoolean(db.getInfo("show_privacy"));

        this.lockPasswordMd5 = db.getInfo("lock_password_md5");

        this.aiPrivacyShown = SheetDatabase.toBoolean(db.getInfo("ai_privacy_shown"));
        this.mobile = db.getInfo("mobile");
    }

    public boolean isAiActive() {
        // Depends on the constructor having already cleared an expired aiEndAt; a date that passes
        // while the app is running still counts as active.
        return !TextUtils.isEmpty(aiEndAt);
    }

    /**
     * With a usable URL and no cached file, an http(s) URL is downloaded by FetchTask on the image
     * runner, which returns before any event is posted. A cached file, or a URL that is not http
     * (such as the generated id from uploadAvatar), posts event 5. An empty URL, or the literal
     * "null", posts event 4.
     */
    public void refreshAvatar() {
        if (!TextUtils.isEmpty(this.avatarUrl) && !this.avatarUrl.equals("null")) {
            byte[] data = readAvatarBytes();
            if (data == null) {
                String urlLower = this.avatarUrl;
                if (urlLower != null && urlLower.startsWith("http")) {
                    TaskRunner.execute("co.renbevio_android.usermgr.image", new FetchTask(this, 1));
                    return;
                }
            }
            TaskRunner.execute("main", new EventTask(5));
        } else {
            TaskRunner.execute("main", new EventTask(4));
        }
    }

    /**
     * Falls back to the bundled default avatar when there is no cached file or its bytes do not
     * decode to a bitmap.
     */
    public Bitmap getAvatar() {
        byte[] data = readAvatarBytes();
        if (data != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception ignored) {
            }
        }

        return BitmapFactory.decodeResource(wm_Application.instance.getResources(), R.mipmap.default_avatar);
    }

    /**
     * The cache file is named by the MD5 of avatarUrl (of "" when it is null) in the shared files
     * directory; returns null when that file does not exist.
     */
    public byte[] readAvatarBytes() {
        String url = this.avatarUrl;
        byte[] data = null;
        String hash = SheetDatabase.databaseKey;
        String name = DisplayUtils.md5(url != null ? url : "");
        File filesDir = (File) FileHolder.getFilesInstance().value;
        if (!TextUtils.isEmpty(name)) {
            File file = new File(filesDir, name);
            if (file.exists()) {
                data = FileHolder.readBytes(file);
            }
        }
        return data;
    }

    /**
     * Creates the list lazily, so callers never get null; the same instance is later cleared and
     * refilled by setRecentItems.
     */
    public ArrayList getItemList() {
        if (this.recentItems == null) {
            this.recentItems = new ArrayList<>();
        }
        return this.recentItems;
    }

    public String getUsername() {
        String hash = SheetDatabase.databaseKey;
        // The null-safe getters below return "" in place of null, so callers can call string
        // methods without checking.
        return this.username != null ? this.username : "";
    }

    public String getSubscriptionInfo() {
        String hash = SheetDatabase.databaseKey;
        return this.subscriptionInfo != null ? this.subscriptionInfo : "";
    }

    public String getToken() {
        String hash = SheetDatabase.databaseKey;
        return this.token != null ? this.token : "";
    }

    public String getLockPasswordMd5() {
        return this.lockPasswordMd5 != null ? this.lockPasswordMd5 : "";
    }
    /**
     * An empty or null password removes the lock by storing ""; otherwise only its MD5 is stored.
     * Event 28 is posted afterwards.
     */
    public void setLockPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            this.lockPasswordMd5 = "";
        } else {
            this.lockPasswordMd5 = DisplayUtils.md5(password);
        }
        SheetDatabase.getInstance().setInfo(this.lockPasswordMd5, "lock_password_md5");
        TaskRunner.execute("main", new EventPostTask(28));
    }
    // 保存用户信息
    public void saveUserInfo(String username, String avatarUrl, int gender, boolean initialContributed, String unionId,
                             String appleId, String email, int loginType, String userId, long space, long usedSpace, long memberSpace, int exportCount,
                             String lockPassword, boolean aiPrivacyShown, String mobile) {
        // Ignored while logged out, so a profile response that arrives after logout cannot
        // repopulate storage.
        if (TextUtils.isEmpty(token)) return;
        // gender, unionId, appleId and memberSpace are only persisted here; no field of this
        // object keeps them.
        SheetDatabase.getInstance().setInfo(username, "name");
        SheetDatabase.getInstance().setInfo(avatarUrl, "avatar_url");
        SheetDatabase.getInstance().setInfo(String.valueOf(gender), "gender");
        SheetDatabase.getInstance().setInfo(initialContributed ? "1" : "0", "initial_contributed_user");
        SheetDatabase.getInstance().setInfo(unionId, "unionid_id");
        SheetDatabase.getInstance().setInfo(appleId, "apple_id");
        SheetDatabase.getInstance().setInfo(userId, "user_id");
        SheetDatabase.getInstance().setInfo(email, "email");
        SheetDatabase.getInstance().setInfo(String.valueOf(loginType), "login_type");
        SheetDatabase.getInstance().setInfo(String.valueOf(space), "space");
        SheetDatabase.getInstance().setInfo(String.valueOf(usedSpace), "used_space");
        SheetDatabase.getInstance().setInfo(String.valueOf(memberSpace), "member_space");
        SheetDatabase.getInstance().setInfo(String.valueOf(exportCount), "export_count");
        SheetDatabase.getInstance().setInfo(mobile, "mobile");

        this.username = username;
        // avatarUrl must be non-null, since replace is called on it; as in the constructor, only
        // the in-memory copy is upgraded to https.
        this.avatarUrl = avatarUrl.replace("http://", "https://");
        this.initialContributed = initialContributed;
        this.userId = userId;
        this.email = email;
        this.loginType = loginType;
        this.space = space;
        this.usedSpace = usedSpace;
        this.exportCount = exportCount;
        this.mobile = mobile;
        if (TextUtils.isEmpty(lockPassword)) {
            this.lockPasswordMd5 = "";
        } else {
            this.lockPasswordMd5 = DisplayUtils.md5(lockPassword);
        }
        SheetDatabase.getInstance().setInfo(this.lockPasswordMd5, "lock_password_md5");
        // Same email-based name fallback as the constructor, so a profile without a name still
        // shows one.
        if (TextUtils.isEmpty(this.username) && !TextUtils.isEmpty(this.email)) {
            if (this.email.contains("@")) {
                String[] parts = this.email.split("@");
                if (parts.length > 1) {
                    this.username = parts[0];
                }
            } else {
                this.username = this.email;
            }
        }
        if (!TextUtils.isEmpty(lockPassword)) {
            this.lockPasswordMd5 = DisplayUtils.md5(lockPassword);
        } else {
            this.lockPasswordMd5 = "";
        }
        SheetDatabase.getInstance().setInfo(this.lockPasswordMd5, "lock_password_md5");

        this.aiPrivacyShown = aiPrivacyShown;
        SheetDatabase.getInstance().setInfo(this.aiPrivacyShown ? "1" : "0", "ai_privacy_shown");

        // Event 3 is posted before refreshAvatar, which then queues its own avatar event or
        // download.
        TaskRunner.execute("main", new EventTask(3));

        refreshAvatar();
    }

    public void updateSubscription(String subscription, String subscriptionInfo, String newAiEndAt) {
        // Ignored while logged out; onLogin and logout both call it with the token still set, so
        // their reset still runs.
        if (TextUtils.isEmpty(token)) return;
        if (!"subscriped".equals(subscription) && !"expired".equals(subscription) && !"trial".equals(subscription)) {
            subscription = "";
        }

        // Any state other than an active paid subscription restores each listed reading and export
        // setting to its default and reapplies the theme. A setting is written only when it
        // differs from the default.
        if (!"subscriped".equals(subscription)) {
            // reset settings to default
            ReadingSettings appSettings = ReadingSettings.getInstance();
            if (!appSettings.showIntro) {
                appSettings.setShowIntro(true);
            }
            if (!appSettings.showFav) {
                appSettings.setShowFav(true);
            }
            if (!appSettings.showKeyboardButton) {
                appSettings.showKeyboardButton = true;
                SheetDatabase.getInstance().setInfo(appSettings.showKeyboardButton ? "1" : "0", "show_keyboardbtn");
            }
            if (!appSettings.completeQuotes) {
                appSettings.setCompleteQuotes(true);
            }
            if (appSettings.avatarWhenExport != 0) {
                appSettings.setAvatarWhenExport(0);
            }
            if (!appSettings.exportIgnoreEmptyLine) {
                appSettings.exportIgnoreEmptyLine = true;
            }
            if (!"small".equals(appSettings.imageSize)) {
                appSettings.setImageSize("small");
            }
            if (appSettings.addImageType != 1) {
                appSettings.setAddImageType(1);
            }
            if (ThemeManager.getInstance().isDarkTheme(appSettings.darkTheme)) {
                appSettings.darkTheme = "dark";
                SheetDatabase.getInstance().setInfo("dark", "dark_theme");
            }
            if (ThemeManager.getInstance().isDarkTheme(appSettings.lightTheme)) {
                appSettings.lightTheme = "light";
                SheetDatabase.getInstance().setInfo("light", "light_theme");
            }

            if (!"other_folder".equals(appSettings.launchFolder)) {
                appSettings.setLaunchFolder("other_folder");
            }

            appSettings.applyTheme();
        }

        boolean changed = false;
        // aiEndAt must be non-null here and newAiEndAt is compared as given, so passing "" clears
        // an active AI period.
        if (!this.aiEndAt.equals(newAiEndAt)) {
            changed = true;
            this.aiEndAt = newAiEndAt;
            SheetDatabase.getInstance().setInfo(this.aiEndAt, "ai_end_at");
        }
        // subscriptionInfo and subscription must be non-null. Storage is written and event 2
        // posted only when the info, the state or the AI date changed, so repeating the same
        // server reply posts no event.
        if (!subscriptionInfo.equals(this.subscriptionInfo) || !subscription.equals(this.subscription) || changed) {
            this.subscription = subscription;
            this.subscriptionInfo = subscriptionInfo;
            SheetDatabase.getInstance().setInfo(subscription, "subscription");
            SheetDatabase.getInstance().setInfo(subscriptionInfo, "subscription_info");

            TaskRunner.execute("main", new EventTask(2));
        }
    }

    public void onLogin(String token, String userId) {
        String hash = SheetDatabase.databaseKey;
        // The token is set before anything else because updateSubscription and saveUserInfo both
        // do nothing without one.
        this.token = token != null ? token : "";
        if (!TextUtils.isEmpty(userId)) {
            // 如果与之前的登录账号不一样，则清空之前的用户数据
            if (!TextUtils.isEmpty(this.userId) && !this.userId.equals(userId)) {
                // 清空之前的状态
                updateSubscription("", "", "");
                SheetDatabase.getInstance().clearAll();
                ReadingSettings.getInstance().loadSettings();
                SyncManager.getInstance().resetState();
                if (this.avatarUrl != null) {
                    String k = DisplayUtils.md5(this.avatarUrl);
                    FileHolder.getFilesInstance().deleteFile(k);
                }
                saveUserInfo("", "", 0, false, "", "", "", 0, "", 0L, 0L, 0L, 0, "", false, "");
            }
            SheetDatabase.getInstance().setInfo(userId, "user_id");
            this.userId = userId;
        }
        WhatsNewHelper whatsNewHelper = WhatsNewHelper.getInstance();
        SheetDatabase db = SheetDatabase.getInstance();
        int currentVersion = whatsNewHelper.currentVersion;
        // Recording the current version as last installed means WhatsNewHelper.showWhatsNew shows
        // nothing right after a login.
        db.setInfo(String.valueOf(currentVersion), "last_installed_ver");
        whatsNewHelper.lastInstalledVer = currentVersion;
        // The token is written to storage last, after any wipe by clearAll has run.
        SheetDatabase.getInstance().setInfo(token, "token");
    }

    /**
     * The avatar file is deleted first because its name comes from avatarUrl. The subscription
     * reset runs while the token is still set, since updateSubscription ignores calls without one.
     * username, avatarUrl and userId are left in place, and onLogin compares against that stored
     * userId.
     */
    public void logout() {
        if (this.avatarUrl != null) {
            String hash = SheetDatabase.databaseKey;
            String k = DisplayUtils.md5(this.avatarUrl);
            FileHolder.getFilesInstance().deleteFile(k);
        }
        updateSubscription("", "", "");
        SheetDatabase.getInstance().setInfo("", "token");
        SheetDatabase.getInstance().setInfo("0", "show_bind_email_alert");
        SheetDatabase.getInstance().setInfo("", "token_seconds");
        SheetDatabase.getInstance().setInfo("", "sync_settings");
        SheetDatabase.getInstance().setInfo("", "80percent");
        SheetDatabase.getInstance().setInfo("", "email");
        this.email = "";
        SheetDatabase.getInstance().setInfo("0", "space");
        SheetDatabase.getInstance().setInfo("0", "used_space");
        SheetDatabase.getInstance().setInfo("0", "member_space");
        this.space = 0;
        this.usedSpace = 0;
        SheetDatabase.getInstance().setInfo("", "lock_password_md5");
        this.lockPasswordMd5 = "";
        // Set to null rather than ""; isLoggedIn and getToken treat both the same.
        this.token = null;
        this.showBindEmailAlert = false;
        this.hasUnread = false;
        this.hasPending = false;
        this.recentItems = null;
        SheetDatabase.getInstance().setInfo("0", "show_privacy");
        SheetDatabase.getInstance().setInfo("0", "export_count");
        this.exportCount = 0;
        this.lockPasswordMd5 = "";
        SheetDatabase.getInstance().setInfo("0", "ai_privacy_shown");
        this.aiPrivacyShown = false;
        SheetDatabase.getInstance().setInfo("", "mobile");
        this.mobile = "";
    }

    // Forgets the stored Apple sign-in id before the account is unbound from it.
    public static void removeAppleToken() {
        SheetDatabase.getInstance().setInfo("", "apple_id");
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }
    public boolean isSubscribed() {
        return "subscriped".equals(subscription);
    }

    /**
     * An image made with a template other than the first, saved or shared without a subscription:
     * counted under "should_inc_export_times", which the sync pass reports to user/image/export.
     */
    public void countImageExport(int template) {
        if (template > 0 && !isSubscribed()) {
            long count = SheetDatabase.parseLong(SheetDatabase.getInstance().getInfo("should_inc_export_times"));
            SheetDatabase.getInstance().setInfo(String.valueOf(count + 1), "should_inc_export_times");
        }
    }

    /**
     * The bitmap is recycled after JPEG compression at quality 100, so the caller must not use it
     * afterwards.
     */
    public void uploadAvatar(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] data = out.toByteArray();
        bitmap.recycle();
        // Without a URL a generated id stands in as the avatar key, so the cache file name stays
        // stable until the server returns a real URL.
        if (TextUtils.isEmpty(this.avatarUrl)) {
            this.avatarUrl = DisplayUtils.generateId();
        }
        String url = this.avatarUrl;
        String hash = SheetDatabase.databaseKey;
        String name = DisplayUtils.md5(url != null ? url : "");
        File dir = (File) FileHolder.getFilesInstance().value;
        if (!TextUtils.isEmpty(name)) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String k = name;
            File f = new File(dir, k);
            FileHolder.writeBytes(f, data);
        }
        SyncManager sm = SyncManager.getInstance();
        // The pending flag is set both in storage and on SyncManager, so the upload survives a
        // restart and the running sync pass sees it.
        SheetDatabase.getInstance().setInfo("1", "sync_avatar");
        sm.syncAvatar = true;
        TaskRunner.execute("main", new EventTask(1));
    }

    public void setEmail(String newEmail) {
        // A null email is stored and kept as "".
        SheetDatabase.getInstance().setInfo(newEmail != null ? newEmail : "", "email");
        this.email = newEmail != null ? newEmail : "";
        TaskRunner.execute("main", new EventTask(7));
    }

    /**
     * The existing list is cleared and refilled in place, so a reference obtained earlier from
     * getItemList sees the new contents.
     */
    public void setRecentItems(ArrayList items) {
        if (this.recentItems != null) {
            this.recentItems.clear();
        } else {
            this.recentItems = new ArrayList();
        }

        // hasPending is only reset here on empty input; a non-empty list leaves it as it was.
        if (items == null || items.isEmpty()) {
            this.hasUnread = false;
            this.hasPending = false;
        }
        ArrayList list1 = new ArrayList();
        ArrayList temp1 = new ArrayList();
        ArrayList temp2 = new ArrayList();
        if(items != null) {
            for(Object obj : items) {
                HashMap map = (HashMap) obj;
                String isReceiveText = (String) map.get("is_receive");
                String hash = SheetDatabase.databaseKey;
                int isReceive = 0;
                try {
                    isReceive = Integer.parseInt(isReceiveText);
                } catch (Exception e) {
                }

                String statusText = (String) map.get("status");
                int status = 0;
                try {
                    status = Integer.parseInt(statusText);
                } catch (Exception e) {
                }

                // Items with status 0 (or a missing or non-numeric status) go to one group. The
                // rest are split by is_receive: 0 means not yet received and goes to list1, any
                // other value goes to the received group.
                if(status == 0) {
                    temp2.add(map);
                } else {
                    if(isReceive == 0) {
                        list1.add(map);
                    } else {
                        temp1.add(map);
                    }
                }
            }
        }

        // Up to three items are picked in priority order: unreceived, then status 0, then
        // received. For example, 2 unreceived, 4 with status 0 and 5 received give 2 + 1 + 0 = 3.
        ArrayList validList = new ArrayList();
        if(!list1.isEmpty()) {
            if(list1.size() >= 3) {
                validList.addAll(list1.subList(0, 3));
            } else {
                validList.addAll(list1);
            }
        }
        if(validList.size() < 3) {
            int needSize = 3 - validList.size();
            if(!temp2.isEmpty()) {
                if(temp2.size() <= needSize) {
                    validList.addAll(temp2);
                } else {
                    validList.addAll(temp2.subList(0, needSize));
                }
            }
        }

        this.allSynced = temp2.isEmpty();

        if(validList.size() < 3) {
            int needSize = 3 - validList.size();
            if(!temp1.isEmpty()) {
                if(temp1.size() <= needSize) {
                    validList.addAll(temp1);
                } else {
                    validList.addAll(temp1.subList(0, needSize));
                }
            }
        }

        this.recentItems.addAll(validList);
        // Unread is true when any unreceived item exists, even one past the first three that were
        // kept.
        this.hasUnread = !list1.isEmpty();

        TaskRunner.execute("main", new EventPostTask(29));
    }

    public void setUsername(String username) {
        // An empty name is ignored. Otherwise the name is stored and flagged for upload both in
        // storage and on SyncManager, and event 0 is posted.
        if (TextUtils.isEmpty(username)) return;
        SheetDatabase.getInstance().setInfo(username, "name");
        this.username = username;
        SyncManager syncManager = SyncManager.getInstance();
        SheetDatabase.getInstance().setInfo("1", "sync_username");
        syncManager.syncUsername = true;
        TaskRunner.execute("main", new EventTask(0));
    }
}
