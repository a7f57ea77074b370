package app.sync;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;

import co.renbevio.android.wm_Application;

import app.util.BoolRef;

/**
 * Static helpers shared by the phone and tablet screens: dp conversion, screen checks, span lookup,
 * text measuring, string and link-field helpers, digests, ids and file names, downloads and zip
 * archives.
 */
public final class DisplayUtils {
    /**
     * Screens whose smallest width is at least this many dp get the tablet UI (sw600dp).
     */
    public static final int TABLET_MIN_WIDTH_DP = 600;

    private DisplayUtils() {
    }

    /**
     * Returns the display metrics the conversions in this class read: the running application's,
     * or the system's while there is no application yet.
     */
    public static DisplayMetrics prepare() {
        return resources().getDisplayMetrics();
    }

    private static Resources resources() {
        wm_Application app = wm_Application.instance;
        return app != null ? app.getResources() : Resources.getSystem();
    }

    /**
     * Converts dp to pixels with the current density. round rounds to the nearest pixel; without
     * it the fraction is cut off. For example 56 dp at density 2.75 gives 154 px.
     */
    public static int dpToPx(float dp, boolean round) {
        float px = dp * prepare().density;
        return round ? Math.round(px) : (int) px;
    }

    /**
     * Phone or tablet UI: a tablet is a screen whose smallest width is 600 dp or more, read from
     * the current configuration, so it follows folding and unfolding.
     */
    public static boolean isTablet() {
        return resources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLandscape() {
        return resources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True while the system is in light (day) mode, false in night mode. The theme colours read
     * this on every call.
     */
    public static boolean isBrightMode() {
        int night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The spans of the given type that overlap start..end (Spanned.getSpans rules), ordered by
     * where they start in the text. Never null.
     */
    public static <T> ArrayList<T> getSpans(final Spanned text, int start, int end, Class<T> type) {
        ArrayList<T> list = new ArrayList<T>();
        if (text == null) {
            return list;
        }
        Collections.addAll(list, text.getSpans(start, end, type));
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return Integer.compare(text.getSpanStart(a), text.getSpanStart(b));
            }
        });
        return list;
    }

    // ---- text measuring ----

