/*
 * Supplies the fixed colors, name strings and icon resource ids for the "ayu_light" theme through
 * the same ThemePalette accessors as the dark palette, with its own values. Most accessors return
 * a constant packed ARGB int. backgroundTintColor and getListBackgroundColor delegate to
 * backgroundColor, and inputColor delegates to surfaceColor. canvasLineColor and shadowColor read
 * DisplayUtils.isBrightMode on each call, while menuPopupColor here does not. applyIcons runs
 * super.applyIcons before it assigns eight theme icon ids, and it leaves any other icon field as
 * it was.
 */
package app.theme;

import android.graphics.Color;

import app.sync.DisplayUtils;

import pro.renbevio.android.R;

/**
 * Palette for the "ayu_light" theme, built the same way as the dark one. Members it does not
 * override, such as transparentColor, tagColor, focusAccentColor and overlayColor, come
 * from ThemePalette and not from the dark palette.
 */
public final class AyuLightTheme extends ThemePalette {

    /**
     * As in the dark palette, the version goes only to the ThemePalette constructor, and the class
     * declares no fields of its own.
     */
    public AyuLightTheme(int version) { super(version); }

    /**
     * The identifier "ayu_light" is the suffix of every resource name in themePreviewRes and
     * applyIcons.
     */
    @Override public final String getName() { return "ayu_light"; }
    @Override public final String themeName() { return "Ayu Light"; }
    /**
     * "#EFF3F7" is (239, 243, 247): 0xEF = 239, 0xF3 = 243 and 0xF7 = 247. That matches
     * disabledIconColor and getSheetBackgroundColor, not backgroundColor or surfaceColor, which are
     * (251, 252, 253).
     */
    @Override public final String backgroundHex() { return "#EFF3F7"; }

    @Override public final int surfaceColor() { return Color.rgb(251, 252, 253); }

    /**
     * getDialogBackgroundColor, cardBackgroundColor, getPanelBackgroundColor, mindmapPaperColor
     * and cardSurfaceColor repeat (251, 252, 253) as literals. Only the delegating accessors
     * follow edits made here.
     */
    @Override public final int backgroundColor() { return Color.rgb(251, 252, 253); }
    @Override public final int getDialogBackgroundColor() { return Color.rgb(251, 252, 253); }
    @Override public final int cardBackgroundColor() { return Color.rgb(251, 252, 253); }
    @Override public final int getPanelBackgroundColor() { return Color.rgb(251, 252, 253); }
    /**
     * (239, 243, 247) recurs as separate literals in disabledIconColor, getSheetBackgroundColor,
     * buttonBorderColor, subtleSurfaceColor, dialogColor, toolbarBackgroundColor, cursorColor and
     * menuPopupColor, and backgroundHex also encodes it.
     */
    @Override public final int inputTextColor() { return Color.rgb(239, 243, 247); }
    @Override public final int disabledIconColor() { return Color.rgb(239, 243, 247); }
    @Override public final int getSheetBackgroundColor() { return Color.rgb(239, 243, 247); }
    @Override public final int mindmapPaperColor() { return Color.rgb(251, 252, 253); }
    @Override public final int cardSurfaceColor() { return Color.rgb(251, 252, 253); }

    /**
     * (210, 221, 231) also appears in getButtonDisabledColor, inputBackgroundColor, elevatedColor,
     * listItemColor, quoteBackgroundColor, infoBackgroundColor, separatorColor and noteColor.
     */
    @Override public final int cardColor() { return Color.rgb(210, 221, 231); }
    /**
     * Delegates to backgroundColor, as getListBackgroundColor does. inputColor follows
     * surfaceColor.
     */
    @Override public final int backgroundTintColor() { return backgroundColor(); }
    @Override public final int menuBackgroundColor() { return Color.rgb(147, 195, 219); }
    @Override public final int snackbarColor() { return Color.rgb(223, 230, 239); }
    @Override public final int segmentColor() { return Color.rgb(179, 208, 230); }
    @Override public final int inputColor() { return surfaceColor(); }
    /**
     * The flag is read on each call. The alternate style gives (103, 140, 165); otherwise the
     * result is (98, 102, 109), the same as successGreenColor. shadowColor returns the same pair.
     */
    @Override public final int canvasLineColor() {
        // No value is kept between calls, so a caller holding the returned int has the color for
        // the flag as it was when it asked. The alternate (103, 140, 165) equals highlightColor.
        return DisplayUtils.isBrightMode() ? Color.rgb(103, 140, 165) : Color.rgb(98, 102, 109);
    }
    @Override public final int highlightColor() { return Color.rgb(103, 140, 165); }
    /**
     * dialogDividerColor also uses (73, 90, 110), written there with argb and alpha 255, which
     * packs to the same int.
     */
    @Override public final int getButtonTextColor() { return Color.rgb(73, 90, 110); }
    @Override public final int getButtonDisabledColor() { return Color.rgb(210, 221, 231); }
    @Override public final int mintBackgroundColor() { return Color.rgb(169, 204, 230); }
    @Override public final int buttonBorderColor() { return Color.rgb(239, 243, 247); }
    @Override public final int subtleSurfaceColor() { return Color.rgb(239, 243, 247); }

