/*
 * Shows a 250dp-wide panel holding a RecyclerView list, hidden at start and made visible by
 * showItems, which refills the items list and rebinds the adapter; a click that reaches the bar
 * itself hides it again. The constructor also renders six heading labels into bitmapCache, keyed
 * by the digits "1" to "6", using the theme's heading color at that moment. applyTheme recolors
 * the panel and divider and rebinds every row, and it runs once at the end of construction.
 */
package co.renbevio.android.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.StringConcatUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.sync.DisplayUtils;

import app.editor.ui.ItemsCallback;
import app.editor.ui.SliderBarAdapter;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_SliderBar extends LinearLayout {

    /**
     * Each entry is a 100x100 bitmap drawn once. applyTheme does not redraw them, so they keep the
     * heading color from construction.
     */
    public final HashMap bitmapCache;
    public final SliderBarAdapter adapter;
    /**
     * One list for the view's whole lifetime; showItems changes its contents in place instead of
     * replacing it.
     */
    public final ArrayList items = new ArrayList<>();
    public final View divider;
    public final View contentView;
    /**
     * Held weakly, so the bar does not keep the listener alive.
     */
    public WeakReference<ItemsCallback> delegate;

    public wm_SliderBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.adapter = new SliderBarAdapter(this);

        // Inflating with a null parent drops the root's XML layout params, so the width and height
        // given to addView decide the size.
        this.contentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wm_layout_silder_bar, null);
        this.addView(this.contentView, new LinearLayout.LayoutParams(DisplayUtils.dpToPx(250, true), ViewGroup.LayoutParams.MATCH_PARENT));

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setElevation(10);

        // Pre-render the H1 to H6 heading labels as bitmaps
        this.bitmapCache = new HashMap();
        for (int i = 1; i < 7; ++i) {
            String title = StringConcatUtils.f(i, "H");
            float textSize = DisplayUtils.dpToPx(24, true);
            int textColor = ThemeManager.getInstance().defaultTheme.headingColor();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.LEFT);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            // The baseline sits at -ascent + 15, so glyph tops start about 15px below the bitmap's
            // top; an ascent of -50 puts the baseline at 65.
            new Canvas(bitmap).drawText(title, 0.0F, -paint.ascent() + 15.0F, paint);
            this.bitmapCache.put("" + i, bitmap);
        }

        RecyclerView view_items = this.contentView.findViewById(R.id.items_view);
        // Adapter changes do not resize the list itself, so RecyclerView can skip relayout of its
        // own size.
        view_items.setHasFixedSize(true);
        view_items.setLayoutManager(new LinearLayoutManager(context));
        view_items.setAdapter(this.adapter);
        this.setVisibility(View.GONE);

        this.divider = this.contentView.findViewById(R.id.diver_view);

        if (DisplayUtils.isTablet()) {
            // The cast requires the list's parent in the layout to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LayoutParams) view_items.getLayoutParams();
            layoutParams.setMargins(0, DisplayUtils.dpToPx(20, true), 0, 0);
            view_items.setLayoutParams(layoutParams);
        }

        this.setOnClickListener(view -> wm_SliderBar.this.setVisibility(View.GONE));

        this.applyTheme();
    }

    public final void applyTheme() {
        if (this.contentView != null) {
            this.contentView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor());
        }

        if (this.divider != null) {
            this.divider.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        }

        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null argument throws. The elements are copied into the bar's own list, so later changes to
     * the caller's list are not shown.
     */
    public final void showItems(final ArrayList items) {
        final ArrayList old_items = this.items;
        if (!old_items.isEmpty()) {
            old_items.clear();
        }

        if (!items.isEmpty()) {
            old_items.addAll(items);
        }

        this.setVisibility(View.VISIBLE);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Replaces any earlier listener.
     */
    public void set_delegate(@NonNull ItemsCallback listener) {
        this.delegate = new WeakReference<>(listener);
    }
}
