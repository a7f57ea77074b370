/*
 * Drives the panels that open over the tablet home under Robolectric. Most tests open a single
 * Inbox sheet in the editor pane through openSheet, then press a button, key or menu item. They
 * then follow the Intent it starts into a second activity, or inspect the dialog, popup or
 * fragment it shows. History and export intents are passed to start() to check the second screen.
 * Shares and imports write real files, so their tests wait or poll for the result. The link test
 * calls the editor's ActionMode callback directly, and Ctrl+T on a free account must bring up only
 * a subscription alert.
 */
package co.renbevio.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import app.sync.SheetDatabase;

import co.renbevio.android.activities.SignIn;
import co.renbevio.android.editor.wm_Editor;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/**
 * The panels over the tablet home: sheet info, version history, image export, tables, the folder
 * picker for imports and moves; the editor pane's link menu and mind map.
 */
public class TabletPanelsTest extends TabletScreens {

    /** Signs in, starts the home screen and opens the one sheet of the Inbox in the editor pane. */
    private static wm_Tablet_MainActivity openSheet(String text) {
        // The Inbox is expected to hold only the sheet created here, so row 0 of the sheet list is
        // that sheet.
        signIn();
        SheetDatabase.getInstance().createSheet("0", text, false);
        wm_Tablet_MainActivity main = startMain();
        tapFolder(main, "Inbox");
        main.sheetListFragment.sheetsView.getChildAt(0).performClick();
        idle();
        return main;
    }

    /**
     * The AndroidX and platform AlertDialog classes share no type that has getButton, so
     * instanceof picks the cast before the confirm click. idle() then runs whatever the click
     * queued.
     */
    private static void positive(Dialog dialog) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    @Test
    public void theInfoPanelCountsTheSheetAndItsHistoryRestoresAnOldVersion() {
        String first = "# Trip plan\nPack the tent, the stove and two warm sleeping bags.";
        wm_Tablet_MainActivity main = openSheet(first);
        String guid = main.editorFragment.currentGuid;
        // setText replaces the whole sheet, and once saved the first text is left as an earlier
        // version in the history.
        main.editorFragment.editor.setText("# Trip plan\nStay home.");
        idle();
        assertEquals("# Trip plan\nStay home.", content(guid));

        main.editorFragment.moreButton.performClick();
        idle();
        wm_Tablet_EditorInfoView info = main.editorInfoView;
        assertEquals(View.VISIBLE, info.getVisibility());
        // The body has 4 words, and its 19 characters are "Trip plan" (9) plus "Stay home." (10).
        // The "# " marker and the line break are not counted.
        assertTrue(info.wordCountText.getText().toString(), info.wordCountText.getText().toString().startsWith("4\n"));
        assertTrue(info.charCountText.getText().toString(), info.charCountText.getText().toString().startsWith("19\n"));
        // 4 words at the default reading speed (284 a minute) round to a second.
        assertTrue(info.readTimeText.getText().toString(), info.readTimeText.getText().toString().startsWith("00:01\n"));

        info.findViewById(R.id.history_btn).performClick();
        idle();
        // Opening the history hides the info panel and starts the history activity for this
        // sheet's guid.
        assertEquals(View.GONE, info.getVisibility());
        Intent intent = nextStarted();
        assertEquals(wm_Tablet_HistoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(guid, intent.getStringExtra("history_sheet_guid"));

        // start() launches the history screen with the captured intent, so it lists the versions
        // of this guid.
        wm_Tablet_HistoryActivity history = start(wm_Tablet_HistoryActivity.class, intent);
        RecyclerView versions = history.findViewById(R.id.history_view);
        String shown = texts(versions).toString();
        assertTrue(shown, shown.contains(history.getString(R.string.current_version)));
        // The first version has 12 words, "Trip plan Pack the tent, the stove and two warm
        // sleeping bags.", again without the "#".
        assertTrue(shown, shown.contains("12 " + history.getString(R.string.statistics_words)));
        // The preview check that follows confirms that row 4 holds the first version.
        versions.getChildAt(4).performClick();
        idle();
        View preview = history.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
        assertTrue(texts(preview).toString(), texts(preview).toString().contains("two warm sleeping bags"));
        preview.findViewById(R.id.more_btn).performClick();
        idle();
        // The preview's more button opens a popup menu, found through the application shadow like
        // the group menu.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickRow(menu.getContentView().findViewById(R.id.group_menu_view), history.getString(R.string.restore_sheet));
        // Restoring needs a confirm. Afterwards the history screen finishes, and both the stored
        // text and the open editor show the first version again.
        positive(ShadowDialog.getLatestDialog());
        assertTrue(history.isFinishing());
        assertEquals(first, content(guid));
        assertEquals(first, main.editorFragment.editor.getText().toString());
    }

    /** Share on the mind map of a heading (opened by Ctrl+`, as the gutter's map icon does). */
    @Test
    public void shareOnAMapWritesTheImageUnderTheMapsName() throws Exception {
        java.nio.file.Path storage = java.nio.file.Files.createTempDirectory("storage");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        wm_Tablet_MainActivity main = openSheet("# Holiday plan\n- beach\n- museum");
        main.editorFragment.editor.setSelection(3);
        // This is the same Ctrl-held grave key-down the phone map test uses, sent to the editor
        // with the caret inside "# Holiday plan".
        main.editorFragment.editor.onKeyDown(KeyEvent.KEYCODE_GRAVE, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE, 0, KeyEvent.META_CTRL_ON));
        idle();
        // With the map open, logoImageAlt serves as the map's share button.
        main.logoImageAlt.performClick();
        // SignIn.await takes a label and a condition. The image is named after the heading,
        // "Holiday plan.jpeg", under Documents in the temp root.
        SignIn.await("the map's image", () -> storage.resolve("Documents/Holiday plan.jpeg").toFile().exists());
        SignIn.await("the chooser", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("Holiday plan", nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TITLE));
    }

