/*
 * Maps an integer variant to one of three fixed dark color schemes, as a ThemePalette subclass.
 * Every overridden method except usesSubclassStyle() switches on the final variant field with case
 * 0, case 1 and a default arm, so any value other than 0 or 1 behaves as the third scheme. Colors
 * are packed ARGB ints built with android.graphics.Color. Most arms return literals, while some
 * delegate to backgroundColor(), titleTextColor() or cardSurfaceColor(). dialogColor(),
 * canvasLineColor() and shadowColor() read DisplayUtils.isBrightMode() on each call, so their
 * result can change for the same instance. applyIcons() runs the base version first in each arm
 * and then overwrites icon resource fields.
 */
package app.theme;

import android.graphics.Color;

import app.sync.DisplayUtils;

import pro.renbevio.android.R;

/**
 * Built-in dark theme presets: variant 0 is Dracula, 1 is Nord, anything else Solarized Dark.
 */
public final class ThemePreset extends ThemePalette {
    /**
     * Any int is accepted, and nothing rejects values outside 0 and 1. For example variant 2 or -1
     * reaches the default arm of every switch, giving the "solarized_dark" key and the third
     * scheme's colors. The field is final, so a preset never changes scheme after construction.
     */
    public final int variant;

    /**
     * Passes 0 to the ThemePalette constructor for every variant, so whatever that argument
     * controls is the same for all three presets. variant is assigned only after super(0) returns,
     * so an overridden method called from the superclass constructor would read the field's
     * default value 0 and answer as the first scheme.
     */
    public ThemePreset(int variant) {
        super(0);
        this.variant = variant;
    }

    /**
     * Returns a lower-case key with an underscore in place of the space: variant 2 gives
     * "solarized_dark" where themeName() gives "Solarized Dark". Keys and display names are
     * separate literals, and neither is derived from the other.
     */
    @Override
    public final String getName() {
        switch (this.variant) {
            case 0:
                return "dracula";
            case 1:
                return "nord";
            default:
                return "solarized_dark";
        }
    }

    /**
     * Display names line up case for case with getName(), and both fall back to Solarized Dark
     * for the same variants. Adding a case to one method but not the other yields a preset whose
     * key and name belong to different themes.
     */
    @Override
    public final String themeName() {
        switch (this.variant) {
            case 0:
                return "Dracula";
            case 1:
                return "Nord";
            default:
                return "Solarized Dark";
        }
    }

    /**
     * Each arm calls super.applyIcons() before its assignments, so fields the arm leaves alone
     * keep whatever the base method sets, and the assignments that follow take precedence over it.
     * Moving the super call after the assignments would let the base method overwrite them, if it
     * assigns the same fields. Only the Nord arm sets commentsIconRes, so the other two variants
     * keep the base value.
     */
    @Override
    public final void applyIcons() {
        switch (this.variant) {
            case 0:
                super.applyIcons();
                this.settingsLogoRes = R.mipmap.settings_logo_dracula;
                this.bulletIconRes = R.mipmap.bullet_dracula;
                this.bulletFoldedIconRes = R.mipmap.bullet_folded_dracula;
                this.dragBarIconRes = R.mipmap.drag_bar_dracula;
                this.exportPdfIconRes = R.mipmap.export_pdf_dracula;
                this.exportDocxIconRes = R.mipmap.export_docx_dracula;
                this.exportMarkdownIconRes = R.mipmap.export_markdown_dracula;
                this.exportRenbevioIconRes = R.mipmap.export_renbevio_dracula;
                // The send button has an enabled and a disabled drawable per theme. Both are
                // drawable resources rather than mipmaps, as are the two mindmap insert icons
                // below.
                this.aiSendRes = R.drawable.kb_ai_send_dracula;
                this.aiSendDisableRes = R.drawable.kb_ai_send_disable_dracula;
                this.mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_dracula;
                this.mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_dracula;
                return;
            case 1:
                super.applyIcons();
                this.settingsLogoRes = R.mipmap.settings_logo_nord;
                // commentsIconRes is set only in this arm. Without this line Nord would show the
                // base comments icon, as the other two schemes do.
                this.commentsIconRes = R.mipmap.comments_nord;
                this.bulletIconRes = R.mipmap.bullet_nord;
                this.bulletFoldedIconRes = R.mipmap.bullet_folded_nord;
                this.dragBarIconRes = R.mipmap.drag_bar_nord;
                this.exportPdfIconRes = R.mipmap.export_pdf_nord;
                this.exportDocxIconRes = R.mipmap.export_docx_nord;
                this.exportMarkdownIconRes = R.mipmap.export_markdown_nord;
                this.exportRenbevioIconRes = R.mipmap.export_renbevio_nord;
                this.aiSendRes = R.drawable.kb_ai_send_nord;
                this.aiSendDisableRes = R.drawable.kb_ai_send_disable_nord;
                this.mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_nord;
                this.mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_nord;
                return;
            default:
                super.applyIcons();
                this.settingsLogoRes = R.mipmap.settings_logo_solarized_dark;
                this.bulletIconRes = R.mipmap.bullet_solarized_dark;
                this.bulletFoldedIconRes = R.mipmap.bullet_folded_solarized_dark;
                this.dragBarIconRes = R.mipmap.darg_bar_solarized_dark;
                this.exportPdfIconRes = R.mipmap.export_pdf_solarized_dark;
                this.exportDocxIconRes = R.mipmap.export_docx_solarized_dark;
                this.exportMarkdownIconRes = R.mipmap.export_markdown_solarized_dark;
                this.exportRenbevioIconRes = R.mipmap.export_renbevio_solarized_dark;
                this.aiSendRes = R.drawable.kb_ai_send_solarized_dark;
                this.aiSendDisableRes = R.drawable.kb_ai_send_disable_solarized_dark;
                this.mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_solarized_dark;
                this.mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_solarized_dark;
                return;
        }
    }