    /**
     * panelColor and borderColor return the same ints as in the dark palette. panelColor is
     * borderColor (177, 108, 215) at alpha 115.
     */
    @Override public final int panelColor() { return Color.argb(115, 177, 108, 215); }
    /**
     * With alpha 255 this packs to the same int as Color.rgb(238, 244, 249), which is close to the
     * (239, 243, 247) surfaces but a distinct value.
     */
    @Override public final int codeBackground() { return Color.argb(255, 238, 244, 249); }
    @Override public final int bubbleColor() { return Color.rgb(223, 230, 239); }
    @Override public final int selectedBlueColor() { return Color.rgb(133, 175, 201); }
    @Override public final int borderColor() { return Color.rgb(177, 108, 215); }
    @Override public final int menuTextColor() { return Color.rgb(103, 140, 165); }
    @Override public final int borderStrongColor() { return Color.rgb(200, 210, 220); }
    @Override public final int idleIconColor() { return Color.rgb(161, 197, 211); }
    @Override public final int getHintTextColor() { return Color.rgb(133, 175, 201); }
    @Override public final int dialogColor() { return Color.argb(255, 239, 243, 247); }

    @Override public final int getBackgroundColor() { return Color.rgb(239, 243, 247); }
    /**
     * Same value as getBackgroundColor above, but written as a separate literal, so it will not
     * follow changes made there.
     */
    @Override public final int toolbarBgColor() { return Color.argb(255, 239, 243, 247); }
    @Override public final int successGreenColor() { return Color.rgb(98, 102, 109); }
    @Override public final int subtitleColor() { return Color.argb(255, 161, 197, 211); }
    @Override public final int hintColor() { return Color.rgb(87, 117, 144); }
    /**
     * mutedLineColor is disabledColor (167, 172, 176) at alpha 115, the same values as in the dark
     * palette.
     */
    @Override public final int mutedLineColor() { return Color.argb(115, 167, 172, 176); }
    @Override public final int dimmedTextColor() { return Color.rgb(103, 140, 165); }
    @Override public final int countTextColor() { return Color.rgb(133, 175, 201); }
    @Override public final int headlineColor() { return Color.rgb(133, 175, 201); }
    @Override public final int mutedAccentColor() { return Color.rgb(147, 195, 219); }
    @Override public final int bodyTextColor() { return Color.rgb(161, 197, 211); }
    @Override public final int disabledTextColor() { return Color.rgb(179, 208, 230); }
    @Override public final int scrollbarColor() { return Color.rgb(133, 175, 201); }
    @Override public final int buttonActiveColor() { return Color.rgb(103, 140, 165); }
    @Override public final int activeBlueColor() { return Color.rgb(133, 175, 201); }
    @Override public final int progressFillColor() { return Color.rgb(179, 208, 230); }
    @Override public final int getListBackgroundColor() { return backgroundColor(); }
    @Override public final int slateColor() { return Color.argb(255, 179, 208, 230); }
    /**
     * (196, 196, 196) is a neutral gray that no other accessor in this palette returns.
     */
    @Override public final int tertiaryTextColor() { return Color.argb(255, 196, 196, 196); }

    @Override public final int accentGrayColor() { return Color.rgb(95, 98, 102); }
    @Override public final int neutralGrayColor() { return Color.rgb(147, 195, 219); }
    @Override public final int textMutedColor() { return Color.argb(255, 161, 197, 211); }
    /**
     * darkTealColor and accentSoftColor return the same int here, while the dark palette gives
     * them different shades.
     */
    @Override public final int darkTealColor() { return Color.rgb(64, 119, 107); }
    @Override public final int accentSoftColor() { return Color.rgb(64, 119, 107); }
    @Override public final int getTitleColor() { return Color.rgb(133, 175, 201); }

