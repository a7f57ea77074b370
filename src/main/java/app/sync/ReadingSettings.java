/*
 * Holds the app's reading, export and theme preferences as one lazily created shared object whose
 * public fields other code reads directly. Construction calls loadSettings, which reads every key
 * from SheetDatabase, clamps or replaces bad values, builds the font list from bundled assets plus
 * /system/fonts, loads the typefaces, and ends in loadThemeSettings and applyTheme. Each setter
 * updates its field, writes the same key back to SheetDatabase, and most then queue an
 * EventPostTask with their own code through TaskRunner on "main". Theme changes instead go through
 * applyTheme, which copies the chosen ThemePalette into ThemeManager.
 */
package app.sync;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextUtils;

import co.renbevio.android.wm_Application;

import androidx.constraintlayout.helper.widget.TargetActionRunnable;

import app.sheet.UiActionTask;
import app.theme.ThemeManager;
import app.theme.ThemePalette;
import app.ui.EventPostTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import pro.renbevio.android.R;

public final class ReadingSettings {
    /**
     * Filled by the first getInstance call; being public and non-final, it can also be assigned or
     * cleared from outside.
     */
    public static ReadingSettings instance;

    /**
     * Font file names offered for body text, rebuilt on each loadSettings: eight bundled asset
     * files first, then every entry listed in /system/fonts.
     */
    public final ArrayList fontNames = new ArrayList<>();

    /**
     * Maps a bundled regular font file to its italic file, only for the four bundled fonts that
     * ship one.
     */
    public final HashMap italicNames = new HashMap<>();

    /**
     * Runnable handed to MainHandler by applyTheme for the delayed refresh; it is built with this
     * object as its target.
     */
    public final TargetActionRunnable refreshTask = new TargetActionRunnable(24, this);

    /**
     * 当前正文字体
     */
    public String fontName;

    /**
     * 当前正文字体-常规
     */
    public Typeface regularTypeface;

    /**
     * 当前正文字体-加粗
     */
    public Typeface boldTypeface;

    /**
     * 当前正文字体-斜体
     */
    public Typeface italicTypeface;

    /**
     * 当前等宽字体
     */
    public Typeface monoTypeface;

    /**
     * 当前等宽字体
     */
    public Typeface monoTypefaceAlt;

    /**
     * 正文字号
     */
    public int bodySize;

    /**
     * 1级标题字号
     */
    public int heading1Size;

    /**
     * 2级标题字号
     */
    public int heading2Size;

    /**
     * 3级标题字号
     */
    public int heading3Size;

    /**
     * 表格字号
     */
    public int tableSize;

    /**
     * 行高（倍数 1.2-4.0）
     */
    public float lineHeight;

    /**
     * 自动缩进 0 ~ 15
     */
    public int autoIndent;

    /**
     * 是否显示引导界面
     */
    public boolean showIntro;

    /**
     * 是否显示收藏按钮
     */
    public boolean showFav;

    /**
     * 自定义页脚
     */
    public String customFooter;

    /**
     * 导出时忽略空行
     */
    public boolean exportIgnoreEmptyLine;

    /**
     * 是否显示键盘按钮
     */
    public boolean showKeyboardButton;

    /**
     * 阅读速度
     */
    public int readingSpeed;

    /**
     * 导出时头像选项，取值 0 或 2
     */
    public int avatarWhenExport;

    /**
     * 自动补全引号
     */
    public boolean completeQuotes;

    /**
     * large medium medium+ small
     */
    public String imageSize;

    /**
     * 添加图片类型 -1 0 1
     */
    public int addImageType;

    /**
     * 当前主题模式 0系统 1浅色 2深色
     */
    public int themeMode;

    /**
     * 浅色主题名称
     */
    public String lightTheme;


    /**
     * 深色主题名称
     */
    public String darkTheme;

    /**
     * muse_folder other_folder
     */
    public String launchFolder;

    /**
     * Loading happens inside the constructor, so creating the object already reads the database,
     * opens asset and system font files and applies the theme through ThemeManager.
     */
    public ReadingSettings() {
        loadSettings();
    }


    /**
     * The first call builds the instance and so triggers the full load; later calls return the
     * same object without reloading.
     */
    public static ReadingSettings getInstance() {
        if (instance == null) {
            instance = new ReadingSettings();
        }
        return instance;
    }

    /**
     * 友好显示字体名
     *
     * @param fileName 字体文件名
     * @return 友好显示字体名
     */
    public static String fontDisplayName(String fileName) {
        // Turns the bundled font file names into readable labels for the font picker; any other
        // name, such as a file found in /system/fonts, is returned unchanged.
        if ("LXGWWenKai-Regular.ttf".equals(fileName)) {
            return "霞鹜文楷";
        } else if ("Inter-Regular.ttf".equals(fileName)) {
            return "Inter";
        } else if ("SourceCodePro-Regular.ttf".equals(fileName)) {
            return "Source Code Pro";
        } else if ("Lora-Regular.ttf".equals(fileName)) {
            return "Lora";
        } else if ("Merriweather-Regular.ttf".equals(fileName)) {
            return "Merriweather";
        } else if ("Nunito-Regular.ttf".equals(fileName)) {
            return "Nunito";
        } else if ("OpenSans-Regular.ttf".equals(fileName)) {
            return "Open Sans";
        } else if ("Oxygen-Regular.ttf".equals(fileName)) {
            return "Oxygen";
        } else if ("Synonym-Regular.otf".equals(fileName)) {
            return "Synonym";
        } else {
            return fileName;
        }
    }

