package com.google.android.material.snackbar;

import android.view.View;

import app.editor.ui.ItemsCallback;
import app.editor.ui.SliderBarAdapter;
import app.settings.FontAdapter;
import app.sync.ReadingSettings;
import app.ui2.FontListAdapter;

import java.util.HashMap;

/**
 * Row click listener; a is the mode, b the adapter, c the row's item.
 */
public final class RowItemClickListener implements View.OnClickListener {
    public final int a;
    public final Object b;
    public final Object c;

    public RowItemClickListener(int mode, Object adapter, Object item) {
        a = mode;
        b = adapter;
        c = item;
    }

    @Override
    public void onClick(View view) {
        switch (a) {
            case 1:
                ReadingSettings.getInstance().setFontName((String) c);
                ((FontAdapter) b).notifyDataSetChanged();
                return;
            case 3: {
                // A heading of the outline bar: the editor jumps to it.
                SliderBarAdapter adapter = (SliderBarAdapter) b;
                if (adapter.sliderBar.delegate != null && adapter.sliderBar.delegate.get() != null) {
                    ((ItemsCallback) adapter.sliderBar.delegate.get()).onItemsLoaded((HashMap) c);
                }
                return;
            }
            case 4:
                ReadingSettings.getInstance().setFontName((String) c);
                ((FontListAdapter) b).notifyDataSetChanged();
                return;
            default:
                return;
        }
    }
}