    @Override public final int disabledColor() { return Color.rgb(167, 172, 176); }
    @Override public final int dimmedColor() { return Color.rgb(68, 79, 90); }
    @Override public final int warningTextColor() { return Color.rgb(182, 139, 4); }
    @Override public final int highlightBlueColor() { return Color.rgb(103, 140, 165); }
    /**
     * Alpha 255 makes this the same int as sheetColor and getTextColor, (54, 58, 66).
     */
    @Override public final int onGradientColor() { return Color.argb(255, 54, 58, 66); }
    /**
     * This repeats the ternary of canvasLineColor as separate code, so editing one does not change
     * the other.
     */
    @Override public final int shadowColor() {
        return DisplayUtils.isBrightMode() ? Color.rgb(103, 140, 165) : Color.rgb(98, 102, 109);
    }

    /**
     * linkColor and getDialogButtonColor share (0, 78, 152). hyperlinkColor uses the lighter (0,
     * 184, 219), and linkHoverColor uses the gray (70, 82, 91).
     */
    @Override public final int linkColor() { return Color.rgb(0, 78, 152); }
    @Override public final int linkHoverColor() { return Color.rgb(70, 82, 91); }
    @Override public final int hyperlinkColor() { return Color.rgb(0, 184, 219); }
    /**
     * Color.rgb(0, 0, 0) is opaque black, 0xFF000000, which differs from the plain int 0 that is
     * fully transparent black.
     */
    @Override public final int barIconColor() { return Color.rgb(0, 0, 0); }
    @Override public final int getDialogButtonColor() { return Color.rgb(0, 78, 152); }
    @Override public final int accentIndigoColor() { return Color.rgb(142, 186, 217); }
    @Override public final int progressBarColor() { return Color.rgb(103, 140, 165); }

    /**
     * This is warningTextColor (182, 139, 4) at alpha 115, about 45% opacity.
     */
    @Override public final int warningColor() { return Color.argb(115, 182, 139, 4); }
    @Override public final int getButtonColor() { return Color.argb(255, 179, 208, 230); }

    /**
     * markedBackground is markerTextColor (255, 126, 1) at alpha 115, about 45% opacity.
     */
    @Override public final int markedBackground() { return Color.argb(115, 255, 126, 1); }
    /**
     * greenTealColor is darkTealColor (64, 119, 107) at alpha 115.
     */
    @Override public final int greenTealColor() { return Color.argb(115, 64, 119, 107); }
    /**
     * noteBorderColor is noteTextColor (28, 31, 54) at alpha 115.
     */
    @Override public final int noteBorderColor() { return Color.argb(115, 28, 31, 54); }

    @Override public final int accentColor() { return Color.argb(255, 133, 175, 201); }
    @Override public final int modalBackgroundColor() { return Color.rgb(179, 208, 230); }
    /**
     * pressedColor repeats accentIndigoColor (142, 186, 217) as its own literal.
     */
    @Override public final int pressedColor() { return Color.rgb(142, 186, 217); }
    @Override public final int outlineColor() { return Color.rgb(179, 208, 230); }
    /**
     * This is the (54, 58, 66) of sheetColor and getTextColor at alpha 167, about 65% opacity.
     */
    @Override public final int rippleColor() { return Color.argb(167, 54, 58, 66); }
    @Override public final int toolbarBackgroundColor() { return Color.rgb(239, 243, 247); }
    @Override public final int focusColor() { return Color.rgb(133, 175, 201); }
    /**
     * blueBorderColor, ghostColor, outlineColor, modalBackgroundColor and brandColor all share
     * (179, 208, 230) with disabledTextColor.
     */
    @Override public final int blueBorderColor() { return Color.rgb(179, 208, 230); }
    @Override public final int ghostColor() { return Color.rgb(179, 208, 230); }

    @Override public final int dialogDividerColor() { return Color.argb(255, 73, 90, 110); }
    @Override public final int gridLineColor() { return Color.rgb(136, 155, 167); }
    @Override public final int inputBackgroundColor() { return Color.rgb(210, 221, 231); }
    @Override public final int placeholderIconColor() { return Color.rgb(133, 175, 201); }
    @Override public final int iconMutedColor() { return Color.rgb(161, 187, 207); }

