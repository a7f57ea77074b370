/*
 * Supplies the fixed colors, name strings and icon resource ids for the "ayu_dark" theme by
 * overriding ThemePalette accessors. Most accessors return a constant packed ARGB int built with
 * Color.rgb or Color.argb. backgroundTintColor, toolbarBgColor and getListBackgroundColor delegate
 * to backgroundColor, and inputColor delegates to surfaceColor. canvasLineColor, shadowColor and
 * menuPopupColor choose between two constants by reading DisplayUtils.isBrightMode on each call,
 * so their answers can change without the palette being rebuilt. applyIcons runs super.applyIcons
 * before it writes this theme's ids into the inherited fields, so those ids are the last values
 * written.
 */
package app.theme;

import android.graphics.Color;

import app.sync.DisplayUtils;

import pro.renbevio.android.R;

/**
 * Because the class and every accessor are final, this palette cannot be specialized further.
 * Another color set has to be its own ThemePalette subclass, as AyuLightTheme is.
 */
public final class AyuDarkTheme extends ThemePalette {

    /**
     * The version argument only goes to the ThemePalette constructor. This class declares no
     * fields, so each result comes from a literal, from an inherited icon field it writes, or from
     * isBrightMode.
     */
    public AyuDarkTheme(int version) { super(version); }

    /**
     * getName returns the lowercase identifier "ayu_dark" and themeName returns the display text
     * "Ayu Dark". That identifier is also the suffix of every resource name used by
     * themePreviewRes and applyIcons.
     */
    @Override public final String getName() { return "ayu_dark"; }
    @Override public final String themeName() { return "Ayu Dark"; }
    /**
     * "#202A39" is (32, 42, 57): 0x20 = 32, 0x2A = 42 and 0x39 = 57. surfaceColor and
     * backgroundColor return that color as ints. The string and the ints are written separately,
     * so they stay in step only if both are edited.
     */
    @Override public final String backgroundHex() { return "#202A39"; }

    /**
     * Color.rgb fixes alpha at 255, so every rgb result in this palette is fully opaque. A
     * Color.argb call with alpha 255, as in codeBackground or dialogColor, packs to the same int.
     */
    @Override public final int surfaceColor() { return Color.rgb(32, 42, 57); }

    /**
     * getDialogBackgroundColor, cardSurfaceColor, quoteBackgroundColor, toolbarBackgroundColor and
     * others repeat (32, 42, 57) as their own literals. Editing this method therefore moves only
     * the accessors that call it.
     */
    @Override public final int backgroundColor() { return Color.rgb(32, 42, 57); }
    @Override public final int getDialogBackgroundColor() { return Color.rgb(32, 42, 57); }
    @Override public final int cardBackgroundColor() { return Color.rgb(32, 42, 57); }
    @Override public final int getPanelBackgroundColor() { return Color.rgb(32, 42, 57); }
    /**
     * (54, 71, 95) recurs as a separate literal in cardColor, getButtonDisabledColor,
     * buttonBorderColor, elevatedColor, cursorColor and others. A change to this shade has to be
     * made in each of them.
     */
    @Override public final int inputTextColor() { return Color.rgb(54, 71, 95); }
    @Override public final int disabledIconColor() { return Color.rgb(68, 90, 121); }
    @Override public final int getSheetBackgroundColor() { return Color.rgb(32, 42, 57); }
    @Override public final int mindmapPaperColor() { return Color.rgb(32, 42, 57); }
    @Override public final int cardSurfaceColor() { return Color.rgb(32, 42, 57); }
    /**
     * 0 as an ARGB int has alpha 0, which makes it fully transparent black. cardSurfaceColor
     * above, by contrast, is opaque.
     */
    @Override public final int transparentColor() { return 0; }

