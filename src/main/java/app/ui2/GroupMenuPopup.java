/*
 * Builds a focusable popup that lists string items in a vertical RecyclerView and is wide enough
 * for its longest label. The constructor does all the setup. It measures every label, tints the
 * menu background with the default theme's background color, inflates the layout and attaches a
 * GroupMenuAdapter that receives this popup. The listener field is never assigned here, so a
 * caller sets it after construction.
 */
package app.ui2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;

import pro.renbevio.android.R;

public final class GroupMenuPopup extends PopupWindow {
    public final ArrayList items;
    public OnIndexSelectedListener listener;
    public final RecyclerView recyclerView;

    public GroupMenuPopup(Context context, ArrayList arrayList) {
        super(context);
        this.items = arrayList;
        // Popup width: at least 150, widened to fit the longest item
        float dimension = DisplayUtils.dpToPx(150.0f, true);
        // An empty list keeps the minimum width.
        if (!arrayList.isEmpty()) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                // A fresh TextPaint is made for each item; only its text size affects the
                // measurement.
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(DisplayUtils.dpToPx(16.0f, true));
                // Measured at text size 16 plus 50 extra; e.g. if dpToPx doubled values, a 280 px
                // label would need 380 px, beating the 300 px minimum.
                float itemWidth = textPaint.measureText(str) + DisplayUtils.dpToPx(50.0f, true);
                if (itemWidth > dimension) {
                    dimension = itemWidth;
                }
            }
        }
        // The float width is truncated toward zero when cast to int.
        setWidth((int) dimension);
        setHeight(-2);
        setOutsideTouchable(true);
        setFocusable(true);
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.wm_tablet_menu_background, null);
        // If the drawable fails to load, both the tint and the background call are skipped.
        if (drawable != null) {
            drawable.setTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.backgroundColor()));
            setBackgroundDrawable(drawable);
        }
        setElevation(20.0f);
        View contentView = LayoutInflater.from(context).inflate(R.layout.wm_tablet_layout_group_menu, (ViewGroup) null, false);
        contentView.measure(0, 0);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.group_menu_view);
        this.recyclerView = recyclerView;
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size, which
        // suits a popup whose width is fixed here.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        setContentView(contentView);
        recyclerView.setAdapter(new GroupMenuAdapter(this));
    }
}
