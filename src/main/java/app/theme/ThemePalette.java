/*
 * Turns one theme mode into concrete colors and Android icon resource IDs for the UI. The
 * constructor stores the mode once and fills the icon fields through applyIcons, which first
 * writes every default and then replaces most of them when the mode is dark. The color accessors
 * keep no state: each call switches on themeMode and builds a packed ARGB int with
 * android.graphics.Color. surfaceColor, and inputColor through it, also read
 * DisplayUtils.isBrightMode() on each dark-mode call, so those results can change without a new
 * palette.
 */
package app.theme;

import android.graphics.Color;

import app.sync.DisplayUtils;

import pro.renbevio.android.R;

/**
 * The class is not final, and usesSubclassStyle checks for AyuDarkTheme and AyuLightTheme
 * instances, so subclasses can override the non-final accessors. The final ones, such as
 * isDarkTheme, contrastColor and errorColor, always return the values written here.
 */
public class ThemePalette {

    // 0 selects the dark palette, any other value the light one.
    public final int themeMode;

    /**
     * The fields from here on hold resource IDs, not colors. They are public and writable, and any
     * later applyIcons call resets every one of them, which discards edits made from outside.
     */
    public int dragBarIconRes;
    public int bulletFoldedIconRes;
    public int bulletIconRes;
    public int commentsIconRes;
    public int tableButtonIconRes;
    public int mindmapButtonIconRes;
    public int settingsLogoRes;

    /**
     * Only loadDefaultIcons sets these four, and applyIcons has no dark variant for them, so both
     * modes show the same export resources.
     */
    public int exportPdfIconRes;
    public int exportDocxIconRes;
    public int exportMarkdownIconRes;
    public int exportRenbevioIconRes;

    /**
     * aiSendRes and aiSendDisableRes hold R.drawable IDs, while the rest of this group hold
     * R.mipmap IDs.
     */
    public int aiPrivacyLogoRes;
    public int aiSendRes;
    public int aiSendDisableRes;
    public int aiUnfoldIconRes;
    public int aiEditIconRes;
    public int aiDiscardIconRes;
    public int aiCloseIconRes;

    /**
     * The two insert drawables switch between names ending in _light and _dark.
     * mindmapAiDiscardIconRes instead follows the _w suffix that the other dark icons use.
     */
    public int mindmapInsertTopicRes;
    public int mindmapInsertSubtopicRes;
    public int mindmapAiDiscardIconRes;

    /**
     * themeMode is final, so a palette never changes mode, and switching themes means building a
     * new instance. applyIcons is not final, so a subclass override runs from here, before that
     * subclass's own field initializers and constructor body.
     */
    public ThemePalette(int themeMode) {
        // This must come before applyIcons, which branches on the field. If the order were
        // reversed, the check would read the int default 0 and always pick the dark icons.
        this.themeMode = themeMode;
        applyIcons();
    }

    /**
     * This is static and ignores themeMode. Color.rgb(0, 122, 255) packs to 0xFF007AFF, with
     * opaque alpha in the top byte. accentColor returns this value in both modes.
     */
    public static int systemBlue() {
        return Color.rgb(0, 122, 255);
    }

    /**
     * This method is final, so subclasses cannot change the base set. It writes all 21 icon
     * fields, which lets applyIcons override only the ones that differ in dark mode.
     */
    public final void loadDefaultIcons() {
        settingsLogoRes = R.mipmap.settings_logo;
        commentsIconRes = R.mipmap.comments;
        bulletIconRes = R.mipmap.bullet;
        bulletFoldedIconRes = R.mipmap.bullet_folded;
        dragBarIconRes = R.mipmap.drag_bar;

        exportPdfIconRes = R.mipmap.export_pdf;
        exportDocxIconRes = R.mipmap.export_docx;
        exportMarkdownIconRes = R.mipmap.export_markdown;
        exportRenbevioIconRes = R.mipmap.export_renbevio;

        aiPrivacyLogoRes = R.mipmap.ai_privacy_logo;
        // These two are drawables rather than mipmaps, unlike the icons around them.
        aiSendRes = R.drawable.kb_ai_send;
        aiSendDisableRes = R.drawable.kb_ai_send_disable;
        aiUnfoldIconRes = R.mipmap.ai_unfold;
        aiEditIconRes = R.mipmap.ai_edit;
        aiDiscardIconRes = R.mipmap.ai_discard;
        aiCloseIconRes = R.mipmap.ai_close;

        mindmapButtonIconRes = R.mipmap.mindmapbtn;
        // The light-named mindmap drawables are the defaults. Light mode keeps them because only
        // mode 0 replaces them.
        mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_light;
        mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_light;
        mindmapAiDiscardIconRes = R.mipmap.mindmap_ai_discard;
        tableButtonIconRes = R.mipmap.tablebtn;
    }

