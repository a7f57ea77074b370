package app.theme;

import android.graphics.Color;

import app.sync.DisplayUtils;

import pro.renbevio.android.R;

/**
 * Palette for the "ayu_light" theme, built the same way as the dark one. Members it does not
 * override, such as overlayColor, mutedTextColor, hoverOverlayColor and inactiveIconColor, come
 * from ThemePalette and not from the dark palette.
 */
public final class AyuLightTheme extends ThemePalette {

    /**
     * The version is passed to ThemePalette unchanged and is not read here.
     */
    public AyuLightTheme(int version) { super(version); }

    @Override public final String themeKey() { return "ayu_light"; }
    @Override public final String themeName() { return "Ayu Light"; }
    /**
     * "#EFF3F7" is (239, 243, 247): 0xEF = 239, 0xF3 = 243 and 0xF7 = 247. That matches
     * drawerColor and modalBackgroundColor, not canvasColor or surfaceColor, which are (251, 252,
     * 253).
     */
    @Override public final String backgroundHex() { return "#EFF3F7"; }

    @Override public final int surfaceColor() { return Color.rgb(251, 252, 253); }

    @Override public final int canvasColor() { return Color.rgb(251, 252, 253); }
    @Override public final int sidebarColor() { return Color.rgb(251, 252, 253); }
    @Override public final int toolbarBackgroundColor() { return Color.rgb(251, 252, 253); }
    @Override public final int inputBackgroundColor() { return Color.rgb(251, 252, 253); }
    @Override public final int switchTrackColor() { return Color.rgb(239, 243, 247); }
    @Override public final int drawerColor() { return Color.rgb(239, 243, 247); }
    @Override public final int modalBackgroundColor() { return Color.rgb(239, 243, 247); }
    @Override public final int zeroElevation() { return Color.rgb(251, 252, 253); }
    @Override public final int transparentColor() { return Color.rgb(251, 252, 253); }

    @Override public final int cardColor() { return Color.rgb(210, 221, 231); }
    /**
     * Delegates to canvasColor, as inkColor does. menuIconColor follows surfaceColor.
     */
    @Override public final int backgroundTintColor() { return canvasColor(); }
    @Override public final int menuBackgroundColor() { return Color.rgb(147, 195, 219); }
    @Override public final int snackbarColor() { return Color.rgb(223, 230, 239); }
    @Override public final int dialogColor() { return Color.rgb(179, 208, 230); }
    @Override public final int menuIconColor() { return surfaceColor(); }
    /**
     * The flag is read on each call. The alternate style gives (103, 140, 165); otherwise the
     * result is (98, 102, 109), the same as secondaryTextColor. shadowColor returns the same pair.
     */
    @Override public final int scrollbarColor() {
        return DisplayUtils.isBrightMode() ? Color.rgb(103, 140, 165) : Color.rgb(98, 102, 109);
    }
    @Override public final int progressBarColor() { return Color.rgb(103, 140, 165); }
    @Override public final int chipTextColor() { return Color.rgb(73, 90, 110); }
    @Override public final int chipBackgroundColor() { return Color.rgb(210, 221, 231); }
    @Override public final int tableHeaderColor() { return Color.rgb(169, 204, 230); }
    @Override public final int tabInactiveColor() { return Color.rgb(239, 243, 247); }
    @Override public final int modeHighlightColor() { return Color.rgb(239, 243, 247); }

    @Override public final int panelColor() { return Color.argb(115, 177, 108, 215); }
    @Override public final int cardBorderColor() { return Color.argb(255, 238, 244, 249); }
    @Override public final int separatorColor() { return Color.rgb(223, 230, 239); }
    @Override public final int gridLineColor() { return Color.rgb(133, 175, 201); }
    @Override public final int borderColor() { return Color.rgb(177, 108, 215); }
    @Override public final int borderSoftColor() { return Color.rgb(103, 140, 165); }
    @Override public final int borderStrongColor() { return Color.rgb(200, 210, 220); }
    @Override public final int outlineColor() { return Color.rgb(161, 197, 211); }
    @Override public final int outlineStrongColor() { return Color.rgb(133, 175, 201); }
    @Override public final int strokeColor() { return Color.argb(255, 239, 243, 247); }