    /**
     * Returns a mipmap resource id for the theme's preview picture, chosen by the same three-way
     * split as the name methods, so an unknown variant previews as the third scheme.
     */
    @Override
    public final int themePreviewRes() {
        switch (this.variant) {
            case 0:
                return R.mipmap.theme_dracula;
            case 1:
                return R.mipmap.theme_nord;
            default:
                return R.mipmap.theme_solarized_dark;
        }
    }

    /**
     * Color.rgb packs an opaque ARGB int, so (216, 216, 216) becomes 0xFFD8D8D8. For every variant
     * this equals getHeaderTextColor(), getIconColor(), menuTextColor() and sheetColor(). For
     * variant 0 it differs from titleTextColor(), which returns (208, 210, 213), though the Nord
     * and third-scheme values of the two match.
     */
    @Override
    public final int getTitleColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * For variants 0 and 1 this matches infoBlueColor(). The default arm differs, returning (172,
     * 203, 204) here against infoBlueColor()'s (63, 125, 168).
     */
    @Override
    public final int accentSoftColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(122, 167, 193);
            case 1:
                return Color.rgb(94, 128, 170);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * All three arms are opaque. Only the Nord triple is reused by warningColor(). Dracula and the
     * default arm there have their own (151, 134, 60) and (137, 113, 61).
     */
    @Override
    public final int warningTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(214, 191, 84);
            case 1:
                return Color.rgb(178, 141, 171);
            default:
                return Color.rgb(173, 151, 87);
        }
    }

    /**
     * Only the Nord arm carries transparency. The other two use Color.rgb, which fixes alpha at
     * 255.
     */
    @Override
    public final int noteBorderColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(162, 154, 42);
            case 1:
                // Color.argb takes alpha first. 115/255 is about 0.45 and the packed value is
                // 0x739B8C71, so the border blends with whatever is drawn beneath it.
                return Color.argb(115, 155, 140, 113);
            default:
                return Color.rgb(185, 167, 124);
        }
    }

    /**
     * Dracula's gray (157, 153, 153) and the default (37, 108, 140) are both opaque, and only Nord
     * adds alpha.
     */
    @Override
    public final int greenTealColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(157, 153, 153);
            case 1:
                // Nord is translucent here, with alpha 115 (about 45%), like noteBorderColor().
                return Color.argb(115, 235, 239, 245);
            default:
                return Color.rgb(37, 108, 140);
        }
    }

    /**
     * For variant 0 this, accentGrayColor() and getSecondaryTextColor() all give (223, 223, 216),
     * and for Nord all three call titleTextColor(). Only the default arm differs between them,
     * with (103, 183, 181), (178, 178, 144) and (137, 162, 204).
     */
    @Override
    public final int dimmedColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(223, 223, 216);
            case 1:
                // Nord delegates to titleTextColor(), so editing Nord's titleTextColor() also
                // changes dimmedColor(), accentGrayColor() and getSecondaryTextColor().
                return titleTextColor();
            default:
                return Color.rgb(103, 183, 181);
        }
    }

    /**
     * accentIndigoColor(), focusAccentColor(), brandColor() and idleIconColor() return identical
     * triples for every variant. Each is written as its own literal, so keeping them equal means
     * editing all five.
     */
    @Override
    public final int progressFillColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(87, 99, 117);
            case 1:
                return Color.rgb(84, 105, 130);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    /**
     * Dracula's (92, 66, 45) and the default (132, 41, 97) are opaque, and only Nord is tinted
     * with alpha.
     */
    @Override
    public final int markedBackground() {
        switch (this.variant) {
            case 0:
                return Color.rgb(92, 66, 45);
            case 1:
                // Nord is translucent here, with alpha 115 (about 45%). Its RGB part equals
                // markerTextColor() for Nord, (157, 183, 135).
                return Color.argb(115, 157, 183, 135);
            default:
                return Color.rgb(132, 41, 97);
        }
    }

    /**
     * Color.argb with alpha 255 yields the same int as Color.rgb with those channels. Variants 0
     * and 1 match neutralGrayColor(). The default (21, 91, 109) matches tertiaryTextColor() and
     * separatorColor(), while neutralGrayColor() gives (39, 116, 124).
     */
    @Override
    public final int textMutedColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 69, 75, 89);
            case 1:
                return Color.argb(255, 76, 87, 104);
            default:
                return Color.argb(255, 21, 91, 109);
        }
    }

    /**
     * Dracula's (71, 82, 99) is shared with subtitleColor() and menuPopupColor(). Nord's (67, 76,
     * 94) is also the Nord value of cursorColor(), elevatedColor() and getButtonColor().
     */
    @Override
    public final int slateColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 71, 82, 99);
            case 1:
                return Color.argb(255, 67, 76, 94);
            default:
                return Color.argb(255, 47, 105, 119);
        }
    }

    /**
     * For the default variant this gives (0, 43, 53), while inputColor(), getListBackgroundColor(),
     * mindmapPaperColor() and backgroundHex() use (0, 43, 54). backgroundTintColor(),
     * surfaceColor() and getPanelBackgroundColor() follow this method, so they get 53 too.
     */
    @Override
    public final int backgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 53);
        }
    }

    /**
     * The Dracula (208, 210, 213) and Nord (214, 220, 232) triples recur as literals in
     * highlightColor(), labelTextColor(), captionColor(), headingColor() and more. Only Nord's
     * dimmedColor(), accentGrayColor() and getSecondaryTextColor() call this method, so an edit
     * here reaches none of those literals.
     */
    @Override
    public final int titleTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * inactiveTabColor() returns this value for every variant.
     */
    @Override
    public final int cardSurfaceColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 54);
        }
    }

    /**
     * Every arm returns 0. As a packed ARGB int that has alpha 0 and equals Color.TRANSPARENT, so
     * the switch has no effect on the result.
     */
    @Override
    public final int transparentColor() {
        switch (this.variant) {
            case 0:
                return 0;
            case 1:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * All three arms make the same call, so the switch only picks which arm runs. Any edit to
     * backgroundColor() carries through here without a change in this method.
     */
    @Override
    public final int backgroundTintColor() {
        switch (this.variant) {
            case 0:
                return backgroundColor();
            case 1:
                return backgroundColor();
            default:
                return backgroundColor();
        }
    }

    /**
     * Dracula's value equals getButtonDisabledColor()'s (75, 86, 78). For Nord and the default arm
     * the two differ.
     */
    @Override
    public final int successColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(75, 86, 78);
            case 1:
                return Color.rgb(75, 103, 138);
            default:
                return Color.rgb(0, 74, 93);
        }
    }

    /**
     * This returns the same triple as getDialogButtonColor() for every variant. The two are
     * separate literals, so an edit to one must be repeated in the other to keep them equal.
     */
    @Override
    public final int pressedColor() {
        switch (this.variant) {
            case 0:
                // Dracula and the default arm share (61, 158, 164). Nord alone uses (68, 90, 121).
                return Color.rgb(61, 158, 164);
            case 1:
                return Color.rgb(68, 90, 121);
            default:
                return Color.rgb(61, 158, 164);
        }
    }

    /**
     * For every variant this equals backgroundChipColor(). For the default arm it is close to, but
     * not equal to, getBackgroundColor(): (8, 63, 77) against (8, 61, 73).
     */
    @Override
    public final int snackbarColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(46, 47, 49);
            case 1:
                return Color.rgb(59, 66, 82);
            default:
                return Color.rgb(8, 63, 77);
        }
    }

    /**
     * Variants 0 and 1 repeat titleTextColor()'s triples. The default returns (17, 180, 188), not
     * titleTextColor()'s (172, 203, 204).
     */
    @Override
    public final int highlightColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 180, 188);
        }
    }

    @Override
    public final int mutedLineColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(129, 129, 130);
            case 1:
                // For Nord this is disabledColor()'s triple (87, 100, 122) at alpha 115, about 45%
                // opacity. The other two variants return opaque colors equal to their
                // disabledColor().
                return Color.argb(115, 87, 100, 122);
            default:
                return Color.rgb(77, 92, 96);
        }
    }

    /**
     * The default (114, 165, 165) is also countTextColor()'s default. For variants 0 and 1,
     * countTextColor() gives the title triples instead.
     */
    @Override
    public final int dimmedTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(141, 155, 176);
            case 1:
                return Color.rgb(129, 161, 193);
            default:
                return Color.rgb(114, 165, 165);
        }
    }

    @Override
    public final int infoBlueColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(122, 167, 193);
            case 1:
                return Color.rgb(94, 128, 170);
            default:
                return Color.rgb(63, 125, 168);
        }
    }

    /**
     * Dracula and the default share (27, 124, 204). Nord's (94, 128, 170) is its infoBlueColor()
     * and accentSoftColor() value.
     */
    @Override
    public final int hyperlinkColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(27, 124, 204);
            case 1:
                return Color.rgb(94, 128, 170);
            default:
                return Color.rgb(27, 124, 204);
        }
    }

    /**
     * The default arm's (46, 149, 160) equals linkColor()'s default. Variants 0 and 1 use triples
     * that linkColor() does not return.
     */
    @Override
    public final int linkHoverColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(40, 145, 145);
            case 1:
                return Color.rgb(208, 135, 112);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    @Override
    public final int segmentColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(97, 76, 59);
            case 1:
                return Color.rgb(54, 77, 83);
            default:
                return Color.rgb(60, 61, 53);
        }
    }

    @Override
    public final int backgroundChipColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(46, 47, 49);
            case 1:
                return Color.rgb(59, 66, 82);
            default:
                return Color.rgb(8, 63, 77);
        }
    }

    /**
     * Dracula always returns (37, 40, 47). Nord and the default arm call
     * DisplayUtils.isBrightMode() each time, so a stored result goes stale when that mode changes.
     * With the mode off, each variant equals infoBackgroundColor(). For example, Nord gives (40,
     * 46, 56), which is also its codeBackground().
     */
    @Override
    public final int dialogColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 37, 40, 47);
            case 1:
                // A true result returns the bright-mode shade at once, and otherwise control
                // reaches the second return. Both paths return, so Nord never falls through into
                // the default arm.
                if (DisplayUtils.isBrightMode()) {
                    return Color.argb(255, 59, 66, 82);
                }
                return Color.argb(255, 40, 46, 56);
            default:
                if (DisplayUtils.isBrightMode()) {
                    return Color.argb(255, 10, 60, 74);
                }
                return Color.argb(255, 13, 75, 93);
        }
    }

    /**
     * Matches progressBarColor() for every variant: the gray (132, 137, 145) for 0 and 1, and (16,
     * 149, 160) for the default.
     */
    @Override
    public final int buttonActiveColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(16, 149, 160);
        }
    }

    /**
     * Variant 0 and the default return opaque white, 0xFFFFFFFF, which is -1 as a signed int. Nord
     * uses the dark (16, 52, 64) instead.
     */
    @Override
    public final int dividerColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(255, 255, 255);
            case 1:
                return Color.rgb(16, 52, 64);
            default:
                return Color.rgb(255, 255, 255);
        }
    }

    @Override
    public final int getDialogButtonColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(61, 158, 164);
            case 1:
                return Color.rgb(68, 90, 121);
            default:
                return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Nord's (59, 66, 82) is also its snackbarColor() and backgroundChipColor() value, while
     * Dracula and the default arm are not shared with those methods.
     */
    @Override
    public final int getButtonDisabledColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(75, 86, 78);
            case 1:
                return Color.rgb(59, 66, 82);
            default:
                return Color.rgb(3, 66, 109);
        }
    }

    @Override
    public final int accentGrayColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(223, 223, 216);
            case 1:
                // Nord delegates to titleTextColor(), as dimmedColor() does.
                return titleTextColor();
            default:
                return Color.rgb(178, 178, 144);
        }
    }

    /**
     * Nord and the default match progressFillColor(). Dracula's (98, 113, 135) does not match that
     * method's (87, 99, 117).
     */
    @Override
    public final int outlineColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(98, 113, 135);
            case 1:
                return Color.rgb(84, 105, 130);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    /**
     * Equal to linkColor() for every variant. accentColor() matches for 0 and 1 only, because its
     * default is (61, 158, 164) rather than (46, 149, 160).
     */
    @Override
    public final int getProgressColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 47, 102, 202);
            case 1:
                return Color.argb(255, 143, 188, 187);
            default:
                return Color.argb(255, 46, 149, 160);
        }
    }

    /**
     * For every variant this equals cardSurfaceColor(), inputColor(), getListBackgroundColor(),
     * mindmapPaperColor(), getSheetBackgroundColor() and getDialogBackgroundColor(). All of them
     * use the default (0, 43, 54), each as a separate literal.
     */
    @Override
    public final int quoteBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 54);
        }
    }

    /**
     * Returns the same three triples as captionColor(), headingColor(), highlightColor(),
     * highlightBlueColor() and selectedBlueColor().
     */
    @Override
    public final int labelTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 180, 188);
        }
    }

    @Override
    public final int getSecondaryTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(223, 223, 216);
            case 1:
                // Nord delegates to titleTextColor(), as dimmedColor() does.
                return titleTextColor();
            default:
                return Color.rgb(137, 162, 204);
        }
    }

    @Override
    public final int warningColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(151, 134, 60);
            case 1:
                // For Nord this is warningTextColor()'s triple (178, 141, 171) at alpha 115, about
                // 45% opacity.
                return Color.argb(115, 178, 141, 171);
            default:
                return Color.rgb(137, 113, 61);
        }
    }

    /**
     * Variants 0 and 1 use neutral grays, with 230 and 210 on all channels. The default reuses the
     * title triple (172, 203, 204).
     */
    @Override
    public final int scrollbarColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(230, 230, 230);
            case 1:
                return Color.rgb(210, 210, 210);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * The default (39, 116, 124) is the default of progressFillColor() and the methods that match
     * it. Variants 0 and 1 match textMutedColor().
     */
    @Override
    public final int neutralGrayColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(69, 75, 89);
            case 1:
                return Color.rgb(76, 87, 104);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    /**
     * Nord returns Dracula's (208, 210, 213) here rather than its own title triple (214, 220,
     * 232), so the first two arms give the same color.
     */
    @Override
    public final int focusColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(208, 210, 213);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    /**
     * Same values as blueBorderColor() and borderStrongColor() for every variant, each written
     * separately.
     */
    @Override
    public final int disabledIconColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(78, 88, 108);
            case 1:
                return Color.rgb(68, 90, 121);
            default:
                return Color.rgb(17, 86, 105);
        }
    }

    /**
     * Dracula returns -1, whose two's-complement bits are 0xFFFFFFFF, which is opaque white and
     * the same int as the default arm's Color.argb(255, 255, 255, 255). Nord returns its
     * backgroundColor() triple (46, 52, 64) as a literal.
     */
    @Override
    public final int popupTextColor() {
        switch (this.variant) {
            case 0:
                return -1;
            case 1:
                return Color.argb(255, 46, 52, 64);
            default:
                return Color.argb(255, 255, 255, 255);
        }
    }

    @Override
    public final int getTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 230);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    @Override
    public final int headlineColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    /**
     * Variants 0 and 1 match backgroundColor(). The default is (6, 35, 40) rather than (0, 43,
     * 53).
     */
    @Override
    public final int toolbarBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(6, 35, 40);
        }
    }

    @Override
    public final int inputColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 54);
        }
    }

    @Override
    public final int menuTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * Variant 0 repeats (223, 223, 216) from dimmedColor(). Nord's (235, 239, 245) is the opaque
     * form of greenTealColor()'s translucent Nord value.
     */
    @Override
    public final int darkTealColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(223, 223, 216);
            case 1:
                return Color.rgb(235, 239, 245);
            default:
                return Color.rgb(66, 151, 188);
        }
    }

    @Override
    public final int getListBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 54);
        }
    }

    /**
     * cursorColor(), elevatedColor() and getButtonColor() return the same triples for every
     * variant.
     */
    @Override
    public final int cursorColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(8, 61, 73);
        }
    }

    /**
     * Written as literals rather than a call, yet equal to backgroundColor() for every variant,
     * including the default (0, 43, 53). An edit to one is not picked up by the other.
     */
    @Override
    public final int cardBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 53);
        }
    }

    @Override
    public final int linkColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(47, 102, 202);
            case 1:
                return Color.rgb(143, 188, 187);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    /**
     * Each arm is an opaque color that no other method in this class returns, so an edit here
     * affects only this role.
     */
    @Override
    public final int mintBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(65, 60, 62);
            case 1:
                return Color.rgb(77, 97, 116);
            default:
                return Color.rgb(48, 64, 89);
        }
    }

    /**
     * Dracula's (71, 82, 99) equals slateColor(). The default (17, 86, 105) equals
     * borderStrongColor() and noteColor().
     */
    @Override
    public final int subtitleColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(71, 82, 99);
            case 1:
                return Color.rgb(72, 96, 124);
            default:
                return Color.rgb(17, 86, 105);
        }
    }

    @Override
    public final int getHintTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 180, 168);
        }
    }

    /**
     * Nord and the default match blueBorderColor(). Dracula's (69, 75, 89) matches
     * neutralGrayColor() instead.
     */
    @Override
    public final int iconMutedColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(69, 75, 89);
            case 1:
                return Color.rgb(68, 90, 121);
            default:
                return Color.rgb(17, 86, 105);
        }
    }

    @Override
    public final int blueBorderColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(78, 88, 108);
            case 1:
                return Color.rgb(68, 90, 121);
            default:
                return Color.rgb(17, 86, 105);
        }
    }

    /**
     * Dracula's (203, 121, 50) and the default (175, 52, 117) are unrelated to
     * markedBackground()'s triples. Only Nord shares its triple with that method.
     */
    @Override
    public final int markerTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(203, 121, 50);
            case 1:
                return Color.rgb(157, 183, 135);
            default:
                return Color.rgb(175, 52, 117);
        }
    }

    /**
     * Alpha 255 makes each result opaque. The default (8, 63, 77) equals snackbarColor()'s
     * default, not cursorColor()'s (8, 61, 73).
     */
    @Override
    public final int dialogDividerColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 62, 67, 79);
            case 1:
                return Color.argb(255, 67, 76, 94);
            default:
                return Color.argb(255, 8, 63, 77);
        }
    }

    @Override
    public final int overlayColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(58, 82, 76);
            case 1:
                return Color.rgb(99, 90, 72);
            default:
                return Color.rgb(129, 126, 67);
        }
    }

    /**
     * Nord's (84, 105, 130) matches progressFillColor(), the default (13, 75, 93) matches
     * codeBackground(), and Dracula's (62, 67, 79) matches cursorColor().
     */
    @Override
    public final int buttonBorderColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(84, 105, 130);
            default:
                return Color.rgb(13, 75, 93);
        }
    }

    @Override
    public final int accentIndigoColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(87, 99, 117);
            case 1:
                return Color.rgb(84, 105, 130);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    @Override
    public final int getButtonTextColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 208, 210, 213);
            case 1:
                return Color.argb(255, 255, 255, 255);
            default:
                return Color.argb(255, 172, 203, 204);
        }
    }

    /**
     * Unlike getButtonTextColor(), Nord keeps its title triple (214, 220, 232) here. The Dracula
     * and default arms equal getButtonTextColor().
     */
    @Override
    public final int onGradientColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 208, 210, 213);
            case 1:
                return Color.argb(255, 214, 220, 232);
            default:
                return Color.argb(255, 172, 203, 204);
        }
    }

    /**
     * These are the same three values as getTextColor(). For Nord both use (214, 220, 230), which
     * is two units of blue away from titleTextColor()'s (214, 220, 232).
     */
    @Override
    public final int menuBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 230);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * Alpha 153 is exactly 60% of 255. The RGB parts are Dracula's cursorColor() triple and the
     * default's borderStrongColor() triple. Nord's (84, 95, 114) appears nowhere else in the
     * class.
     */
    @Override
    public final int subtleBorderColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(153, 62, 67, 79);
            case 1:
                return Color.argb(153, 84, 95, 114);
            default:
                return Color.argb(153, 17, 86, 105);
        }
    }

    @Override
    public final int noteTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(253, 238, 39);
            case 1:
                return Color.rgb(189, 174, 137);
            default:
                return Color.rgb(224, 220, 184);
        }
    }

    @Override
    public final int mindmapPaperColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 54);
        }
    }

    /**
     * The ternary calls DisplayUtils.isBrightMode() on each invocation. With the mode off, the
     * result equals placeholderIconColor() for every variant. With it on, Dracula gives its title
     * triple (208, 210, 213) and Nord gives (143, 158, 178), which no other non-brightness method
     * returns.
     */
    @Override
    public final int canvasLineColor() {
        switch (this.variant) {
            case 0:
                return DisplayUtils.isBrightMode() ? Color.rgb(208, 210, 213) : Color.rgb(132, 137, 145);
            case 1:
                return DisplayUtils.isBrightMode() ? Color.rgb(143, 158, 178) : Color.rgb(132, 137, 145);
            default:
                return DisplayUtils.isBrightMode() ? Color.rgb(17, 182, 188) : Color.rgb(46, 149, 160);
        }
    }

    /**
     * Equal to modalBackgroundColor(), bodyTextColor(), hintColor() and activeBlueColor() for
     * every variant. Dracula and Nord share the gray (132, 137, 145).
     */
    @Override
    public final int placeholderIconColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    @Override
    public final int getSheetBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 54);
        }
    }

    /**
     * Dracula and Nord equal getProgressColor() and linkColor(). The default matches
     * pressedColor()'s (61, 158, 164) instead.
     */
    @Override
    public final int accentColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 47, 102, 202);
            case 1:
                return Color.argb(255, 143, 188, 187);
            default:
                return Color.argb(255, 61, 158, 164);
        }
    }

    /**
     * These are the same values and the same per-call brightness check as canvasLineColor(), for
     * every variant and both modes. The two are not linked, so an edit to one is not reflected in
     * the other.
     */
    @Override
    public final int shadowColor() {
        switch (this.variant) {
            case 0:
                return DisplayUtils.isBrightMode() ? Color.rgb(208, 210, 213) : Color.rgb(132, 137, 145);
            case 1:
                return DisplayUtils.isBrightMode() ? Color.rgb(143, 158, 178) : Color.rgb(132, 137, 145);
            default:
                return DisplayUtils.isBrightMode() ? Color.rgb(17, 182, 188) : Color.rgb(46, 149, 160);
        }
    }

    @Override
    public final int modalBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    /**
     * Same triples as cardColor() and subtleSurfaceColor() for every variant.
     */
    @Override
    public final int inputTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(13, 75, 93);
        }
    }

    @Override
    public final int listItemColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(85, 92, 109);
            case 1:
                return Color.rgb(92, 104, 125);
            default:
                return Color.rgb(20, 103, 116);
        }
    }

    @Override
    public final int getDialogBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(35, 36, 37);
            case 1:
                return Color.rgb(46, 52, 64);
            default:
                return Color.rgb(0, 43, 54);
        }
    }

    /**
     * Dracula and Nord match cursorColor(). The default (17, 86, 105) matches borderStrongColor().
     */
    @Override
    public final int noteColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(17, 86, 105);
        }
    }

    @Override
    public final int bodyTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    /**
     * Nord and the default match dialogColor() when bright mode is off. Dracula's (47, 50, 57)
     * differs from dialogColor()'s (37, 40, 47).
     */
    @Override
    public final int codeBackground() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 47, 50, 57);
            case 1:
                return Color.argb(255, 40, 46, 56);
            default:
                return Color.argb(255, 13, 75, 93);
        }
    }

    @Override
    public final int borderStrongColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(78, 88, 108);
            case 1:
                return Color.rgb(68, 90, 121);
            default:
                return Color.rgb(17, 86, 105);
        }
    }

    /**
     * Alpha 167 of 255 is about 65% opacity. For every variant the RGB part equals bodyTextColor()
     * and hintColor().
     */
    @Override
    public final int scrimBaseColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(167, 132, 137, 145);
            case 1:
                return Color.argb(167, 132, 137, 145);
            default:
                return Color.argb(167, 46, 149, 160);
        }
    }

    /**
     * Alpha 167, about 65% opacity, is applied over getIconColor()'s triple for each variant. A
     * change to a label color is not carried over here.
     */
    @Override
    public final int rippleColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(167, 216, 216, 216);
            case 1:
                return Color.argb(167, 214, 220, 232);
            default:
                return Color.argb(167, 172, 203, 204);
        }
    }

    @Override
    public final int idleIconColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(87, 99, 117);
            case 1:
                return Color.rgb(84, 105, 130);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    /**
     * These are hex forms of background triples. #232425 is (35, 36, 37) and #2E3440 is (46, 52,
     * 64), the same as backgroundColor() for variants 0 and 1. #002B36 is (0, 43, 54), which
     * matches inputColor(), mindmapPaperColor() and cardSurfaceColor(), whereas backgroundColor()
     * for that variant returns (0, 43, 53). Nothing derives this string from the int colors, so any
     * edit to a background triple has to be copied here by hand.
     */
    @Override
    public final String backgroundHex() {
        switch (this.variant) {
            case 0:
                return "#232425";
            case 1:
                return "#2E3440";
            default:
                return "#002B36";
        }
    }

    /**
     * Returns true for every variant without reading the field, the one override here with no
     * switch.
     */
    @Override
    public final boolean usesSubclassStyle() {
        return true;
    }

    @Override
    public final int panelColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(80, 65, 89);
            case 1:
                // For Nord this is borderColor()'s triple (128, 160, 192) at alpha 115, about 45%
                // opacity.
                return Color.argb(115, 128, 160, 192);
            default:
                return Color.rgb(54, 96, 74);
        }
    }

    /**
     * Not the same as backgroundColor(): for Dracula this gives (46, 47, 49) against (35, 36, 37).
     * Variants 0 and 1 match snackbarColor(), and the default (8, 61, 73) matches cursorColor().
     */
    @Override
    public final int getBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(46, 47, 49);
            case 1:
                return Color.rgb(59, 66, 82);
            default:
                return Color.rgb(8, 61, 73);
        }
    }

    /**
     * Nord's (128, 160, 192) is reused with alpha 115 by panelColor(). The other two arms are
     * opaque and are not reused there.
     */
    @Override
    public final int borderColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(167, 130, 187);
            case 1:
                return Color.rgb(128, 160, 192);
            default:
                return Color.rgb(78, 145, 109);
        }
    }

    /**
     * This has the same three values as getButtonTextColor(), written as separate literals. Only
     * Nord returns pure white here.
     */
    @Override
    public final int checkmarkColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 208, 210, 213);
            case 1:
                return Color.argb(255, 255, 255, 255);
            default:
                return Color.argb(255, 172, 203, 204);
        }
    }

    @Override
    public final int infoBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(37, 40, 47);
            case 1:
                return Color.rgb(40, 46, 56);
            default:
                return Color.rgb(13, 75, 93);
        }
    }

    @Override
    public final int menuPopupColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 71, 82, 99);
            case 1:
                return Color.argb(255, 67, 76, 94);
            default:
                return Color.argb(255, 21, 92, 109);
        }
    }

    @Override
    public final int disabledColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(129, 129, 130);
            case 1:
                return Color.rgb(87, 100, 122);
            default:
                return Color.rgb(77, 92, 96);
        }
    }

    @Override
    public final int tertiaryTextColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 62, 67, 79);
            case 1:
                return Color.argb(255, 67, 76, 94);
            default:
                return Color.argb(255, 21, 91, 109);
        }
    }

    /**
     * Variants 0 and 1 match progressFillColor(). The default returns (46, 149, 160), the
     * linkColor() default.
     */
    @Override
    public final int infoHighlightColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 87, 99, 117);
            case 1:
                return Color.argb(255, 84, 105, 130);
            default:
                return Color.argb(255, 46, 149, 160);
        }
    }

    @Override
    public final int getHeaderTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * Dracula matches blueBorderColor()'s (78, 88, 108), Nord matches cursorColor(), and the
     * default matches snackbarColor().
     */
    @Override
    public final int ghostColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(78, 88, 108);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(8, 63, 77);
        }
    }

    @Override
    public final int gridLineColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(106, 109, 112);
            case 1:
                return Color.rgb(105, 113, 127);
            default:
                return Color.rgb(89, 124, 133);
        }
    }

    @Override
    public final int separatorColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(69, 75, 89);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(21, 91, 109);
        }
    }

    /**
     * These are much lighter than the surface colors. For example, Nord's (201, 205, 214) compares
     * with its background (46, 52, 64).
     */
    @Override
    public final int inputBackgroundColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(142, 142, 134);
            case 1:
                return Color.rgb(201, 205, 214);
            default:
                return Color.rgb(78, 111, 150);
        }
    }

    @Override
    public final int captionColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 180, 188);
        }
    }

    @Override
    public final int elevatedColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(8, 61, 73);
        }
    }

    /**
     * Always equals backgroundColor(), the same for each variant, as backgroundTintColor() does.
     */
    @Override
    public final int surfaceColor() {
        switch (this.variant) {
            case 0:
                return backgroundColor();
            case 1:
                return backgroundColor();
            default:
                return backgroundColor();
        }
    }

    @Override
    public final int getButtonColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(8, 61, 73);
        }
    }

    @Override
    public final int disabledTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(172, 203, 204);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    @Override
    public final int sheetColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    @Override
    public final int hintColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    @Override
    public final int activeBlueColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(46, 149, 160);
        }
    }

    /**
     * Dracula and the default match progressFillColor(). Nord uses cursorColor()'s (67, 76, 94)
     * rather than (84, 105, 130).
     */
    @Override
    public final int bubbleColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(87, 99, 117);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    /**
     * Variants 0 and 1 match titleTextColor(). The default (17, 182, 188) is canvasLineColor()'s
     * bright-mode default, not labelTextColor()'s (17, 180, 188).
     */
    @Override
    public final int barIconColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 182, 188);
        }
    }

    @Override
    public final int subtleSurfaceColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(13, 75, 93);
        }
    }

    /**
     * The default equals labelTextColor()'s default. The Dracula and Nord triples appear only
     * here.
     */
    @Override
    public final int successGreenColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(158, 166, 178);
            case 1:
                return Color.rgb(123, 138, 158);
            default:
                return Color.rgb(17, 180, 188);
        }
    }

    /**
     * Variants 0 and 1 are the shared gray (132, 137, 145). Unlike placeholderIconColor(), the
     * default here is the title triple (172, 203, 204).
     */
    @Override
    public final int mutedAccentColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    /**
     * Nord uses cursorColor()'s (67, 76, 94) and the default uses progressFillColor()'s (39, 116,
     * 124). Dracula's (118, 133, 155) is unique to this method.
     */
    @Override
    public final int switchTrackColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(118, 133, 155);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    /**
     * Always equals cardSurfaceColor(). For the default variant that is (0, 43, 54), not
     * backgroundColor()'s (0, 43, 53).
     */
    @Override
    public final int inactiveTabColor() {
        switch (this.variant) {
            case 0:
                return cardSurfaceColor();
            case 1:
                return cardSurfaceColor();
            default:
                return cardSurfaceColor();
        }
    }

    @Override
    public final int highlightBlueColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 180, 188);
        }
    }

    @Override
    public final int progressBarColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(132, 137, 145);
            case 1:
                return Color.rgb(132, 137, 145);
            default:
                return Color.rgb(16, 149, 160);
        }
    }

    @Override
    public final int cardColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(62, 67, 79);
            case 1:
                return Color.rgb(67, 76, 94);
            default:
                return Color.rgb(13, 75, 93);
        }
    }

    @Override
    public final int selectedBlueColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 180, 188);
        }
    }

    @Override
    public final int getIconColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(216, 216, 216);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(172, 203, 204);
        }
    }

    @Override
    public final int headingColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(17, 180, 188);
        }
    }

    @Override
    public final int countTextColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(208, 210, 213);
            case 1:
                return Color.rgb(214, 220, 232);
            default:
                return Color.rgb(114, 165, 165);
        }
    }

    @Override
    public final int focusAccentColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(87, 99, 117);
            case 1:
                return Color.rgb(84, 105, 130);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    @Override
    public final int brandColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(87, 99, 117);
            case 1:
                return Color.rgb(84, 105, 130);
            default:
                return Color.rgb(39, 116, 124);
        }
    }

    /**
     * Always equals backgroundColor(), the same for each variant, as backgroundTintColor() does.
     */
    @Override
    public final int getPanelBackgroundColor() {
        switch (this.variant) {
            case 0:
                return backgroundColor();
            case 1:
                return backgroundColor();
            default:
                return backgroundColor();
        }
    }

    /**
     * Alpha 255 makes each result opaque. This differs from toolbarBackgroundColor(), which
     * returns backgroundColor()'s values for variants 0 and 1.
     */
    @Override
    public final int toolbarBgColor() {
        switch (this.variant) {
            case 0:
                return Color.argb(255, 46, 47, 48);
            case 1:
                return Color.argb(255, 59, 65, 78);
            default:
                return Color.argb(255, 0, 54, 67);
        }
    }

    /**
     * Each arm returns a triple used by no other method here, so edits to it affect only this
     * role.
     */
    @Override
    public final int tagColor() {
        switch (this.variant) {
            case 0:
                return Color.rgb(142, 142, 143);
            case 1:
                return Color.rgb(129, 163, 191);
            default:
                return Color.rgb(64, 127, 126);
        }
    }
}