    @Override public final int cardColor() { return Color.rgb(54, 71, 95); }
    /**
     * Delegates to backgroundColor, so it follows any change there. toolbarBgColor and
     * getListBackgroundColor do the same, and inputColor follows surfaceColor.
     */
    @Override public final int backgroundTintColor() { return backgroundColor(); }
    @Override public final int menuBackgroundColor() { return Color.rgb(216, 216, 216); }
    @Override public final int snackbarColor() { return Color.rgb(39, 52, 70); }
    @Override public final int segmentColor() { return Color.rgb(67, 76, 94); }
    @Override public final int inputColor() { return surfaceColor(); }
    /**
     * isBrightMode is read on every call rather than once, so the result matches that flag at
     * the moment of the call. The alternate style gives (208, 210, 213); otherwise the result is
     * (125, 135, 150). shadowColor returns the same pair.
     */
    @Override public final int canvasLineColor() {
        // Nothing is stored. A caller that keeps the returned int holds the color for the flag
        // value it saw, and it gets the other color only by calling again after the flag changes.
        return DisplayUtils.isBrightMode() ? Color.rgb(208, 210, 213) : Color.rgb(125, 135, 150);
    }
    /**
     * (208, 210, 213) is also the alternate branch of canvasLineColor and shadowColor. While
     * isBrightMode is true those two equal highlightColor; otherwise they return (125, 135, 150).
     */
    @Override public final int highlightColor() { return Color.rgb(208, 210, 213); }
    @Override public final int getButtonTextColor() { return Color.rgb(32, 42, 57); }
    @Override public final int getButtonDisabledColor() { return Color.rgb(54, 71, 95); }
    @Override public final int mintBackgroundColor() { return Color.rgb(21, 31, 44); }
    @Override public final int buttonBorderColor() { return Color.rgb(54, 71, 95); }
    @Override public final int subtleSurfaceColor() { return Color.rgb(54, 71, 95); }

    /**
     * panelColor is borderColor (177, 108, 215) at alpha 115, about 45% opacity. The light palette
     * uses the same two ints.
     */
    @Override public final int panelColor() { return Color.argb(115, 177, 108, 215); }
    @Override public final int codeBackground() { return Color.argb(255, 40, 56, 79); }
    @Override public final int bubbleColor() { return Color.rgb(68, 90, 121); }
    @Override public final int selectedBlueColor() { return Color.rgb(208, 210, 213); }
    @Override public final int borderColor() { return Color.rgb(177, 108, 215); }
    @Override public final int menuTextColor() { return Color.rgb(216, 216, 216); }
    @Override public final int borderStrongColor() { return Color.rgb(65, 85, 114); }
    @Override public final int idleIconColor() { return Color.rgb(84, 105, 130); }
    @Override public final int getHintTextColor() { return Color.rgb(208, 210, 213); }
    @Override public final int dialogColor() { return Color.argb(255, 54, 71, 95); }

    @Override public final int getBackgroundColor() { return Color.rgb(39, 52, 70); }
    @Override public final int toolbarBgColor() { return backgroundColor(); }
    /**
     * (125, 135, 150) is the default branch of canvasLineColor and shadowColor. tagColor,
     * headlineColor, bodyTextColor, progressBarColor and others write it out again.
     */
    @Override public final int successGreenColor() { return Color.rgb(125, 135, 150); }
    @Override public final int tagColor() { return Color.rgb(125, 135, 150); }
    @Override public final int subtitleColor() { return Color.argb(255, 54, 71, 95); }
    @Override public final int hintColor() { return Color.rgb(142, 186, 201); }
    /**
     * mutedLineColor is disabledColor (167, 172, 176) at alpha 115.
     */
    @Override public final int mutedLineColor() { return Color.argb(115, 167, 172, 176); }
    @Override public final int dimmedTextColor() { return Color.rgb(131, 151, 175); }
    @Override public final int countTextColor() { return Color.rgb(208, 210, 213); }
    @Override public final int headlineColor() { return Color.rgb(125, 135, 150); }
    @Override public final int mutedAccentColor() { return Color.rgb(84, 105, 130); }
    @Override public final int bodyTextColor() { return Color.rgb(125, 135, 150); }
    @Override public final int disabledTextColor() { return Color.rgb(179, 208, 230); }
    @Override public final int scrollbarColor() { return Color.rgb(208, 210, 213); }
    @Override public final int buttonActiveColor() { return Color.rgb(125, 135, 150); }
    @Override public final int activeBlueColor() { return Color.rgb(125, 135, 150); }
    @Override public final int progressFillColor() { return Color.rgb(84, 105, 130); }
    @Override public final int getListBackgroundColor() { return backgroundColor(); }
    @Override public final int slateColor() { return Color.argb(255, 46, 61, 83); }
    @Override public final int tertiaryTextColor() { return Color.argb(255, 46, 61, 83); }

    @Override public final int accentGrayColor() { return Color.rgb(216, 216, 216); }
    @Override public final int neutralGrayColor() { return Color.rgb(65, 85, 109); }
    /**
     * Color.argb(255, 65, 85, 109) packs to the same int as neutralGrayColor above, so the two
     * compare equal.
     */
    @Override public final int textMutedColor() { return Color.argb(255, 65, 85, 109); }
    @Override public final int darkTealColor() { return Color.rgb(124, 198, 123); }
    @Override public final int accentSoftColor() { return Color.rgb(103, 183, 181); }
    @Override public final int getTitleColor() { return Color.rgb(216, 216, 216); }