    @Override public final int primaryTextColor() { return Color.rgb(239, 243, 247); }
    /**
     * Same value as primaryTextColor above, but written as a separate literal, so it will not
     * follow changes made there.
     */
    @Override public final int inverseTextColor() { return Color.argb(255, 239, 243, 247); }
    @Override public final int secondaryTextColor() { return Color.rgb(98, 102, 109); }
    @Override public final int subtitleColor() { return Color.argb(255, 161, 197, 211); }
    @Override public final int hintColor() { return Color.rgb(87, 117, 144); }
    @Override public final int placeholderColor() { return Color.argb(115, 167, 172, 176); }
    @Override public final int dimmedTextColor() { return Color.rgb(103, 140, 165); }
    @Override public final int disabledTextColor() { return Color.rgb(133, 175, 201); }
    @Override public final int headlineColor() { return Color.rgb(133, 175, 201); }
    @Override public final int captionColor() { return Color.rgb(147, 195, 219); }
    @Override public final int bodyTextColor() { return Color.rgb(161, 197, 211); }
    @Override public final int linkColor() { return Color.rgb(179, 208, 230); }
    @Override public final int linkBlueColor() { return Color.rgb(133, 175, 201); }
    @Override public final int linkHoverColor() { return Color.rgb(103, 140, 165); }
    @Override public final int activeBlueColor() { return Color.rgb(133, 175, 201); }
    @Override public final int lightBlueColor() { return Color.rgb(179, 208, 230); }
    @Override public final int inkColor() { return canvasColor(); }
    @Override public final int slateColor() { return Color.argb(255, 179, 208, 230); }
    @Override public final int tertiaryTextColor() { return Color.argb(255, 196, 196, 196); }

    @Override public final int accentGrayColor() { return Color.rgb(95, 98, 102); }
    @Override public final int neutralGrayColor() { return Color.rgb(147, 195, 219); }
    @Override public final int gray85Color() { return Color.argb(255, 161, 197, 211); }
    @Override public final int tealColor() { return Color.rgb(64, 119, 107); }
    @Override public final int darkTealColor() { return Color.rgb(64, 119, 107); }
    @Override public final int brandColor() { return Color.rgb(133, 175, 201); }

    @Override public final int disabledColor() { return Color.rgb(167, 172, 176); }
    @Override public final int successColor() { return Color.rgb(68, 79, 90); }
    @Override public final int amberColor() { return Color.rgb(182, 139, 4); }
    @Override public final int highlightBlueColor() { return Color.rgb(103, 140, 165); }
    @Override public final int blackTransparentColor() { return Color.argb(255, 54, 58, 66); }
    @Override public final int shadowColor() {
        return DisplayUtils.isBrightMode() ? Color.rgb(103, 140, 165) : Color.rgb(98, 102, 109);
    }

    @Override public final int highlightColor() { return Color.rgb(0, 78, 152); }
    @Override public final int accentSoftColor() { return Color.rgb(70, 82, 91); }
    @Override public final int secondaryAccentColor() { return Color.rgb(0, 184, 219); }
    @Override public final int onAccentColor() { return Color.rgb(0, 0, 0); }
    @Override public final int cyanColor() { return Color.rgb(0, 78, 152); }
    @Override public final int selectedBlueColor() { return Color.rgb(142, 186, 217); }
    @Override public final int selectionBlueColor() { return Color.rgb(103, 140, 165); }

    /**
     * This is amberColor (182, 139, 4) at alpha 115, about 45% opacity.
     */
    @Override public final int warningColor() { return Color.argb(115, 182, 139, 4); }
    @Override public final int progressColor() { return Color.argb(255, 179, 208, 230); }

    @Override public final int brownAccentColor() { return Color.argb(115, 255, 126, 1); }
    /**
     * greenTealColor is tealColor (64, 119, 107) at alpha 115.
     */
    @Override public final int greenTealColor() { return Color.argb(115, 64, 119, 107); }
    @Override public final int sepiaColor() { return Color.argb(115, 28, 31, 54); }

    @Override public final int selectionColor() { return Color.argb(255, 133, 175, 201); }
    @Override public final int hoverColor() { return Color.rgb(179, 208, 230); }
    @Override public final int pressedColor() { return Color.rgb(142, 186, 217); }
    @Override public final int pressedSurfaceColor() { return Color.rgb(179, 208, 230); }
    /**
     * This is the (54, 58, 66) of sheetColor and thumbColor at alpha 167, about 65% opacity.
     */
    @Override public final int rippleColor() { return Color.argb(167, 54, 58, 66); }
    @Override public final int cursorColor() { return Color.rgb(239, 243, 247); }
    @Override public final int focusColor() { return Color.rgb(133, 175, 201); }
    @Override public final int focusRingColor() { return Color.rgb(179, 208, 230); }
    @Override public final int ghostColor() { return Color.rgb(179, 208, 230); }

