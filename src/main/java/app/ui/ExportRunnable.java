/*
 * Finishes a background result on the UI side. After a document export it resets the export
 * WebView, then either shares the written file through a system chooser or shows a failure toast.
 * After a sign-up code check it either moves on to password setup or records a failed attempt. The
 * mode picks the screen and the flow, and the target must be the matching activity or fragment.
 * For exports, title, path and format hold the share title, the file path and the format number;
 * for the login check they hold the email, the code and the response status. It touches views, so
 * it has to run on the main thread.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.sync.SessionState;

import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_PasswordActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import java.util.List;

import pro.renbevio.android.R;

public final class ExportRunnable
        implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean success;
    public final String title;
    public final String path;
    public final int format;

    /**
     * General constructor used for export results; note that the argument order target, success,
     * title, format, path, mode differs from the field order.
     */
    public ExportRunnable(Object target, boolean success,
                          String title, int format,
                          String path, int mode) {
        this.mode = mode;
        this.target = target;
        this.success = success;
        this.title = title;
        this.format = format;
        this.path = path;
    }

    /**
     * Login-check constructor: always mode 1, storing the email in title, the verification code in
     * path and the response status in format.
     */
    public ExportRunnable(wm_LoginActivity activity,
                          boolean success, String email,
                          String code, int status) {
        this.mode = 1;
        this.target = activity;
        this.success = success;
        this.title = email;
        this.path = code;
        this.format = status;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0:
                wm_EditorInfoActivity infoActivity =
                    (wm_EditorInfoActivity) target;
                final WebView webView =
                    infoActivity.webView;
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(800, 100);
                // The WebView is set to a fixed 800 by 100 size and emptied by loading
                // about:blank.
                webView.setLayoutParams(params);
                webView.setWebViewClient(null);
                webView.loadUrl("about:blank");
                /* Hide the loading view. */
                infoActivity.loadingView
                        .setVisibility(View.GONE);
                if(success) {
                    /* Share only if the export succeeds. */
                    Intent exportIntent = new Intent();
                    exportIntent.setAction(Intent.ACTION_SEND);
                    /* Set the title and the MIME type of the export format. */
                    exportIntent.putExtra(Intent.EXTRA_TITLE, title);
                    // Format 1 maps to PDF and 2 to Word; in this mode every other value, 3 and 0
                    // included, is sent as text/markdown.
                    if(format == 1) {
                        exportIntent.setType("application/pdf");
                    } else if(format == 2) {
                        exportIntent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    } else {
                        exportIntent.setType("text/markdown");
                    }
                    // The authority must match a FileProvider declared for this package, and the
                    // file must lie under one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri fileUri = FileProvider.getUriForFile(
                            infoActivity.getBaseContext(),
                            infoActivity.getPackageName() + ".fileprovider",
                            new File(path));
                    exportIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // The chooser wraps the send intent so a picker always appears; the stream
                    // extra and the MIME type stay on the inner intent.
                    exportIntent = Intent.createChooser(exportIntent, title);
                    // Each activity that resolves the chooser intent with MATCH_DEFAULT_ONLY gets
                    // read access to the content URI for its package before the chooser starts.
                    List<ResolveInfo> resolvedIntentActivities =
                        infoActivity.getPackageManager()
                            .queryIntentActivities(exportIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                    /* Grant read access to every app that can take the share. */
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        infoActivity.grantUriPermission(
                            resolvedIntentInfo.activityInfo.packageName, fileUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    infoActivity.startActivity(exportIntent);
                } else {
                    /* Indicate that the export failed. */
                    Toast.makeText(infoActivity, R.string.export_failed,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                wm_LoginActivity loginActivity =
                    (wm_LoginActivity) target;
                // The loading state is cleared first, whatever the outcome.
                loginActivity.setLoading(false);
                if(success) {
                    /* Send the user on to set the password. */
                    SessionState sessionState = SessionState.getInstance();
                    /* The code was accepted. Reset the failure count. */
                    sessionState.failureCount = 0;
                    sessionState.lastFailureTime = 0L;
                    Bundle bundle = new Bundle();
                    bundle.putString("email", title);
                    bundle.putBoolean("register", true);
                    bundle.putString("code", path);
                    loginActivity.launchActivityWithExtras(loginActivity,
                                                           wm_PasswordActivity.class,
                                                           bundle, 601);
                } else if(format == 400) {
                    /* Add another failure. */
                    SessionState sessionState = SessionState.getInstance();
                    /* Remember when the last attempt failed. */
                    sessionState.lastFailureTime = System.currentTimeMillis();
                    // Only status 400 counts as a failed attempt: the time and the counter are
                    // updated together and the helper text shows the verification error. Any other
                    // failing status changes nothing beyond the cleared loading state.
                    sessionState.failureCount++;
                    final Resources resources = loginActivity.getResources();
                    String message = resources.getString(R.string.verification_error);
                    loginActivity.verificationLayout.setHelperText(message);
                }
                break;
            case 2:
                SheetsFragment fragment =
                    (SheetsFragment) target;
                final WebView webView2 =
                    fragment.webView;
                FrameLayout.LayoutParams params2 =
                        new FrameLayout.LayoutParams(800, 100);
                webView2.setLayoutParams(params2);
                // Unlike mode 0, this mode and the tablet mode install a fresh default
                // WebViewClient before the blank load.
                webView2.setWebViewClient(new WebViewClient());
                webView2.loadUrl("about:blank");
                /* Hide the loading view. */
                fragment.loadingView
                        .setVisibility(View.GONE);
                if(success) {
                    /* Share only if the export succeeds. */
                    Intent exportIntent = new Intent();
                    exportIntent.setAction(Intent.ACTION_SEND);
                    /* Set the title and the MIME type of the export format. */
                    exportIntent.putExtra(Intent.EXTRA_TITLE, title);
                    // Here format 3 is Markdown, and anything other than 1, 2 or 3 falls back to
                    // plain text; for example, format 4 yields text/plain.
                    if(format == 1) {
                        exportIntent.setType("application/pdf");
                    } else if(format == 2) {
                        exportIntent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    } else if(format == 3) {
                        exportIntent.setType("text/markdown");
                    } else {
                        exportIntent.setType("text/plain");
                    }
                    // requireContext and requireActivity throw IllegalStateException if the
                    // fragment has been detached by the time this runs.
                    Uri fileUri = FileProvider.getUriForFile(
                            fragment.requireContext(),
                            fragment.requireActivity().getPackageName() + ".fileprovider",
                            new File(path));
                    exportIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    exportIntent = Intent.createChooser(exportIntent, title);
                    List<ResolveInfo> resolvedIntentActivities =
                        fragment.requireActivity().getPackageManager()
                            .queryIntentActivities(exportIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                    /* Grant read access to every app that can take the share. */
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        fragment.requireActivity().grantUriPermission(
                            resolvedIntentInfo.activityInfo.packageName, fileUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    fragment.startActivity(exportIntent);
                    // After the chooser starts, a long toast reports the saved path by filling it
                    // into the export_succ format string.
                    Toast.makeText(fragment.requireActivity(), String.format(fragment.getString(R.string.export_succ), path),
                            Toast.LENGTH_LONG).show();
                } else {
                    /* Indicate that the export failed. */
                    Toast.makeText(fragment.requireContext(), R.string.export_failed,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            default:
                wm_Tablet_MainActivity mainActivity =
                    (wm_Tablet_MainActivity) target;
                final WebView webView3 =
                    mainActivity.webView;
                FrameLayout.LayoutParams params3 =
                        new FrameLayout.LayoutParams(800, 100);
                webView3.setLayoutParams(params3);
                webView3.setWebViewClient(new WebViewClient());
                webView3.loadUrl("about:blank");
                // The tablet screen hides no loading view here; it reloads its sheet list instead,
                // before either the share branch or the failure branch.
                mainActivity.reloadSheetsAsync(false);
                if(success) {
                    /* Share only if the export succeeds. */
                    Intent exportIntent = new Intent();
                    exportIntent.setAction(Intent.ACTION_SEND);
                    /* Set the title and the MIME type of the export format. */
                    exportIntent.putExtra(Intent.EXTRA_TITLE, title);
                    // Same mapping as mode 2: 1 is PDF, 2 is Word, 3 is Markdown, and anything
                    // else is plain text.
                    if(format == 1) {
                        exportIntent.setType("application/pdf");
                    } else if(format == 2) {
                        exportIntent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    } else if(format == 3) {
                        exportIntent.setType("text/markdown");
                    } else {
                        exportIntent.setType("text/plain");
                    }
                    // The activity itself is the context here, rather than its base context as in
                    // mode 0.
                    Uri fileUri = FileProvider.getUriForFile(
                            mainActivity,
                            mainActivity.getPackageName() + ".fileprovider",
                            new File(path));
                    exportIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    exportIntent = Intent.createChooser(exportIntent, title);
                    List<ResolveInfo> resolvedIntentActivities =
                        mainActivity.getPackageManager()
                            .queryIntentActivities(exportIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                    /* Grant read access to every app that can take the share. */
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        mainActivity.grantUriPermission(
                            resolvedIntentInfo.activityInfo.packageName, fileUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    mainActivity.startActivity(exportIntent);
                    Toast.makeText(mainActivity, String.format(mainActivity.getString(R.string.export_succ), path),
                        Toast.LENGTH_LONG).show();
                } else {
                    /* Indicate that the export failed. */
                    Toast.makeText(mainActivity, R.string.export_failed,
                                   Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