    @Override public final int disabledColor() { return Color.rgb(167, 172, 176); }
    @Override public final int dimmedColor() { return Color.rgb(211, 216, 219); }
    @Override public final int warningTextColor() { return Color.rgb(240, 200, 38); }
    @Override public final int highlightBlueColor() { return Color.rgb(208, 210, 213); }
    @Override public final int onGradientColor() { return Color.argb(255, 208, 210, 213); }
    /**
     * This has the same ternary and values as canvasLineColor but is written out separately, so
     * editing one leaves the other unchanged.
     */
    @Override public final int shadowColor() {
        return DisplayUtils.isBrightMode() ? Color.rgb(208, 210, 213) : Color.rgb(125, 135, 150);
    }

    /**
     * linkColor alone uses (0, 203, 249). linkHoverColor, hyperlinkColor and getDialogButtonColor
     * share (20, 181, 217).
     */
    @Override public final int linkColor() { return Color.rgb(0, 203, 249); }
    @Override public final int linkHoverColor() { return Color.rgb(20, 181, 217); }
    @Override public final int hyperlinkColor() { return Color.rgb(20, 181, 217); }
    @Override public final int barIconColor() { return Color.rgb(208, 210, 213); }
    @Override public final int getDialogButtonColor() { return Color.rgb(20, 181, 217); }
    @Override public final int accentIndigoColor() { return Color.rgb(68, 90, 121); }
    @Override public final int progressBarColor() { return Color.rgb(125, 135, 150); }

    /**
     * This is warningTextColor (240, 200, 38) at alpha 115, about 45% opacity.
     */
    @Override public final int warningColor() { return Color.argb(115, 240, 200, 38); }
    /**
     * With alpha 255 this equals disabledTextColor (179, 208, 230). getProgressColor returns the
     * same int.
     */
    @Override public final int getButtonColor() { return Color.argb(255, 179, 208, 230); }

    /**
     * These three share the same alpha of 115. greenTealColor is darkTealColor at that alpha.
     */
    @Override public final int markedBackground() { return Color.argb(115, 255, 120, 111); }
    @Override public final int greenTealColor() { return Color.argb(115, 124, 198, 123); }
    @Override public final int noteBorderColor() { return Color.argb(115, 171, 173, 161); }

    @Override public final int accentColor() { return Color.argb(255, 84, 105, 130); }
    @Override public final int modalBackgroundColor() { return Color.rgb(125, 135, 150); }
    @Override public final int focusAccentColor() { return Color.rgb(84, 105, 130); }
    @Override public final int pressedColor() { return Color.rgb(68, 90, 121); }
    @Override public final int outlineColor() { return Color.rgb(84, 105, 130); }
    /**
     * Alpha 167 of 255 is about 65% opacity, applied to the (216, 216, 216) used by sheetColor and
     * getTextColor.
     */
    @Override public final int rippleColor() { return Color.argb(167, 216, 216, 216); }
    @Override public final int toolbarBackgroundColor() { return Color.rgb(32, 42, 57); }
    @Override public final int focusColor() { return Color.rgb(208, 210, 213); }
    @Override public final int blueBorderColor() { return Color.rgb(68, 90, 121); }
    @Override public final int ghostColor() { return Color.rgb(65, 85, 109); }

    /**
     * Alpha 255 with (32, 42, 57) gives the same int as backgroundColor.
     */
    @Override public final int dialogDividerColor() { return Color.argb(255, 32, 42, 57); }
    @Override public final int gridLineColor() { return Color.rgb(111, 116, 119); }
    /**
     * (125, 134, 149) is one lower in green and in blue than the (125, 135, 150) of
     * successGreenColor, so the two ints do not compare equal.
     */
    @Override public final int inputBackgroundColor() { return Color.rgb(125, 134, 149); }
    @Override public final int placeholderIconColor() { return Color.rgb(125, 135, 150); }
    @Override public final int iconMutedColor() { return Color.rgb(68, 90, 121); }

    /**
     * This is successGreenColor (125, 135, 150) at the same 65% alpha that rippleColor uses.
     */
    @Override public final int scrimBaseColor() { return Color.argb(167, 125, 135, 150); }
    @Override public final int elevatedColor() { return Color.rgb(54, 71, 95); }
    @Override public final int sheetColor() { return Color.rgb(216, 216, 216); }
    @Override public final int getTextColor() { return Color.rgb(216, 216, 216); }

    @Override public final int listItemColor() { return Color.rgb(72, 96, 124); }
    @Override public final int getProgressColor() { return Color.argb(255, 179, 208, 230); }