    /**
     * The method always starts from a full reset. Calling it again therefore gives the same fields
     * for a given mode and overwrites any changes made since construction.
     */
    public void applyIcons() {
        loadDefaultIcons();
        // Only mode 0 counts as dark. Mode 1, negative numbers and any other value skip this block
        // and keep the defaults; for example, themeMode 2 leaves bulletIconRes at R.mipmap.bullet.
        if (themeMode == 0) {
            dragBarIconRes = R.mipmap.drag_bar_w;
            bulletFoldedIconRes = R.mipmap.bullet_folded_w;
            bulletIconRes = R.mipmap.bullet_w;
            commentsIconRes = R.mipmap.comments_w;
            tableButtonIconRes = R.mipmap.tablebtn_w;
            mindmapButtonIconRes = R.mipmap.mindmapbtn_w;
            // The dark settings logo uses a gray variant instead of the _w suffix that the other
            // dark icons share.
            settingsLogoRes = R.mipmap.settings_logo_gray;

            aiPrivacyLogoRes = R.mipmap.ai_privacy_logo_w;
            aiSendRes = R.drawable.kb_ai_send_w;
            aiSendDisableRes = R.drawable.kb_ai_send_disable_w;
            aiUnfoldIconRes = R.mipmap.ai_unfold_w;
            aiEditIconRes = R.mipmap.ai_edit_w;
            aiDiscardIconRes = R.mipmap.ai_discard_w;
            aiCloseIconRes = R.mipmap.ai_close_w;

            mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_dark;
            mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_dark;
            mindmapAiDiscardIconRes = R.mipmap.mindmap_ai_discard_w;
        }
    }

