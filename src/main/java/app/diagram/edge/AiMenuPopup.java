/*
 * Shows a popup window listing two menu entries in a vertical list drawn by StyleMenuAdapter. Each
 * entry is a map holding an icon resource, a title resource and a type flag. Taps on type 1
 * entries go through StyleItemClickListener to the StyleSelectListener passed in, which the popup
 * holds only weakly. Type 0 entries are drawn dimmed and ignore taps.
 */
package app.diagram.edge;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;

import app.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import pro.renbevio.android.R;

public final class AiMenuPopup extends PopupWindow {
    public final Context context;
    public final View contentView;
    /**
     * Held weakly, so the popup does not keep the listener alive; once it is collected, taps on
     * enabled entries do nothing.
     */
    public final WeakReference<StyleSelectListener> listenerRef;
    /**
     * Each map carries the keys icon, title and type, and StyleMenuAdapter unboxes all three, so
     * every entry must define them.
     */
    public final ArrayList<HashMap<String, Integer>> items;
    public final StyleMenuAdapter adapter;

    public AiMenuPopup(Context ctx, boolean isNodeSelected, StyleSelectListener listener) {
        context = ctx;
        listenerRef = new WeakReference<>(listener);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The height is fixed at twice 45dp, matching the two entries added below.
        setHeight(DisplayUtils.dpToPx(45, true)*2);
        setTouchable(true);
        setOutsideTouchable(true);
        setElevation(10);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent, so the layout root's own layout_ attributes are not applied;
        // the width and height set above size the window.
        contentView = inflater.inflate(R.layout.wm_layout_mindmap_style_menu, null);
        setContentView(contentView);
        items  = new ArrayList<>();
        HashMap<String, Integer> map = new HashMap<>();
        map.put("icon", R.drawable.ai_mindmap_extend_node);
        map.put("title", R.string.ai_mindmap_ext_node);
        // The first entry is enabled only when a node is selected; the second is always enabled.
        map.put("type", isNodeSelected ? 1 : 0);
        HashMap<String, Integer> map1 = new HashMap<>();
        map1.put("icon", R.drawable.ai_mindmap_gen_article);
        map1.put("title", R.string.ai_mindmap_gen_article);
        map1.put("type", 1);
        items.add(map);items.add(map1);
        RecyclerView textList = contentView.findViewById(R.id.style_list_view);
        textList.setHasFixedSize(true);
        textList.setLayoutManager(new LinearLayoutManager(ctx));
        // The adapter reads items, context and the listener reference back through this popup, so
        // the list is filled before the adapter is attached.
        adapter = new StyleMenuAdapter(this);
        textList.setAdapter(adapter);
        // A mutated copy of the shared rounded background is tinted with theme colors. If the
        // drawable is missing, a plain background color is used instead.
        GradientDrawable background = (GradientDrawable)
                ContextCompat.getDrawable(ctx, R.drawable.wm_gray_round_bg);
        if (background != null) {
            background = (GradientDrawable) background.mutate();
            background.setColor(ThemeManager.getInstance().defaultTheme.menuBackgroundColor());
            background.setCornerRadius(DisplayUtils.dpToPx(6, true));
            background.setStroke(DisplayUtils.dpToPx(0.5f, true),
                    ThemeManager.getInstance().defaultTheme.subtleBorderColor());
            setBackgroundDrawable(background);
        } else {
            setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.menuBackgroundColor()));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