    @Override public final int checkmarkColor() { return Color.argb(255, 208, 210, 213); }
    @Override public final int popupTextColor() { return Color.argb(255, 208, 210, 213); }
    /**
     * (39, 52, 70) is shared with snackbarColor, getBackgroundColor and infoBackgroundColor.
     */
    @Override public final int backgroundChipColor() { return Color.rgb(39, 52, 70); }
    @Override public final int infoHighlightColor() { return Color.argb(255, 54, 71, 95); }
    @Override public final int dividerColor() { return Color.rgb(111, 114, 106); }
    @Override public final int noteTextColor() { return Color.rgb(245, 245, 228); }
    @Override public final int getHeaderTextColor() { return Color.rgb(208, 210, 213); }
    @Override public final int labelTextColor() { return Color.rgb(208, 210, 213); }
    @Override public final int getIconColor() { return Color.rgb(208, 210, 213); }
    @Override public final int titleTextColor() { return Color.rgb(208, 210, 213); }
    @Override public final int quoteBackgroundColor() { return Color.rgb(32, 42, 57); }
    @Override public final int cursorColor() { return Color.rgb(54, 71, 95); }
    @Override public final int switchTrackColor() { return Color.rgb(68, 90, 121); }
    @Override public final int getSecondaryTextColor() { return Color.rgb(216, 216, 216); }
    @Override public final int infoBackgroundColor() { return Color.rgb(39, 52, 70); }
    @Override public final int separatorColor() { return Color.rgb(54, 71, 95); }
    @Override public final int headingColor() { return Color.rgb(208, 210, 213); }
    @Override public final int overlayColor() { return Color.rgb(84, 105, 130); }
    @Override public final int captionColor() { return Color.rgb(208, 210, 213); }
    @Override public final int markerTextColor() { return Color.rgb(225, 120, 111); }
    @Override public final int brandColor() { return Color.rgb(84, 105, 130); }
    /**
     * successColor and inactiveTabColor both return (25, 37, 53), which is darker than the (32,
     * 42, 57) base.
     */
    @Override public final int successColor() { return Color.rgb(25, 37, 53); }
    /**
     * Reads the flag on each call, like canvasLineColor. The alternate style gives a darker (43,
     * 57, 76); otherwise the result is the (54, 71, 95) shared with cardColor and
     * getButtonDisabledColor. Both values are fully opaque.
     */
    @Override public final int menuPopupColor() {
        return DisplayUtils.isBrightMode() ? Color.argb(255, 43, 57, 76) : Color.argb(255, 54, 71, 95);
    }
    @Override public final int inactiveTabColor() { return Color.rgb(25, 37, 53); }
    @Override public final int infoBlueColor() { return Color.rgb(116, 185, 117); }
    /**
     * Alpha 153 of 255 is 60% opacity, applied to (54, 71, 95), the shade of noteColor just below.
     */
    @Override public final int subtleBorderColor() { return Color.argb(153, 54, 71, 95); }
    @Override public final int noteColor() { return Color.rgb(54, 71, 95); }

    /**
     * Returns a generated R.mipmap id, a plain int fixed at build time, with the same ayu_dark
     * suffix.
     */
    @Override public final int themePreviewRes() { return R.mipmap.theme_ayu_dark; }

    /**
     * Writes twelve icon ids into fields inherited from ThemePalette and returns nothing, so its
     * effect shows only through those fields.
     */
    @Override
    public final void applyIcons() {
        // super.applyIcons runs first, so if it assigns any of the fields below, these theme
        // values overwrite it. Swapping the order would let its assignments win.
        super.applyIcons();
        settingsLogoRes = R.mipmap.settings_logo_ayu_dark;
        bulletIconRes = R.mipmap.bullet_ayu_dark;
        bulletFoldedIconRes = R.mipmap.bullet_folded_ayu_dark;
        dragBarIconRes = R.mipmap.drag_bar_ayu_dark;
        // Only this palette sets the four export icon fields. AyuLightTheme's applyIcons leaves
        // them as super.applyIcons or earlier code left them.
        exportPdfIconRes = R.mipmap.export_pdf_ayu_dark;
        exportDocxIconRes = R.mipmap.export_docx_ayu_dark;
        exportMarkdownIconRes = R.mipmap.export_markdown_ayu_dark;
        exportRenbevioIconRes = R.mipmap.export_renbevio_ayu_dark;
        // From here the ids come from R.drawable rather than R.mipmap, naming resources with the
        // kb_ and wm_ prefixes.
        aiSendRes = R.drawable.kb_ai_send_ayu_dark;
        aiSendDisableRes = R.drawable.kb_ai_send_disable_ayu_dark;
        mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_ayu_dark;
        mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_ayu_dark;
    }
}
