/*
 * Feeds the AI popup's list from popup.currentItems, which is a list of AiRequest entries, and
 * handles taps on its rows. getItemCount and onBindViewHolder read currentItems, and select
 * replaces it when a submenu opens. The popup must therefore be updated before
 * notifyDataSetChanged rebinds the rows. Leaf entries reach the keyboard through the popup's weak
 * listener reference, and from there can reach the editor delegate.
 */
package app.editor.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ai.AiRequest;
import app.theme.ThemeManager;

import co.renbevio.android.editor.wm_KeyboardView;

import pro.renbevio.android.R;

/**
 * Rows of the AI popup: the entry's icon when it has one, its title, and an arrow when it opens a
 * submenu. Tapping a submenu entry shows its children in the same popup. Any other entry closes
 * the popup: "chat" and "brainstorm" pick the keyboard's AI input mode, the rest run through the
 * editor delegate's runAi.
 */
public final class CancelClickListener extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final AiMenuPopup popup;

    public CancelClickListener(AiMenuPopup popup) {
        this.popup = popup;
    }

    @Override
    public int getItemCount() {
        // A null currentItems yields an empty list rather than a failure.
        return popup.currentItems == null ? 0 : popup.currentItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_ai_menu_item, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        final AiRequest item = (AiRequest) popup.currentItems.get(position);
        // Same visibility rules as AiMenuPopup.measureContentWidth, so rows match the measured width.
        if (item.kind != 0) {
            row.icon.setVisibility(View.VISIBLE);
            row.icon.setImageResource(item.kind);
            row.icon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        } else {
            row.icon.setVisibility(View.GONE);
        }
        // A non-null messages list is what marks an entry as a submenu.
        row.arrow.setVisibility(item.messages != null ? View.VISIBLE : View.GONE);
        row.arrow.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        row.title.setText(item.text);
        row.title.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        // The lambda captures the entry rather than the position, so a tap acts on the entry that
        // was bound to the row.
        row.itemView.setOnClickListener(v -> select(item));
    }

    public final void select(AiRequest item) {
        if (item.messages != null) {
            // The children replace the shown list, and notifyDataSetChanged rebinds every row.
            // updatePosition is then called after the row set has changed.
            popup.currentItems = item.messages;
            notifyDataSetChanged();
            popup.updatePosition();
            return;
        }
        // If the reference is absent or cleared, or the listener is not a wm_KeyboardView, the tap
        // only dismisses the popup.
        Object listener = popup.listenerRef == null ? null : popup.listenerRef.get();
        if (!(listener instanceof wm_KeyboardView)) {
            popup.dismiss();
            return;
        }
        wm_KeyboardView keyboard = (wm_KeyboardView) listener;
        // dismissStylePopup runs before any of the three actions below.
        keyboard.dismissStylePopup();
        if ("chat".equals(item.key)) {
            keyboard.resetAiMode();
        } else if ("brainstorm".equals(item.key)) {
            // Brainstorm only sets the flag and swaps the AI button's icon; no request is sent
            // here.
            keyboard.isBrainstormMode = true;
            keyboard.aiMenuButton.setImageDrawable(ResourcesCompat.getDrawable(keyboard.getResources(), R.drawable.brainstorm, null));
        } else if (keyboard.delegate != null && keyboard.delegate.get() != null) {
            ((EditorActions) keyboard.delegate.get()).runAi(item.key);
        }
    }

    /**
     * Looks up the three row views once per inflated row, so binding does not search for them
     * again.
     */
    public static final class RowHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final ImageView arrow;

        public RowHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.menu_icon);
            title = view.findViewById(R.id.menu_title);
            arrow = view.findViewById(R.id.menu_arraw);
        }
    }
}
