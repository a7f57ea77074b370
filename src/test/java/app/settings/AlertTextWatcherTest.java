/*
 * Checks that AlertTextWatcher, added to the EditText of a shown dialog, turns the dialog's
 * positive button on only while the text holds a character other than whitespace.
 */
package app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.renbevio.android.R;

/** The rename dialog's OK button follows whether the name holds anything but whitespace. */
@RunWith(RobolectricTestRunner.class)
public class AlertTextWatcherTest {
    @Test
    public void okButtonOnlyForNonBlankName() {
        // The app theme is wrapped around the application context so the Material dialog builder
        // has a theme to build its views with.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        EditText editText = new EditText(context);
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setView(editText)
                .setPositiveButton("OK", null)
                .create();
        // An AlertDialog creates its buttons only once it is shown, so the dialog is shown before
        // the watcher is added and the button is fetched.
        dialog.show();
        editText.addTextChangedListener(new AlertTextWatcher(dialog, 0));
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Spaces, a tab and an ideographic space (U+3000) all count as blank, so the check covers
        // more than ASCII whitespace.
        editText.setText(" \t\u3000 ");
        assertFalse(ok.isEnabled());
        editText.setText("  name ");
        assertTrue(ok.isEnabled());
        editText.setText("");
        assertFalse(ok.isEnabled());
    }
}
