/*
 * Application subclass that starts the app's singletons and tracks which activity is in the
 * foreground. onCreate publishes the instance in a static field, sets up a shared
 * ActivityLifecycleTracker and adds a weak reference to the holder to its listeners. It then calls
 * the sync, document, parsing and sheet singletons, sets a SessionState flag for two device makers
 * and copies the account token. The static helpers read assets, strings and screen size through
 * the static instance, so they need onCreate to have run first.
 */
package co.renbevio.android;

import app.document.DocumentParser;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import app.insets.InsetsCallback;

import app.holder.ApplicationHolder;

import app.identity.IdentityProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sync.AttachmentCache;
import app.sync.SheetDatabase;
import app.sync.ActivityLifecycleTracker;
import app.sync.SessionState;
import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.sync.SyncManager;

import app.sheet.GroupManager;
import app.sheet.SheetManager;

import app.theme.ThemeManager;

import markdown.MarkdownParser2;

public class wm_Application extends Application implements
		Application.ActivityLifecycleCallbacks {
	/**
	 * Set at the start of onCreate; every static helper here dereferences it, so calling one
	 * before then throws NullPointerException.
	 */
	public static wm_Application instance;
	public final ApplicationHolder applicationHolder = new ApplicationHolder(
			this);
	/**
	 * Holds the last resumed activity, or null once that activity pauses.
	 */
	public Activity currentActivity = null;

	public final androidx.constraintlayout.helper.widget.TargetActionRunnable actionRunnable = new androidx.constraintlayout.helper.widget.TargetActionRunnable(
			9, this);

	public String token;

	// Theme name recorded when the app went to the background; compared when it comes back.
	public String themeName;

	/**
	 * Reads the resource at assets/ plus the given path through the class loader, copying
	 * 4096-byte blocks until read returns -1. An IOException gives null, and try-with-resources
	 * closes the stream.
	 */
	public static byte[] readAsset(String assetPath) {
		try {
			String sourcePath = "assets/".concat(assetPath);
			ClassLoader classLoader = instance.getClassLoader();
			try (InputStream inputStream = classLoader
					.getResourceAsStream(sourcePath)) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (true) {
				int read = inputStream.read(buffer);
				if (read != -1) {
					byteArrayOutputStream.write(buffer, 0, read);
				} else {
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					return byteArray;
				}
			}
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static String getResourceString(int resourceId) {
		return instance.getResources().getString(resourceId);
	}

	public static int getScreenHeight() {
		WindowManager windowManager = (WindowManager) instance
				.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// getRealMetrics counts the whole display, while getScreenWidth uses getMetrics, which can
		// leave out areas such as system bars.
		display.getRealMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	public static int getScreenWidth() {
		WindowManager windowManager = (WindowManager) instance
				.getSystemService("window");
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		// Only the recorded activity clears the field, so a late pause from an activity already
		// replaced by a newly resumed one does not wipe the newer reference.
		if (activity == this.currentActivity) {
			this.currentActivity = null;
		}
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		// Each resume overwrites the field, so it follows the most recent resume.
		this.currentActivity = activity;
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}

	@Override
	public final void onActivityStopped(Activity activity) {
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// Published before the singleton calls below, so the static helpers work from this point
		// on.
		instance = this;
		ActivityLifecycleTracker tracker = ActivityLifecycleTracker.instance;
		// The tracker is created and registered only once per process; one already set elsewhere
		// is reused and is not registered again here.
		if (tracker == null
				&& (ActivityLifecycleTracker.instance == null)) {
			ActivityLifecycleTracker.instance = new ActivityLifecycleTracker();
			registerActivityLifecycleCallbacks(ActivityLifecycleTracker.instance);
		}
		InsetsCallback callback = ActivityLifecycleTracker.instance.dispatcher;
		// Only a weak reference to applicationHolder is added, so the dispatcher's list does not
		// keep the holder alive by itself; the list is cast to CopyOnWriteArrayList before the
		// add.
		WeakReference weakReference = new WeakReference<>(applicationHolder);
		((CopyOnWriteArrayList) callback.listeners).add(weakReference);
		// Results are discarded; these calls run at startup only for what each getInstance does,
		// in this fixed order.
		SheetDatabase.getInstance();
		SessionState.getInstance();
		AccountManager.getInstance();
		ReadingSettings.getInstance();
		AttachmentCache.getInstance();
		IdentityProvider.getMainProvider();
		SyncManager.getInstance();
		DocumentParser.getInstance();
		MarkdownParser2.getInstance();
		GroupManager.getInstance();
		SheetManager.getInstance();
		// This must run before any WebView is created, which is why it sits in onCreate.
		WebView.enableSlowWholeDocumentDraw();
		// Manufacturer names are matched ignoring case. Only the first two branches set a
		// SessionState flag, and the other three only fetch the instance.
		if (Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
			SessionState.getInstance().isMeizu = true;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
			SessionState.getInstance().isXiaomi = true;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
			SessionState.getInstance();
		} else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
			SessionState.getInstance();
		} else if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
			SessionState.getInstance();
		}
		// Copied once at startup from the account.
		token = AccountManager.getInstance().getToken();
		// Registering itself last means currentActivity is tracked only after all the startup work
		// above.
		registerActivityLifecycleCallbacks(this);
	}
}
