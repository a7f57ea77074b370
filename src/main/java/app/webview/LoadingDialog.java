/*
 * Builds its content in code: a horizontal row with a progress spinner and a text view showing the
 * DialogHolder's title, all padded alike.
 */
package app.webview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.sync.DisplayUtils;

/**
 * A spinner with the holder's title. The back key cannot close it; ProgressDialogRunner shows and
 * dismisses it.
 */
public final class LoadingDialog extends Dialog {
    public final DialogHolder holder;

    public LoadingDialog(DialogHolder holder, Context context) {
        super(context);
        this.holder = holder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView or Dialog throws; dropping the
        // title bar leaves only the row on screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp converted to pixels pads the row on every side and separates the title from the
        // spinner.
        int padding = DisplayUtils.dpToPx(16f, true);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getContext()));
        TextView titleView = new TextView(getContext());
        // The title is read once, when the dialog is first created, so later changes to
        // holder.title do not show.
        titleView.setText(this.holder.title);
        titleView.setPadding(padding, 0, 0, 0);
        layout.addView(titleView);
        setContentView(layout);
        setOnKeyListener(new BackKeyListener());
    }
}
