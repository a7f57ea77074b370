/*
 * A clickable span for the login screen. Kinds 0 and 1 open a web page through an app chooser and
 * draw in the link colour without an underline. Any other kind keeps the default ClickableSpan
 * look and opens the forgot-password screen with the typed email.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

public final class LinkSpan extends ClickableSpan {
    public final int kind;
    public final wm_LoginActivity activity;

    public LinkSpan(wm_LoginActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        switch (kind) {
            case 0:
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
                // Returning without calling super replaces the default style, which would
                // otherwise underline the span.
                return;
            case 1:
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
                return;
            default:
                super.updateDrawState(ds);
                return;
        }
    }

    @Override
    public final void onClick(View widget) {
        switch (kind) {
            case 0:
                Intent viewIntentPrivacy = new Intent();
                viewIntentPrivacy.setAction("android.intent.action.VIEW");
                Uri pp = Uri.parse("https://www.notes-app.example/privacy");
                viewIntentPrivacy.setData(pp);
                // The chooser is created with a null title, so the user picks which app opens the
                // page.
                activity.startActivity(Intent.createChooser(viewIntentPrivacy, null));
                break;

            case 1:
                Intent viewIntentEULA = new Intent();
                viewIntentEULA.setAction("android.intent.action.VIEW");
                Uri eula = Uri.parse("https://www.notes-app.example/eula");
                viewIntentEULA.setData(eula);
                activity.startActivity(Intent.createChooser(viewIntentEULA, null));
                break;

            default:
                String email = activity.emailEdit.getText().toString();
                Bundle bundle = new Bundle();
                // The typed email is passed on as entered, even when empty, together with a
                // "login" flag set to true.
                bundle.putString("email", email);
                bundle.putBoolean("login", true);
                // The request code 602 is what the login activity gets back when this screen
                // finishes with a result.
                activity.launchActivityWithExtras(activity, wm_PasswordForgotActivity.class, bundle,
                        602);
                TextView v = (TextView) widget;
                // Setting the highlight colour to transparent stops the tapped text from keeping a
                // coloured highlight after the click.
                v.setHighlightColor(activity.getResources().getColor(android.R.color.transparent, null));
                break;
        }
    }
}
