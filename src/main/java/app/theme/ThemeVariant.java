/*
 * Supplies three light themes from one ThemePalette subclass. Every getter switches on the single
 * int variant fixed at construction: 0 and 1 pick their own values, and every other int, negative
 * ones included, falls to the default branch that doubles as Summer Rain. Most getters return
 * packed ARGB ints built with android.graphics.Color, a few return strings or resource ids, and
 * six send their default branch to the ThemePalette implementation. Only applyIcons changes state,
 * by writing inherited icon resource fields. canvasLineColor and shadowColor read DisplayUtils on
 * each call, so their result can change while the variant stays the same.
 */
package app.theme;

import android.graphics.Color;

import pro.renbevio.android.R;

import app.sync.DisplayUtils;

/**
 * Because the class is final, no subclass can override these getters. Calls from one getter to
 * another, such as dimmedColor, surfaceColor or backgroundColor, therefore always reach the
 * versions in this class, whether or not the called method is itself marked final.
 */
public final class ThemeVariant extends ThemePalette {

    /**
     * 0 = Deep Sea
     * 1 = Solarized Light
     * anything else = Summer Rain
     */
    public final int variant;

    /**
     * The argument is not checked, so any int is accepted. An out-of-range value such as 2 or -1
     * behaves exactly like Summer Rain in every getter, getName and themeName included.
     */
    public ThemeVariant(int variant) {
        // Passes the same 1 to ThemePalette for all three themes. Java runs this call before the
        // field assignment below, so any overridden getter reached from inside the ThemePalette
        // constructor would see variant as 0 and answer with Deep Sea values.
        super(1);
        this.variant = variant;
    }

    /**
     * Deep Sea is borderColor's 97, 126, 36 at alpha 115, about 45% opacity (115 / 255 ≈ 0.45), so
     * whatever is drawn beneath shows through. The other two themes are opaque and unrelated to
     * their borderColor.
     */
    @Override
    public final int panelColor() {
        switch (variant) {
            case 0:  return Color.argb(115, 97, 126, 36);
            case 1:  return Color.rgb(129, 133, 188);
            default: return Color.rgb(70, 157, 160);
        }
    }