    /** The link's long-press menu: the floating menu the editor's selection callback fills. */
    @Test
    public void aLinksMenuOpensEditsAndDeletesIt() {
        wm_Tablet_MainActivity main = openSheet("See ![lnk:Site?https%3A%2F%2Fexample.com%2Fa?]");
        wm_Editor editor = main.editorFragment.editor;
        ActionMode.Callback callback = editor.getCustomSelectionActionModeCallback();
        // The selection runs from after "See " to the end, so it covers the whole link markup.
        editor.setSelection(4, editor.length());
        // Starting a floating ActionMode with the editor's own callback lets that callback fill
        // the menu with the three link actions.
        ActionMode mode = editor.startActionMode(callback, ActionMode.TYPE_FLOATING);
        Menu menu = mode.getMenu();
        assertEquals("[Open link, Edit, Delete]", List.of(menu.getItem(0).getTitle(), menu.getItem(1).getTitle(), menu.getItem(2).getTitle()).toString());
        callback.onActionItemClicked(mode, menu.getItem(0));
        // Open link starts a chooser whose wrapped intent carries the decoded URL as its data.
        assertEquals("https://example.com/a", nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());
        callback.onActionItemClicked(mode, menu.getItem(1));
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Site", ((TextInputLayout) edit.findViewById(R.id.link_text_field)).getEditText().getText().toString());
        edit.dismiss();
        // The selection is set again before Delete, so the action applies to the whole link.
        editor.setSelection(4, editor.length());
        callback.onActionItemClicked(mode, menu.getItem(2));
        idle();
        // Delete removes the whole link markup, leaving only "See " in storage.
        assertEquals("See ", content(main.editorFragment.currentGuid));
    }

