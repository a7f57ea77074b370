/*
 * Runs sign-in and account flows through the app's screens against an in-process AppServer from
 * SignIn.server(), then checks the server's Accounts records, request log and mailed codes to see
 * what the app sent. standIn() gets a fresh server, runs queued API work and resets MainScreen and
 * sync state before each test; close() closes screens, logs out and clears loginShown after it.
 * SignIn and MainScreen open screens and step them through sign-up, log-in and result passing.
 * drainApi(), idle() and await() order background requests, main-looper work and conditions that
 * are reached later. call() sends requests as another device of the account, and nextStarted()
 * finds a particular screen among the started intents.
 */
package co.renbevio.android.activities;

import static co.renbevio.android.activities.SignIn.await;
import static co.renbevio.android.activities.SignIn.drainApi;
import static co.renbevio.android.activities.SignIn.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AccountViewHolder;
import app.settings.RadioDeleteViewHolder;
import app.sync.AccountManager;
import app.sync.HttpRequest;
import app.sync.SessionState;
import app.sync.SyncManager;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.ui.GoogleSignInCallback;
import app.ui.LinkSpan;

import appserver.AppServer;
import appserver.Accounts;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_StorageActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.wxapi.WXEntryActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/**
 * Sign-in and account jobs (shared/jobs.md rows 6-19) through the screens, against the server
 * stand-in: what the stand-in keeps is what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerAccountTest {
    /**
     * Every account made here registers with this password, and tests compare the server's stored
     * password against it.
     */
    private static final String PASSWORD = "secret123";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test by standIn(), so accounts and logs never carry over between tests.
     */
    private AppServer server;

    @Before
    public void standIn() throws Exception {
        server = SignIn.server();
        // Runs whatever API work is still queued, so none of it runs during the new test.
        drainApi();
        MainScreen.reset();
        // a new install: the sync flags come from the emptied info table
        SyncManager.getInstance().resetState();
    }

    @After
    public void close() {
        // Screens, session and the loginShown flag all live in shared objects, so each is reset
        // here for the next test.
        MainScreen.closeAll();
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().logout();
        }
        SessionState.getInstance().loginShown = false;
    }

    private wm_LoginActivity loginScreen() {
        // delete_account is false here; deletedAccountMustRegisterAgain expects true on the prompt
        // started after a deletion.
        return SignIn.open(new Intent(app, wm_LoginActivity.class).putExtra("delete_account", false));
    }

    /** The home screen of a new account: the login prompt, registration, the prompt's result. */
    private wm_MainActivity signedUpHome(String email) throws Exception {
        wm_MainActivity main = MainScreen.start().get();
        // The home screen's first started activity is the login prompt; registering there and
        // handing its result back through returnTo leaves main signed in before settle().
        Intent prompt = shadowOf(main).getNextStartedActivity();
        wm_LoginActivity login = SignIn.open(prompt);
        SignIn.register(login, email, PASSWORD);
        SignIn.returnTo(main, prompt, login);
        MainScreen.settle();
        return main;
    }

    /** An account made on the login screen, then this device signed out of it. */
    private void signedUpElsewhere(String email) throws Exception {
        // Leaves the server holding the account while this device is signed out, so a later step
        // can sign in to an existing address.
        SignIn.register(loginScreen(), email, PASSWORD);
        idle();
        AccountManager.getInstance().logout();
    }

    /** A request as another device of the account sends it: {code, data}. */
    private static Object[] call(String path, String token, HashMap params) {
        // answer is filled in the response callback and read right after sendDefault(); tests read
        // index 0 as the status code and index 1 as the data, so they expect the callback to have
        // run by then.
        Object[] answer = new Object[2];
        new HttpRequest(path, token, params, null, (code, msg, data) -> {
            answer[0] = code;
            answer[1] = data;
        }).sendDefault();
        return answer;
    }

    /**
     * Arguments alternate key and value: an odd count throws at pairs[i + 1], a non-String key
     * fails the cast, and a repeated key keeps its last value.
     */
    private static HashMap<String, Object> form(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // A RecyclerView only creates holders for rows it has laid out, so the list is measured
        // and laid out at 1080 by 4000 first; a position outside that area can still give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Takes started intents from the application in order and throws away those for other screens,
     * so a second call only sees screens started after the one found; an empty queue raises
     * AssertionError.
     */
    private static Intent nextStarted(Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + screen.getSimpleName() + " started");
    }

    /** Jobs 6 and 11: a new address gets a code, registers with a password, reaches its folders. */
    @Test
    public void newAddressRegistersAndReachesHome() throws Exception {
        signedUpHome("new@mail.example");
        Accounts.Account account = server.accounts.find("new@mail.example");
        assertEquals(PASSWORD, account.password);
        // The user id stored in the local info table equals the server's account id.
        assertEquals(account.id, SheetDatabase.getInstance().getInfo("user_id"));
        // The token the app holds maps on the server to this same account.
        assertEquals(account, server.accounts.withToken(AccountManager.getInstance().getToken()));
        assertTrue(MainScreen.rows().toString(), MainScreen.folderRows().size() > 0);
    }

    /** Jobs 16 and 7: log out ends the session on the server; the password signs in again. */
    @Test
    public void logOutThenLogInWithPassword() throws Exception {
        wm_MainActivity main = signedUpHome("out@mail.example");
        String token = AccountManager.getInstance().getToken();
        // A result with request code 802 and the logout extra goes straight to main; after
        // drainApi the app is logged out and the server no longer knows the old token.
        main.onActivityResult(802, Activity.RESULT_OK, new Intent().putExtra("logout", true));
        drainApi();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertNull(server.accounts.withToken(token));

        Intent prompt = nextStarted(wm_LoginActivity.class);
        wm_LoginActivity login = SignIn.open(prompt);
        SignIn.logIn(login, "out@mail.example", PASSWORD);
        // The known address leads to password login mode.
        assertTrue(login.passwordLoginMode);
        SignIn.returnTo(main, prompt, login);
        assertEquals(server.accounts.find("out@mail.example"), server.accounts.withToken(AccountManager.getInstance().getToken()));
    }

    /** Job 6's messages: no address, no request; a wrong code is refused and counted. */
    @Test
    public void emptyAddressAndWrongCode() throws Exception {
        wm_LoginActivity login = loginScreen();
        // Counts the server log first; with an empty address the login button is disabled and
        // get-code sends nothing, so the size must not change.
        int logged = server.log.size();
        login.emailEdit.setText("");
        assertFalse(login.emailLoginButton.isEnabled());
        login.getCodeButton.performClick();
        drainApi();
        assertEquals(logged, server.log.size());

        login.emailEdit.setText("typo@mail.example");
        login.emailLoginButton.performClick();
        drainApi();
        login.getCodeButton.performClick();
        drainApi();
        // Pressing login with the address before asking for a code leads to the send_tips toast
        // once the code is mailed.
        assertEquals(login.getString(R.string.send_tips), ShadowToast.getTextOfLatestToast());
        String code = server.lastMailCode("typo@mail.example");
        // Picks a code sure to differ from the mailed one: "000000" unless that is the mailed
        // code, then "111111".
        login.verificationEdit.setText(code.equals("000000") ? "111111" : "000000");
        login.emailLoginButton.performClick();
        drainApi();
        assertEquals(login.getString(R.string.verification_error), PasswordScreensTest.hint(login.verificationLayout));
        // One wrong code counts one failure and starts no screen; the counter is reset by hand
        // because close() leaves it alone.
        assertEquals(1, SessionState.getInstance().failureCount);
        assertNull(shadowOf(login).getNextStartedActivity());
        SessionState.getInstance().failureCount = 0;
    }

    /** Job 12: the forgotten-password link mails a code, a new password is set and signs in. */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        signedUpElsewhere("forgot@mail.example");
        wm_LoginActivity login = loginScreen();
        login.emailEdit.setText("forgot@mail.example");
        login.emailLoginButton.performClick();
        drainApi();
        Spanned link = (Spanned) login.forgetPwdButton.getText();
        link.getSpans(0, link.length(), LinkSpan.class)[0].onClick(login.forgetPwdButton);
        ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(602, next.requestCode);

        wm_PasswordForgotActivity forgot = Robolectric.buildActivity(wm_PasswordForgotActivity.class, next.intent).setup().get();
        forgot.getCodeButton.performClick();
        drainApi();
        // The code is read from the server's mail to that address, so this step passes only if the
        // app asked for one.
        forgot.codeField.getEditText().setText(server.lastMailCode("forgot@mail.example"));
        forgot.nextButton.performClick();
        drainApi();
        forgot.passwordField.getEditText().setText("renewed123");
        forgot.verificationField.getEditText().setText("renewed123");
        forgot.passwordConfirmButton.performClick();
        drainApi();
        assertTrue(forgot.isFinishing());
        assertEquals("renewed123", server.accounts.find("forgot@mail.example").password);

        // receiveResult hands the forgot screen's result code and intent back to login, which then
        // finishes with login_succ set and holds a token for the same account.
        shadowOf(login).receiveResult(next.intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        idle();
        assertTrue(login.isFinishing());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("login_succ", false));
        assertEquals(server.accounts.find("forgot@mail.example"), server.accounts.withToken(AccountManager.getInstance().getToken()));
    }

    /** Job 13: a wrong old password is refused; the right one changes it. */
    @Test
    public void passwordChange() throws Exception {
        SignIn.register(loginScreen(), "change@mail.example", PASSWORD);
        idle();
        // Built without extras; it works from the session left by the registration above.
        wm_PasswordEditActivity edit = Robolectric.buildActivity(wm_PasswordEditActivity.class).setup().get();
        edit.oldPasswordLayout.getEditText().setText("wrongpass1");
        edit.passwordLayout.getEditText().setText("changed123");
        edit.verificationLayout.getEditText().setText("changed123");
        edit.commitButton.performClick();
        drainApi();
        // The wrong old password gives password_error3 on that field, and the server keeps the
        // original password.
        assertEquals(edit.getString(R.string.password_error3), PasswordScreensTest.hint(edit.oldPasswordLayout));
        assertEquals(PASSWORD, server.accounts.find("change@mail.example").password);

        edit.oldPasswordLayout.getEditText().setText(PASSWORD);
        edit.commitButton.performClick();
        drainApi();
        assertTrue(edit.isFinishing());
        assertEquals("changed123", server.accounts.find("change@mail.example").password);
    }

    /** Job 8: the Google sign-in result's token signs in (a new account on the stand-in). */
    @Test
    public void googleSignIn() throws Exception {
        wm_LoginActivity login = loginScreen();
        // A sign-in account is built directly and put on the result intent under
        // googleSignInAccount; its token "google-token-1" becomes the server account's serviceKey.
        GoogleSignInAccount google = GoogleSignInAccount.zaa("g-1", "google-token-1", "g@mail.example", "G", null, null, null,
                Long.MAX_VALUE / 1000, "g-1", new HashSet<>());
        new GoogleSignInCallback(login, 2).onActivityResult(new ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", google)));
        drainApi();
        idle();
        assertTrue(login.isFinishing());
        Accounts.Account account = server.accounts.withToken(AccountManager.getInstance().getToken());
        assertEquals("google-token-1", account.serviceKey);
        // loginType reaches 4 later than the finish, hence await rather than a plain assertion.
        await("the account's sign-in type", () -> AccountManager.getInstance().loginType == 4);
    }

    /** Job 10: WeChat hands its auth code to the entry screen; the login screen signs in with it. */
    @Test
    public void weChatSignIn() throws Exception {
        ActivityController<wm_LoginActivity> login = MainScreen.track(Robolectric.buildActivity(wm_LoginActivity.class,
                new Intent(app, wm_LoginActivity.class)).setup());
        // The login screen is paused, as it would be while another app is in front, before the
        // entry screen runs.
        login.pause();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wechat-code-1";
        resp.errCode = 0;
        Bundle extras = new Bundle();
        // The response, with code wechat-code-1 and errCode 0, is written into a Bundle that
        // becomes the entry intent's extras.
        resp.toBundle(extras);
        String content = "weixin://sendresp", sender = "com.tencent.mm";
        // The checksum extra is computed from the same content, the number 1 and the sender given
        // in the other extras.
        Intent fromWeChat = new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", resp.getType())
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", sender)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, sender));
        // the network answers once WeChat's screen has gone and the login screen is back
        CountDownLatch network = new CountDownLatch(1);
        // This task blocks until network.countDown(), holding back the work queued after it on the
        // same thread name until the entry screen has closed and login has resumed.
        TaskRunner.execute("co.renbevio.android.api_thread", () -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup();
        // The entry screen finishes within its own setup.
        assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
        login.resume();
        network.countDown();
        drainApi();
        idle();
        assertTrue(login.get().isFinishing());
        // The WeChat code becomes the serviceKey of the account whose token the app now holds.
        assertEquals("wechat-code-1", server.accounts.withToken(AccountManager.getInstance().getToken()).serviceKey);
    }

    /** What Apple's web sign-in does: posts to the stand-in, which sends the browser back with a link. */
    private String appleLink(String idToken) throws Exception {
        HttpURLConnection web = (HttpURLConnection) new URL("https://" + server.host + "/api/v1/login/web/apple").openConnection();
        // Redirects are not followed, so the 302's Location header, the link the app receives,
        // comes back to the caller.
        web.setInstanceFollowRedirects(false);
        web.setDoOutput(true);
        web.getOutputStream().write(("state=app&code=c&id_token=" + idToken).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, web.getResponseCode());
        return web.getHeaderField("Location");
    }

    /** Jobs 9 and 19: the deep link signs in; past the device limit it shows the device dialog. */
    @Test
    public void appleSignInAndDeviceLimit() throws Exception {
        wm_LoginActivity login = loginScreen();
        // The link reaches the open login screen through onNewIntent, which signs in and finishes
        // it.
        login.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(appleLink("apple-token-1"))));
        idle();
        assertTrue(login.isFinishing());
        Accounts.Account account = server.accounts.withToken(AccountManager.getInstance().getToken());
        assertEquals("apple-token-1", account.serviceKey);

        // this phone counts once its sync has announced it; other devices take the other places
        await("this phone counted", () -> account.devices.size() == 1);
        // Each pass signs in again through the web endpoint, takes the token query parameter and
        // syncs as device other-N, filling places 2 up to deviceLimit.
        for (int device = 2; device <= server.accounts.deviceLimit; device++) {
            String token = Uri.parse(appleLink("apple-token-1")).getQueryParameter("token");
            assertEquals(200, call("sync/other-" + device + "?name=Phone", token, null)[0]);
        }
        String refused = appleLink("apple-token-1");
        // One sign-in past the limit gives a link with deviceOver set to "1".
        assertEquals("1", Uri.parse(refused).getQueryParameter("deviceOver"));
        wm_LoginActivity again = loginScreen();
        again.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(refused)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The login screen shows device_over in an AlertDialog and stays open instead of
        // finishing.
        assertEquals(again.getString(R.string.device_over), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(again.isFinishing());
    }

    /** Job 9: a browser's login link of either scheme the screen takes opens it, and it signs in. */
    @Test
    public void browserLoginLinkOfEachScheme() throws Exception {
        for (String scheme : new String[] {"renbevio", "effiealpha"}) {
            // The same kind of link with its scheme replaced; the manifest must route a browsable
            // view of each scheme to exactly one activity, the login screen.
            Uri link = Uri.parse(appleLink("apple-" + scheme)).buildUpon().scheme(scheme).build();
            Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
            assertEquals(scheme, 1, found.size());
            assertEquals(wm_LoginActivity.class.getName(), found.get(0).activityInfo.name);
            assertTrue(SignIn.open(view.setClassName(app, found.get(0).activityInfo.name)).isFinishing());
            assertEquals("apple-" + scheme, server.accounts.withToken(AccountManager.getInstance().getToken()).serviceKey);
            // Logging out between passes makes the second scheme sign in from a signed-out state.
            AccountManager.getInstance().logout();
        }
    }

    /** Job 14: an account without an address binds one (code and password), then unbinds it. */
    @Test
    public void bindAndUnbindEmail() throws Exception {
        wm_LoginActivity login = loginScreen();
        login.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(appleLink("apple-token-bind"))));
        idle();
        // Waits until the Apple sign-in's loginType of 2 is stored.
        await("the account's sign-in type", () -> AccountManager.getInstance().loginType == 2);
        wm_AccountActivity account = Robolectric.buildActivity(wm_AccountActivity.class).setup().get();
        // Row 3 of the account list starts the bind screen, which nextStarted then picks out.
        row(account.recyclerView, 3).itemView.performClick();
        wm_EmailBindActivity bind = Robolectric.buildActivity(wm_EmailBindActivity.class, nextStarted(wm_EmailBindActivity.class)).setup().get();
        bind.emailInputLayout.getEditText().setText("bound@mail.example");
        bind.getCodeButton.performClick();
        drainApi();
        bind.codeInputLayout.getEditText().setText(server.lastMailCode("bound@mail.example"));
        bind.nextButton.performClick();
        drainApi();
        bind.passwordInputLayout.getEditText().setText(PASSWORD);
        bind.verificationInputLayout.getEditText().setText(PASSWORD);
        bind.passwordConfirmButton.performClick();
        drainApi();
        assertTrue(bind.isFinishing());
        Accounts.Account stored = server.accounts.withToken(AccountManager.getInstance().getToken());
        assertEquals("bound@mail.example", stored.email);
        // The bound address is stored both on the server account and in AccountManager.
        assertEquals("bound@mail.example", AccountManager.getInstance().email);

        wm_AccountActivity again = Robolectric.buildActivity(wm_AccountActivity.class).setup().get();
        // Row 4 asks for confirmation; its positive button unbinds, leaving the server's address
        // as "".
        row(again.recyclerView, 4).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        drainApi();
        assertEquals("", stored.email);
    }

    /** Picked from the gallery: a picture file behind a content URI, as the media store gives it. */
    public static final class Gallery extends ContentProvider {
        public static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Job 15: the new name and the picked avatar reach the stand-in through the app's sync. */
    @Test
    public void profileNameAndAvatar() throws Exception {
        SignIn.register(loginScreen(), "face@mail.example", PASSWORD);
        idle();
        Accounts.Account stored = server.accounts.find("face@mail.example");
        // Waits for the account info to arrive before opening the account screen.
        await("the account's info", () -> "face".equals(AccountManager.getInstance().getUsername()));
        wm_AccountActivity account = Robolectric.buildActivity(wm_AccountActivity.class).setup().get();
        AccountViewHolder header = (AccountViewHolder) row(account.recyclerView, 0);
        header.nameArea.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_group_value)).setText("Faye");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the name on the server", () -> "Faye".equals(stored.name));

        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // A 300 by 300 blue JPEG is written to the cache dir, the provider is registered at
        // gallery.test and the image permission is granted, so picking can read the file.
        picture.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        header.avatarView.performClick();
        Intent pick = shadowOf(account).getNextStartedActivity();
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        await("the avatar on the server", () -> stored.avatar != null);
        await("the avatar's address from the server", () -> AccountManager.getInstance().avatarUrl.startsWith("https://" + server.host));
        await("the avatar fetched back", () -> AccountManager.getInstance().readAvatarBytes() != null);
        // The bytes fetched back from the avatar's server URL equal what the server stored.
        assertArrayEquals(stored.avatar, AccountManager.getInstance().readAvatarBytes());
    }

    /** Job 18: what the account keeps on the server shows as used space. */
    @Test
    public void storageShowsUsedSpace() throws Exception {
        signedUpElsewhere("space@mail.example");
        // another device of the account stores an avatar
        String token = (String) ((org.json.JSONObject) call("mail/login", null, form("email", "space@mail.example", "password", PASSWORD))[1]).get("token");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Uploads a 64 by 64 JPEG as the avatar, with its type given under the content_type#avatar
        // key.
        assertEquals(200, call("user/update", token, form("avatar", jpeg.toByteArray(), "content_type#avatar", "image/jpeg"))[0]);
        long used = server.accounts.usedSpace(server.accounts.find("space@mail.example"));
        assertTrue(used > 0);

        wm_MainActivity main = MainScreen.start().get();
        Intent prompt = nextStarted(wm_LoginActivity.class);
        wm_LoginActivity login = SignIn.open(prompt);
        SignIn.logIn(login, "space@mail.example", PASSWORD);
        SignIn.returnTo(main, prompt, login);
        // Signing in on this device reads the same used-space figure the server computes.
        await("the account's storage", () -> AccountManager.getInstance().usedSpace == used);
        wm_StorageActivity storage = Robolectric.buildActivity(wm_StorageActivity.class).setup().get();
        // The small figure is shown in bytes or kilobytes, and the total as 100 MB.
        assertTrue(storage.usedSpaceView.getText().toString(), storage.usedSpaceView.getText().toString().contains(" B")
                || storage.usedSpaceView.getText().toString().contains("KB"));
        assertEquals(String.format(storage.getString(R.string.cloud_space_unused), "100 MB"), storage.totalSpaceView.getText().toString());
    }

    /** Job 17: deleting the account removes it from the server; the address must register again. */
    @Test
    public void deletedAccountMustRegisterAgain() throws Exception {
        signedUpHome("gone@mail.example");
        wm_AccountMoreActivity more = Robolectric.buildActivity(wm_AccountMoreActivity.class).setup().get();
        more.deleteUserAccount();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        wm_AccountDeleteActivity delete = Robolectric.buildActivity(wm_AccountDeleteActivity.class, nextStarted(wm_AccountDeleteActivity.class)).setup().get();
        idle();
        // Rows 1 to 3 hold radio options, all selected, and row 4's button sends the deletion.
        for (int position = 1; position <= 3; position++) {
            ((RadioDeleteViewHolder) row(delete.recyclerView, position)).radioButton.performClick();
        }
        ((RadioDeleteViewHolder) row(delete.recyclerView, 4)).button.performClick();
        drainApi();
        idle();
        assertNull(server.accounts.find("gone@mail.example"));
        assertTrue(delete.isFinishing());

        Intent prompt = nextStarted(wm_LoginActivity.class);
        // After deletion the login prompt is started with delete_account true.
        assertTrue(prompt.getBooleanExtra("delete_account", false));
        wm_LoginActivity login = SignIn.open(prompt);
        // The deletion notice is shown, and its ok button dismisses it before the address is
        // typed.
        assertEquals(View.VISIBLE, login.deleteSuccView.getVisibility());
        login.deleteSuccView.findViewById(R.id.ok_btn).performClick();
        login.emailEdit.setText("gone@mail.example");
        login.emailLoginButton.performClick();
        drainApi();
        assertTrue(login.verifyStep);
        // The deleted address is now unknown, so login moves to the code step instead of password
        // mode.
        assertFalse("an unknown address is asked for a code", login.passwordLoginMode);
    }

    /** The tablet's home screen takes the 401's log-out too. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void unknownTokenLogsTheTabletOut() throws Exception {
        // The qualifiers give a large landscape screen for the tablet home screen, which also
        // prompts for login.
        wm_Tablet_MainActivity tablet = MainScreen.track(Robolectric.buildActivity(wm_Tablet_MainActivity.class).setup()).get();
        idle();
        Intent prompt = nextStarted(wm_LoginActivity.class);
        wm_LoginActivity login = SignIn.open(prompt);
        SignIn.register(login, "tablet@mail.example", PASSWORD);
        SignIn.returnTo(tablet, prompt, login);
        assertEquals(200, call("user/logout", AccountManager.getInstance().getToken(), null)[0]);
        // Ending the session through another device's logout makes the tablet sign out later,
        // hence await, and then start the login prompt.
        await("the tablet logged out", () -> !AccountManager.getInstance().isLoggedIn());
        assertNotNull(nextStarted(wm_LoginActivity.class));
    }

    /** A token the server no longer knows (401) logs the app out and shows the login screen. */
    @Test
    public void unknownTokenLogsOut() throws Exception {
        signedUpHome("expired@mail.example");
        String token = AccountManager.getInstance().getToken();
        // the session ends on the server: another device sent its logout
        assertEquals(200, call("user/logout", token, null)[0]);
        // The logout happens later than the call, hence await, and is followed by a new login
        // prompt.
        await("the app logged out", () -> !AccountManager.getInstance().isLoggedIn());
        assertNotNull(nextStarted(wm_LoginActivity.class));
    }
}