    /**
     * The three values match dimmedColor's RGB exactly, spelled here with an explicit alpha of
     * 255. Color.argb(255, r, g, b) and Color.rgb(r, g, b) produce the same int, so the two forms
     * are interchangeable throughout this class.
     */
    @Override
    public final int checkmarkColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 73, 80, 81);
            case 1:  return Color.argb(255, 91, 85, 79);
            default: return Color.argb(255, 57, 71, 66);
        }
    }

    /**
     * The values differ from backgroundColor's in every theme; Deep Sea, for example, is 216, 216,
     * 216 here but 239, 240, 241 there. backgroundTintColor and mindmapPaperColor follow
     * backgroundColor, not this getter.
     */
    @Override
    public final int getBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(216, 216, 216);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(205, 230, 228);
        }
    }

    /**
     * Only Deep Sea's value reappears elsewhere, as the RGB of panelColor's translucent Deep Sea
     * result.
     */
    @Override
    public final int borderColor() {
        switch (variant) {
            case 0:  return Color.rgb(97, 126, 36);
            case 1:  return Color.rgb(95, 163, 157);
            default: return Color.rgb(91, 154, 186);
        }
    }

    /**
     * Deep Sea and Solarized Light match checkmarkColor and dimmedColor. Summer Rain uses 63, 71,
     * 79 instead of their 57, 71, 66.
     */
    @Override
    public final int popupTextColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 73, 80, 81);
            case 1:  return Color.argb(255, 91, 85, 79);
            default: return Color.argb(255, 63, 71, 79);
        }
    }

    /**
     * Returns the shared light surface trio 242, 242, 242 / 253, 246, 227 / 243, 250, 248.
     * getSheetBackgroundColor, surfaceColor, transparentColor, cardSurfaceColor,
     * getListBackgroundColor and overlayTintColor each spell out the same trio as literals, so
     * changing the trio means editing every one of them.
     */
    @Override
    public final int cardBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    /**
     * Summer Rain's 213, 241, 238 is also noteColor's Summer Rain value. The other two themes
     * share no value with noteColor.
     */
    @Override
    public final int quoteBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(215, 221, 229);
            case 1:  return Color.rgb(229, 229, 229);
            default: return Color.rgb(213, 241, 238);
        }
    }

    /**
     * Deep Sea and Solarized Light return the same grey 196, 196, 196, so only Summer Rain differs
     * here. Its 204, 222, 217 is also its cardColor, switchTrackColor and infoHighlightColor.
     */
    @Override
    public final int tertiaryTextColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 196, 196, 196);
            case 1:  return Color.argb(255, 196, 196, 196);
            default: return Color.argb(255, 204, 222, 217);
        }
    }

    /**
     * Returns the accent trio 35, 120, 225 / 165, 155, 106 / 61, 158, 164. Many getters repeat
     * this trio as literals, among them brandColor, getTitleColor, headingColor, scrollbarColor,
     * selectedBlueColor, highlightBlueColor and activeBlueColor.
     */
    @Override
    public final int accentIndigoColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * The first two themes call dimmedColor, giving 73, 80, 81 and 91, 85, 79. Summer Rain uses a
     * fixed 128, 118, 92 rather than its dimmedColor of 57, 71, 66, so changing dimmedColor
     * affects this getter for two themes only.
     */
    @Override
    public final int hintColor() {
        switch (variant) {
            case 0:  return dimmedColor();
            case 1:  return dimmedColor();
            default: return Color.rgb(128, 118, 92);
        }
    }

    /**
     * Deep Sea and Solarized Light match dialogColor and toolbarBgColor, and only the Summer Rain
     * branch differs from them.
     */
    @Override
    public final int menuPopupColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 242, 242, 242);
            case 1:  return Color.argb(255, 254, 251, 243);
            default: return Color.argb(255, 255, 255, 255);
        }
    }

    /**
     * Deep Sea uses plain white and Solarized Light a cream. Summer Rain and unknown variants take
     * ThemePalette's dividerColor, so a change there reaches this theme as well.
     */
    @Override
    public int dividerColor() {
        switch (variant) {
            case 0:  return Color.rgb(255, 255, 255);
            case 1:  return Color.rgb(249, 248, 234);
            default: return super.dividerColor();
        }
    }

    /**
     * Deep Sea is disabledColor's 160, 157, 156 at alpha 115, about 45% opacity. The other two
     * themes return disabledColor's values unchanged and opaque.
     */
    @Override
    public final int mutedLineColor() {
        switch (variant) {
            case 0:  return Color.argb(115, 160, 157, 156);
            case 1:  return Color.rgb(150, 161, 161);
            default: return Color.rgb(203, 199, 204);
        }
    }

    /**
     * Deep Sea's 200, 201, 206 is the grey shared by cardColor, captionColor, segmentColor and
     * several other Deep Sea getters. Solarized Light's 218, 211, 183 is likewise segmentColor's
     * value.
     */
    @Override
    public final int dialogDividerColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 200, 201, 206);
            case 1:  return Color.argb(255, 218, 211, 183);
            default: return Color.argb(255, 211, 233, 231);
        }
    }

    @Override
    public final int getSheetBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    @Override
    public final int disabledColor() {
        switch (variant) {
            case 0:  return Color.rgb(160, 157, 156);
            case 1:  return Color.rgb(150, 161, 161);
            default: return Color.rgb(203, 199, 204);
        }
    }

    /**
     * Same three values as bodyTextColor, written here with explicit alpha 255.
     */
    @Override
    public final int subtitleColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 200, 201, 206);
            case 1:  return Color.argb(255, 201, 196, 175);
            default: return Color.argb(255, 148, 175, 166);
        }
    }

    /**
     * Its values recur elsewhere with no call linking them. Deep Sea's appears in
     * modalBackgroundColor, and the Solarized Light and Summer Rain values appear in
     * mutedAccentColor.
     */
    @Override
    public final int menuBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(118, 169, 232);
            case 1:  return Color.rgb(192, 184, 153);
            default: return Color.rgb(108, 193, 188);
        }
    }

    /**
     * All three values equal backgroundColor's, including the Deep Sea 239, 240, 241 that sets
     * backgroundColor apart from the surface trio. They are literals, so they do not follow a
     * change to backgroundColor.
     */
    @Override
    public final int buttonBorderColor() {
        switch (variant) {
            case 0:  return Color.rgb(239, 240, 241);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    @Override
    public final int accentColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 35, 120, 225);
            case 1:  return Color.argb(255, 165, 155, 106);
            default: return Color.argb(255, 61, 158, 164);
        }
    }

    /**
     * Only Deep Sea has its own value. Solarized Light, Summer Rain and any unknown variant all
     * reach default and use ThemePalette's cursorColor.
     */
    @Override
    public int cursorColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            default: return super.cursorColor();
        }
    }

    @Override
    public final int listItemColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(209, 207, 195);
            default: return Color.rgb(188, 206, 201);
        }
    }

    /**
     * In all three themes this has the same RGB as accentIndigoColor and accentColor. Each
     * getter is written out separately.
     */
    @Override
    public final int getProgressColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 35, 120, 225);
            case 1:  return Color.argb(255, 165, 155, 106);
            default: return Color.argb(255, 61, 158, 164);
        }
    }

    /**
     * Solarized Light reads DisplayUtils.isBrightMode() on every call. It picks 165, 155,
     * 106 when that is true and 104, 96, 62 when it is false, so two calls can return different
     * colours if the setting changes in between. A caller that keeps the returned int does not see
     * later changes. The other two themes always return fixed values.
     */
    @Override
    public final int canvasLineColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return DisplayUtils.isBrightMode() ? Color.rgb(165, 155, 106) : Color.rgb(104, 96, 62);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Summer Rain returns its accent 61, 158, 164. The Deep Sea and Solarized Light values appear
     * in no other getter here.
     */
    @Override
    public final int linkColor() {
        switch (variant) {
            case 0:  return Color.rgb(31, 55, 106);
            case 1:  return Color.rgb(195, 47, 44);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * -1 is 0xFFFFFFFF in two's complement, which as a packed ARGB int is opaque white. All three
     * themes, and unknown variants, therefore return the same value.
     */
    @Override
    public final int getButtonTextColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 255, 255, 255);
            case 1:  return Color.argb(255, 255, 255, 255);
            default: return -1;
        }
    }

    /**
     * This repeats the same two-way choice and the same colour pair as canvasLineColor. The two
     * are written out separately, so changing the pair in one does not change the other.
     */
    @Override
    public final int shadowColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return DisplayUtils.isBrightMode() ? Color.rgb(165, 155, 106) : Color.rgb(104, 96, 62);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Summer Rain returns its accent 61, 158, 164. Deep Sea reuses menuBackgroundColor's 118, 169,
     * 232, and Solarized Light segmentColor's 218, 211, 183.
     */
    @Override
    public final int modalBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(118, 169, 232);
            case 1:  return Color.rgb(218, 211, 183);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Deep Sea returns the accent 35, 120, 225. Solarized Light and Summer Rain return the pale
     * 192, 184, 153 and 204, 222, 217, which neutralGrayColor and cardColor also return for those
     * themes.
     */
    @Override
    public final int infoHighlightColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 35, 120, 225);
            case 1:  return Color.argb(255, 192, 184, 153);
            default: return Color.argb(255, 204, 222, 217);
        }
    }

    @Override
    public final int surfaceColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    @Override
    public final int brandColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * An unknown variant reports the Summer Rain name, so the name cannot tell it apart from a
     * real Summer Rain instance. The same applies to getName and themePreviewRes.
     */
    @Override
    public final String themeName() {
        switch (variant) {
            case 0:  return "Deep Sea";
            case 1:  return "Solarized Light";
            default: return "Summer Rain";
        }
    }

    /**
     * Unlike the getters, this writes eight inherited resource-id fields, so those fields describe
     * this theme only after it has run. Each branch calls super.applyIcons() before its
     * assignments, so the theme's values replace anything the ThemePalette version puts in the
     * same fields. Moving the super call after the assignments would let it overwrite them.
     */
    @Override
    public final void applyIcons() {
        switch (variant) {
            case 0:
                super.applyIcons();
                settingsLogoRes = R.mipmap.settings_logo_deep_sea;
                bulletIconRes = R.mipmap.bullet_deep_sea;
                bulletFoldedIconRes = R.mipmap.bullet_folded_deep_sea;
                dragBarIconRes = R.mipmap.drag_bar_deep_sea;
                aiSendRes = R.drawable.kb_ai_send_deep_sea;
                aiSendDisableRes = R.drawable.kb_ai_send_disable_deep_sea;
                mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_deep_sea;
                mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_deep_sea;
                return;
            case 1:
                super.applyIcons();
                settingsLogoRes = R.mipmap.settings_logo_solarized_light;
                bulletIconRes = R.mipmap.bullet_solarized_light;
                bulletFoldedIconRes = R.mipmap.bullet_folded_solarized_light;
                dragBarIconRes = R.mipmap.drag_bar_solarized_light;
                aiSendRes = R.drawable.kb_ai_send_solarized_light;
                aiSendDisableRes = R.drawable.kb_ai_send_disable_solarized_light;
                mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_solarized_light;
                mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_soliarized_light;
                return;
            // Unknown variants get the Summer Rain icons here, matching the default branch of
            // every other method.
            default:
                super.applyIcons();
                settingsLogoRes = R.mipmap.settings_logo_summer_rain;
                bulletIconRes = R.mipmap.bullet_summer_rain;
                bulletFoldedIconRes = R.mipmap.bullet_folded_summer_rain;
                dragBarIconRes = R.mipmap.drag_bar_summer_rain;
                aiSendRes = R.drawable.kb_ai_send_summer_rain;
                aiSendDisableRes = R.drawable.kb_ai_send_disable_summer_rain;
                mindmapInsertTopicRes = R.drawable.wm_mindmap_inserttopic_summer_rain;
                mindmapInsertSubtopicRes = R.drawable.wm_mindmap_insertsubtopic_summer_rain;
                return;
        }
    }

    /**
     * Deep Sea's 193, 193, 193 and Summer Rain's 140, 184, 183 recur in neutralGrayColor and
     * countTextColor. Solarized Light's 201, 196, 175 matches bodyTextColor instead.
     */
    @Override
    public final int idleIconColor() {
        switch (variant) {
            case 0:  return Color.rgb(193, 193, 193);
            case 1:  return Color.rgb(201, 196, 175);
            default: return Color.rgb(140, 184, 183);
        }
    }

    /**
     * Every branch is fully opaque, because Color.rgb sets alpha to 255. The values are the shared
     * surface trio.
     */
    @Override
    public final int transparentColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    /**
     * Same three values as getTextColor, written as literals rather than a call, so the two drift
     * apart if only one is edited.
     */
    @Override
    public final int sheetColor() {
        switch (variant) {
            case 0:  return Color.rgb(54, 58, 66);
            case 1:  return Color.rgb(68, 62, 55);
            default: return Color.rgb(57, 71, 66);
        }
    }

    @Override
    public final int themePreviewRes() {
        switch (variant) {
            case 0:  return R.mipmap.theme_deep_sea;
            case 1:  return R.mipmap.theme_solarized_light;
            default: return R.mipmap.theme_summer_rain;
        }
    }

    /**
     * In Deep Sea this is warningTextColor's 253, 130, 63 at alpha 115. The other two themes are
     * opaque and do not match warningTextColor.
     */
    @Override
    public final int warningColor() {
        switch (variant) {
            case 0:  return Color.argb(115, 253, 130, 63);
            case 1:  return Color.rgb(162, 165, 197);
            default: return Color.rgb(227, 178, 124);
        }
    }

    @Override
    public final int getTitleColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int focusColor() {
        switch (variant) {
            case 0:  return Color.rgb(30, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int warningTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(253, 130, 63);
            case 1:  return Color.rgb(109, 115, 191);
            default: return Color.rgb(251, 133, 0);
        }
    }

    /**
     * snackbarColor, bubbleColor and subtleSurfaceColor return exactly these three values.
     * backgroundChipColor matches for Deep Sea and Solarized Light only, and uses 205, 230, 228
     * for Summer Rain.
     */
    @Override
    public final int separatorColor() {
        switch (variant) {
            case 0:  return Color.rgb(229, 230, 231);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(225, 239, 235);
        }
    }

    /**
     * All three branches return true, so the result does not depend on variant, and unknown
     * variants also report true.
     */
    @Override
    public final boolean usesSubclassStyle() {
        switch (variant) {
            case 0:  return true;
            case 1:  return true;
            default: return true;
        }
    }

    /**
     * elevatedColor repeats the Deep Sea and Solarized Light values, and switchTrackColor the
     * Solarized Light and Summer Rain ones.
     */
    @Override
    public final int cardColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(211, 206, 193);
            default: return Color.rgb(204, 222, 217);
        }
    }

    @Override
    public final int inputBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(216, 216, 216);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(205, 230, 228);
        }
    }

    /**
     * Solarized Light and Summer Rain share 247, 251, 255, a value no other getter here returns.
     * Deep Sea reuses backgroundColor's 239, 240, 241.
     */
    @Override
    public final int disabledIconColor() {
        switch (variant) {
            case 0:  return Color.rgb(239, 240, 241);
            case 1:  return Color.rgb(247, 251, 255);
            default: return Color.rgb(247, 251, 255);
        }
    }

    /**
     * Deep Sea's 2, 96, 167 also appears in accentSoftColor and hyperlinkColor. The other two
     * themes share 165, 211, 247 here.
     */
    @Override
    public final int blueBorderColor() {
        switch (variant) {
            case 0:  return Color.rgb(2, 96, 167);
            case 1:  return Color.rgb(165, 211, 247);
            default: return Color.rgb(165, 211, 247);
        }
    }

    /**
     * Solarized Light and Summer Rain return the same dark 49, 48, 49, so only Deep Sea differs,
     * using blueBorderColor's 2, 96, 167.
     */
    @Override
    public final int accentSoftColor() {
        switch (variant) {
            case 0:  return Color.rgb(2, 96, 167);
            case 1:  return Color.rgb(49, 48, 49);
            default: return Color.rgb(49, 48, 49);
        }
    }

    @Override
    public final int borderStrongColor() {
        switch (variant) {
            case 0:  return Color.rgb(180, 181, 185);
            case 1:  return Color.rgb(196, 190, 165);
            default: return Color.rgb(165, 202, 202);
        }
    }

    @Override
    public final int noteColor() {
        switch (variant) {
            case 0:  return Color.rgb(190, 227, 219);
            case 1:  return Color.rgb(250, 228, 138);
            default: return Color.rgb(213, 241, 238);
        }
    }

    @Override
    public final int switchTrackColor() {
        switch (variant) {
            case 0:  return Color.rgb(216, 216, 216);
            case 1:  return Color.rgb(211, 206, 193);
            default: return Color.rgb(204, 222, 217);
        }
    }

    /**
     * In Deep Sea this is noteTextColor's 78, 77, 77 at alpha 115. The other two themes are
     * opaque.
     */
    @Override
    public final int noteBorderColor() {
        switch (variant) {
            case 0:  return Color.argb(115, 78, 77, 77);
            case 1:  return Color.rgb(166, 166, 166);
            default: return Color.rgb(148, 140, 119);
        }
    }

    @Override
    public final int scrollbarColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int noteTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(78, 77, 77);
            case 1:  return Color.rgb(55, 74, 68);
            default: return Color.rgb(59, 54, 51);
        }
    }

    @Override
    public final int infoBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(134, 171, 214);
            case 1:  return Color.rgb(193, 221, 235);
            default: return Color.rgb(198, 226, 233);
        }
    }

    /**
     * Solarized Light uses 252, 246, 229, as getDialogBackgroundColor and getPanelBackgroundColor
     * do, rather than the 253, 246, 227 of the surface trio. The other two themes match the trio.
     */
    @Override
    public final int toolbarBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(252, 246, 229);
            default: return Color.rgb(243, 250, 248);
        }
    }

    /**
     * Summer Rain's 166, 166, 166 is also gridLineColor's Summer Rain value and noteBorderColor's
     * Solarized Light value.
     */
    @Override
    public final int outlineColor() {
        switch (variant) {
            case 0:  return Color.rgb(215, 215, 215);
            case 1:  return Color.rgb(153, 175, 181);
            default: return Color.rgb(166, 166, 166);
        }
    }

    /**
     * Solarized Light returns 104, 96, 62, the darker of the two colours canvasLineColor picks
     * when DisplayUtils.isBrightMode() is false. Here it is fixed and does not read that setting.
     */
    @Override
    public final int getButtonColor() {
        switch (variant) {
            case 0:  return Color.rgb(89, 117, 155);
            case 1:  return Color.rgb(104, 96, 62);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Only Solarized Light calls dimmedColor, giving 91, 85, 79; the other two themes use
     * literals.
     */
    @Override
    public final int linkHoverColor() {
        switch (variant) {
            case 0:  return Color.rgb(59, 61, 75);
            case 1:  return dimmedColor();
            default: return Color.rgb(2, 43, 58);
        }
    }

    @Override
    public final int neutralGrayColor() {
        switch (variant) {
            case 0:  return Color.rgb(193, 193, 193);
            case 1:  return Color.rgb(192, 184, 153);
            default: return Color.rgb(140, 184, 183);
        }
    }

    @Override
    public final int captionColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(211, 206, 193);
            default: return Color.rgb(188, 206, 201);
        }
    }

    @Override
    public final int getDialogButtonColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Every branch returns backgroundColor(), so this always follows backgroundColor
     * in every theme.
     */
    @Override
    public final int backgroundTintColor() {
        switch (variant) {
            case 0:  return backgroundColor();
            case 1:  return backgroundColor();
            default: return backgroundColor();
        }
    }

    /**
     * hintColor, linkHoverColor and successGreenColor call this getter for some themes.
     * checkmarkColor, getSecondaryTextColor, dimmedTextColor and mutedAccentColor repeat some of
     * its values as literals, so a change here reaches only the callers.
     */
    @Override
    public final int dimmedColor() {
        switch (variant) {
            case 0:  return Color.rgb(73, 80, 81);
            case 1:  return Color.rgb(91, 85, 79);
            default: return Color.rgb(57, 71, 66);
        }
    }

    @Override
    public final int snackbarColor() {
        switch (variant) {
            case 0:  return Color.rgb(229, 230, 231);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(225, 239, 235);
        }
    }

    /**
     * Deep Sea uses 137, 180, 233, which differs from its accent. Solarized Light and Summer Rain
     * return their accent colours unchanged.
     */
    @Override
    public final int pressedColor() {
        switch (variant) {
            case 0:  return Color.rgb(137, 180, 233);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Differs from linkColor in every theme; for Summer Rain, linkColor is the accent while this
     * returns 38, 64, 139.
     */
    @Override
    public final int hyperlinkColor() {
        switch (variant) {
            case 0:  return Color.rgb(2, 96, 167);
            case 1:  return Color.rgb(27, 124, 204);
            default: return Color.rgb(38, 64, 139);
        }
    }

    /**
     * iconMutedColor matches the Deep Sea and Summer Rain values. For Solarized Light this returns
     * the accent 165, 155, 106, but iconMutedColor returns 196, 190, 165.
     */
    @Override
    public final int placeholderIconColor() {
        switch (variant) {
            case 0:  return Color.rgb(162, 163, 167);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(141, 173, 172);
        }
    }

    /**
     * Summer Rain and unknown variants take ThemePalette's value; the other two themes repeat
     * cardColor's values as literals.
     */
    @Override
    public int elevatedColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(211, 206, 193);
            default: return super.elevatedColor();
        }
    }

    /**
     * Each string is the hex form of dialogColor for the same theme. For example, "#F3FAF8"
     * is 0xF3 = 243, 0xFA = 250 and 0xF8 = 248. Nothing ties the two getters together, so a colour
     * change must be made in both. For Summer Rain this does not match menuPopupColor,
     * which is plain white there.
     */
    @Override
    public final String backgroundHex() {
        switch (variant) {
            case 0:  return "#F2F2F2";
            case 1:  return "#FEFBF3";
            default: return "#F3FAF8";
        }
    }

    /**
     * Every branch is placeholderIconColor's RGB at alpha 167, about 65% opacity (167 / 255 ≈
     * 0.65).
     */
    @Override
    public final int scrimBaseColor() {
        switch (variant) {
            case 0:  return Color.argb(167, 162, 163, 167);
            case 1:  return Color.argb(167, 165, 155, 106);
            default: return Color.argb(167, 141, 173, 172);
        }
    }

    /**
     * The two explicit themes return dimmedColor's values as literals. Summer Rain takes
     * ThemePalette's value rather than its own dimmedColor of 57, 71, 66, so the three themes do
     * not follow one rule here.
     */
    @Override
    public int getSecondaryTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(73, 80, 81);
            case 1:  return Color.rgb(91, 85, 79);
            default: return super.getSecondaryTextColor();
        }
    }

    /**
     * getHeaderTextColor, segmentColor, progressFillColor and infoBlueColor return these same
     * three values, each as its own literals.
     */
    @Override
    public final int disabledTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(218, 211, 183);
            default: return Color.rgb(174, 213, 212);
        }
    }

    /**
     * sheetColor repeats these values and rippleColor adds alpha 167 to them. titleTextColor
     * agrees only for Deep Sea and Summer Rain, and onGradientColor only for Deep Sea and
     * Solarized Light.
     */
    @Override
    public final int getTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(54, 58, 66);
            case 1:  return Color.rgb(68, 62, 55);
            default: return Color.rgb(57, 71, 66);
        }
    }

    @Override
    public final int selectedBlueColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int getHintTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(193, 193, 193);
            case 1:  return Color.rgb(166, 155, 106);
            default: return Color.rgb(140, 184, 183);
        }
    }

    /**
     * Every branch is getTextColor's RGB at alpha 167, about 65% opacity.
     */
    @Override
    public final int rippleColor() {
        switch (variant) {
            case 0:  return Color.argb(167, 54, 58, 66);
            case 1:  return Color.argb(167, 68, 62, 55);
            default: return Color.argb(167, 57, 71, 66);
        }
    }

    @Override
    public final int bodyTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(201, 196, 175);
            default: return Color.rgb(148, 175, 166);
        }
    }

    @Override
    public final int headingColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int iconMutedColor() {
        switch (variant) {
            case 0:  return Color.rgb(162, 163, 167);
            case 1:  return Color.rgb(196, 190, 165);
            default: return Color.rgb(141, 173, 172);
        }
    }

    @Override
    public final int getHeaderTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(218, 211, 183);
            default: return Color.rgb(174, 213, 212);
        }
    }

    @Override
    public final int getDialogBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(252, 246, 229);
            default: return Color.rgb(243, 250, 248);
        }
    }

    /**
     * In all three themes this returns the same values as getBackgroundColor and
     * inputBackgroundColor, each written out separately.
     */
    @Override
    public final int inactiveTabColor() {
        switch (variant) {
            case 0:  return Color.rgb(216, 216, 216);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(205, 230, 228);
        }
    }

    @Override
    public final int highlightBlueColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int getPanelBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(252, 246, 229);
            default: return Color.rgb(243, 250, 248);
        }
    }

    @Override
    public final int cardSurfaceColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    /**
     * Each theme draws on a different family: Deep Sea uses dimmedColor's 73, 80, 81, Solarized
     * Light the fixed dark 104, 96, 62, and Summer Rain its accent 61, 158, 164.
     */
    @Override
    public final int getIconColor() {
        switch (variant) {
            case 0:  return Color.rgb(73, 80, 81);
            case 1:  return Color.rgb(104, 96, 62);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * toolbarBgColor returns the same three values, each written separately.
     */
    @Override
    public final int dialogColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 242, 242, 242);
            case 1:  return Color.argb(255, 254, 251, 243);
            default: return Color.argb(255, 243, 250, 248);
        }
    }

    @Override
    public final int backgroundChipColor() {
        switch (variant) {
            case 0:  return Color.rgb(229, 230, 231);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(205, 230, 228);
        }
    }

    /**
     * Deep Sea returns pure black 0, 0, 0, which no other getter here returns. Summer Rain repeats
     * getTextColor's 57, 71, 66.
     */
    @Override
    public final int barIconColor() {
        switch (variant) {
            case 0:  return Color.rgb(0, 0, 0);
            case 1:  return Color.rgb(71, 65, 59);
            default: return Color.rgb(57, 71, 66);
        }
    }

    @Override
    public final int titleTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(54, 58, 66);
            case 1:  return Color.rgb(62, 62, 55);
            default: return Color.rgb(57, 71, 66);
        }
    }

    @Override
    public final int segmentColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(218, 211, 183);
            default: return Color.rgb(174, 213, 212);
        }
    }

    /**
     * Deep Sea uses its own 242, 242, 242, while the other two themes follow surfaceColor. Deep
     * Sea's surfaceColor happens to be the same 242, 242, 242, but nothing ties the two, so a
     * change to surfaceColor leaves Deep Sea's bottom bar unchanged.
     */
    @Override
    public final int inputColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return surfaceColor();
            default: return surfaceColor();
        }
    }

    @Override
    public final int accentGrayColor() {
        switch (variant) {
            case 0:  return Color.rgb(95, 98, 102);
            case 1:  return Color.rgb(102, 99, 93);
            default: return Color.rgb(92, 102, 102);
        }
    }

    /**
     * Returns lower-case keys joined by underscores, not the display names that themeName gives
     * for the same variant.
     */
    @Override
    public final String getName() {
        switch (variant) {
            case 0:  return "deep_sea";
            case 1:  return "solarized_light";
            default: return "summer_rain";
        }
    }

    /**
     * Solarized Light uses 147, 141, 105 instead of the accent 165, 155, 106. buttonActiveColor,
     * dimmedTextColor, progressBarColor and menuTextColor give the same value for that theme.
     */
    @Override
    public final int highlightColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(147, 141, 105);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * menuTextColor matches the Solarized Light and Summer Rain values, 147, 141, 105 and 87, 132,
     * 134. For Deep Sea this returns dimmedColor's 73, 80, 81, while menuTextColor returns
     * getTextColor's 54, 58, 66.
     */
    @Override
    public final int dimmedTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(73, 80, 81);
            case 1:  return Color.rgb(147, 141, 105);
            default: return Color.rgb(87, 132, 134);
        }
    }

    /**
     * Summer Rain's 99, 166, 243 appears in no other getter here and differs from the teal 61,
     * 158, 164 that getProgressColor returns.
     */
    @Override
    public final int progressBarColor() {
        switch (variant) {
            case 0:  return Color.rgb(167, 167, 170);
            case 1:  return Color.rgb(147, 141, 105);
            default: return Color.rgb(99, 166, 243);
        }
    }

    @Override
    public final int bubbleColor() {
        switch (variant) {
            case 0:  return Color.rgb(229, 230, 231);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(225, 239, 235);
        }
    }

    @Override
    public final int buttonActiveColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(147, 141, 105);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * Deep Sea and Summer Rain return their accent, but Solarized Light returns the dark 104, 96,
     * 62 that getButtonColor and getIconColor also use.
     */
    @Override
    public final int labelTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(104, 96, 62);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int subtleSurfaceColor() {
        switch (variant) {
            case 0:  return Color.rgb(229, 230, 231);
            case 1:  return Color.rgb(237, 232, 215);
            default: return Color.rgb(225, 239, 235);
        }
    }

    @Override
    public final int progressFillColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(218, 211, 183);
            default: return Color.rgb(174, 213, 212);
        }
    }

    @Override
    public final int headlineColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    @Override
    public final int menuTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(54, 58, 66);
            case 1:  return Color.rgb(147, 141, 105);
            default: return Color.rgb(87, 132, 134);
        }
    }

    @Override
    public final int overlayTintColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    /**
     * backgroundTintColor and mindmapPaperColor call this method for every theme, so a change here
     * moves them too. buttonBorderColor holds the same numbers as separate literals and does not
     * follow.
     */
    @Override
    public final int backgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(239, 240, 241);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    @Override
    public final int activeBlueColor() {
        switch (variant) {
            case 0:  return Color.rgb(35, 120, 225);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(61, 158, 164);
        }
    }

    /**
     * In Deep Sea this is markerTextColor's 17, 120, 147 at alpha 115. The other two themes
     * return opaque colours that differ from their markerTextColor.
     */
    @Override
    public final int markedBackground() {
        switch (variant) {
            case 0:  return Color.argb(115, 17, 120, 147);
            case 1:  return Color.rgb(225, 154, 190);
            default: return Color.rgb(149, 167, 231);
        }
    }

    @Override
    public final int countTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(193, 193, 193);
            case 1:  return Color.rgb(165, 155, 106);
            default: return Color.rgb(140, 184, 183);
        }
    }

    @Override
    public final int markerTextColor() {
        switch (variant) {
            case 0:  return Color.rgb(17, 120, 147);
            case 1:  return Color.rgb(193, 70, 127);
            default: return Color.rgb(85, 112, 203);
        }
    }

    @Override
    public final int getListBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(242, 242, 242);
            case 1:  return Color.rgb(253, 246, 227);
            default: return Color.rgb(243, 250, 248);
        }
    }

    @Override
    public final int infoBlueColor() {
        switch (variant) {
            case 0:  return Color.rgb(200, 201, 206);
            case 1:  return Color.rgb(218, 211, 183);
            default: return Color.rgb(174, 213, 212);
        }
    }

    /**
     * successColor returns the same Deep Sea and Summer Rain values. Only Solarized Light differs,
     * with 162, 211, 206 here and 218, 235, 197 there.
     */
    @Override
    public final int mintBackgroundColor() {
        switch (variant) {
            case 0:  return Color.rgb(187, 209, 234);
            case 1:  return Color.rgb(162, 211, 206);
            default: return Color.rgb(182, 226, 211);
        }
    }

    /**
     * Deep Sea returns dimmedColor's 73, 80, 81. The other two themes return their
     * menuBackgroundColor values.
     */
    @Override
    public final int mutedAccentColor() {
        switch (variant) {
            case 0:  return Color.rgb(73, 80, 81);
            case 1:  return Color.rgb(192, 184, 153);
            default: return Color.rgb(108, 193, 188);
        }
    }

    /**
     * In Deep Sea this is darkTealColor's 19, 111, 99 at alpha 115. The other two themes are
     * opaque.
     */
    @Override
    public final int greenTealColor() {
        switch (variant) {
            case 0:  return Color.argb(115, 19, 111, 99);
            case 1:  return Color.rgb(124, 147, 144);
            default: return Color.rgb(102, 187, 173);
        }
    }

    /**
     * Every branch returns backgroundColor(), the same as backgroundTintColor.
     */
    @Override
    public final int mindmapPaperColor() {
        switch (variant) {
            case 0:  return backgroundColor();
            case 1:  return backgroundColor();
            default: return backgroundColor();
        }
    }

    /**
     * greenTealColor's Deep Sea value is this colour at alpha 115, written as literals. Summer
     * Rain here comes from ThemePalette, while greenTealColor's Summer Rain branch is a fixed 102,
     * 187, 173 that does not follow it.
     */
    @Override
    public int darkTealColor() {
        switch (variant) {
            case 0:  return Color.rgb(19, 111, 99);
            case 1:  return Color.rgb(76, 99, 96);
            default: return super.darkTealColor();
        }
    }

    @Override
    public final int toolbarBgColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 242, 242, 242);
            case 1:  return Color.argb(255, 254, 251, 243);
            default: return Color.argb(255, 243, 250, 248);
        }
    }

    @Override
    public final int codeBackground() {
        switch (variant) {
            case 0:  return Color.argb(255, 227, 227, 227);
            case 1:  return Color.argb(255, 248, 238, 212);
            default: return Color.argb(255, 223, 234, 232);
        }
    }

    @Override
    public final int successColor() {
        switch (variant) {
            case 0:  return Color.rgb(187, 209, 234);
            case 1:  return Color.rgb(218, 235, 197);
            default: return Color.rgb(182, 226, 211);
        }
    }

    @Override
    public final int textMutedColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 193, 193, 193);
            case 1:  return Color.argb(255, 201, 196, 175);
            default: return Color.argb(255, 148, 178, 166);
        }
    }

    @Override
    public final int gridLineColor() {
        switch (variant) {
            case 0:  return Color.rgb(137, 175, 166);
            case 1:  return Color.rgb(165, 178, 148);
            default: return Color.rgb(166, 166, 166);
        }
    }

    @Override
    public final int onGradientColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 54, 58, 66);
            case 1:  return Color.argb(255, 68, 62, 55);
            default: return Color.argb(255, 39, 67, 69);
        }
    }

    /**
     * Alpha 153 is 60% opacity (153 / 255 = 0.6). Deep Sea and Summer Rain use segmentColor's RGB
     * at that alpha.
     */
    @Override
    public final int subtleBorderColor() {
        switch (variant) {
            case 0:  return Color.argb(153, 200, 201, 206);
            case 1:  return Color.argb(153, 218, 221, 183);
            default: return Color.argb(153, 174, 213, 212);
        }
    }

    /**
     * Solarized Light calls dimmedColor, giving 91, 85, 79. Summer Rain and unknown variants take
     * ThemePalette's value.
     */
    @Override
    public int successGreenColor() {
        switch (variant) {
            case 0:  return Color.rgb(17, 128, 113);
            case 1:  return dimmedColor();
            default: return super.successGreenColor();
        }
    }

    @Override
    public final int slateColor() {
        switch (variant) {
            case 0:  return Color.argb(255, 200, 201, 201);
            case 1:  return Color.argb(255, 206, 193, 144);
            default: return Color.argb(255, 131, 196, 195);
        }
    }

    /**
     * Solarized Light and Summer Rain match disabledTextColor. Deep Sea uses 191, 191, 191 instead
     * of disabledTextColor's 200, 201, 206.
     */
    @Override
    public final int getButtonDisabledColor() {
        switch (variant) {
            case 0:  return Color.rgb(191, 191, 191);
            case 1:  return Color.rgb(218, 211, 183);
            default: return Color.rgb(174, 213, 212);
        }
    }
}
