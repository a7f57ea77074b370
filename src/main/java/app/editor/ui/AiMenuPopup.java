/*
 * Builds and shows a popup list of AI writing actions for the editor. The constructor assembles
 * two AiRequest menus: a full one where four entries hold child lists for sub-menus, and a
 * two-entry short one. It then points rootItems and currentItems at the full list. Width comes
 * from measuring each row of currentItems in a throwaway item view. showAtLocation records the
 * anchor and x offset that updatePosition reuses, so updatePosition needs a prior show.
 */
package app.editor.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import app.ai.AiRequest;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import pro.renbevio.android.R;

public final class AiMenuPopup extends PopupWindow {
    /**
     * Eleven top-level entries; polish, change tone, adjust and translate hold child lists of
     * four, five, three and eleven entries.
     */
    public final ArrayList mainItems;
    /**
     * Reduced menu with only the ask and brainstorm actions.
     */
    public final ArrayList shortItems;
    /**
     * Rows that get measured and counted; it must be set before measureContentWidth runs, which
     * calls isEmpty on it directly.
     */
    public ArrayList currentItems;
    public ArrayList rootItems;
    public WeakReference listenerRef;
    public final Context context;
    public final View contentView;
    /**
     * Adapter built with a reference to this popup and bound to the list view.
     */
    public final CancelClickListener adapter;
    /**
     * Set by showAtLocation and dereferenced by updatePosition, so it is null until the popup is
     * shown.
     */
    public View anchorView;
    /**
     * X offset from showAtLocation, reused by updatePosition.
     */
    public int anchorOffset;