    @Override public final int dividerColor() { return Color.argb(255, 73, 90, 110); }
    @Override public final int toolbarIconColor() { return Color.rgb(136, 155, 167); }
    @Override public final int mutedIconColor() { return Color.rgb(210, 221, 231); }
    @Override public final int idleIconColor() { return Color.rgb(133, 175, 201); }
    @Override public final int iconMutedColor() { return Color.rgb(161, 187, 207); }

    /**
     * This is focusColor (133, 175, 201) at the same 65% alpha that rippleColor uses.
     */
    @Override public final int scrimColor() { return Color.argb(167, 133, 175, 201); }
    @Override public final int elevatedColor() { return Color.rgb(210, 221, 231); }
    @Override public final int sheetColor() { return Color.rgb(54, 58, 66); }
    @Override public final int thumbColor() { return Color.rgb(54, 58, 66); }

    @Override public final int listItemColor() { return Color.rgb(210, 221, 231); }
    @Override public final int progressColor2() { return Color.argb(255, 133, 181, 211); }

    @Override public final int toolbarTextColor() { return Color.argb(255, 98, 102, 109); }
    @Override public final int popupTextColor() { return Color.argb(255, 98, 102, 109); }
    @Override public final int selectedRowColor() { return Color.rgb(220, 234, 244); }
    @Override public final int pressedStrokeColor() { return Color.argb(255, 179, 208, 230); }
    @Override public final int noteBackgroundColor() { return Color.rgb(223, 237, 255); }
    @Override public final int noteTextColor() { return Color.rgb(28, 31, 54); }
    @Override public final int menuTextColor() { return Color.rgb(98, 102, 109); }
    @Override public final int labelTextColor() { return Color.rgb(98, 102, 109); }
    @Override public final int iconColor() { return Color.rgb(98, 102, 109); }
    @Override public final int titleTextColor() { return Color.rgb(98, 102, 109); }
    @Override public final int tabBarColor() { return Color.rgb(210, 221, 231); }
    @Override public final int panelBackgroundColor() { return Color.rgb(239, 243, 247); }
    @Override public final int buttonColor() { return Color.rgb(210, 221, 231); }
    @Override public final int contentTextColor() { return Color.rgb(54, 58, 66); }
    @Override public final int headerBackgroundColor() { return Color.rgb(210, 221, 231); }
    @Override public final int inputBorderColor() { return Color.rgb(210, 221, 231); }
    @Override public final int activeIconColor() { return Color.rgb(133, 175, 201); }
    @Override public final int checkboxColor() { return Color.rgb(133, 175, 201); }
    @Override public final int orangeColor() { return Color.rgb(255, 126, 1); }
    @Override public final int dragHandleColor() { return Color.rgb(179, 208, 230); }
    @Override public final int sectionBackgroundColor() { return Color.rgb(207, 219, 231); }
    /**
     * Unlike the dark palette, this accessor does not consult isBrightMode. It always returns
     * the opaque (239, 243, 247).
     */
    @Override public final int searchBarColor() { return Color.argb(255, 239, 243, 247); }
    @Override public final int footerBackgroundColor() { return Color.rgb(207, 219, 231); }
    @Override public final int greenColor() { return Color.rgb(137, 178, 166); }
    /**
     * Alpha 153 is 60% opacity, applied to the (210, 221, 231) shared by cardColor and
     * buttonColor.
     */
    @Override public final int translucentCardColor() { return Color.argb(153, 210, 221, 231); }
    @Override public final int dividerLineColor() { return Color.rgb(210, 221, 231); }

    @Override public final int themeIconRes() { return R.mipmap.theme_ayu_light; }

    /**
     * The ThemePalette version runs first so the assignments below take precedence. The export
     * icon fields are not assigned here, so they keep whatever that call left in them.
     */
    @Override
    public final void applyIcons() {
        super.applyIcons();
        settingsLogoRes = R.mipmap.settings_logo_ayu_light;
        bulletIconRes = R.mipmap.bullet_ayu_light;
        bulletFoldedIconRes = R.mipmap.bullet_folded_ayu_light;
        dragBarIconRes = R.mipmap.drag_bar_ayu_light;
        aiSendRes = R.drawable.kb_ai_send_ayu_light;
        aiSendDisableRes = R.drawable.kb_ai_send_disable_ayu_light;
        mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_ayu_light;
        mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_ayu_light;
    }
}