    @Test
    public void shareAsImageOpensTheExportPanelForTheSheet() {
        wm_Tablet_MainActivity main = openSheet("# Recipe\nflour, water, salt");
        String guid = main.editorFragment.currentGuid;
        main.editorFragment.moreButton.performClick();
        idle();
        main.editorInfoView.findViewById(R.id.share_image_btn).performClick();
        idle();
        Intent intent = nextStarted();
        assertEquals(wm_Tablet_ExportActivity.class.getName(), intent.getComponent().getClassName());
        // The export intent carries a list holding just this sheet's guid.
        assertEquals(java.util.List.of(guid), intent.getStringArrayListExtra("export_sheet_guids"));

        wm_Tablet_ExportActivity export = start(wm_Tablet_ExportActivity.class, intent);
        RecyclerView templates = export.findViewById(R.id.image_view);
        assertNotNull(templates);
        // The export screen has at least one template in its image list.
        assertTrue(templates.getAdapter().getItemCount() > 0);
    }

    @Test
    public void ctrlTAsksAFreeAccountToSubscribeForTables() {
        wm_Tablet_MainActivity main = openSheet("# Notes\nsome text");
        // Ctrl+T goes to the activity's onKeyDown rather than to the editor.
        main.onKeyDown(KeyEvent.KEYCODE_T, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0, KeyEvent.META_CTRL_ON));
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.table_sub_alert),
                message(alert));
        // The alert is the only result: no activity is started.
        assertEquals(null, nextStarted());
    }

    @Test
    public void anOpenedMarkdownFileIsImportedIntoTheChosenFolder() throws Exception {
        signIn();
        java.io.File file = java.io.File.createTempFile("trip", ".md");
        // A temporary .md file provides real content for the file URI handed to the activity.
        java.nio.file.Files.writeString(file.toPath(), "# Imported trip\nday one");
        // What the launcher hands on for an opened file (wm_LuancherActivity ACTION_VIEW).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_Tablet_MainActivity.class)
                .putExtra("import", true).putExtra("uri", android.net.Uri.fromFile(file).toString()).putExtra("type", "text/markdown");
        wm_Tablet_MainActivity main = start(wm_Tablet_MainActivity.class, intent);
        // Starting with the import extras shows the folder picker under the tag "group_selector"
        // before anything is imported.
        app.ui2.GroupSelectorFragment picker = (app.ui2.GroupSelectorFragment) main.getSupportFragmentManager().findFragmentByTag("group_selector");
        assertNotNull(picker);
        clickRow(picker.getView().findViewById(R.id.group_list_view), "Inbox");
        // The import is polled for up to ten idle rounds, since it may finish over several queued
        // steps.
        for (int i = 0; i < 10 && SheetDatabase.getInstance().query("SELECT guid FROM sheets WHERE folder = '0' AND content LIKE '%Imported trip%'", null).isEmpty(); i++) {
            idle();
        }
        // Exactly one matching row means the file was imported once, into folder "0".
        assertEquals(1, SheetDatabase.getInstance().query("SELECT guid FROM sheets WHERE folder = '0' AND content LIKE '%Imported trip%'", null).size());
    }

    @Test
    public void moveSendsTheSheetToTheFolderPickedInThePicker() {
        signIn();
        // The Archive folder is created before openSheet starts the activity, so the picker lists
        // it.
        app.sheet.GroupManager.getInstance().createGroup("Archive", "icon-01", null, null);
        wm_Tablet_MainActivity main = openSheet("# Old notes\nkeep");
        String guid = main.editorFragment.currentGuid;
        chooseInSheetMenu(main, R.string.move_sheet);
        app.ui2.GroupSelectorFragment picker = (app.ui2.GroupSelectorFragment) main.getSupportFragmentManager().findFragmentByTag("group_selector");
        assertNotNull(picker);
        clickRow(picker.getView().findViewById(R.id.group_list_view), "Archive");
        // The guid is looked up by name after the move, since the sheet's folder field stores the
        // guid and not the name.
        String archive = folder("Archive");
        assertEquals(archive, field(guid, "folder"));
        // The moved sheet leaves the Inbox list that is still shown.
        assertTrue(texts(main.sheetListFragment.sheetsView).toString(), !texts(main.sheetListFragment.sheetsView).toString().contains("Old notes"));
    }
}
