package androidx.savedstate;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemePalette;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Small helpers shared by many screens: inflating rows, colouring dialog buttons and icons,
 * reading fields, trimming and closing.
 */
public final class UiHelpers {
    private UiHelpers() {
    }

    /**
     * Inflates layout with parent's context into root.
     */
    public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attach);
    }

    /**
     * Gives button the theme's dialog button colour and returns the dialog's button for which, so
     * the caller can colour that one too.
     */
    public static Button colorDialogButton(ThemePalette theme, Button button, AlertDialog dialog, int which) {
        button.setTextColor(theme.getDialogButtonColor());
        return dialog.getButton(which);
    }

    /**
     * Text of the field's EditText.
     */
    public static String fieldText(TextInputLayout layout) {
        EditText editText = layout.getEditText();
        return editText.getText().toString();
    }

    /**
     * Drops leading and trailing whitespace, as Character.isWhitespace sees it.
     */
    public static String trimWhitespace(String text) {
        int start = 0;
        int end = text.length();
        while (start < end) {
            int codePoint = text.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            int codePoint = Character.codePointBefore(text, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return text.substring(start, end);
    }

    public static void close(AutoCloseable resource) throws Exception {
        resource.close();
    }

    /**
     * Tints a toolbar icon (back, close, more) with the theme's bar icon colour.
     */
    public static void tintBarIcon(ThemePalette theme, ImageView view) {
        view.setImageTintList(ColorStateList.valueOf(theme.barIconColor()));
    }

    /**
     * Result status for a payment result code.
     */
    public static int a(int code) {
        return code;
    }

    /**
     * Numeric code of a result status.
     */
    public static int c(int status) {
        return status;
    }

    /**
     * Short description of a result status.
     */
    public static String e(int status) {
        switch (status) {
            case 6001:
                return "cancelled";
            default:
                return "";
        }
    }
}
