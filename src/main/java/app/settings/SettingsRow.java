/*
 * Immutable pairing of a row kind, a label provider read on demand and the click listener for that
 * row.
 */
package app.settings;

import android.view.View;

public final class SettingsRow {
    public final View.OnClickListener listener;
    public final int kind;
    public final LabelProvider provider;

    public SettingsRow(int i, LabelProvider labelProvider, View.OnClickListener onClickListener) {
        this.kind = i;
        this.provider = labelProvider;
        this.listener = onClickListener;
    }
}
