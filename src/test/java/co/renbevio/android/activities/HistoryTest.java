/*
 * Robolectric tests of sheet version history for a free account. The helpers create a sheet with
 * version(0) and apply edits through the sheet itself, letting each delayed save run, so that
 * replaced texts land in the sheets_history table. versions() reads those rows back as their first
 * lines, in update_time order. The tests cover how many versions are kept, the history list and
 * its previews, a restore passed back through preview, history, info and editor, saving a version
 * as a new sheet, and the tablet panel. SheetDatabase and SheetManager are singletons that every
 * helper and test shares.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Sheet;
import app.sheet.SheetInfo;
import app.sheet.SheetManager;
import app.sync.SheetDatabase;
import app.ui2.GroupMenuPopup;
import app.ui2.HistoryFragment;
import app.ui2.HistoryPreviewFragment;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/** Job 48 for a free account: versions of a sheet, their preview, restore and save as new. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /** Version i differs from version i - 1 by a 40-character line. */
    static String version(int i) {
        // version(i) is "Version i" followed by i + 1 copies of the line, so version(2) has three
        // of them. The first line alone tells the versions apart, which is what versions() relies
        // on.
        StringBuilder text = new StringBuilder("Version " + i);
        for (int k = 0; k <= i; k++) {
            text.append("\nanother line of forty characters here.");
        }
        return text.toString();
    }

    static void edit(Sheet sheet, String text) {
        // the editor's edit: the sheet saves itself 600 ms later
        sheet.updateContent(0, text);
        // Advances the main looper's clock by 600 ms so the delayed save runs; without it the edit
        // never reaches the database or the history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Returns the guid of a sheet whose current text is version(edits). Each save stores the text
     * it replaced, so after n edits the history holds version(0) to version(n - 1), up to the
     * limit.
     */
    static String editedSheet(int edits) {
        // Folder "0"; saveVersionAsNewSheet reads this folder back from the new sheet's row.
        String guid = SheetDatabase.getInstance().createSheet("0", version(0), false);
        Sheet sheet = SheetManager.getInstance().findSheet(guid);
        for (int i = 1; i <= edits; i++) {
            edit(sheet, version(i));
        }
        return guid;
    }

    static ArrayList<String> versions(String guid) {
        ArrayList<String> firstLines = new ArrayList<>();
        // query returns one ArrayList per row with the selected columns in order, so get(0) is the
        // content.
        for (Object row : SheetDatabase.getInstance().query("SELECT content FROM sheets_history WHERE sheet_guid = ? ORDER BY update_time", new String[]{guid})) {
            firstLines.add(((String) ((ArrayList) row).get(0)).split("\n")[0]);
        }
        return firstLines;
    }

    /**
     * Presses the positive button of the newest dialog, then idles so whatever the click posts has
     * run before the next assertion.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedEditsKeepTheLastTenVersions() {
        // Traced: 12 edits store version(0) to version(11). With only ten kept, version(0) and
        // version(1) are dropped, leaving 2 to 11.
        String guid = editedSheet(12);
        // each save keeps the text it replaces; past ten the oldest goes
        ArrayList<String> expected = new ArrayList<>();
        for (int i = 2; i <= 11; i++) {
            expected.add("Version " + i);
        }
        assertEquals(expected, versions(guid));

        // a small edit right after the last version adds none
        Sheet sheet = SheetManager.getInstance().findSheet(guid);
        edit(sheet, version(12) + " typo");
        assertEquals(expected, versions(guid));
        assertEquals(version(12) + " typo", SheetDatabase.getInstance().getSheet(guid).text);
    }

    @Test
    public void historyListOpensVersionsAndGatesOlderOnes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_HistoryActivity.class)
                .putExtra("history_sheet_guid", SheetDatabase.getInstance().createSheet("0", version(0), false));
        // A sheet with no edits has no versions: the tip shows and the list has a single item.
        wm_HistoryActivity empty = Robolectric.buildActivity(wm_HistoryActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, empty.tipView.getVisibility());
        assertEquals(1, empty.historyList.getAdapter().getItemCount());

        String guid = editedSheet(3);
        intent.putExtra("history_sheet_guid", guid);
        // visible() lays the activity out, which is needed before findViewHolderForAdapterPosition
        // can return holders.
        wm_HistoryActivity history = Robolectric.buildActivity(wm_HistoryActivity.class, intent).setup().visible().get();
        assertEquals(View.GONE, history.tipView.getVisibility());
        RecyclerView list = history.historyList;
        // header, spacer, then the current text and three versions, newest first
        assertEquals(9, list.getAdapter().getItemCount());
        TextView current = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.history_time);
        assertEquals(history.getString(R.string.current_version), current.getText().toString());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent currentIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        wm_HistoryPreviewActivity currentPreview = Robolectric.buildActivity(wm_HistoryPreviewActivity.class, currentIntent).setup().get();
        assertEquals(history.getString(R.string.current_version), currentPreview.getSupportActionBar().getTitle());
        // With three edits the current text is version(3).
        assertEquals(version(3), currentPreview.editor.getText().toString().trim());
        // the current text cannot be restored onto itself: no menu
        assertFalse(currentPreview.onCreateOptionsMenu(new MenuBuilder(currentPreview)));

        // Position 4 is the newest saved version; it opens a preview with request code 1 that may
        // be restored.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        IntentForResult open = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(1, open.requestCode);
        assertEquals(guid, open.intent.getStringExtra("sheet_guid"));
        assertTrue(open.intent.getBooleanExtra("can_be_restored", false));
        // historyItems is indexed differently from the adapter: index 1 here matches adapter
        // position 4.
        SheetInfo newest = (SheetInfo) history.historyItems.get(1);
        assertEquals(newest.guid, open.intent.getStringExtra("guid"));
        assertEquals(history.dateFormat.format(newest.date), open.intent.getStringExtra("date_title"));
        wm_HistoryPreviewActivity preview = Robolectric.buildActivity(wm_HistoryPreviewActivity.class, open.intent).setup().get();
        // The newest saved version after three edits is version(2), the text the last edit
        // replaced.
        assertEquals(version(2), preview.editor.getText().toString().trim());

        // older versions need a subscription
        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        // No preview is started for position 6; only the subscription dialog appears.
        assertNull(shadowOf(history).getNextStartedActivityForResult());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(history.getString(R.string.version_history_sub), message.getText().toString());
    }

    @Test
    public void restoreGoesBackThroughInfoAndHistoryToTheEditor() {
        // One edit, so the only saved version is version(0).
        String guid = editedSheet(1);
        Intent editorIntent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class).putExtra("sheet_id", guid).putExtra("group_title", "");
        wm_EditorActivity editor = Robolectric.buildActivity(wm_EditorActivity.class, editorIntent).setup().visible().get();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.timer_item));
        IntentForResult toInfo = shadowOf(editor).getNextStartedActivityForResult();
        wm_EditorInfoActivity info = Robolectric.buildActivity(wm_EditorInfoActivity.class, toInfo.intent).setup().get();
        info.findViewById(R.id.history_btn).performClick();
        IntentForResult toHistory = shadowOf(info).getNextStartedActivityForResult();
        wm_HistoryActivity history = Robolectric.buildActivity(wm_HistoryActivity.class, toHistory.intent).setup().visible().get();
        // Position 4 is the newest, and here the only, saved version.
        history.historyList.findViewHolderForAdapterPosition(4).itemView.performClick();
        IntentForResult toPreview = shadowOf(history).getNextStartedActivityForResult();
        wm_HistoryPreviewActivity preview = Robolectric.buildActivity(wm_HistoryPreviewActivity.class, toPreview.intent).setup().get();
        assertEquals(version(0), preview.editor.getText().toString().trim());

        // Restore asks for confirmation first; ok() presses its positive button.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.restore_sheet));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(preview.getString(R.string.restore_to_sheet), message.getText().toString());
        ok();
        assertTrue(preview.isFinishing());
        // each screen hands the chosen version back and closes
        shadowOf(history).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(history.isFinishing());
        shadowOf(info).receiveResult(toHistory.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertTrue(info.isFinishing());
        shadowOf(editor).receiveResult(toInfo.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());

        // The editor shows version(0) at once, but the database only gets it after the same 600 ms
        // save delay that edits use.
        assertEquals(version(0), editor.editor.getText().toString().trim());
        assertEquals(editor.getString(R.string.restore_to_sheet_done), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(version(0), SheetDatabase.getInstance().getSheet(guid).text);
    }

    @Test
    public void saveVersionAsNewSheet() {
        String guid = editedSheet(2);
        // The entry at index 2 of getSheetHistory is the one holding version(0), as the content
        // query below checks.
        SheetInfo oldest = (SheetInfo) SheetDatabase.getInstance().getSheetHistory(guid).get(2);
        // The preview is started directly with the extras the history list would send; date_title
        // becomes the action bar title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_HistoryPreviewActivity.class)
                .putExtra("guid", oldest.guid).putExtra("sheet_guid", guid).putExtra("can_be_restored", true).putExtra("date_title", "then");
        wm_HistoryPreviewActivity preview = Robolectric.buildActivity(wm_HistoryPreviewActivity.class, intent).setup().get();
        assertEquals("then", preview.getSupportActionBar().getTitle());

        String others = "SELECT folder FROM sheets WHERE content = ? AND guid <> ?";
        // Sheets other than the original that already hold version(0) are counted first, so the
        // check is on the increase.
        int before = SheetDatabase.getInstance().query(others, new String[]{version(0), guid}).size();
        assertTrue(shadowOf(preview).clickMenuItem(R.id.save_new_sheet));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(preview.getString(R.string.restore_to_new), message.getText().toString());
        ok();
        // a new sheet in the same folder holds the version; the sheet itself keeps its text
        ArrayList rows = SheetDatabase.getInstance().query(others, new String[]{version(0), guid});
        assertEquals(before + 1, rows.size());
        // The new row is expected after the earlier ones in query order, in folder "0" like the
        // original sheet.
        assertEquals("0", ((ArrayList) rows.get(before)).get(0));
        assertEquals(version(2), SheetDatabase.getInstance().getSheet(guid).text);
        // Saving as new keeps the preview open, and its result stays RESULT_CANCELED, so no
        // restore goes back to the history list.
        assertFalse(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void tabletPanelRestoresAVersion() {
        String guid = editedSheet(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_Tablet_HistoryActivity.class).putExtra("history_sheet_guid", guid);
        wm_Tablet_HistoryActivity panel = Robolectric.buildActivity(wm_Tablet_HistoryActivity.class, intent).setup().visible().get();
        // Gives delayed work 500 ms to run so the list fragment is attached and filled before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The list fragment's tag is the version_history string; the preview fragment below is
        // tagged with the version's guid.
        HistoryFragment list = (HistoryFragment) panel.fragmentManager.findFragmentByTag(panel.getString(R.string.version_history));
        // After one edit the fragment's list has two entries, and index 1 is the saved version
        // clicked at position 4.
        assertEquals(2, list.sheets.size());
        list.historyView.findViewHolderForAdapterPosition(4).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SheetInfo newest = (SheetInfo) list.sheets.get(1);
        HistoryPreviewFragment preview = (HistoryPreviewFragment) panel.fragmentManager.findFragmentByTag(newest.guid);
        assertEquals(version(0), preview.editor.getText().toString().trim());

        // the panel's menu: restore, then OK
        preview.moreButton.performClick();
        GroupMenuPopup menu = (GroupMenuPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's RecyclerView is measured and laid out by hand so that getChildAt(0), the
        // restore entry, exists to be clicked.
        menu.recyclerView.measure(0, 0);
        menu.recyclerView.layout(0, 0, 500, 500);
        menu.recyclerView.getChildAt(0).performClick();
        ok();
        // On the tablet the restore finishes the whole panel activity and shows the done toast.
        assertTrue(panel.isFinishing());
        assertEquals(panel.getString(R.string.restore_to_sheet_done), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // As in the phone flow, the restored text reaches the database only after the 600 ms save
        // delay.
        assertEquals(version(0), SheetDatabase.getInstance().getSheet(guid).text);
    }
}