    /**
     * Every accessor here follows one pattern: case 0 gives the dark value and default covers all
     * other modes, so a new mode number gets the light values unless a case is added. Color.rgb
     * sets alpha to 255; for example, Color.rgb(42, 75, 112) packs to 0xFF2A4B70.
     */
    public int panelColor() { switch (themeMode) { case 0: return Color.rgb(42, 75, 112); default: return Color.rgb(219, 186, 186); } }
    /**
     * Both branches return opaque white, so the mode has no effect on the result.
     */
    public int checkmarkColor() { switch (themeMode) { case 0: return Color.argb(255, 255, 255, 255); default: return Color.argb(255, 255, 255, 255); } }
    /**
     * This is not the same as backgroundColor. It gives pure black in dark mode and rgb(246, 246,
     * 246) in light mode, while backgroundColor gives rgb(19, 20, 21) and rgb(252, 252, 252).
     */
    public int getBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(0, 0, 0); default: return Color.rgb(246, 246, 246); } }
    public int borderColor() { switch (themeMode) { case 0: return Color.rgb(64, 98, 136); default: return Color.rgb(188, 138, 138); } }
    public int popupTextColor() { switch (themeMode) { case 0: return Color.argb(255, 255, 255, 255); default: return Color.argb(255, 63, 71, 79); } }
    public int cardBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(28, 28, 29); default: return Color.rgb(255, 255, 255); } }
    public int quoteBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(40, 40, 40); default: return Color.rgb(247, 244, 225); } }
    public int tertiaryTextColor() { switch (themeMode) { case 0: return Color.argb(255, 66, 72, 80); default: return Color.argb(255, 136, 148, 166); } }
    /**
     * The indigo is the same in both modes, so only a subclass override can make it differ by
     * theme.
     */
    public int accentIndigoColor() { switch (themeMode) { case 0: return Color.rgb(67, 107, 213); default: return Color.rgb(67, 107, 213); } }
    public int hintColor() { switch (themeMode) { case 0: return Color.rgb(132, 143, 114); default: return Color.rgb(161, 150, 110); } }
    public int menuPopupColor() { switch (themeMode) { case 0: return Color.argb(255, 32, 32, 32); default: return Color.argb(255, 255, 255, 255); } }
    public int dividerColor() { switch (themeMode) { case 0: return Color.rgb(184, 188, 189); default: return Color.rgb(255, 255, 255); } }
    /**
     * Holds the same values as disabledColor, but each method keeps its own literals. Changing
     * one does not change the other.
     */
    public int mutedLineColor() { switch (themeMode) { case 0: return Color.rgb(102, 102, 102); default: return Color.rgb(196, 194, 194); } }
    /**
     * The alpha is written out as 255, so the result equals the Color.rgb form with the same
     * channels.
     */
    public int dialogDividerColor() { switch (themeMode) { case 0: return Color.argb(255, 45, 45, 45); default: return Color.argb(255, 209, 209, 209); } }
    public int getSheetBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(18, 18, 18); default: return Color.rgb(255, 255, 255); } }
    public int disabledColor() { switch (themeMode) { case 0: return Color.rgb(102, 102, 102); default: return Color.rgb(196, 194, 194); } }
    public int subtitleColor() { switch (themeMode) { case 0: return Color.argb(255, 85, 85, 85); default: return Color.argb(255, 153, 153, 154); } }
    /**
     * The pair is inverted from most surfaces: dark mode returns a light gray, rgb(226, 226, 229),
     * and light mode a dark gray, rgb(49, 49, 49).
     */
    public int menuBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(226, 226, 229); default: return Color.rgb(49, 49, 49); } }
    public int buttonBorderColor() { switch (themeMode) { case 0: return Color.rgb(71, 71, 74); default: return Color.rgb(230, 232, 236); } }
    /**
     * Both branches call systemBlue, so the result is always 0xFF007AFF.
     */
    public int accentColor() { switch (themeMode) { case 0: return systemBlue(); default: return systemBlue(); } }
    public int cursorColor() { switch (themeMode) { case 0: return Color.rgb(255, 255, 255); default: return Color.rgb(0, 0, 0); } }
    public int listItemColor() { switch (themeMode) { case 0: return Color.rgb(112, 114, 110); default: return Color.rgb(198, 201, 206); } }
    /**
     * The two modes differ slightly in red and green: 14, 131 in dark mode against 13, 122 in
     * light mode.
     */
    public int getProgressColor() { switch (themeMode) { case 0: return Color.argb(255, 14, 131, 253); default: return Color.argb(255, 13, 122, 253); } }
    /**
     * Light in dark mode and black in light mode, so lines contrast with backgroundColor.
     * scrollbarColor, shadowColor and sheetColor use the same inverted pair.
     */
    public int canvasLineColor() { switch (themeMode) { case 0: return Color.rgb(226, 226, 229); default: return Color.rgb(0, 0, 0); } }
    public int linkColor() { switch (themeMode) { case 0: return Color.rgb(46, 131, 213); default: return Color.rgb(0, 142, 198); } }
    public int getButtonTextColor() { switch (themeMode) { case 0: return Color.argb(255, 255, 255, 255); default: return Color.argb(255, 255, 255, 255); } }
    public int shadowColor() { switch (themeMode) { case 0: return Color.rgb(226, 226, 229); default: return Color.rgb(0, 0, 0); } }
    public int modalBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(121, 183, 255); default: return Color.rgb(121, 183, 255); } }
    public int infoHighlightColor() { switch (themeMode) { case 0: return Color.argb(255, 16, 74, 94); default: return Color.argb(255, 149, 225, 252); } }
    /**
     * In dark mode this reads DisplayUtils.isBrightMode() on every call. A change to that
     * setting shows up at once, with no new palette. Light mode always returns white.
     */
    public int surfaceColor() { switch (themeMode) { case 0: return DisplayUtils.isBrightMode() ? Color.rgb(38, 38, 41) : Color.rgb(18, 18, 18); default: return Color.rgb(255, 255, 255); } }
    /**
     * The dark value, rgb(9, 120, 250), equals getButtonColor's dark value; the light values of
     * the two differ.
     */
    public int brandColor() { switch (themeMode) { case 0: return Color.rgb(9, 120, 250); default: return Color.rgb(11, 119, 249); } }
    /**
     * Capitalized "Dark"/"Light". getName returns the lowercase form, so the two are not
     * interchangeable.
     */
    public String themeName() { switch (themeMode) { case 0: return "Dark"; default: return "Light"; } }
    /**
     * This returns the same rgb(138, 138, 140) in both modes, identical to placeholderIconColor,
     * but as separate literals.
     */
    public int idleIconColor() { switch (themeMode) { case 0: return Color.rgb(138, 138, 140); default: return Color.rgb(138, 138, 140); } }
    /**
     * The switch tests case 1 rather than 0, but both branches return 0. As an ARGB int, 0 is
     * fully transparent, so the result is 0 for every mode.
     */
    public int transparentColor() { switch (themeMode) { case 1: return 0; default: return 0; } }
    /**
     * The dark value matches canvasLineColor. The light value is rgb(4, 4, 4), not pure black,
     * which makes the pair identical to getTextColor in both modes.
     */
    public int sheetColor() { switch (themeMode) { case 0: return Color.rgb(226, 226, 229); default: return Color.rgb(4, 4, 4); } }
    /**
     * This returns a mipmap resource ID, not a color, although it sits among the color accessors.
     */
    public int themePreviewRes() { switch (themeMode) { case 0: return R.mipmap.theme_dark; default: return R.mipmap.theme_light; } }
    public int overlayColor() { switch (themeMode) { case 0: return Color.rgb(90, 90, 90); default: return Color.rgb(235, 235, 235); } }
    /**
     * The dark value has alpha 204, about 80% opacity, so it blends with what lies beneath it. The
     * light value is opaque.
     */
    public int warningColor() { switch (themeMode) { case 0: return Color.argb(204, 171, 143, 73); default: return Color.rgb(251, 195, 66); } }
    public int getTitleColor() { switch (themeMode) { case 0: return Color.rgb(242, 240, 243); default: return Color.rgb(27, 27, 30); } }
    /**
     * The green channel here is 132, while highlightColor, focusAccentColor, buttonActiveColor and
     * headlineColor use 122. Each is a separate literal.
     */
    public int focusColor() { switch (themeMode) { case 0: return Color.rgb(10, 132, 255); default: return Color.rgb(10, 132, 255); } }
    public int warningTextColor() { switch (themeMode) { case 0: return Color.rgb(232, 192, 95); default: return Color.rgb(220, 156, 10); } }
    public int separatorColor() { switch (themeMode) { case 0: return Color.rgb(71, 70, 74); default: return Color.rgb(227, 225, 225); } }
    /**
     * The result depends on both the mode and the runtime class. An AyuDarkTheme with themeMode 1
     * returns false, because the light branch checks only AyuLightTheme. An instance whose class
     * is ThemePalette itself always gets false.
     */
    public boolean usesSubclassStyle() { switch (themeMode) { case 0: return this instanceof AyuDarkTheme; default: return this instanceof AyuLightTheme; } }
    public int cardColor() { switch (themeMode) { case 0: return Color.rgb(80, 80, 80); default: return Color.rgb(215, 215, 215); } }
    public int inputBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(158, 158, 159); default: return Color.rgb(176, 176, 180); } }
    public int disabledIconColor() { switch (themeMode) { case 0: return Color.rgb(84, 96, 105); default: return Color.rgb(241, 249, 255); } }
    /**
     * This returns the same pair as inputBackgroundColor, but it is final while that method is
     * not, so a subclass can make the two differ.
     */
    public final int placeholderTextColor() { switch (themeMode) { case 0: return Color.rgb(158, 158, 159); default: return Color.rgb(176, 176, 180); } }
    public int blueBorderColor() { switch (themeMode) { case 0: return Color.rgb(110, 126, 138); default: return Color.rgb(164, 210, 244); } }
    /**
     * This method is final and opposes the mode: opaque white on dark and opaque black on light.
     */
    public final int contrastColor() { switch (themeMode) { case 0: return Color.rgb(255, 255, 255); default: return Color.rgb(0, 0, 0); } }
    public int accentSoftColor() { switch (themeMode) { case 0: return Color.rgb(93, 142, 179); default: return Color.rgb(64, 132, 183); } }
    public int borderStrongColor() { switch (themeMode) { case 0: return Color.rgb(78, 78, 78); default: return Color.rgb(205, 205, 205); } }
    public int noteColor() { switch (themeMode) { case 0: return Color.rgb(85, 77, 40); default: return Color.rgb(255, 250, 220); } }
    public int switchTrackColor() { switch (themeMode) { case 0: return Color.rgb(140, 142, 144); default: return Color.rgb(225, 225, 225); } }
    public int noteBorderColor() { switch (themeMode) { case 0: return Color.rgb(105, 102, 87); default: return Color.rgb(204, 196, 148); } }
    public int scrollbarColor() { switch (themeMode) { case 0: return Color.rgb(226, 226, 229); default: return Color.rgb(0, 0, 0); } }
    public int noteTextColor() { switch (themeMode) { case 0: return Color.rgb(216, 205, 149); default: return Color.rgb(27, 27, 27); } }
    public int inputTextColor() { switch (themeMode) { case 0: return Color.rgb(69, 71, 73); default: return Color.rgb(255, 255, 255); } }
    public int infoBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(40, 44, 52); default: return Color.rgb(223, 240, 249); } }
    public int toolbarBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(25, 28, 30); default: return Color.rgb(225, 225, 225); } }
    /**
     * Matches listItemColor and gridLineColor in both modes as separate literals. Edit all three
     * together if they must stay equal.
     */
    public int outlineColor() { switch (themeMode) { case 0: return Color.rgb(112, 114, 110); default: return Color.rgb(198, 201, 206); } }
    /**
     * The light value, rgb(55, 123, 255), equals selectedBlueColor, while the dark value equals
     * brandColor's dark value.
     */
    public int getButtonColor() { switch (themeMode) { case 0: return Color.rgb(9, 120, 250); default: return Color.rgb(55, 123, 255); } }
    public int linkHoverColor() { switch (themeMode) { case 0: return Color.rgb(23, 134, 195); default: return Color.rgb(0, 142, 198); } }
    public int neutralGrayColor() { switch (themeMode) { case 0: return Color.rgb(157, 157, 157); default: return Color.rgb(157, 157, 157); } }
    public int captionColor() { switch (themeMode) { case 0: return Color.rgb(175, 173, 167); default: return Color.rgb(204, 204, 204); } }
    /**
     * The result is the same in both modes and equals activeBlueColor as a separate literal.
     */
    public int getDialogButtonColor() { switch (themeMode) { case 0: return Color.rgb(10, 120, 249); default: return Color.rgb(10, 120, 249); } }
    /**
     * Both branches delegate to backgroundColor, so this always equals backgroundColor for the same
     * mode.
     */
    public int backgroundTintColor() { switch (themeMode) { case 0: return backgroundColor(); default: return backgroundColor(); } }
    public int dimmedColor() { switch (themeMode) { case 0: return Color.rgb(184, 188, 189); default: return Color.rgb(48, 48, 48); } }
    public int snackbarColor() { switch (themeMode) { case 0: return Color.rgb(35, 35, 35); default: return Color.rgb(250, 250, 250); } }
    public int pressedColor() { switch (themeMode) { case 0: return Color.rgb(130, 188, 252); default: return Color.rgb(118, 182, 255); } }
    /**
     * The pair is identical to linkColor in both modes. linkHoverColor shares only the light
     * value.
     */
    public int hyperlinkColor() { switch (themeMode) { case 0: return Color.rgb(46, 131, 213); default: return Color.rgb(0, 142, 198); } }
    public int placeholderIconColor() { switch (themeMode) { case 0: return Color.rgb(138, 138, 140); default: return Color.rgb(138, 138, 140); } }
    public int elevatedColor() { switch (themeMode) { case 0: return Color.rgb(48, 48, 48); default: return Color.rgb(222, 222, 222); } }
    /**
     * This returns a hex string rather than an int and is set separately from backgroundColor. In
     * light mode it gives white here, but rgb(252, 252, 252) there.
     */
    public String backgroundHex() { switch (themeMode) { case 0: return "#262529"; default: return "#FFFFFF"; } }
    /**
     * The alpha is 167, about 65% opacity, in dark mode and 128, about 50%, in light mode; 167 /
     * 255 is about 0.65.
     */
    public int scrimBaseColor() { switch (themeMode) { case 0: return Color.argb(167, 152, 152, 158); default: return Color.argb(128, 138, 138, 141); } }
    public int getSecondaryTextColor() { switch (themeMode) { case 0: return Color.rgb(174, 174, 174); default: return Color.rgb(48, 48, 48); } }
    public int disabledTextColor() { switch (themeMode) { case 0: return Color.rgb(191, 195, 203); default: return Color.rgb(191, 195, 203); } }
    public int getTextColor() { switch (themeMode) { case 0: return Color.rgb(226, 226, 229); default: return Color.rgb(4, 4, 4); } }
    public int selectedBlueColor() { switch (themeMode) { case 0: return Color.rgb(55, 123, 255); default: return Color.rgb(55, 123, 255); } }
    public int getHintTextColor() { switch (themeMode) { case 0: return Color.rgb(193, 199, 205); default: return Color.rgb(138, 138, 140); } }
    /**
     * Dark mode gives white at alpha 167, about 65% opacity. Light mode gives black at alpha 78,
     * about 31%.
     */
    public int rippleColor() { switch (themeMode) { case 0: return Color.argb(167, 255, 255, 255); default: return Color.argb(78, 0, 0, 0); } }
    public int bodyTextColor() { switch (themeMode) { case 0: return Color.rgb(112, 114, 110); default: return Color.rgb(178, 178, 178); } }
    public int headingColor() { switch (themeMode) { case 0: return Color.rgb(226, 226, 229); default: return Color.rgb(0, 0, 0); } }
    public int iconMutedColor() { switch (themeMode) { case 0: return Color.rgb(138, 138, 140); default: return Color.rgb(190, 190, 190); } }
    public int getHeaderTextColor() { switch (themeMode) { case 0: return Color.rgb(227, 227, 227); default: return Color.rgb(95, 95, 95); } }
    public int getDialogBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(25, 28, 30); default: return Color.rgb(255, 255, 255); } }
    public int inactiveTabColor() { switch (themeMode) { case 0: return Color.rgb(18, 18, 18); default: return Color.rgb(250, 250, 250); } }
    public int highlightBlueColor() { switch (themeMode) { case 0: return Color.rgb(1, 122, 255); default: return Color.rgb(1, 122, 255); } }
    public int getPanelBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(25, 28, 30); default: return Color.rgb(255, 255, 255); } }
    public int cardSurfaceColor() { switch (themeMode) { case 0: return Color.rgb(36, 37, 38); default: return Color.rgb(255, 255, 255); } }
    public final int errorColor() { switch (themeMode) { case 0: return Color.rgb(246, 124, 124); default: return Color.rgb(246, 124, 124); } }
    public int getIconColor() { switch (themeMode) { case 0: return Color.rgb(193, 199, 205); default: return Color.rgb(37, 30, 28); } }
    public int tagColor() { switch (themeMode) { case 0: return Color.rgb(176, 176, 180); default: return Color.rgb(176, 176, 180); } }
    public int dialogColor() { switch (themeMode) { case 0: return Color.argb(255, 38, 38, 41); default: return Color.argb(255, 255, 255, 255); } }
    public int backgroundChipColor() { switch (themeMode) { case 0: return Color.rgb(41, 42, 43); default: return Color.rgb(242, 242, 242); } }
    /**
     * This method is final. It gives white at alpha 204, about 80% opacity, in dark mode and black
     * at alpha 77, about 30%, in light mode.
     */
    public final int overlayStrongColor() { switch (themeMode) { case 0: return Color.argb(204, 255, 255, 255); default: return Color.argb(77, 0, 0, 0); } }
    public int barIconColor() { switch (themeMode) { case 0: return Color.rgb(255, 255, 255); default: return Color.rgb(0, 0, 0); } }
    public int titleTextColor() { switch (themeMode) { case 0: return Color.rgb(193, 199, 205); default: return Color.rgb(0, 0, 0); } }
    public int segmentColor() { switch (themeMode) { case 0: return Color.rgb(57, 58, 59); default: return Color.rgb(232, 232, 232); } }
    /**
     * Dark mode returns a fixed rgb(38, 38, 41) and does not read isBrightMode. Light mode
     * delegates to surfaceColor, so a subclass that overrides surfaceColor changes only the light
     * result here.
     */
    public int inputColor() { switch (themeMode) { case 0: return Color.rgb(38, 38, 41); default: return surfaceColor(); } }
    /**
     * This returns true only when themeMode is exactly 0, which matches the dark branches of the
     * accessors.
     */
    public final boolean isDarkTheme() { switch (themeMode) { case 0: return true; default: return false; } }
    public int accentGrayColor() { switch (themeMode) { case 0: return Color.rgb(176, 176, 180); default: return Color.rgb(0, 0, 0); } }
    public final int textFaintColor() { switch (themeMode) { case 0: return Color.rgb(225, 225, 225); default: return Color.rgb(138, 138, 140); } }
    /**
     * Any nonzero mode reports "light", so a mode number such as 2 looks the same here as 1.
     */
    public String getName() { switch (themeMode) { case 0: return "dark"; default: return "light"; } }
    public int highlightColor() { switch (themeMode) { case 0: return Color.rgb(10, 122, 255); default: return Color.rgb(10, 122, 255); } }
    /**
     * The dark value is pure white, unlike getTextColor's rgb(226, 226, 229). The light value
     * matches it at rgb(4, 4, 4).
     */
    public final int textPrimaryColor() { switch (themeMode) { case 0: return Color.rgb(255, 255, 255); default: return Color.rgb(4, 4, 4); } }
    /**
     * The method delegates in both branches, so it always equals dimmedColor, including any
     * subclass override of dimmedColor.
     */
    public int dimmedTextColor() { switch (themeMode) { case 0: return dimmedColor(); default: return dimmedColor(); } }
    public int focusAccentColor() { switch (themeMode) { case 0: return Color.rgb(10, 122, 255); default: return Color.rgb(10, 122, 255); } }
    /**
     * The switch tests case 1, but both branches return the same blue, so the mode never matters.
     */
    public int progressBarColor() { switch (themeMode) { case 1: return Color.rgb(65, 127, 246); default: return Color.rgb(65, 127, 246); } }
    public int bubbleColor() { switch (themeMode) { case 0: return Color.rgb(88, 88, 88); default: return Color.rgb(225, 225, 225); } }
    public int buttonActiveColor() { switch (themeMode) { case 0: return Color.rgb(10, 122, 255); default: return Color.rgb(10, 122, 255); } }
    public int labelTextColor() { switch (themeMode) { case 0: return Color.rgb(255, 255, 255); default: return Color.rgb(0, 0, 0); } }
    public int subtleSurfaceColor() { switch (themeMode) { case 0: return Color.rgb(57, 58, 59); default: return Color.rgb(242, 243, 245); } }
    /**
     * Same blue as headlineColor, but at alpha 97, about 38% opacity, in both modes.
     */
    public int progressFillColor() { switch (themeMode) { case 0: return Color.argb(97, 10, 122, 255); default: return Color.argb(97, 10, 122, 255); } }
    public int headlineColor() { switch (themeMode) { case 0: return Color.rgb(10, 122, 255); default: return Color.rgb(10, 122, 255); } }
    public int menuTextColor() { switch (themeMode) { case 0: return Color.rgb(224, 224, 224); default: return Color.rgb(0, 0, 0); } }
    /**
     * As with transparentColor, the result is 0 for every mode.
     */
    public int overlayTintColor() { switch (themeMode) { case 1: return 0; default: return 0; } }
    /**
     * backgroundTintColor reads this in both modes, and mindmapPaperColor reads it in light mode,
     * so an override here changes those too.
     */
    public int backgroundColor() { switch (themeMode) { case 0: return Color.rgb(19, 20, 21); default: return Color.rgb(252, 252, 252); } }
    public int ghostColor() { switch (themeMode) { case 0: return Color.rgb(83, 83, 83); default: return Color.rgb(255, 255, 255); } }
    public int activeBlueColor() { switch (themeMode) { case 0: return Color.rgb(10, 120, 249); default: return Color.rgb(10, 120, 249); } }
    /**
     * The dark value is translucent at alpha 204, about 80% opacity. The light value is opaque.
     */
    public int markedBackground() { switch (themeMode) { case 0: return Color.argb(204, 152, 98, 48); default: return Color.rgb(229, 183, 209); } }
    public int countTextColor() { switch (themeMode) { case 0: return Color.rgb(166, 168, 167); default: return Color.rgb(149, 152, 155); } }
    /**
     * This method is final, so subclasses cannot change the badge color.
     */
    public final int freeBadgeColor() { switch (themeMode) { case 0: return Color.rgb(142, 145, 148); default: return Color.rgb(255, 255, 255); } }
    public int markerTextColor() { switch (themeMode) { case 0: return Color.rgb(202, 135, 72); default: return Color.rgb(189, 56, 125); } }
    public int getListBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(36, 37, 38); default: return Color.rgb(255, 255, 255); } }
    public int infoBlueColor() { switch (themeMode) { case 0: return Color.rgb(121, 183, 255); default: return Color.rgb(121, 183, 255); } }
    /**
     * successColor returns an identical pair, written as separate literals.
     */
    public int mintBackgroundColor() { switch (themeMode) { case 0: return Color.rgb(33, 37, 43); default: return Color.rgb(225, 242, 236); } }
    public int mutedAccentColor() { switch (themeMode) { case 0: return Color.rgb(113, 113, 113); default: return Color.rgb(161, 163, 170); } }
    public final int panelBorderColor() { switch (themeMode) { case 0: return Color.rgb(70, 72, 73); default: return Color.rgb(229, 228, 230); } }
    /**
     * The dark value equals darkTealColor and successGreenColor. The light value, rgb(122, 191,
     * 182), differs from their rgb(17, 140, 124).
     */
    public int greenTealColor() { switch (themeMode) { case 0: return Color.rgb(60, 144, 128); default: return Color.rgb(122, 191, 182); } }
    /**
     * In light mode this follows backgroundColor, while dark mode has its own fixed color.
     */
    public int mindmapPaperColor() { switch (themeMode) { case 0: return Color.rgb(38, 38, 41); default: return backgroundColor(); } }
    public int darkTealColor() { switch (themeMode) { case 0: return Color.rgb(60, 144, 128); default: return Color.rgb(17, 140, 124); } }
    /**
     * This is not the same as toolbarBackgroundColor, which gives rgb(25, 28, 30) and rgb(225,
     * 225, 225). Here the values are rgb(38, 38, 38) and white.
     */
    public int toolbarBgColor() { switch (themeMode) { case 0: return Color.argb(255, 38, 38, 38); default: return Color.argb(255, 255, 255, 255); } }
    public int codeBackground() { switch (themeMode) { case 0: return Color.argb(255, 40, 40, 40); default: return Color.argb(255, 245, 245, 245); } }
    public int successColor() { switch (themeMode) { case 0: return Color.rgb(33, 37, 43); default: return Color.rgb(225, 242, 236); } }
    /**
     * The pair is identical to subtitleColor in both modes, written as separate literals.
     */
    public int textMutedColor() { switch (themeMode) { case 0: return Color.argb(255, 85, 85, 85); default: return Color.argb(255, 153, 153, 154); } }
    /**
     * This method is final. The mid-gray pair is rgb(123, 123, 123) in dark mode and rgb(189, 189,
     * 189) in light mode.
     */
    public final int neutralIconColor() { switch (themeMode) { case 0: return Color.rgb(123, 123, 123); default: return Color.rgb(189, 189, 189); } }
    public int gridLineColor() { switch (themeMode) { case 0: return Color.rgb(112, 114, 110); default: return Color.rgb(198, 201, 206); } }
    public int onGradientColor() { switch (themeMode) { case 0: return Color.argb(255, 179, 179, 179); default: return Color.argb(255, 0, 0, 0); } }
    public int subtleBorderColor() { switch (themeMode) { case 0: return Color.rgb(58, 58, 60); default: return Color.rgb(235, 235, 235); } }
    public int successGreenColor() { switch (themeMode) { case 0: return Color.rgb(60, 144, 128); default: return Color.rgb(17, 140, 124); } }
    /**
     * The dark value equals popupTextColor's light value, and the light value equals
     * tertiaryTextColor's light value.
     */
    public int slateColor() { switch (themeMode) { case 0: return Color.argb(255, 63, 71, 79); default: return Color.argb(255, 136, 148, 166); } }
    /**
     * The dark value equals cardColor's dark value. The light value, rgb(235, 235, 235), is
     * lighter than cardColor's 215.
     */
    public int getButtonDisabledColor() { switch (themeMode) { case 0: return Color.rgb(80, 80, 80); default: return Color.rgb(235, 235, 235); } }
}
