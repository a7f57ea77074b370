/*
 * Builds a registry of ten named theme palettes and answers color and theme-name queries. The
 * constructor creates the palettes and registers each by key in themesByName and in allThemes, in
 * one fixed order. It then splits them into lightThemes and darkThemes. Most color getters read
 * defaultTheme, the current palette. The constructor leaves defaultTheme null, so it must be
 * assigned before those getters run.
 */
package app.theme;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.sync.AccountManager;

public final class ThemeManager {

    /**
     * Stays null until getInstance first runs, then holds that object.
     */
    public static ThemeManager instance;

    /**
     * Starts empty; getThemeName overwrites it with "light" while the account is logged out.
     */
    public String themeName;
    public final ArrayList allThemes;
    public final ArrayList darkThemes;
    public ThemePalette defaultTheme;
    public final HashMap themesByName;
    public final ArrayList lightThemes;

    public int primaryColor, secondaryColor, backgroundColor, surfaceColor, textColor, secondaryTextColor, hintColor, dividerColor, iconColor, highlightColor, selectionColor, linkColor, errorColor, warningColor, successColor, headerColor, footerColor, borderColor, shadowColor, overlayColor, disabledColor;

    // Icon ids of the current palette. ReadingSettings copies them from defaultTheme whenever the
    // theme switches.
    public int settingsLogoRes;
    public int commentsIconRes;
    public int bulletIconRes;
    public int bulletFoldedIconRes;
    public int dragBarIconRes;
    public int exportPdfIconRes;
    public int exportDocxIconRes;
    public int exportMarkdownIconRes;
    public int exportRenbevioIconRes;
    public int aiPrivacyLogoRes;
    public int aiSendRes;
    public int aiSendDisableRes;
    public int aiUnfoldIconRes;
    public int aiEditIconRes;
    public int aiDiscardIconRes;
    public int aiCloseIconRes;
    public int mindmapButtonIconRes;
    public int mindmapInsertTopicRes;
    public int mindmapInsertSubtopicRes;
    public int mindmapAiDiscardIconRes;
    public int tableButtonIconRes;



    /**
     * Each palette is added to themeMap and allList back to back, so every key maps to an element
     * of allThemes and allThemes keeps insertion order. The final fields receive copies only once
     * the collections are fully built.
     */
    public ThemeManager() {
        this.themeName = "";
        HashMap themeMap = new HashMap();
        ArrayList allList = new ArrayList();
        ArrayList lightList = new ArrayList();
        ArrayList darkList = new ArrayList();
        ThemePalette light = new ThemePalette(1);
        ThemePalette dark = new ThemePalette(0);
        ThemeVariant solarizedLight = new ThemeVariant(1);
        ThemePreset solarizedDark = new ThemePreset(2);
        ThemeVariant summerRain = new ThemeVariant(2);
        ThemePreset dracula = new ThemePreset(0);
        AyuLightTheme ayuLight = new AyuLightTheme(1);
        AyuDarkTheme ayuDark = new AyuDarkTheme(0);
        ThemeVariant deepSea = new ThemeVariant(0);
        ThemePreset nord = new ThemePreset(1);
        themeMap.put("light", light);
        allList.add(light);
        themeMap.put("dark", dark);
        allList.add(dark);
        themeMap.put("solarized_light", solarizedLight);
        allList.add(solarizedLight);
        themeMap.put("solarized_dark", solarizedDark);
        allList.add(solarizedDark);
        themeMap.put("summer_rain", summerRain);
        allList.add(summerRain);
        themeMap.put("dracula", dracula);
        allList.add(dracula);
        themeMap.put("ayu_light", ayuLight);
        allList.add(ayuLight);
        themeMap.put("ayu_dark", ayuDark);
        allList.add(ayuDark);
        themeMap.put("deep_sea", deepSea);
        allList.add(deepSea);
        themeMap.put("nord", nord);
        allList.add(nord);
        // Separate themes into lightList and darkList based on dark mode status
        Iterator iterator = allList.iterator();
        // Each palette lands in exactly one list, chosen by isDarkTheme(), and keeps its
        // registration order there.
        while (iterator.hasNext()) {
            ThemePalette palette = (ThemePalette) iterator.next();
            if (palette.isDarkTheme()) {
                darkList.add(palette);
            } else {
                lightList.add(palette);
            }
        }
        this.themesByName = new HashMap(themeMap);
        this.allThemes = new ArrayList(allList);
        this.lightThemes = new ArrayList(lightList);
        this.darkThemes = new ArrayList(darkList);
    }

    /**
     * getClass() throws NullPointerException when defaultTheme is null, so even this constant
     * black needs a current palette. The gray, red and white getters use the same check.
     */
    public final int getBlackColor() {
        defaultTheme.getClass();
        return Color.rgb(0, 0, 0);
    }

    /**
     * Taken from the current palette's successColor().
     */
    public final int getBackgroundColor() {
        return defaultTheme.successColor();
    }

    /**
     * When logged out, this overwrites themeName with "light" and loses any stored name. When
     * logged in, it returns the last stored value, which is "" if none was set.
     */
    public final String getThemeName() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            // Default to "light" when not logged in
            this.themeName = "light";
        }
        return this.themeName;
    }

    /**
     * Answers from the palette's usesSubclassStyle(), not from the darkThemes split made with
     * isDarkTheme(). Unknown names and null entries give false.
     */
    public final boolean isDarkTheme(String name) {
        if (this.themesByName.containsKey(name)) {
            ThemePalette theme = (ThemePalette) this.themesByName.get(name);
            if (theme != null) {
                return theme.usesSubclassStyle();
            }
            return false;
        }
        return false;
    }

    /**
     * Null, empty or unregistered names fall back to the current palette. For example, "nord"
     * reads the nord palette's tertiaryTextColor(), while "" reads defaultTheme's.
     */
    public final int getThemeColor(String theme) {
        if (!TextUtils.isEmpty(theme) && this.themesByName.containsKey(theme)) {
            return ((ThemePalette) this.themesByName.get(theme)).tertiaryTextColor();
        }
        return this.defaultTheme.tertiaryTextColor();
    }

    public final int getGrayColor() {
        defaultTheme.getClass();
        return Color.rgb(121, 124, 126);
    }

    public final int getRedColor() {
        defaultTheme.getClass();
        return Color.rgb(255, 59, 48);
    }

    public final int getWhiteColor() {
        defaultTheme.getClass();
        return Color.rgb(255, 255, 255);
    }

    public final int getTextColor() {
        return defaultTheme.quoteBackgroundColor();
    }

    public final int getAccentColor() {
        return defaultTheme.mintBackgroundColor();
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

}
