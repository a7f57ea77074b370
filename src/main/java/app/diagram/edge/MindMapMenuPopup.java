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

import pro.renbevio.android.R;

/**
 * Popup listing the mind map layouts. Items are the title string ids in reverse layout order: item
 * i stands for layout index items.size() - 1 - i, so callers set selectedIndex the same way.
 */
public final class MindMapMenuPopup extends PopupWindow {
    public final Context context;
    public final View contentView;
    public final WeakReference<NodeActionListener> listenerRef;
    public final ArrayList<Integer> items;
    public final RecyclerView.Adapter adapter;
    public int selectedIndex = 0;

    public MindMapMenuPopup(Context ctx, NodeActionListener listener) {
        context = ctx;
        // Held weakly so the popup does not keep the listener alive.
        listenerRef = new WeakReference<>(listener);
        items = new ArrayList<>();
        // Layout indexes 4 to 0, as LayoutBase.nextLevel maps them: 4 horizontal, 3 tree, 2
        // timeline, 1 centered, 0 to the right.
        items.add(R.string.mindmap_layout_org);
        items.add(R.string.mindmap_layout_tree);
        items.add(R.string.mindmap_layout_timeline);
        items.add(R.string.mindmap_layout_mindmap);
        items.add(R.string.mindmap_layout_logic);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // One 45dp row per layout.
        setHeight(DisplayUtils.dpToPx(45, true) * items.size());
        setTouchable(true);
        setOutsideTouchable(true);
        setElevation(10);
        contentView = LayoutInflater.from(ctx).inflate(R.layout.wm_layout_mindmap_style_menu, null);
        setContentView(contentView);
        RecyclerView list = contentView.findViewById(R.id.style_list_view);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        adapter = new MindMapStyleAdapter(this);
        list.setAdapter(adapter);
        // A mutated copy of the same rounded, theme-tinted background as the AI menu.
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(ctx, R.drawable.wm_gray_round_bg);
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
    }

    /**
     * Reports the layout index of the clicked item. The listener dismisses the popup.
     */
    public final void select(int position) {
        NodeActionListener listener = listenerRef.get();
        if (listener != null) {
            listener.setMindMapLayoutIndex(items.size() - 1 - position);
        }
    }
}