    /**
     * 是否处在系统深色模式
     *
     * @return true深色 false浅色
     */
    public static boolean isSystemDarkMode() {
        // UI_MODE_NIGHT_MASK keeps only the night bits of uiMode, so only UI_MODE_NIGHT_YES counts
        // as dark and an undefined night mode counts as light.
        return (wm_Application.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 设置主题模式
     *
     * @param mode 0系统 1浅色 2深色
     */
    public final void setThemeMode(final int mode) {
        // The raw argument is compared before it is mapped, so an out-of-range value such as 5
        // while in mode 0 still rewrites "system" and reapplies the theme.
        if (themeMode == mode) {
            return;
        }
        // Modes 1 and 2 are stored as "light" and "dark"; every other value is stored as "system"
        // and becomes mode 0, matching how loadThemeSettings reads the "theme" key.
        if (mode == 2) {
            SheetDatabase.getInstance().setInfo("dark", "theme");
            themeMode = 2;
        } else if (mode == 1) {
            SheetDatabase.getInstance().setInfo("light", "theme");
            themeMode = 1;
        } else {
            SheetDatabase.getInstance().setInfo("system", "theme");
            themeMode = 0;
        }
        // The theme is reapplied at once, so the new mode decides between darkTheme and lightTheme
        // without a reload.
        applyTheme(); // 设置主题
    }

    public final String getImageSize() {
        final String databaseKey = SheetDatabase.databaseKey;
        // Returns an empty string only while imageSize is still null; after loadSettings it always
        // holds one of large, medium, medium+ or small.
        return imageSize != null ? imageSize : "";
    }

    /**
     * 应用主题
     */
    public final void applyTheme() {
        // 判断是否处在深色模式
        final String themeName;
        // Mode 2 always uses darkTheme and mode 1 lightTheme; mode 0 follows the system night
        // setting on each call, so calling this after a configuration change picks the other
        // theme.
        if (themeMode == 2) {
            themeName = darkTheme;
        } else if (themeMode == 1) {
            themeName = lightTheme;
        } else {
            if (isSystemDarkMode()) {
                themeName = darkTheme;
            } else {
                themeName = lightTheme;
            }
        }
        // 设置当前主题
        final ThemeManager themeManager = ThemeManager.getInstance();
        final HashMap themesByName = themeManager.themesByName;
        // Switches only when the target differs from ThemeManager's current themeName and exists
        // in themesByName, so a repeat call with the same theme leaves the manager and its icon
        // fields untouched.
        if (!themeManager.themeName.equals(themeName) && themesByName.containsKey(themeName)) {
            themeManager.themeName = themeName;
            themeManager.defaultTheme = ((ThemePalette) themesByName.get(themeName));
            // The palette lookup is queued as a UiActionTask on "main" with the manager, while the
            // icon resource ids below are copied right away so the manager's own fields match the
            // chosen palette.
            TaskRunner.execute("main", new UiActionTask(9, themeManager));
            final ThemePalette defaultTheme = themeManager.defaultTheme;
            themeManager.settingsLogoRes = defaultTheme.settingsLogoRes;
            themeManager.commentsIconRes = defaultTheme.commentsIconRes;
            themeManager.bulletIconRes = defaultTheme.bulletIconRes;
            themeManager.bulletFoldedIconRes = defaultTheme.bulletFoldedIconRes;

            themeManager.dragBarIconRes = defaultTheme.dragBarIconRes;
            themeManager.exportPdfIconRes = defaultTheme.exportPdfIconRes;
            themeManager.exportDocxIconRes = defaultTheme.exportDocxIconRes;
            themeManager.exportMarkdownIconRes = defaultTheme.exportMarkdownIconRes;
            themeManager.exportRenbevioIconRes = defaultTheme.exportRenbevioIconRes;

            themeManager.aiPrivacyLogoRes = defaultTheme.aiPrivacyLogoRes;
            themeManager.aiSendRes = defaultTheme.aiSendRes;
            themeManager.aiSendDisableRes = defaultTheme.aiSendDisableRes;
            themeManager.aiUnfoldIconRes = defaultTheme.aiUnfoldIconRes;
            themeManager.aiEditIconRes = defaultTheme.aiEditIconRes;
            themeManager.aiDiscardIconRes = defaultTheme.aiDiscardIconRes;
            themeManager.aiCloseIconRes = defaultTheme.aiCloseIconRes;

            themeManager.mindmapButtonIconRes = defaultTheme.mindmapButtonIconRes;
            themeManager.mindmapInsertTopicRes = defaultTheme.mindmapInsertTopicRes;
            themeManager.mindmapInsertSubtopicRes = defaultTheme.mindmapInsertSubtopicRes;
            themeManager.mindmapAiDiscardIconRes = defaultTheme.mindmapAiDiscardIconRes;

            themeManager.tableButtonIconRes = defaultTheme.tableButtonIconRes;
        }
        // 未订阅用户使用了深色主题时，1分钟后执行刷新任务
        final ThemeManager themeManager2 = ThemeManager.getInstance();
        // The check uses the two configured theme names, not the one just applied, so it runs even
        // in light mode when the configured dark theme is dark.
        if ((themeManager2.isDarkTheme(lightTheme)
                || themeManager2.isDarkTheme(darkTheme))
                && !AccountManager.getInstance().isSubscribed()) {
            // cancel comes before postDelayed so that each applyTheme call starts the 60 000 ms
            // delay again from that moment.
            MainHandler.cancel(refreshTask);
            MainHandler.postDelayed(refreshTask, 1000 * 60L);
        }
    }

    /**
     * 恢复设置
     */
    public final void loadSettings() {
        // An empty value means the footer was never set, so the resource default is used; a single
        // tab is the marker that setCustomFooter writes for a footer the user cleared on purpose,
        // and it is read back as an empty string.
        customFooter = SheetDatabase.getInstance().getInfo("custom_footer");
        if (TextUtils.isEmpty(customFooter)) {
            customFooter = wm_Application.getResourceString(R.string.renbevio_footer);
        } else if (customFooter.equals("\t")) {
            customFooter = "";
        }
        // Only a stored "0" turns blank-line skipping off, so the option defaults to on.
        if ("0".equals(SheetDatabase.getInstance().getInfo("export_ignore_empty_line"))) {
            exportIgnoreEmptyLine = false;
        } else {
            exportIgnoreEmptyLine = true;
        }
        // 字体列表
        fontNames.clear();

        // Both collections are cleared first, so calling loadSettings again rebuilds them instead
        // of appending the bundled names a second time.
        italicNames.clear();

        fontNames.add("Lora-Regular.ttf");
        italicNames.put("Lora-Regular.ttf", "Lora-Italic.ttf");
        fontNames.add("Synonym-Regular.otf");
        fontNames.add("OpenSans-Regular.ttf");
        italicNames.put("OpenSans-Regular.ttf", "OpenSans-Italic.ttf");
        fontNames.add("Nunito-Regular.ttf");
        italicNames.put("Nunito-Regular.ttf", "Nunito-Italic.ttf");
        fontNames.add("Merriweather-Regular.ttf");
        italicNames.put("Merriweather-Regular.ttf", "Merriweather-Italic.ttf");
        fontNames.add("Oxygen-Regular.ttf");
        fontNames.add("Inter-Regular.ttf");
        fontNames.add("SourceCodePro-Regular.ttf");

        // 系统字体
        final File[] files = new File("/system/fonts/").listFiles();
        // listFiles returns null when the directory can't be listed (a host without
        // /system/fonts); then only the bundled fonts are offered.
        for (final File file : files == null ? new File[0] : files) {
            // Only the file name is kept; setFontName and loadSettings later rebuild the full path
            // by prefixing /system/fonts/.
            fontNames.add(file.getName());
        }
        // 正文字体
        boolean flag = false; // 正文字体是否恢复默认
        fontName = SheetDatabase.getInstance().getInfo("def_fontname2");
        // When def_fontname2 is empty, the older def_fontname value is read into fontName. Only
        // when that value is the Inter file does it switch to the Lora file and set flag, which
        // forces every size and the line height below back to defaults. Any other old value goes
        // on to the check below unchanged.
        if (TextUtils.isEmpty(fontName) && "Inter-Regular.ttf".equals(fontName = SheetDatabase.getInstance().getInfo("def_fontname"))) {
            fontName = "Lora-Regular.ttf";
            flag = true; // 恢复默认
        }
        // A name is accepted only if it is in fontNames; anything else, for example a system font
        // that is no longer installed, falls back to Lora in memory without rewriting the stored
        // key.
        if (!TextUtils.isEmpty(fontName) && fontNames.contains(fontName)) {
            if (fontName.equals("LXGWWenKai-Regular.ttf")) {

            }
            // The bundled fonts are opened from the APK assets by their file name; the monospace
            // file is opened the same way in its own branch.
            if (fontName.equals("Lora-Regular.ttf") || fontName.equals("Synonym-Regular.otf") || fontName.equals("Merriweather-Regular.ttf") || fontName.equals("Nunito-Regular.ttf") || fontName.equals("OpenSans-Regular.ttf") || fontName.equals("Oxygen-Regular.ttf") || fontName.equals("Inter-Regular.ttf")) {
                regularTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), fontName);
            } else if (fontName.equals("SourceCodePro-Regular.ttf")) {
                regularTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), fontName);
            } else if (fontNames.contains(fontName)) {
                // Any other accepted name came from the /system/fonts listing, so it is loaded by
                // absolute path.
                regularTypeface = Typeface.createFromFile("/system/fonts/" + fontName);
            } else {
                regularTypeface = Typeface.DEFAULT;
            }
        } else {
            fontName = "Lora-Regular.ttf";
            regularTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), fontName);
        }
        // Must run after fontName is settled, because loadTypefaces picks the bold and italic
        // files from it.
        loadTypefaces();
        // 等宽字体
        this.monoTypefaceAlt = Typeface.createFromAsset(wm_Application.instance.getAssets(), "SourceCodePro-Regular.ttf");
        // Both monospace fields point to one Typeface object loaded from the bundled monospace
        // file.
        this.monoTypeface = this.monoTypefaceAlt;
        // 正文字号
        int bodySize;
        try {
            // A missing or non-numeric value throws and becomes 0, which the check below treats as
            // unset.
            bodySize = Integer.parseInt(SheetDatabase.getInstance().getInfo("def_fontsize"));
        } catch (final Exception ignored) {
            bodySize = 0;
        }
        this.bodySize = bodySize;
        // Example: a stored "0" or text like "abc" gives 18, "12" gives 14, "40" gives 30 and "22"
        // stays 22. When flag is set, 18 is used whatever was stored.
        if (flag || this.bodySize == 0) { // 恢复默认
            this.bodySize = 18;
        } else if (this.bodySize < 14) { // 14 ~ 30
            this.bodySize = 14;
        } else if (this.bodySize > 30) {
            this.bodySize = 30;
        }
        // 1级标题字号
        int heading1Size;
        try {
            heading1Size = Integer.parseInt(SheetDatabase.getInstance().getInfo("def_fontsize_heading1"));
        } catch (final Exception ignored2) {
            heading1Size = 0;
        }
        this.heading1Size = heading1Size;
        // Same rule as the body size, with default 20 for level-1 headings; levels 2 and 3 and the
        // table size below use defaults 19, 18 and 18 with the same 14 to 30 range.
        if (flag || this.heading1Size == 0) { // 恢复默认
            this.heading1Size = 20;
        } else if (this.heading1Size < 14) { // 14 ~ 30
            this.heading1Size = 14;
        } else if (this.heading1Size > 30) {
            this.heading1Size = 30;
        }
        // 2级标题字号
        int heading2Size;
        try {
            heading2Size = Integer.parseInt(SheetDatabase.getInstance().getInfo("def_fontsize_heading2"));
        } catch (final Exception ignored3) {
            heading2Size = 0;
        }
        this.heading2Size = heading2Size;
        if (flag || this.heading2Size == 0) { // 恢复默认
            this.heading2Size = 19;
        } else if (this.heading2Size < 14) { // 14 ~ 30
            this.heading2Size = 14;
        } else if (this.heading2Size > 30) {
            this.heading2Size = 30;
        }
        // 3级标题字号
        int heading3Size;
        try {
            heading3Size = Integer.parseInt(SheetDatabase.getInstance().getInfo("def_fontsize_heading3"));
        } catch (final Exception ignored3) {
            heading3Size = 0;
        }
        this.heading3Size = heading3Size;
        if (flag || this.heading3Size == 0) { // 恢复默认
            this.heading3Size = 18;
        } else if (this.heading3Size < 14) { // 14 ~ 30
            this.heading3Size = 14;
        } else if (this.heading3Size > 30) {
            this.heading3Size = 30;
        }
        // 表格字号
        int tableSize;
        try {
            tableSize = Integer.parseInt(SheetDatabase.getInstance().getInfo("def_fontsize_table"));
        } catch (final Exception ignored4) {
            tableSize = 0;
        }
        this.tableSize = tableSize;
        if (flag || this.tableSize == 0) { // 恢复默认
            this.tableSize = 18;
        } else if (this.tableSize < 14) { // 14 ~ 30
            this.tableSize = 14;
        } else if (this.tableSize > 30) {
            this.tableSize = 30;
        }
        // 行高
        int lineHeightMultiple;
        try {
            lineHeightMultiple = Integer.parseInt(SheetDatabase.getInstance().getInfo("def_lineheight"));
        } catch (final Exception ignored5) {
            lineHeightMultiple = 0;
        }
        // 设置行高默认倍数 1.4
        final float lineHeight = lineHeightMultiple / 10.0f;
        this.lineHeight = lineHeight;
        if (flag || lineHeight < 1.0) { // 恢复默认
            this.lineHeight = 1.4f;
        } else if (this.lineHeight < 1.2f) { // 1.2 ~ 4.0
            this.lineHeight = 1.2f;
        } else if (this.lineHeight > 4.0f) {
            this.lineHeight = 4.0f;
        }
        // 自动缩进
        int autoIndent;
        try {
            autoIndent = Integer.parseInt(SheetDatabase.getInstance().getInfo("def_autoindent"));
        } catch (final Exception ignored6) {
            autoIndent = 0;
        }
        this.autoIndent = autoIndent;
        // Indent has no separate default: 0, text and any negative value all end at 0, and values
        // above 15 are capped, so stored "20" gives 15. flag does not affect it.
        if (this.autoIndent < 0) { // 0 ~ 15
            this.autoIndent = 0;
        } else if (this.autoIndent > 15) {
            this.autoIndent = 15;
        }
        // 阅读速度
        int readingSpeed;
        try {
            readingSpeed = Integer.parseInt(SheetDatabase.getInstance().getInfo("reading_speed"));
        } catch (final Exception ignored7) {
            readingSpeed = 0;
        }
        this.readingSpeed = readingSpeed;
        // 0, also reached for missing or non-numeric text, means unset and gives 284; for example
        // "5" or "-3" becomes 10 and "2000" becomes 1000.
        if (readingSpeed == 0) {
            this.readingSpeed = 284;
        } else if (readingSpeed < 10) { // 10 ~ 1000
            this.readingSpeed = 10;
        } else if (this.readingSpeed > 1000) {
            this.readingSpeed = 1000;
        }
        // 是否显示引导界面
        if (SheetDatabase.getInstance().getInfo("show_intro").equals("0")) {
            this.showIntro = false;
        } else {
            this.showIntro = true;
        }
        // 是否显示收藏按钮
        if (SheetDatabase.getInstance().getInfo("show_fav").equals("0")) {
            this.showFav = false;
        } else {
            this.showFav = true;
        }
        // 是否显示键盘按钮
        if (SheetDatabase.getInstance().getInfo("show_keyboardbtn").equals("0")) {
            this.showKeyboardButton = false;
        } else {
            this.showKeyboardButton = true;
        }
        // 是否自动补全引号
        if (SheetDatabase.getInstance().getInfo("complete_quotes").equals("0")) {
            this.completeQuotes = false;
        } else {
            this.completeQuotes = true;
        }
        // 导出时头像选项，取值 0 或 2
        try {
            avatarWhenExport = Integer.parseInt(SheetDatabase.getInstance().getInfo("show_avatar_when_export"));
        } catch (final Exception ignored8) {
            avatarWhenExport = 0;
        }
        // Only 0 and 2 are valid here, so a stored "1" or any other number is reset to 0.
        if (avatarWhenExport != 0 && avatarWhenExport != 2) {
            avatarWhenExport = 0;
        }
        // 图片大小
        imageSize = SheetDatabase.getInstance().getInfo("show_image_size");
        // Any value other than large, medium or medium+, including a missing one, becomes small,
        // so imageSize is never null after loading.
        if (!"large".equals(imageSize) && !"medium".equals(imageSize) && !"medium+".equals(imageSize)) {
            imageSize = "small";
        }

        // 添加图片类型
        try {
            addImageType = Integer.parseInt(SheetDatabase.getInstance().getInfo("add_image_type"));
        } catch (Exception ignored9) {
            addImageType = 0;
        }
        // -1 and 0 are kept and every other number becomes 1; text that does not parse gives 0 in
        // the catch above.
        if (addImageType != -1 && addImageType != 0) {
            addImageType = 1;
        }
        // 启动位置
        this.launchFolder = SheetDatabase.getInstance().getInfo("launch_folder");
        // Only the two known folder names are kept; any other stored value becomes other_folder.
        if (!"muse_folder".equals(this.launchFolder) && !"other_folder".equals(this.launchFolder)) {
            this.launchFolder = "other_folder";
        }
        // 恢复主题模式
        loadThemeSettings();
    }

    /**
     * 重置主题模式
     */
    public final void resetTheme() {
        // Fields are set and all three theme keys are written before applyTheme, so the reapplied
        // theme and a later loadThemeSettings see the same defaults.
        themeMode = 0; // 0系统 1浅色 2深色
        darkTheme = "dark";
        lightTheme = "light";
        SheetDatabase.getInstance().setInfo("system", "theme");
        SheetDatabase.getInstance().setInfo("dark", "dark_theme");
        SheetDatabase.getInstance().setInfo("light", "light_theme");
        applyTheme(); // 设置主题
    }

    /**
     * 恢复主题模式
     */
    public final void loadThemeSettings() {
        // 恢复主题模式
        final String theme = SheetDatabase.getInstance().getInfo("theme");
        // The mapping is the reverse of setThemeMode: "light" gives 1, "dark" gives 2, and any
        // other value, including a missing key, gives 0.
        if ("light".equals(theme)) {
            themeMode = 1; // 0系统 1浅色 2深色
        } else if ("dark".equals(theme)) {
            themeMode = 2;
        } else {
            themeMode = 0;
        }
        // 恢复浅色主题名
        lightTheme = SheetDatabase.getInstance().getInfo("light_theme");
        final ThemeManager themeManager = ThemeManager.getInstance();
        // A stored name counts only if ThemeManager.themesByName contains it; otherwise the
        // built-in "light" name is used. The dark name below falls back to "dark" the same way.
        if (!themeManager.themesByName.containsKey(lightTheme)) {
            lightTheme = "light";
        }
        // 恢复深色主题名
        darkTheme = SheetDatabase.getInstance().getInfo("dark_theme");
        final ThemeManager themeManager2 = ThemeManager.getInstance();
        if (!themeManager2.themesByName.containsKey(darkTheme)) {
            darkTheme = "dark";
        }
        // Applying here means every path through loadSettings ends with ThemeManager set to the
        // theme chosen by the loaded mode.
        applyTheme(); // 设置主题
    }

    public final void setAddImageType(int addImageType) {
        // The raw argument is compared before it is normalized, so passing 5 while the value is
        // already 1 still rewrites the key and posts the event.
        if (this.addImageType == addImageType) {
            return;
        }
        this.addImageType = addImageType;
        // Uses the same rule as loadSettings: only -1 and 0 are kept, and every other value is
        // stored as 1.
        if (addImageType != -1 && addImageType != 0) {
            this.addImageType = 1;
        }
        SheetDatabase.getInstance().setInfo(String.valueOf(this.addImageType), "add_image_type");
        TaskRunner.execute("main", new EventPostTask(25));
    }

    /**
     * 加载字体文件
     */
    public final void loadTypefaces() {
        // Picks bold and italic files by the current regular font. fontName must already be set,
        // since equals is called on it. Fonts without a matching file get null, and callers must
        // handle that.
        if (fontName.equals("Lora-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Lora-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Lora-Italic.ttf");
        } else if (fontName.equals("LXGWWenKai-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "LXGWWenKai-Bold.ttf");
            italicTypeface = null;
        } else if (fontName.equals("Merriweather-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Merriweather-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Merriweather-Italic.ttf");
        } else if (fontName.equals("Nunito-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Nunito-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Nunito-Italic.ttf");
        } else if (fontName.equals("OpenSans-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "OpenSans-Bold.ttf");
            italicTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "OpenSans-Italic.ttf");
        } else if (fontName.equals("Oxygen-Regular.ttf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Oxygen-Bold.ttf");
            italicTypeface = null;
        } else if (fontName.equals("Synonym-Regular.otf")) {
            boldTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), "Synonym-Bold.otf");
            italicTypeface = null;
        } else {
            // Inter, the monospace file and every system font land here, so they have neither a
            // bold nor an italic typeface.
            boldTypeface = null;
            italicTypeface = null;
        }
    }

    public final void setCompleteQuotes(boolean completeQuotes) {
        // Unlike most setters, this one and setExportIgnoreEmptyLine always write the key and post
        // no event.
        this.completeQuotes = completeQuotes;
        SheetDatabase.getInstance().setInfo(this.completeQuotes ? "1" : "0", "complete_quotes");
    }

    public final void setCustomFooter(String customFooter) {
        // An empty footer is stored as a single tab instead of an empty string, so loadSettings
        // can tell a deliberate blank footer from a never-set one that should get the resource
        // default.
        if (TextUtils.isEmpty(customFooter)) {
            this.customFooter = "";
            SheetDatabase.getInstance().setInfo("\t", "custom_footer");
        } else {
            this.customFooter = customFooter;
            SheetDatabase.getInstance().setInfo(this.customFooter, "custom_footer");
        }
        TaskRunner.execute("main", new EventPostTask(15));
    }

    public final void setExportIgnoreEmptyLine(boolean exportIgnoreEmptyLine) {
        this.exportIgnoreEmptyLine = exportIgnoreEmptyLine;
        SheetDatabase.getInstance().setInfo(exportIgnoreEmptyLine ? "1" : "0", "export_ignore_empty_line");
    }

    /**
     * 设置自动缩进
     *
     * @param newVal 最小值0 最大值15
     */
    public final void setAutoIndent(int newVal) {
        // Clamped to 0 to 15 with no equality check, so every call writes the key and posts the
        // event, even when the value is unchanged.
        if (newVal < 0) {
            newVal = 0;
        } else if (newVal > 15) {
            newVal = 15;
        }
        autoIndent = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(autoIndent), "def_autoindent");
        TaskRunner.execute("main", new EventPostTask(22));
    }

    /**
     * 设置正文字体
     *
     * @param newFontName 字体文件名，如Lora-Regular.ttf
     */
    public final void setFontName(String newFontName) {
        // Relies on fontName being set, which loadSettings guarantees by falling back to Lora, so
        // a null argument simply fails the equality check.
        if (fontName.equals(newFontName)) {
            return;
        }
        final String databaseKey = SheetDatabase.databaseKey;
        fontName = newFontName;
        // Resolves the typeface exactly as loadSettings does; a name missing from fontNames is
        // replaced by Lora, and that replacement is what gets saved.
        if (!TextUtils.isEmpty(fontName) && fontNames.contains(fontName)) {
            if (fontName.equals("LXGWWenKai-Regular.ttf")) {

            }
            if (fontName.equals("Lora-Regular.ttf") || fontName.equals("Synonym-Regular.otf") || fontName.equals("Merriweather-Regular.ttf") || fontName.equals("Nunito-Regular.ttf") || fontName.equals("OpenSans-Regular.ttf") || fontName.equals("Oxygen-Regular.ttf") || fontName.equals("Inter-Regular.ttf")) {
                regularTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), fontName);
            } else if (fontName.equals("SourceCodePro-Regular.ttf")) {
                regularTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), fontName);
            } else if (fontNames.contains(fontName)) {
                regularTypeface = Typeface.createFromFile("/system/fonts/" + fontName);
            } else {
                regularTypeface = Typeface.DEFAULT;
            }
        } else {
            fontName = "Lora-Regular.ttf";
            regularTypeface = Typeface.createFromAsset(wm_Application.instance.getAssets(), fontName);
        }
        loadTypefaces();
        // Saved under def_fontname2, the key loadSettings reads first, so the older def_fontname
        // value is no longer used once a font has been chosen here.
        SheetDatabase.getInstance().setInfo(fontName, "def_fontname2");
        TaskRunner.execute("main", new EventPostTask(14));
    }

    /**
     * 设置1级标题字号。
     *
     * @param newSize 字号
     */
    public final void setHeading1Size(final int newSize) {
        // Compares the unclamped argument, then clamps to 14 to 30; for example 40 while already
        // at 30 still rewrites 30. The other size setters below follow the same steps and differ
        // only in key and event code.
        if (heading1Size == newSize) {
            return;
        }
        int newVal = newSize;
        if (newVal < 14) { // 14 ~ 30
            newVal = 14;
        } else if (newVal > 30) {
            newVal = 30;
        }
        heading1Size = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(newVal), "def_fontsize_heading1");
        TaskRunner.execute("main", new EventPostTask(21));
    }

    /**
     * 设置2级标题字号。
     *
     * @param newSize 字号
     */
    public final void setHeading2Size(final int newSize) {
        if (heading2Size == newSize) {
            return;
        }
        int newVal = newSize;
        if (newVal < 14) { // 14 ~ 30
            newVal = 14;
        } else if (newVal > 30) {
            newVal = 30;
        }
        heading2Size = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(newVal), "def_fontsize_heading2");
        TaskRunner.execute("main", new EventPostTask(17));
    }

    /**
     * 设置3级标题字号。
     *
     * @param newSize 字号
     */
    public final void setHeading3Size(final int newSize) {
        if (heading3Size == newSize) {
            return;
        }
        int newVal = newSize;
        if (newVal < 14) { // 14 ~ 30
            newVal = 14;
        } else if (newVal > 30) {
            newVal = 30;
        }
        heading3Size = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(newVal), "def_fontsize_heading3");
        TaskRunner.execute("main", new EventPostTask(23));
    }


    /**
     * 设置正文字号。
     *
     * @param newSize 14 ~ 30
     */
    public final void setBodySize(final int newSize) {
        // Example: setBodySize(10) stores 14 and setBodySize(18) stores 18, under the def_fontsize
        // key that loadSettings reads.
        if (bodySize == newSize) {
            return;
        }
        int newVal = newSize;
        if (newVal < 14) { // 14 ~ 30
            newVal = 14;
        } else if (newVal > 30) {
            newVal = 30;
        }
        bodySize = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(newVal), "def_fontsize");
        TaskRunner.execute("main", new EventPostTask(18));
    }

    /**
     * 设置表格字号。
     *
     * @param newSize 字号
     */
    public final void setTableSize(final int newSize) {
        if (tableSize == newSize) {
            return;
        }
        int newVal = newSize;
        if (newVal < 14) { // 14 ~ 30
            newVal = 14;
        } else if (newVal > 30) {
            newVal = 30;
        }
        tableSize = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(newVal), "def_fontsize_table");
        TaskRunner.execute("main", new EventPostTask(19));
    }

    public final void setLaunchFolder(String launchFolder) {
        // Without a subscription the folder is always forced to muse_folder; an empty name does
        // the same for subscribers.
        if (!AccountManager.getInstance().isSubscribed()) {
            launchFolder = "muse_folder";
        } else if (TextUtils.isEmpty(launchFolder)) {
            launchFolder = "muse_folder";
        }
        // The comparison uses the name before it is normalized, so an unknown name is compared as
        // given and is then stored as other_folder.
        if (launchFolder.equals(this.launchFolder)) {
            return;
        }
        this.launchFolder = launchFolder;
        if (!"muse_folder".equals(launchFolder) && !"other_folder".equals(this.launchFolder)) {
            this.launchFolder = "other_folder";
        }
        SheetDatabase.getInstance().setInfo(this.launchFolder, "launch_folder");
        TaskRunner.execute("main", new EventPostTask(24));
    }

    /**
     * 设置行高。
     *
     * @param newVal 行高倍数 1.2f ~ 4.0f
     */
    public final void setLineHeight(float newVal) {
        // Compares before clamping, so the stored value always ends up within 1.2 to 4.0.
        if (lineHeight == newVal) {
            return;
        }
        if (newVal < 1.2f) { // 1.2 ~ 4.0
            newVal = 1.2f;
        } else if (newVal > 4.0f) {
            newVal = 4.0f;
        }
        lineHeight = newVal;
        // Stored in tenths to match loadSettings: 1.45 becomes round(14.5), which is 15, and reads
        // back as 1.5. toIntExact cannot overflow here because the clamped value is at most 40.
        SheetDatabase.getInstance().setInfo(String.valueOf(Math.toIntExact(Math.round(lineHeight * 10))), "def_lineheight");
        TaskRunner.execute("main", new EventPostTask(20));
    }

    /**
     * 设置阅读速度
     *
     * @param newVal 最小值10 最大值1000
     */
    public final void setReadingSpeed(int newVal) {
        // Compared before clamping to 10 to 1000; the stored value is read back by loadSettings,
        // where 0 would mean the 284 default.
        if (readingSpeed == newVal) {
            return;
        }
        if (newVal < 10) { // 10 ~ 1000
            newVal = 10;
        } else if (newVal > 1000) {
            newVal = 1000;
        }
        readingSpeed = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(readingSpeed), "reading_speed");
        TaskRunner.execute("main", new EventPostTask(16));
    }

    /**
     * 设置导出时头像选项，可用的值为0和2
     *
     * @param newVal 0 或 2
     */
    public final void setAvatarWhenExport(final int newVal) {
        // Invalid values are ignored and leave the current setting as it was, unlike loadSettings,
        // which turns them into 0.
        if ((newVal != 0 && newVal != 2) || newVal == avatarWhenExport) { // 可用的值为0和2
            return;
        }
        avatarWhenExport = newVal;
        SheetDatabase.getInstance().setInfo(String.valueOf(avatarWhenExport), "show_avatar_when_export");
        TaskRunner.execute("main", new EventPostTask(12));
    }

    /**
     * 设置是否显示收藏按钮
     *
     * @param newVal 显示 默认显示
     */
    public final void setShowFav(final boolean newVal) {
        // Stored as "1" or "0"; loadSettings treats everything except "0" as shown, so the default
        // is visible.
        if (showFav == newVal) {
            return;
        }
        showFav = newVal;
        SheetDatabase.getInstance().setInfo(showFav ? "1" : "0", "show_fav");
        TaskRunner.execute("main", new EventPostTask(10));
    }

    public final void setImageSize(String imageSize) {
        // Without a subscription the size is always small, whatever is requested; an empty request
        // is also small.
        if (!AccountManager.getInstance().isSubscribed()) {
            imageSize = "small";
        } else if (TextUtils.isEmpty(imageSize)) {
            imageSize = "small";
        }
        // Compared before normalization, so an unknown name is stored as small after the check.
        if (imageSize.equals(this.imageSize)) {
            return;
        }
        this.imageSize = imageSize;
        if (!"large".equals(imageSize) && !"medium".equals(this.imageSize) && !"medium+".equals(this.imageSize)) {
            this.imageSize = "small";
        }
        SheetDatabase.getInstance().setInfo(this.imageSize, "show_image_size");
        TaskRunner.execute("main", new EventPostTask(13));
    }

    /**
     * 设置是否显示引导界面
     *
     * @param newVal 显示
     */
    public final void setShowIntro(final boolean newVal) {
        // Only a real change writes "1" or "0" and posts the event.
        if (showIntro == newVal) {
            return;
        }
        showIntro = newVal;
        SheetDatabase.getInstance().setInfo(showIntro ? "1" : "0", "show_intro");
        TaskRunner.execute("main", new EventPostTask(11));
    }

    /**
     * 设置深色主题名称
     *
     * @param themeName 深色主题名称
     */
    public final void setDarkTheme(final String themeName) {
        final ThemeManager themeManager = ThemeManager.getInstance();
        // A name not in themesByName is silently ignored, leaving the field, the stored key and
        // the current theme unchanged.
        if (!themeManager.themesByName.containsKey(themeName)) {
            return;
        }
        darkTheme = themeName;
        SheetDatabase.getInstance().setInfo(darkTheme, "dark_theme");
        applyTheme(); // 应用主题
    }

    /**
     * 设置浅色主题名称
     *
     * @param themeName 浅色主题名称
     */
    public final void setLightTheme(final String themeName) {
        final ThemeManager themeManager = ThemeManager.getInstance();
        // Same guard as setDarkTheme; applyTheme then switches only if light is the theme
        // currently selected by the mode.
        if (!themeManager.themesByName.containsKey(themeName)) {
            return;
        }
        lightTheme = themeName;
        SheetDatabase.getInstance().setInfo(themeName, "light_theme");
        applyTheme(); // 应用主题
    }
}
