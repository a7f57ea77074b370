package co.renbevio.android.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.FieldTextWatcher;
import app.ui.ItemList;

import app.sync.DisplayUtils;
import app.sync.MainHandler;
import app.sync.SessionState;
import app.sync.AccountManager;

import app.editor.ui.AiMenuPopup;
import app.editor.ui.EditorActions;
import app.editor.ui.GridSpacingDecoration;
import app.editor.ui.KeyboardClickListener;
import app.editor.ui.KeyboardEditorActionListener;
import app.editor.ui.KeyboardStyleAdapter;
import app.editor.ui.KeyboardToolsHost;
import app.editor.ui.SearchQueryListener;
import app.editor.ui.ShowKeyboardTask;

import app.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_KeyboardView extends LinearLayout implements KeyboardToolsHost {
    public static final int DEFAULT_MODE_INDEX = 0;

    /**
     * Icon resource ids of the style entries, kept index-aligned with secondaryIconIds so entry i
     * pairs icon i with title i; the lists hold 16 entries in the compact layout and 19 in the
     * wide one.
     */
    public final ArrayList primaryIconIds;
    /**
     * Holds string resource ids used as entry titles, not icons, in the same order as
     * primaryIconIds.
     */
    public final ArrayList secondaryIconIds;
    public final View topView;
    public final View bottomDivider;
    public final View defaultView;
    public final View searchContainer;
    public final View undoContainer;
    public final ImageButton searchLeftButton;
    public final ImageButton searchRightButton;
    public final ImageButton undoLeftButton;
    public final ImageButton undoRightButton;
    public final ImageButton aiMenuButton;
    public final ImageButton aiSendButton;
    public final RecyclerView styleRecyclerView;
    public final KeyboardStyleAdapter styleAdapter;
    public final View aiView;
    public final EditText aiInputView;
    public final RelativeLayout aiBackground;
    /**
     * Cleared by showDefaultView and resetState.
     */
    public boolean isExpanded;
    public boolean isAiInputActive;
    public final SearchView searchBar;
    public AiMenuPopup stylePopup;
    public final ImageView styleButton;
    public final ImageView searchButton;
    public final ImageView undoButton;
    public final ImageView leftTabButton;
    public final ImageView rightTabButton;
    public final ImageView imageButton;
    public final ImageView aiButton;
    public final ImageButton leftButton;
    public final ImageButton rightButton;
    public final ImageButton formatButton;
    /**
     * Filled only in the compact branch with the four smaller heading icons; in the wide branch it
     * stays null, so readers must allow for that.
     */
    public ItemList landscapeHeadingIconIds;
    /**
     * Despite its name this list holds the string ids of those four smaller headings, matching
     * landscapeHeadingIconIds index for index, and it is likewise null in the wide layout.
     */
    public ItemList landscapeSmallHeadingIconIds;
    /**
     * Pixel height reserved for the style grid; stored by showKeyboard, read by updateLayout and
     * zeroed by resetState.
     */
    public int keyboardOffset;
    public final SearchView.SearchAutoComplete searchEditText;
    public final ImageView undoCloseButton;
    public final ImageView undoSearchButton;
    /**
     * Pixel value of 50dp, computed once; it is the collapsed height of the view, the base added
     * to keyboardOffset in updateLayout and the minimum height in adjustAiInputHeight.
     */
    public final int actionsBarHeight;
    public final View topDivider;
    public final View toolsView;
    /**
     * Derived from keyboardOffset in updateLayout; nothing else in this class assigns it.
     */
    public int gridItemWidth;
    /**
     * Chooses between the "brainstorm" and "chat" mode strings in sendAiMessage; resetAiMode sets
     * it back to false.
     */
    public boolean isBrainstormMode;
    /**
     * Set by setHintText and passed unchanged as the third argument of insertLink in
     * sendAiMessage; null when no continuation text is active.
     */
    public String continueText;
    /**
     * Cleared to an empty string after a sent message and returned by get_ai_saving_input_text.
     */
    public String savedInputText;
    /**
     * Holds the EditorActions delegate weakly, so this view does not keep the editor reachable;
     * each use checks both the reference and its referent before calling through it.
     */
    public WeakReference delegate;

    public wm_KeyboardView(Context context,
                           @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);

        // The title and icon ids are gathered first so that both layout branches below can add
        // them in the same order without repeating the resource lookups.
        Integer multiHeadingText = R.string.multi_heading;
        Integer heading1Text = R.string.heading1;
        Integer heading2Text = R.string.heading2;
        Integer heading3Text = R.string.heading3;
        Integer heading4Text = R.string.heading4;
        Integer heading5Text = R.string.heading5;
        Integer heading6Text = R.string.heading6;
        Integer dividerText = R.string.divider;
        Integer unorderedListText = R.string.unordered_list;
        Integer orderedListText = R.string.ordered_list;
        Integer strongText = R.string.strong;
        Integer emphasisText = R.string.emphasis;
        Integer markedText = R.string.marked;
        Integer deleteText = R.string.delete;
        Integer quoteText = R.string.quote;
        Integer commentText = R.string.comment;
        Integer codeText = R.string.code;
        Integer codeBlockText = R.string.code_block;
        Integer commentBlockText = R.string.comment_block;
        Integer escapeText = R.string.escape_character;
        Integer escapeIcon = R.mipmap.kb_escape;
        Integer commentBlockIcon = R.mipmap.kb_commentblock;
        Integer codeBlockIcon = R.mipmap.kb_codeblock;
        Integer codeIcon = R.mipmap.kb_code;
        Integer commentIcon = R.mipmap.kb_comment;
        Integer quoteIcon = R.mipmap.kb_quote;
        Integer deleteIcon = R.mipmap.kb_delete;
        Integer markedIcon = R.mipmap.kb_marked;
        Integer italicsIcon = R.mipmap.kb_italics;
        Integer boldIcon = R.mipmap.kb_bold;
        Integer orderedListIcon = R.mipmap.kb_ordered_list;
        Integer unorderedListIcon = R.mipmap.kb_unordered_list;
        Integer separatorIcon = R.mipmap.kb_separator;
        Integer heading6Icon = R.mipmap.kb_heading_6;
        Integer heading5Icon = R.mipmap.kb_heading_5;
        Integer heading4Icon = R.mipmap.kb_heading_4;
        Integer heading3Icon = R.mipmap.kb_heading_3;
        Integer heading2Icon = R.mipmap.kb_heading_2;
        Integer heading1Icon = R.mipmap.kb_heading_1;
        // The layout is decided once here from device type and the current orientation; rotating
        // later does not rebuild these lists, only updateLayout re-checks orientation.
        if (DisplayUtils.isTablet() || isPortrait()) {
            // Compact layout: headings 3-6 are grouped behind a single "multi heading" item
            ItemList iconList = new ItemList();
            this.primaryIconIds = iconList;
            iconList.add(heading1Icon);
            iconList.add(heading2Icon);
            iconList.add(R.mipmap.kb_heading_x);
            iconList.add(separatorIcon);
            iconList.add(unorderedListIcon);
            iconList.add(orderedListIcon);
            iconList.add(boldIcon);
            iconList.add(italicsIcon);
            iconList.add(markedIcon);
            iconList.add(deleteIcon);
            iconList.add(quoteIcon);
            iconList.add(commentIcon);
            iconList.add(codeIcon);
            iconList.add(codeBlockIcon);
            iconList.add(commentBlockIcon);
            iconList.add(escapeIcon);
            ItemList titleList = new ItemList();
            this.secondaryIconIds = titleList;
            titleList.add(heading1Text);
            titleList.add(heading2Text);
            titleList.add(multiHeadingText);
            titleList.add(dividerText);
            titleList.add(unorderedListText);
            titleList.add(orderedListText);
            titleList.add(strongText);
            titleList.add(emphasisText);
            titleList.add(markedText);
            titleList.add(deleteText);
            titleList.add(quoteText);
            titleList.add(commentText);
            titleList.add(codeText);
            titleList.add(codeBlockText);
            titleList.add(commentBlockText);
            titleList.add(escapeText);
            // The four heading icons below and their titles in the next list are in matching
            // order, backing the grouped heading entry at index 2 of the main lists.
            ItemList headingIconList = new ItemList();
            this.landscapeHeadingIconIds = headingIconList;
            headingIconList.add(heading3Icon);
            headingIconList.add(heading4Icon);
            headingIconList.add(heading5Icon);
            headingIconList.add(heading6Icon);
            ItemList headingTitleList = new ItemList();
            this.landscapeSmallHeadingIconIds = headingTitleList;
            headingTitleList.add(heading3Text);
            headingTitleList.add(heading4Text);
            headingTitleList.add(heading5Text);
            headingTitleList.add(heading6Text);
        } else {
            // Wide layout, used on a phone in landscape: all six headings appear directly, so each
            // list has 19 entries and the two smaller-heading lists are left null.
            ItemList iconList = new ItemList();
            this.primaryIconIds = iconList;
            iconList.add(heading1Icon);
            iconList.add(heading2Icon);
            iconList.add(heading3Icon);
            iconList.add(heading4Icon);
            iconList.add(heading5Icon);
            iconList.add(heading6Icon);
            iconList.add(separatorIcon);
            iconList.add(unorderedListIcon);
            iconList.add(orderedListIcon);
            iconList.add(boldIcon);
            iconList.add(italicsIcon);
            iconList.add(markedIcon);
            iconList.add(deleteIcon);
            iconList.add(quoteIcon);
            iconList.add(commentIcon);
            iconList.add(codeIcon);
            iconList.add(codeBlockIcon);
            iconList.add(commentBlockIcon);
            iconList.add(escapeIcon);
            ItemList titleList = new ItemList();
            this.secondaryIconIds = titleList;
            titleList.add(heading1Text);
            titleList.add(heading2Text);
            titleList.add(heading3Text);
            titleList.add(heading4Text);
            titleList.add(heading5Text);
            titleList.add(heading6Text);
            titleList.add(dividerText);
            titleList.add(unorderedListText);
            titleList.add(orderedListText);
            titleList.add(strongText);
            titleList.add(emphasisText);
            titleList.add(markedText);
            titleList.add(deleteText);
            titleList.add(quoteText);
            titleList.add(commentText);
            titleList.add(codeText);
            titleList.add(codeBlockText);
            titleList.add(commentBlockText);
            titleList.add(escapeText);
        }
        this.isAiInputActive = false;
        // The second dpToPx argument is passed as true at every call in this class, so all pixel
        // sizes here are converted the same way.
        this.actionsBarHeight = DisplayUtils.dpToPx(50.0f, true);
        // A clickable view consumes touches, so taps on empty parts of the bar do not fall through
        // to the editor underneath.
        setClickable(true);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so its root layout parameters are not applied;
        // explicit match-parent width and wrap-content height are set before adding it.
        this.toolsView = layoutInflater.inflate(R.layout.wm_layout_keyboard_tools, null);
        toolsView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(toolsView);
        this.topView = toolsView.findViewById(R.id.keyboard_top_view);
        this.bottomDivider = toolsView.findViewById(R.id.bottom_diver);
        this.topDivider = toolsView.findViewById(R.id.top_diver);
        this.styleRecyclerView = (RecyclerView) toolsView.findViewById(R.id.kb_style_view);
        // At construction only the default button row is visible; the divider, top view, style
        // grid and the search, undo and AI panels stay hidden until a show method or updateLayout
        // reveals them.
        this.topDivider.setVisibility(View.GONE);
        this.topView.setVisibility(View.GONE);
        this.styleRecyclerView.setVisibility(View.GONE);
        this.defaultView = toolsView.findViewById(R.id.kb_default_view);
        this.defaultView.setVisibility(View.VISIBLE);
        this.styleButton = (ImageView) this.defaultView.findViewById(R.id.kb_style_btn);
        this.searchButton = (ImageView) this.defaultView.findViewById(R.id.kb_search_btn);
        this.leftTabButton = (ImageView) this.defaultView.findViewById(R.id.kb_left_tab_btn);
        this.rightTabButton = (ImageView) this.defaultView.findViewById(R.id.kb_right_tab_btn);
        this.undoButton = (ImageView) this.defaultView.findViewById(R.id.kb_undo_btn);
        this.imageButton = (ImageView) this.defaultView.findViewById(R.id.kb_image_btn);
        this.aiButton = (ImageView) this.defaultView.findViewById(R.id.kb_ai_btn);
        this.leftButton = (ImageButton) this.defaultView.findViewById(R.id.kb_left_btn);
        this.rightButton = (ImageButton) this.defaultView.findViewById(R.id.kb_right_btn);
        this.formatButton = (ImageButton) this.defaultView.findViewById(R.id.kb_format_btn);
        // Each button gets its own listener with this view as host and an integer code; across the
        // constructor the codes 0 to 19 are each used exactly once, so adding a button needs a new
        // unused code.
        this.styleButton.setOnClickListener(new KeyboardClickListener(this, 0));
        this.searchButton.setOnClickListener(new KeyboardClickListener(this, 8));
        this.undoButton.setOnClickListener(new KeyboardClickListener(this, 12));
        this.rightTabButton.setOnClickListener(new KeyboardClickListener(this, 13));
        this.leftTabButton.setOnClickListener(new KeyboardClickListener(this, 14));
        this.imageButton.setOnClickListener(new KeyboardClickListener(this, 15));
        this.aiButton.setOnClickListener(new KeyboardClickListener(this, 16));
        this.leftButton.setOnClickListener(new KeyboardClickListener(this, 17));
        this.rightButton.setOnClickListener(new KeyboardClickListener(this, 18));
        this.formatButton.setOnClickListener(new KeyboardClickListener(this, 19));
        applyDefaultTints();
        SessionState.getInstance();
        // Same condition as the list choice above: 4 columns for tablets or portrait, 8 for a
        // phone in landscape, with 8dp spacing passed to the item decoration.
        int columns = 4;
        if (!DisplayUtils.isTablet() && !isPortrait()) {
            columns = 8;
        }
        this.styleRecyclerView.setHasFixedSize(true);
        this.styleRecyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        this.styleRecyclerView.addItemDecoration(new GridSpacingDecoration(columns, DisplayUtils.dpToPx(8.0f, true)));
        KeyboardStyleAdapter keyboardStyleAdapter = new KeyboardStyleAdapter(this);
        this.styleAdapter = keyboardStyleAdapter;
        this.styleRecyclerView.setAdapter(keyboardStyleAdapter);
        this.styleAdapter.notifyDataSetChanged();
        View styleView = this.styleRecyclerView;
        if (styleView != null) {
            styleView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBackgroundColor());
        }
        RecyclerView.Adapter adapter = this.styleAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The search panel reuses the same inflated tree; its close button receives code 9 and the
        // arrow buttons codes 10 and 11.
        this.searchContainer = toolsView.findViewById(R.id.kb_search_view);
        this.searchLeftButton = (ImageButton) this.searchContainer.findViewById(R.id.kb_search_left_btn);
        this.searchRightButton = (ImageButton) this.searchContainer.findViewById(R.id.kb_search_right_btn);
        this.searchBar = (SearchView) toolsView.findViewById(R.id.kb_search);
        ((ImageView) this.searchContainer.findViewById(R.id.kb_search_close_btn)).setOnClickListener(new KeyboardClickListener(this, 9));
        this.searchContainer.setVisibility(View.GONE);
        // Keeps the search field expanded instead of collapsed to an icon, so it can take focus
        // and input as soon as showSearch runs.
        this.searchBar.setIconifiedByDefault(false);
        // The span covers the whole hint, from 0 to its length, so the hint gets its own
        // placeholder color apart from the query text color set further down.
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.search));
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_place_holder_text_color, null)), 0, spannableString.length(), 34);
        this.searchBar.setQueryHint(spannableString);
        // The magnifier icon is shrunk to nothing: adjustViewBounds lets the zero maximum width
        // apply, wrap-content params replace its fixed size and the drawable is removed.
        ImageView magIcon = (ImageView) this.searchBar.findViewById(R.id.search_mag_icon);
        magIcon.setAdjustViewBounds(true);
        magIcon.setMaxWidth(0);
        magIcon.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        magIcon.setImageDrawable(null);
        // Removing the plate background drops the SearchView's built-in field background so the
        // bar shows the toolbar color from applySearchTints.
        this.searchBar.findViewById(R.id.search_plate).setBackground(null);
        this.searchEditText = (SearchView.SearchAutoComplete) this.searchBar.findViewById(R.id.search_src_text);
        this.searchEditText.setTextColor(getResources().getColor(R.color.text_normal, null));
        ((ImageView) this.searchContainer.findViewById(R.id.search_close_btn)).setImageDrawable(null);
        // Both search arrows start disabled; the query listener below receives every text change
        // in the search field.
        this.searchLeftButton.setEnabled(false);
        this.searchRightButton.setEnabled(false);
        this.searchBar.setOnQueryTextListener(new SearchQueryListener(this));
        this.searchLeftButton.setOnClickListener(new KeyboardClickListener(this, 10));
        this.searchRightButton.setOnClickListener(new KeyboardClickListener(this, 11));
        applySearchTints();
        this.undoContainer = toolsView.findViewById(R.id.kb_undo_view);
        this.undoContainer.setVisibility(View.GONE);
        this.undoSearchButton = (ImageView) undoContainer.findViewById(R.id.kb_undo_search_btn);
        this.undoCloseButton = (ImageView) undoContainer.findViewById(R.id.kb_undo_close_btn);
        this.undoLeftButton = (ImageButton) undoContainer.findViewById(R.id.kb_undo_left_btn);
        this.undoRightButton = (ImageButton) undoContainer.findViewById(R.id.kb_undo_right_btn);
        this.undoSearchButton.setOnClickListener(new KeyboardClickListener(this, 1));
        this.undoCloseButton.setOnClickListener(new KeyboardClickListener(this, 2));
        this.undoLeftButton.setOnClickListener(new KeyboardClickListener(this, 3));
        this.undoRightButton.setOnClickListener(new KeyboardClickListener(this, 4));
        applyUndoTints();
        // The AI panel is hidden at first; its send button starts disabled and its menu, send and
        // input views use codes 5, 6 and 7.
        this.aiView = toolsView.findViewById(R.id.kb_ai_view);
        this.aiView.setVisibility(View.GONE);
        this.aiBackground = (RelativeLayout) toolsView.findViewById(R.id.ai_bg_view);
        this.aiMenuButton = (ImageButton) this.aiView.findViewById(R.id.kb_ai_menu_btn);
        this.aiSendButton = (ImageButton) this.aiView.findViewById(R.id.kb_ai_send_btn);
        this.aiInputView = (EditText) this.aiView.findViewById(R.id.kb_ai_input_view);
        this.aiSendButton.setEnabled(false);
        this.aiMenuButton.setOnClickListener(new KeyboardClickListener(this, 5));
        this.aiSendButton.setOnClickListener(new KeyboardClickListener(this, 6));
        this.aiInputView.addTextChangedListener(new FieldTextWatcher(4, this));
        this.aiInputView.setOnFocusChangeListener(new com.google.android.material.datepicker.EditorFocusListener(2, this));
        // Unlimited lines with horizontal scrolling off make long prompts wrap, raising the line
        // count that adjustAiInputHeight turns into a taller bar.
        this.aiInputView.setMaxLines(Integer.MAX_VALUE);
        this.aiInputView.setHorizontallyScrolling(false);
        this.aiInputView.setOnClickListener(new KeyboardClickListener(this, 7));
        this.aiInputView.setOnEditorActionListener(new KeyboardEditorActionListener(this));
        // applyTheme runs last and calls applyAiColors again along with every other tint pass, so
        // all panels end construction with the same theme colors.
        applyAiColors();
        applyTheme();
    }

    /**
     * Reads ThemeManager.getInstance().defaultTheme afresh for each view, so calling this after a
     * theme change picks up the new colors; every fetched view is null-checked before tinting.
     */
    public final void applyDefaultTints() {
        View view = this.defaultView;
        if (view != null) {
            view.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBackgroundColor());
        }
        ImageView search = this.searchButton;
        if (search != null) {
            search.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView leftTab = this.leftTabButton;
        if (leftTab != null) {
            leftTab.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView rightTab = this.rightTabButton;
        if (rightTab != null) {
            rightTab.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView undo = this.undoButton;
        if (undo != null) {
            undo.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView image = this.imageButton;
        if (image != null) {
            image.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView style = this.styleButton;
        if (style != null) {
            style.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView ai = this.aiButton;
        if (ai != null) {
            ai.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView left = this.leftButton;
        if (left != null) {
            left.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView right = this.rightButton;
        if (right != null) {
            right.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView format = this.formatButton;
        if (format != null) {
            format.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
    }

    /**
     * Only the container background and the two arrow tints change here; the query text keeps the
     * color set in the constructor.
     */
    public final void applySearchTints() {
        View view = this.searchContainer;
        if (view != null) {
            view.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBackgroundColor());
        }
        ImageButton left = this.searchLeftButton;
        if (left != null) {
            left.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageButton right = this.searchRightButton;
        if (right != null) {
            right.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
    }

    /**
     * Each undo arrow gets a two-entry ColorStateList: the state set with the negated attribute
     * maps to barIconColor at alpha 128 and the other to the full color; for example 0xFF333333
     * becomes 0x80333333 for the first state. The close button uses idleIconColor instead of
     * barIconColor.
     */
    public final void applyUndoTints() {
        View view = this.undoContainer;
        if (view != null) {
            view.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBackgroundColor());
        }
        ImageButton left = this.undoLeftButton;
        if (left != null) {
            left.setImageTintList(new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ColorUtils.setAlphaComponent(ThemeManager.getInstance().defaultTheme.barIconColor(), 128), ThemeManager.getInstance().defaultTheme.barIconColor()}));
        }
        ImageButton right = this.undoRightButton;
        if (right != null) {
            right.setImageTintList(new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ColorUtils.setAlphaComponent(ThemeManager.getInstance().defaultTheme.barIconColor(), 128), ThemeManager.getInstance().defaultTheme.barIconColor()}));
        }
        ImageView search = this.undoSearchButton;
        if (search != null) {
            search.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }
        ImageView close = this.undoCloseButton;
        if (close != null) {
            close.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));
        }
    }

    /**
     * Public entry point for re-theming: dividers first, then the three button panels, the style
     * grid background and an adapter refresh so visible grid items rebind, and the AI panel last.
     */
    public final void applyTheme() {
        View top = this.topDivider;
        if (top != null) {
            top.setBackgroundColor(ThemeManager.getInstance().defaultTheme.dividerColor());
        }
        View bottom = this.bottomDivider;
        if (bottom != null) {
            bottom.setBackgroundColor(ThemeManager.getInstance().defaultTheme.dividerColor());
        }
        applyDefaultTints();
        applySearchTints();
        applyUndoTints();
        View styleView = this.styleRecyclerView;
        if (styleView != null) {
            styleView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBackgroundColor());
        }
        RecyclerView.Adapter adapter = this.styleAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        applyAiColors();
    }

    /**
     * Builds a new StateListDrawable on each call from ThemeManager's send-button resources, so a
     * theme change swaps the icons as well as the colors.
     */
    public final void applyAiColors() {
        View view = this.aiView;
        if (view != null) {
            view.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBackgroundColor());
        }
        ImageButton sendButton = this.aiSendButton;
        if (sendButton != null) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{-16842910}, ResourcesCompat.getDrawable(getResources(), ThemeManager.getInstance().aiSendDisableRes, null));
            stateListDrawable.addState(new int[]{16842910}, ResourcesCompat.getDrawable(getResources(), ThemeManager.getInstance().aiSendRes, null));
            this.aiSendButton.setImageDrawable(stateListDrawable);
        }
        // The background of ai_bg_view is cast to GradientDrawable, so the layout must give it a
        // gradient or shape background; the stroke is 1dp wide with 4dp dashes and 3dp gaps in
        // subtleBorderColor.
        RelativeLayout relativeLayout = this.aiBackground;
        if (relativeLayout != null) {
            ((GradientDrawable) relativeLayout.getBackground()).setStroke(DisplayUtils.dpToPx(1.0f, true), ThemeManager.getInstance().defaultTheme.subtleBorderColor(), DisplayUtils.dpToPx(4.0f, true), DisplayUtils.dpToPx(3.0f, true));
        }
        // themeMode 0 gets text color rgb(234, 234, 234); any other value gets rgb(117, 117, 130).
        TextView textView = this.aiInputView;
        if (textView != null) {
            textView.setHintTextColor(ThemeManager.getInstance().defaultTheme.getHintTextColor());
            this.aiInputView.setTextColor(ThemeManager.getInstance().defaultTheme.themeMode == 0 ? Color.rgb(234, 234, 234) : Color.rgb(117, 117, 130));
        }
    }

    /**
     * Without a live delegate both undo arrows keep their previous enabled state.
     */
    public final void updateUndoButtons() {
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            this.undoLeftButton.setEnabled(((EditorActions) this.delegate.get()).canUndo());
            // The delegate reports redo through hasSelection.
            this.undoRightButton.setEnabled(((EditorActions) this.delegate.get()).hasSelection());
        }
    }

    /**
     * Only enabled state changes here; both arrows stay visible whether or not a delegate is set.
     */
    public final void updateArrowButtons() {
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            // isEditing and isOpen report whether the selection can move left and right.
            this.leftButton.setEnabled(((EditorActions) this.delegate.get()).isEditing());
            this.rightButton.setEnabled(((EditorActions) this.delegate.get()).isOpen());
        }
    }

    /**
     * Unlike the arrow buttons, the tab buttons are hidden with GONE rather than disabled, so the
     * rest of the default row shifts to fill their space.
     */
    public final void updateTabButtons() {
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            // isEmpty and isDirty report whether the list item can be indented and outdented.
            if (((EditorActions) this.delegate.get()).isEmpty()) {
                this.rightTabButton.setVisibility(View.VISIBLE);
            } else {
                this.rightTabButton.setVisibility(View.GONE);
            }
            if (((EditorActions) this.delegate.get()).isDirty()) {
                this.leftTabButton.setVisibility(View.VISIBLE);
            } else {
                this.leftTabButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The enabled state follows the delegate only when one is live, but the tint list is set on
     * every call, giving the half-alpha color for the negated state and the full bar color
     * otherwise.
     */
    public final void updateImageButton() {
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            // canRedo reports whether the selection overlaps a chat block, where no image goes.
            this.imageButton.setEnabled(!((EditorActions) this.delegate.get()).canRedo());
        }
        this.imageButton.setImageTintList(new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ColorUtils.setAlphaComponent(ThemeManager.getInstance().defaultTheme.barIconColor(), 128), ThemeManager.getInstance().defaultTheme.barIconColor()}));
    }

    /**
     * Empty or whitespace-free empty input does nothing; otherwise the text goes to the delegate
     * with the mode string and continueText, which may be null.
     */
    public final void sendAiMessage() {
        String text = this.aiInputView.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            WeakReference weakReference = this.delegate;
            // The field and savedInputText are cleared only when AccountManager reports
            // aiPrivacyShown; if that flag is false the typed text stays in the input after
            // sending.
            if (weakReference != null && weakReference.get() != null) {
                ((EditorActions) this.delegate.get()).insertLink(text, this.isBrainstormMode ? "brainstorm" : "chat", this.continueText);
                if (AccountManager.getInstance().aiPrivacyShown) {
                    this.savedInputText = "";
                    this.aiInputView.setText("");
                }
            }
        }
    }

    /**
     * Safe to call with no popup; after dismissing, the field is nulled so the next showStylePopup
     * builds a fresh one.
     */
    public final void dismissStylePopup() {
        AiMenuPopup aiMenuPopup = this.stylePopup;
        if (aiMenuPopup != null) {
            aiMenuPopup.dismiss();
            this.stylePopup = null;
        }
    }

    /**
     * The popup holds this view weakly through listenerRef, so the popup cannot keep the toolbar
     * alive.
     */
    public final void showStylePopup(View view) {
        // A second tap while a popup exists only forgets it
        if (this.stylePopup != null) {
            this.stylePopup = null;
            return;
        }
        AiMenuPopup popup = new AiMenuPopup(getContext());
        this.stylePopup = popup;
        popup.listenerRef = new WeakReference(this);
        // The delegate reports through isReadOnly whether the selection, or the whole text when
        // at most one character is selected, is blank; blank text gets the short item set. With
        // no delegate the full main set is used.
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            if (((EditorActions) this.delegate.get()).isReadOnly()) {
                popup.rootItems = popup.shortItems;
            } else {
                popup.rootItems = popup.mainItems;
            }
            popup.currentItems = popup.rootItems;
            RecyclerView.Adapter adapter = popup.adapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            popup.currentItems = popup.rootItems = popup.mainItems;
            RecyclerView.Adapter adapter = popup.adapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The popup opens above the anchor: y is the anchor's window y minus 35dp per current
        // item, and x is moved left by the measured content width. Example: if 35dp converts to
        // 105 px and five items show, the popup starts 525 px above the anchor's top.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        int y = location[1] - (DisplayUtils.dpToPx(35.0f, true) * this.stylePopup.currentItems.size());
        popup.showAtLocation(view, 0, x - popup.measureContentWidth(), y);
    }

    /**
     * Reads the current configuration on each call, so the constructor's list and column choices
     * are fixed at build time while updateLayout checks again.
     */
    public final boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Height is the smaller of (lines + 1) times the line height and four line heights, then
     * raised to actionsBarHeight if lower. Example: with 60 px lines and a 150 px bar, 2 lines
     * give min(180, 240) = 180; 5 lines are capped at 240; 0 lines give 60, which becomes 150.
     */
    public final void adjustAiInputHeight() {
        int lineHeight = this.aiInputView.getLineHeight();
        int contentHeight = (this.aiInputView.getLineCount() + 1) * lineHeight;
        int height = lineHeight * 4;
        if (contentHeight < height) {
            height = contentHeight;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        int barHeight = this.actionsBarHeight;
        if (height > barHeight) {
            layoutParams.height = height;
            setLayoutParams(layoutParams);
        } else {
            layoutParams.height = barHeight;
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Replaces any earlier delegate; the view keeps only a weak reference, so the caller must hold
     * the EditorActions object for as long as the toolbar should use it.
     */
    public void set_delegate(@NonNull EditorActions editorActions) {
        this.delegate = new WeakReference(editorActions);
    }

    public int get_keyboard_actions_bar_height() {
        return this.actionsBarHeight;
    }

    public String get_ai_saving_input_text() {
        return this.savedInputText;
    }

    /**
     * Hides the default, undo and AI panels before showing search, asks the delegate to lock its
     * layout, then focuses the query field and posts ShowKeyboardTask code 0 after 100 ms.
     */
    public final void showSearch() {
        this.defaultView.setVisibility(8);
        this.undoContainer.setVisibility(8);
        this.aiView.setVisibility(8);
        this.searchContainer.setVisibility(0);
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            ((EditorActions) this.delegate.get()).lockLayout();
        }
        this.searchEditText.requestFocus();
        this.searchEditText.postDelayed(new ShowKeyboardTask(this, 0), 100);
    }

    /**
     * Hides the whole view and the style grid but leaves the default, search and undo panels as
     * they were, so the same panel appears when the view is shown again; focus is cleared only
     * from views that hold it.
     */
    public final void hideAll() {
        dismissStylePopup();
        setVisibility(8);
        this.topDivider.setVisibility(8);
        this.topView.setVisibility(8);
        this.styleRecyclerView.setVisibility(8);
        this.aiView.setVisibility(8);
        View view = this.searchBar;
        if (view != null && view.isFocused()) {
            this.searchBar.clearFocus();
        }
        SearchView.SearchAutoComplete searchAutoComplete = this.searchEditText;
        if (searchAutoComplete != null && searchAutoComplete.isFocused()) {
            this.searchEditText.clearFocus();
        }
    }

    /**
     * Resets the AI state as well: setHintText(null) clears continueText and restores the ask
     * hint, and resetAiMode clears brainstorm mode and its menu icon, before the full default
     * button set is made visible.
     */
    public final void showDefaultView() {
        dismissStylePopup();
        this.searchContainer.setVisibility(8);
        this.undoContainer.setVisibility(8);
        this.aiView.setVisibility(8);
        setHintText(null);
        this.isExpanded = false;
        this.isAiInputActive = false;
        this.defaultView.setVisibility(0);
        this.styleButton.setImageResource(R.drawable.kb_style);
        this.styleButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        this.styleButton.setVisibility(0);
        this.searchButton.setVisibility(0);
        // Tab button visibility comes from the delegate rather than being forced visible like the
        // other buttons.
        updateTabButtons();
        this.undoButton.setVisibility(0);
        this.imageButton.setVisibility(0);
        this.aiButton.setVisibility(0);
        resetAiMode();
        this.aiMenuButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        this.leftButton.setVisibility(View.VISIBLE);
        this.rightButton.setVisibility(View.VISIBLE);
        this.formatButton.setVisibility(View.VISIBLE);
        SessionState.getInstance();
    }

    /**
     * Enables the AI menu with the accent tint; when withDelay is true ShowKeyboardTask code 1 is
     * posted after 200 ms through MainHandler, in addition to code 2 posted after 100 ms on the
     * input itself.
     */
    public final void showAiInput(boolean withDelay) {
        this.aiMenuButton.setEnabled(true);
        this.aiMenuButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
        setHintText(null);
        this.defaultView.setVisibility(View.GONE);
        this.searchContainer.setVisibility(View.GONE);
        this.undoContainer.setVisibility(View.GONE);
        this.aiView.setVisibility(View.VISIBLE);
        if (withDelay) {
            MainHandler.postDelayed(new ShowKeyboardTask(this, 1), 200L);
        }
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            ((EditorActions) this.delegate.get()).unlockLayout();
        }
        this.aiInputView.requestFocus();
        this.aiInputView.postDelayed(new ShowKeyboardTask(this, 2), 100);
    }

    /**
     * Continuation mode: the hint and continueText come from str, and the menu button is disabled
     * and tinted with disabledIconColor. An empty or null str still disables the menu but shows
     * the ask hint.
     */
    public final void showAiWithText(String str) {
        setHintText(str);
        this.defaultView.setVisibility(8);
        this.searchContainer.setVisibility(8);
        this.undoContainer.setVisibility(8);
        this.aiView.setVisibility(0);
        this.aiMenuButton.setEnabled(false);
        this.aiMenuButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.disabledIconColor()));
        WeakReference weakReference = this.delegate;
        if (weakReference != null && weakReference.get() != null) {
            ((EditorActions) this.delegate.get()).unlockLayout();
        }
        this.aiInputView.requestFocus();
        this.aiInputView.postDelayed(new ShowKeyboardTask(this, 3), 100);
    }

    /**
     * continueText is stored even when empty; null and "" both pick the ask hint, any other text
     * the continue hint.
     */
    public final void setHintText(String str) {
        this.continueText = str;
        if (TextUtils.isEmpty(str)) {
            this.aiInputView.setHint(getResources().getString(R.string.ai_askai));
        } else {
            this.aiInputView.setHint(getResources().getString(R.string.ai_continue));
        }
    }

    /**
     * Only the mode flag and menu icon change here; the menu tint is left as it was.
     */
    public final void resetAiMode() {
        this.isBrainstormMode = false;
        this.aiMenuButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.kb_ai_ask, null));
    }

    /**
     * Zeroing the offset first means a later updateLayout without showKeyboard would give the view
     * just the bar height and an empty grid.
     */
    public final void resetState() {
        this.keyboardOffset = 0;
        this.isExpanded = false;
        hideAll();
    }

    /**
     * Total height is actionsBarHeight plus keyboardOffset and the grid takes the offset as its
     * height. Item width uses that offset: compact is (offset - 5 * 8dp) / 4 and wide is (offset -
     * 4 * 8dp) / 3, with integer division. Example: offset 600 px and 8dp as 24 px give 120
     * compact or 168 wide. The adapter is refreshed before the grid is shown.
     */
    public final void updateLayout() {
        int offset = this.keyboardOffset;
        int height = this.actionsBarHeight + offset;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = -1;
        LinearLayout.LayoutParams styleParams = (LinearLayout.LayoutParams) this.styleRecyclerView.getLayoutParams();
        styleParams.height = offset;
        styleParams.width = -1;
        if (DisplayUtils.isTablet() || isPortrait()) {
            this.gridItemWidth = (offset - DisplayUtils.dpToPx(8.0f, true) * 5) / 4;
        } else {
            this.gridItemWidth = (offset - DisplayUtils.dpToPx(8.0f, true) * 4) / 3;
        }
        this.styleAdapter.notifyDataSetChanged();
        setVisibility(0);
        this.topDivider.setVisibility(View.VISIBLE);
        this.topView.setVisibility(View.VISIBLE);
        this.styleRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Records the offset for updateLayout but keeps the view at bar height with the style grid
     * hidden; updateLayout is what expands it to the stored offset.
     */
    public final void showKeyboard(int offset) {
        this.keyboardOffset = offset;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.height = get_keyboard_actions_bar_height();
        layoutParams.width = -1;
        setVisibility(View.VISIBLE);
        this.topDivider.setVisibility(View.VISIBLE);
        this.topView.setVisibility(View.VISIBLE);
        this.styleRecyclerView.setVisibility(View.GONE);
    }
}