    /**
     * scrimBaseColor is (133, 175, 201), the shade of placeholderIconColor and selectedBlueColor,
     * at alpha 167, about 65% opacity.
     */
    @Override public final int scrimBaseColor() { return Color.argb(167, 133, 175, 201); }
    @Override public final int elevatedColor() { return Color.rgb(210, 221, 231); }
    @Override public final int sheetColor() { return Color.rgb(54, 58, 66); }
    @Override public final int getTextColor() { return Color.rgb(54, 58, 66); }

    @Override public final int listItemColor() { return Color.rgb(210, 221, 231); }
    /**
     * (133, 181, 211) is close to the (133, 175, 201) used by many accessors but is a distinct
     * int, so it does not compare equal to them.
     */
    @Override public final int getProgressColor() { return Color.argb(255, 133, 181, 211); }

    /**
     * With alpha 255, checkmarkColor and popupTextColor pack to the (98, 102, 109) of
     * successGreenColor and the default branch of canvasLineColor.
     */
    @Override public final int checkmarkColor() { return Color.argb(255, 98, 102, 109); }
    @Override public final int popupTextColor() { return Color.argb(255, 98, 102, 109); }
    @Override public final int backgroundChipColor() { return Color.rgb(220, 234, 244); }
    @Override public final int infoHighlightColor() { return Color.argb(255, 179, 208, 230); }
    @Override public final int dividerColor() { return Color.rgb(223, 237, 255); }
    @Override public final int noteTextColor() { return Color.rgb(28, 31, 54); }
    @Override public final int getHeaderTextColor() { return Color.rgb(98, 102, 109); }
    @Override public final int labelTextColor() { return Color.rgb(98, 102, 109); }
    @Override public final int getIconColor() { return Color.rgb(98, 102, 109); }
    @Override public final int titleTextColor() { return Color.rgb(98, 102, 109); }
    @Override public final int quoteBackgroundColor() { return Color.rgb(210, 221, 231); }
    @Override public final int cursorColor() { return Color.rgb(239, 243, 247); }
    @Override public final int switchTrackColor() { return Color.rgb(210, 221, 231); }
    @Override public final int getSecondaryTextColor() { return Color.rgb(54, 58, 66); }
    @Override public final int infoBackgroundColor() { return Color.rgb(210, 221, 231); }
    @Override public final int separatorColor() { return Color.rgb(210, 221, 231); }
    @Override public final int headingColor() { return Color.rgb(133, 175, 201); }
    @Override public final int captionColor() { return Color.rgb(133, 175, 201); }
    @Override public final int markerTextColor() { return Color.rgb(255, 126, 1); }
    @Override public final int brandColor() { return Color.rgb(179, 208, 230); }
    /**
     * successColor and inactiveTabColor share (207, 219, 231).
     */
    @Override public final int successColor() { return Color.rgb(207, 219, 231); }
    /**
     * Unlike the dark palette, this accessor does not consult isBrightMode. It always returns
     * the opaque (239, 243, 247).
     */
    @Override public final int menuPopupColor() { return Color.argb(255, 239, 243, 247); }
    @Override public final int inactiveTabColor() { return Color.rgb(207, 219, 231); }
    @Override public final int infoBlueColor() { return Color.rgb(137, 178, 166); }
    /**
     * Alpha 153 is 60% opacity, applied to the (210, 221, 231) shared by cardColor and
     * switchTrackColor.
     */
    @Override public final int subtleBorderColor() { return Color.argb(153, 210, 221, 231); }
    @Override public final int noteColor() { return Color.rgb(210, 221, 231); }

    /**
     * Returns a generated R.mipmap id, an int fixed at build time.
     */
    @Override public final int themePreviewRes() { return R.mipmap.theme_ayu_light; }

    /**
     * Writes eight icon ids into fields inherited from ThemePalette. The dark palette writes
     * twelve, and this method does not touch the four export icon fields.
     */
    @Override
    public final void applyIcons() {
        // super.applyIcons runs first, so these assignments overwrite anything it sets in the same
        // fields. In the reverse order its values would remain.
        super.applyIcons();
        settingsLogoRes = R.mipmap.settings_logo_ayu_light;
        bulletIconRes = R.mipmap.bullet_ayu_light;
        bulletFoldedIconRes = R.mipmap.bullet_folded_ayu_light;
        dragBarIconRes = R.mipmap.drag_bar_ayu_light;
        // The AI send and mindmap insert ids come from R.drawable, while the ids above come from
        // R.mipmap.
        aiSendRes = R.drawable.kb_ai_send_ayu_light;
        aiSendDisableRes = R.drawable.kb_ai_send_disable_ayu_light;
        mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_ayu_light;
        mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_ayu_light;
    }
}