    public AiMenuPopup(Context context) {
        super();
        currentItems = null;
        rootItems = null;
        this.context = context;
        ArrayList list = new ArrayList();
        String string;
        list.add(new AiRequest("chat", context.getString(R.string.ask_ai), R.drawable.kb_ai_ask, null));
        // Group entries get a null action id and carry their children; child rows pass icon 0, so
        // measureContentWidth hides their icon.
        ArrayList children7 = new ArrayList(Arrays.asList(new AiRequest("polish", context.getString(R.string.ai_polish_light), 0, null), new AiRequest("polish_deep", context.getString(R.string.ai_polish_deep), 0, null), new AiRequest("polish_poetic", context.getString(R.string.ai_polish_poetic), 0, null), new AiRequest("polish_concise", context.getString(R.string.ai_polish_concise), 0, null)));
        list.add(new AiRequest(null, context.getString(R.string.ai_polish), R.drawable.ai_polish, children7));
        ArrayList children6 = new ArrayList(Arrays.asList(new AiRequest("change_style_formal", context.getString(R.string.ai_changestyle_formal), 0, null), new AiRequest("change_style_narrative", context.getString(R.string.ai_changestyle_narrative), 0, null), new AiRequest("change_style_humor", context.getString(R.string.ai_changestyle_humor), 0, null), new AiRequest("change_style_marketing", context.getString(R.string.ai_changestyle_marketing), 0, null), new AiRequest("change_style_storytelling", context.getString(R.string.ai_changestyle_storytelling), 0, null)));
        list.add(new AiRequest(null, context.getString(R.string.ai_changetone), R.drawable.ai_changetone, children6));
        ArrayList children5 = new ArrayList(Arrays.asList(new AiRequest("shorten", context.getString(R.string.ai_shorten), R.drawable.ai_shorten, null), new AiRequest("expand", context.getString(R.string.ai_expand), R.drawable.ai_expand, null), new AiRequest("extend", context.getString(R.string.ai_extend), R.drawable.ai_extend, null)));
        list.add(new AiRequest(null, context.getString(R.string.ai_adjust), R.drawable.ai_adjust, children5));
        list.add(new AiRequest("outline", context.getString(R.string.ai_outline), R.drawable.ai_outline, null));
        list.add(new AiRequest("summary", context.getString(R.string.ai_summary), R.drawable.ai_summary, null));
        list.add(new AiRequest("fixspelling", context.getString(R.string.ai_fixspelling), R.drawable.ai_fixspelling, null));
        ArrayList children3 = new ArrayList(Arrays.asList(new AiRequest("translate_eng", context.getString(R.string.ai_translate_eng), 0, null), new AiRequest("translate_kor", context.getString(R.string.ai_translate_kor), 0, null), new AiRequest("translate_chs", context.getString(R.string.ai_translate_chs), 0, null), new AiRequest("translate_jap", context.getString(R.string.ai_translate_jap), 0, null), new AiRequest("translate_spa", context.getString(R.string.ai_translate_spa), 0, null), new AiRequest("translate_fra", context.getString(R.string.ai_translate_fra), 0, null), new AiRequest("translate_por", context.getString(R.string.ai_translate_por), 0, null), new AiRequest("translate_ger", context.getString(R.string.ai_translate_ger), 0, null), new AiRequest("translate_ita", context.getString(R.string.ai_translate_ita), 0, null), new AiRequest("translate_nld", context.getString(R.string.ai_translate_nld), 0, null), new AiRequest("translate_ind", context.getString(R.string.ai_translate_ind), 0, null)));
        list.add(new AiRequest(null, context.getString(R.string.ai_translate), R.drawable.ai_translate, children3));
        list.add(new AiRequest("brainstorm", context.getString(R.string.brainstorm), R.drawable.brainstorm, null));
        list.add(new AiRequest("ai_review", context.getString(R.string.ai_review), R.drawable.ai_review, null));
        list.add(new AiRequest("chat_shendu", context.getString(R.string.ai_critical_reflection), R.drawable.ai_critical_reflection, null));
        this.mainItems = list;
        ArrayList list2 = new ArrayList();
        string = context.getString(R.string.ask_ai);
        list2.add(new AiRequest("chat", string, R.drawable.kb_ai_ask, null));
        list2.add(new AiRequest("brainstorm", context.getString(R.string.brainstorm), R.drawable.brainstorm, null));
        this.shortItems = list2;
        // Both navigation fields share the mainItems instance, so the menu opens at the top level.
        this.rootItems = list;
        this.currentItems = list;
        // Measured before the content view exists; this works because measureContentWidth inflates
        // its own item view and needs only context and currentItems, both assigned above.
        this.setWidth(this.measureContentWidth());
        // -2 is WRAP_CONTENT, so height follows the list until updatePosition sets one.
        this.setHeight(-2);
        this.setTouchable(true);
        // With the background drawable set at the end, this lets a tap outside dismiss the popup.
        this.setOutsideTouchable(true);
        this.setElevation(10.0f);
        View view = LayoutInflater.from(context).inflate(R.layout.wm_layout_ai_menu, null);
        this.contentView = view;
        this.setContentView(view);
        RecyclerView listView = view.findViewById(R.id.ai_list_view);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        int dividerColor;
        // Theme mode 0 gets one divider color and every other mode the other.
        switch (ThemeManager.getInstance().defaultTheme.themeMode) {
            case 0:
                dividerColor = Color.argb(255, 74, 93, 100);
                break;
            default:
                dividerColor = Color.argb(255, 203, 201, 197);
                break;
        }
        decoration.setDrawable(new ColorDrawable(dividerColor));
        listView.addItemDecoration(decoration);
        this.adapter = new CancelClickListener(this);
        listView.setAdapter(this.adapter);
        int backgroundColor = ThemeManager.getInstance().defaultTheme.backgroundColor();
        this.setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    /**
     * Returns the width in pixels: the widest row plus 12dp, capped at screen width minus 8dp,
     * then raised to at least 200dp. The floor is applied last, so it wins even on very narrow
     * screens. An empty list returns 200dp without inflating anything.
     */
    public final int measureContentWidth() {
        ArrayList items = this.currentItems;
        if (items.isEmpty()) {
            return DisplayUtils.dpToPx(200.0f, true);
        }
        Context ctx = this.context;
        // One item view is inflated and reused for every row; only title, icon and arrow
        // visibility change between measurements.
        View tempView = LayoutInflater.from(ctx).inflate(R.layout.wm_layout_ai_menu_item, null, false);
        tempView.setLayoutParams(new RecyclerView.LayoutParams(-2, -2));
        TextView menuTitle = tempView.findViewById(R.id.menu_title);
        ImageView menuIcon = tempView.findViewById(R.id.menu_icon);
        ImageView menuArrow = tempView.findViewById(R.id.menu_arraw);
        // UNSPECIFIED lets each row report its natural width with no parent limit.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxContentWidth = 0;
        for (Object entry : items) {
            AiRequest item = (AiRequest) entry;
            menuTitle.setText(item.text);
            int iconRes = item.kind;
            if (iconRes != 0) {
                menuIcon.setVisibility(View.VISIBLE);
            } else {
                menuIcon.setVisibility(View.GONE);
            }
            // The arrow shows only for entries with a child list, widening group rows.
            menuArrow.setVisibility(item.messages != null ? View.VISIBLE : View.GONE);
            tempView.measure(widthSpec, heightSpec);
            maxContentWidth = Math.max(maxContentWidth, tempView.getMeasuredWidth());
        }
        // Example: a widest row of 300px plus 12dp as 36px gives 336px; on a 1080px screen the cap
        // is 1056px, so 336px stays unless 200dp, say 600px, is larger.
        int paddingAndIcons = maxContentWidth + DisplayUtils.dpToPx(12.0f, true);
        int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = screenWidth - DisplayUtils.dpToPx(8.0f, true);
        int finalWidth = Math.min(paddingAndIcons, maxWidth);
        int minWidth = DisplayUtils.dpToPx(200.0f, true);
        return Math.max(finalWidth, minWidth);
    }

    /**
     * Resizes the shown popup to the current list and places it above the anchor.
     */
    public final void updatePosition() {
        Rect visibleRect = new Rect();
        this.anchorView.getLocalVisibleRect(visibleRect);
        View anchorView = this.anchorView;
        int startCoordinate = this.anchorOffset;
        // The y offset goes up by the anchor's visible bottom and then the list height, putting
        // the popup's lower edge near the anchor's top. Example: 4 rows at 105px give 420px; with
        // a visible bottom of 150px the offset is -570px.
        int verticalOffsetBase = -visibleRect.bottom;
        int totalItemsHeight = DisplayUtils.dpToPx(35.0f, true) * this.currentItems.size();
        int finalYOffset = verticalOffsetBase - totalItemsHeight;
        int newWidth = measureContentWidth();
        // Uses the same 35dp-per-row estimate as the offset, so size and position agree.
        int newHeight = DisplayUtils.dpToPx(35.0f, true) * this.currentItems.size();
        update(anchorView, startCoordinate, finalYOffset, newWidth, newHeight);
    }

    @Override
    public final void showAtLocation(View parent, int gravity, int x, int y) {
        this.anchorView = parent;
        this.anchorOffset = x;
        super.showAtLocation(parent, gravity, x, y);
	}

}