    private static TextPaint paint(Typeface typeface, float textSizePx) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        paint.setTextSize(textSizePx);
        return paint;
    }

    private static StaticLayout layout(CharSequence text, TextPaint paint, int width, float spacingMult) {
        CharSequence source = text != null ? text : "";
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, Math.max(1, width))
                .setIncludePad(false)
                .setLineSpacing(0, spacingMult)
                .build();
    }

    private static Size measure(CharSequence text, TextPaint paint, int maxWidth) {
        CharSequence source = text != null ? text : "";
        int desired = (int) Math.ceil(Layout.getDesiredWidth(source, paint));
        StaticLayout layout = layout(source, paint, Math.min(desired, maxWidth), 1f);
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        return new Size((int) Math.ceil(width), layout.getHeight());
    }

    /**
     * Lays the text out no wider than maxWidth with a text size given in pixels and returns the
     * width of its widest line and its height.
     */
    public static Size measureSingleLine(CharSequence text, Typeface typeface, int textSizePx, int maxWidth) {
        return measure(text, paint(typeface, textSizePx), maxWidth);
    }

    /**
     * Same as measureSingleLine, with the text size given in dp.
     */
    public static Size measureWrapped(CharSequence text, Typeface typeface, int textSizeDp, int maxWidth) {
        return measure(text, paint(typeface, dpToPx(textSizeDp, false)), maxWidth);
    }

    /**
     * Width in pixels of the text on one line at a text size given in dp.
     */
    public static int measureTextWidth(CharSequence text, Typeface typeface, int textSizeDp) {
        return measureWrapped(text, typeface, textSizeDp, Integer.MAX_VALUE).getWidth();
    }

    /**
     * Height in pixels of the text on one line at a text size given in dp.
     */
    public static int measureTextHeight(CharSequence text, Typeface typeface, int textSizeDp) {
        return measureWrapped(text, typeface, textSizeDp, Integer.MAX_VALUE).getHeight();
    }

    /**
     * Width of styled text (its spans set the sizes) laid out without wrapping.
     */
    public static int measureWidth(CharSequence text) {
        return measure(text, new TextPaint(TextPaint.ANTI_ALIAS_FLAG), Integer.MAX_VALUE).getWidth();
    }

    /**
     * Height of styled text (its spans set the sizes) laid out without wrapping.
     */
    public static int measureHeight(CharSequence text) {
        return measure(text, new TextPaint(TextPaint.ANTI_ALIAS_FLAG), Integer.MAX_VALUE).getHeight();
    }

    /**
     * Lays styled text out at the given width with the given line spacing multiplier.
     */
    public static StaticLayout createLayout(CharSequence text, int width, float spacingMult) {
        return layout(text, new TextPaint(TextPaint.ANTI_ALIAS_FLAG), width, spacingMult);
    }

    // ---- characters ----

    /**
     * A blank that is not a line break: space, tab, ideographic space and the like.
     */
    public static boolean isSpace(char c) {
        return c != '\n' && c != '\r' && Character.isWhitespace(c);
    }

    /**
     * A Unicode separator (space, line or paragraph separator), including the no-break space.
     */
    public static boolean isSeparator(char c) {
        return Character.isSpaceChar(c);
    }

    public static boolean isCjk(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return true;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL
                || script == Character.UnicodeScript.BOPOMOFO;
    }

    /**
     * One UTF-16 unit of an emoji: a surrogate half (emoji outside the BMP), a symbol or dingbat
     * from the BMP emoji blocks, the zero-width joiner or the emoji variation selector.
     */
    public static boolean isEmoji(char c) {
        if (Character.isSurrogate(c) || c == '\u200D' || c == '\uFE0F') {
            return true;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS
                || block == Character.UnicodeBlock.DINGBATS
                || block == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_ARROWS;
    }

    // ---- strings ----

    /**
     * Removes at most max copies of c from the start of text.
     */
    public static String removeLeading(String text, char c, int max) {
        if (text == null) {
            return "";
        }
        int i = 0;
        while (i < max && i < text.length() && text.charAt(i) == c) {
            i++;
        }
        return text.substring(i);
    }

    /**
     * Removes every character listed in chars from both ends of text.
     */
    public static String trimChars(String text, String chars) {
        if (text == null) {
            return "";
        }
        int start = 0;
        int end = text.length();
        while (start < end && chars.indexOf(text.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(start, end);
    }

    /**
     * Removes one leading prefix, if text starts with it.
     */
    public static String stripPrefix(String text, String prefix) {
        if (text == null) {
            return "";
        }
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /**
     * Removes one trailing suffix, if text ends with it.
     */
    public static String stripSuffix(String text, String suffix) {
        if (text == null) {
            return "";
        }
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }

    public static String removeAll(String text, String target) {
        return text == null ? "" : text.replace(target, "");
    }

    /**
     * Whether text ends with suffix.
     */
    public static boolean endsWith(String suffix, CharSequence text) {
        if (text == null || suffix == null || text.length() < suffix.length()) {
            return false;
        }
        return text.subSequence(text.length() - suffix.length(), text.length()).toString().equals(suffix);
    }

    /**
     * Turns no-break spaces into plain spaces.
     */
    public static String normalizeSpaces(String text) {
        return text == null ? "" : text.replace('\u00A0', ' ');
    }

    /**
     * Turns Windows ("\r\n") and old Mac ("\r") line breaks into "\n".
     */
    public static String normalizeContent(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Encodes a field for the "![lnk:text?url?title]" markup (and other text sent in URLs or
     * forms) so that it holds no "?", "]" or "&": URL encoding in UTF-8.
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Reverses escape. Text that is not valid URL encoding is returned as it is; null gives "".
     */
    public static String unescape(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Prepares a link for URLDecoder: a literal '+' stays a plus sign instead of becoming a space.
     */
    public static String extractParam(String link) {
        return link == null ? "" : link.replace("+", "%2B");
    }

    /**
     * Reads a JSON array of strings. Returns null when the text is not a JSON array.
     */
    public static ArrayList parseStringArray(String text) {
        try {
            JSONArray array = new JSONArray(text);
            ArrayList list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
            return list;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Levenshtein distance between a and b, counted up to limit: any distance above limit is
     * returned as limit + 1.
     */
    public static int editDistance(int limit, String a, String b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        int n = a.length();
        int m = b.length();
        if (Math.abs(n - m) > limit) {
            return limit + 1;
        }
        int[] previous = new int[m + 1];
        int[] current = new int[m + 1];
        for (int j = 0; j <= m; j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= n; i++) {
            current[0] = i;
            int rowMin = current[0];
            char ca = a.charAt(i - 1);
            for (int j = 1; j <= m; j++) {
                int cost = ca == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
                rowMin = Math.min(rowMin, current[j]);
            }
            if (rowMin > limit) {
                return limit + 1;
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return Math.min(previous[m], limit + 1);
    }

    // ---- digests, passwords, ids ----

    /**
     * MD5 of the UTF-8 text as 32 lowercase hex digits. Null counts as "".
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Account and folder passwords: 6 to 32 characters, none of them blank.
     */
    public static boolean isValidPassword(String password) {
        if (password == null || password.length() < 6 || password.length() > 32) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            if (Character.isWhitespace(password.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random id (UUID form, lowercase), used for guids, keys, device ids and temp names.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The frame_id sent with the web sign-in: this device's id.
     */
    public static String getFrameId() {
        return AccountManager.getInstance().deviceId;
    }

    /**
     * File name used when a document or image has no title: the current date and time.
     */
    public static String defaultFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    // ---- sizes ----

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Splits a byte count into "value" and "unit" (B, KB, MB, GB, TB, steps of 1024), the value
     * with at most two decimals. For example 1536 gives "1.5" and "KB".
     */
    public static HashMap splitSize(long bytes) {
        double value = Math.max(bytes, 0L);
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        HashMap map = new HashMap();
        map.put("value", new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value));
        map.put("unit", SIZE_UNITS[unit]);
        return map;
    }

    /**
     * A byte count as text, for example "1.5 KB".
     */
    public static String formatSize(long bytes) {
        HashMap map = splitSize(bytes);
        return map.get("value") + " " + map.get("unit");
    }

    // ---- server ----

    /**
     * The host of the pay page: the API host HttpRequest sends to.
     */
    public static String getPayHost() {
        return HttpRequest.apiHost;
    }

    /**
     * The online pay page; callers append the query (theme, locale, token, time).
     */
    public static String getPayPageBaseUrl() {
        return "https://" + getPayHost() + "/pay/";
    }

    // ---- downloads ----

    private static HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Downloads url into file. Returns false, and leaves no file, when the answer is not 200 or
     * the transfer fails.
     */
    public static boolean download(File file, String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, 60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads url into memory with the given connect and read timeout in ms. Returns null on
     * failure; then missing (if given) is set when the server answered 404, and retry (if given)
     * for any other failure.
     */
    public static byte[] download(String url, int timeout, BoolRef retry, BoolRef missing) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, timeout);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (missing != null) {
                        missing.value = true;
                    }
                } else if (retry != null) {
                    retry.value = true;
                }
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            if (retry != null) {
                retry.value = true;
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ---- zip archives ----

    /**
     * Extracts every entry of the archive into dir. password opens an encrypted archive (null for
     * none). Returns false when the archive cannot be read or the password does not open it.
     */
    public static boolean unzip(File zip, File dir, String password) {
        try (ZipFile zipFile = password != null ? new ZipFile(zip, password.toCharArray()) : new ZipFile(zip)) {
            zipFile.extractAll(dir.getAbsolutePath());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Writes a new archive holding the given files and folders at its root. With a password every
     * entry is AES-256 encrypted.
     */
    public static boolean encryptFiles(File zip, List files, String password) {
        if (zip.exists() && !zip.delete()) {
            return false;
        }
        ZipParameters parameters = new ZipParameters();
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        try (ZipFile zipFile = password != null ? new ZipFile(zip, password.toCharArray()) : new ZipFile(zip)) {
            for (Object item : files) {
                File file = (File) item;
                if (file.isDirectory()) {
                    zipFile.addFolder(file, parameters);
                } else {
                    zipFile.addFile(file, parameters);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            zip.delete();
            return false;
        }
    }

    /**
     * Writes a new archive of the contents of dir (not dir itself) at its root.
     */
    public static boolean zip(File zip, File dir, String password) {
        File[] children = dir.listFiles();
        if (children == null) {
            return false;
        }
        ArrayList<File> files = new ArrayList<File>();
        Collections.addAll(files, children);
        return encryptFiles(zip, files, password);
    }
}
