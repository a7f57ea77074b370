/*
 * Handles a tap on a list row according to mode. Modes 1 and 4 store the row's font name in
 * ReadingSettings, then redraw the font list so the new choice shows. Mode 3 passes the row's
 * heading map to the outline bar's delegate. Any other mode does nothing.
 */
package com.google.android.material.snackbar;

import android.view.View;

import app.editor.ui.ItemsCallback;
import app.editor.ui.SliderBarAdapter;
import app.settings.FontAdapter;
import app.sync.ReadingSettings;
import app.ui2.FontListAdapter;

import java.util.HashMap;

/**
 * Row click listener picked by mode; listAdapter is the adapter, item the row's item.
 */
public final class RowItemClickListener implements View.OnClickListener {
    public final int mode;
    public final Object listAdapter;
    public final Object item;

    public RowItemClickListener(int mode, Object adapter, Object item) {
        this.mode = mode;
        listAdapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 1:
                // The adapter cast must match the mode: mode 1 expects a FontAdapter and mode 4 a
                // FontListAdapter, and a mismatch throws ClassCastException.
                ReadingSettings.getInstance().setFontName((String) item);
                ((FontAdapter) listAdapter).notifyDataSetChanged();
                return;
            case 3: {
                // A heading of the outline bar: the editor jumps to it.
                SliderBarAdapter adapter = (SliderBarAdapter) listAdapter;
                // Both the delegate and what its get() returns are checked, so a tap after the
                // receiver is gone is dropped instead of failing.
                if (adapter.sliderBar.delegate != null && adapter.sliderBar.delegate.get() != null) {
                    ((ItemsCallback) adapter.sliderBar.delegate.get()).onItemsLoaded((HashMap) item);
                }
                return;
            }
            case 4:
                ReadingSettings.getInstance().setFontName((String) item);
                ((FontListAdapter) listAdapter).notifyDataSetChanged();
                return;
            default:
                return;
        }
    }
}
