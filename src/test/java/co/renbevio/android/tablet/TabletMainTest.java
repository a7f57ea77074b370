/*
 * Exercises the three-pane tablet home, wm_Tablet_MainActivity, through the helpers it inherits
 * from TabletScreens. Each test signs in, seeds folders and sheets through GroupManager and
 * SheetDatabase, and starts the activity. It then taps folder rows, sheet rows, buttons, menus and
 * dialog items, and checks both the panes' visible texts and the stored rows. Folder "0" is the
 * Inbox and "1" the Trash, as the trash test reads back from a sheet's folder field. Every action
 * queues work on the main looper, so idle() follows it before anything is checked. Several tests
 * confirm that a free account gets a subscription alert, and no change, for paid features.
 */
package co.renbevio.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.SheetDatabase;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The three-pane tablet home: folders, the sheets of a folder, and the editor. */
public class TabletMainTest extends TabletScreens {

    @Test
    public void foldersShowAndAFolderFillsTheSheetPaneAndASheetOpensInTheEditor() {
        // Each test signs in before seeding, because the seeded groups and sheets have to exist
        // before startMain builds the panes.
        signIn();
        GroupManager.getInstance().createGroup("Work", "icon-01", null, null);
        // createGroup takes only a name, so the new folder's guid is looked up by name before a
        // sheet can be filed under it.
        String workFolder = folder("Work");
        SheetDatabase.getInstance().createSheet("0", "# Inbox note\nfirst", false);
        SheetDatabase.getInstance().createSheet(workFolder, "# Work plan\nship the tablet", false);

        wm_Tablet_MainActivity main = startMain();
        List<String> folders = texts(main.groupFragment.recyclerView);
        // containsAll ignores order and any extra rows, so it checks only that the fixed entries
        // and both user folders are listed.
        assertTrue(folders.toString(), folders.containsAll(List.of("All Sheets", "Favorites", "Trash", "Inbox", "Work")));

        // Tapping a folder refills the sheet pane with that folder's sheets only, which the two
        // opposite checks on each tap confirm.
        tapFolder(main, "Inbox");
        List<String> sheets = texts(main.sheetListFragment.sheetsView);
        assertTrue(sheets.toString(), sheets.toString().contains("Inbox note"));
        assertFalse(sheets.toString(), sheets.toString().contains("Work plan"));

        tapFolder(main, "Work");
        sheets = texts(main.sheetListFragment.sheetsView);
        assertTrue(sheets.toString(), sheets.toString().contains("Work plan"));
        assertFalse(sheets.toString(), sheets.toString().contains("Inbox note"));

        // After the Work tap only one sheet is listed, so child 0 is the Work plan. The editor
        // then shows its full stored text, heading line included.
        main.sheetListFragment.sheetsView.getChildAt(0).performClick();
        idle();
        assertEquals("# Work plan\nship the tablet", main.editorFragment.editor.getText().toString());
    }

    /** The sheet pane follows the editor pane: a new title typed there shows in the list. */
    @Test
    public void theSheetPaneFollowsTheEditor() {
        signIn();
        SheetDatabase.getInstance().createSheet("0", "# Work plan\nship the tablet", false);
        wm_Tablet_MainActivity main = startMain();
        tapFolder(main, "Inbox");
        main.sheetListFragment.sheetsView.getChildAt(0).performClick();
        idle();
        // replace(2, 6, "Trip") swaps characters 2 to 5, "Work", in "# Work plan", giving "# Trip
        // plan". The list title follows this edit without the sheet being reopened.
        main.editorFragment.editor.getText().replace(2, 6, "Trip");
        idle();
        String sheets = texts(main.sheetListFragment.sheetsView).toString();
        // Checking both that the new title shows and that the old one is gone proves the row was
        // updated rather than a second row added.
        assertTrue(sheets, sheets.contains("Trip plan"));
        assertFalse(sheets, sheets.contains("Work plan"));
    }

    @Test
    public void theGroupMenuMakesANewFolder() {
        signIn();
        wm_Tablet_MainActivity main = startMain();
        // The edit button opens a PopupWindow rather than a dialog, so the menu is fetched from
        // the application shadow's latest popup.
        main.groupFragment.editButton.performClick();
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView items = menu.getContentView().findViewById(pro.renbevio.android.R.id.group_menu_view);
        // clickRow picks the menu row by its visible text, here the localized "new group" string.
        clickRow(items, main.getString(pro.renbevio.android.R.string.new_group));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(pro.renbevio.android.R.id.new_group_value)).setText("  Travel ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(texts(main.groupFragment.recyclerView).toString(), texts(main.groupFragment.recyclerView).contains("Travel"));
        // Exactly one row with that title means the confirm click created the folder once.
        assertEquals(1, SheetDatabase.getInstance().query("SELECT guid FROM groups WHERE title = ?", new String[]{"Travel"}).size());
    }

    @Test
    public void newSheetMakesAnEmptySheetInTheTappedFolderAndOpensIt() {
        signIn();
        // A new folder starts out selected; the tap moves the selection to the Inbox.
        GroupManager.getInstance().createGroup("Ideas", "icon-01", null, null);
        wm_Tablet_MainActivity main = startMain();
        tapFolder(main, "Inbox");
        // Counting Inbox rows first keeps the check relative to whatever the Inbox already holds
        // after sign-in.
        int before = SheetDatabase.getInstance().query("SELECT guid FROM sheets WHERE folder = '0'", null).size();
        main.groupFragment.newSheetView.performClick();
        idle();
        assertEquals(before + 1, SheetDatabase.getInstance().query("SELECT guid FROM sheets WHERE folder = '0'", null).size());
        // The new sheet goes to the tapped Inbox, not to Ideas, which was selected when it was
        // created.
        assertTrue(SheetDatabase.getInstance().query("SELECT guid FROM sheets WHERE folder = ?", new String[]{folder("Ideas")}).isEmpty());
        assertNotNull(main.editorFragment.currentGuid);
        assertNotNull(SheetManager.getInstance().findSheet(main.editorFragment.currentGuid));
        // The new sheet opens blank, is known to SheetManager under the editor's current guid, and
        // can be typed into at once.
        assertEquals("", main.editorFragment.editor.getText().toString());
        assertTrue(main.editorFragment.editor.isEnabled());

        main.editorFragment.editor.getText().append("Groceries\nmilk");
        idle();
        // content() reads the stored text for the guid, so this shows that the append was saved
        // after idle, not only shown.
        assertEquals("Groceries\nmilk", content(main.editorFragment.currentGuid));

        // The keyboard's style grid makes the selection strong.
        main.editorFragment.editor.setSelection(10, 14);
        main.keyboardView.styleButton.performClick();
        idle();
        clickRow(main.keyboardView.styleRecyclerView, main.getString(pro.renbevio.android.R.string.strong));
        assertEquals("Groceries\n**milk**", content(main.editorFragment.currentGuid));

        // The keyboard's undo bar steps back and forward through the edit.
        main.keyboardView.undoButton.performClick();
        // The left button steps the stored text back one edit to the unstyled text, and the right
        // button then re-applies the style.
        main.keyboardView.undoLeftButton.performClick();
        idle();
        assertEquals("Groceries\nmilk", content(main.editorFragment.currentGuid));
        main.keyboardView.undoRightButton.performClick();
        idle();
        assertEquals("Groceries\n**milk**", content(main.editorFragment.currentGuid));
    }

    /** The last words typed just before New sheet, still waiting for their save, stay with their sheet. */
    @Test
    public void wordsTypedJustBeforeNewSheetStayInTheListAndTheSheet() {
        signIn();
        wm_Tablet_MainActivity main = startMain();
        tapFolder(main, "Inbox");
        // newSheet returns the guid of the sheet it starts with "Dentist\n". A full second of
        // looper time lets that first text save.
        String guid = newSheet(main, "Dentist\n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.editorFragment.editor.getText().append("Friday 3pm");
        // Half a second is shorter than the save's wait, so the save for "Friday 3pm" is still
        // pending when New sheet is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.groupFragment.newSheetView.performClick();
        idle();

        // Finding the row by its full two-line text shows that the pending words reached the list
        // entry before the switch to the new sheet.
        clickRow(main.sheetListFragment.sheetsView, "Dentist\nFriday 3pm");
        assertEquals(guid, main.editorFragment.currentGuid);
        assertEquals("Dentist\nFriday 3pm", main.editorFragment.editor.getText().toString());
        // nothing is left flagged unsaved, so no stale save can overwrite a later sync answer
        assertFalse(SheetManager.getInstance().findSheet(guid).modified);
        // A further edit after reopening still reaches storage under the same guid.
        main.editorFragment.editor.getText().append("!");
        idle();
        assertEquals("Dentist\nFriday 3pm!", content(guid));
    }

    @Test
    public void theSearchBarListsTheMatchingSheets() {
        signIn();
        SheetDatabase.getInstance().createSheet("0", "# Apples\ngreen ones", false);
        SheetDatabase.getInstance().createSheet("0", "# Pears\nyellow ones", false);
        wm_Tablet_MainActivity main = startMain();
        // Search is reached like a folder row. Its query "GREEN" matches the body text "green
        // ones" regardless of case, while Pears has no match.
        tapFolder(main, "Search");
        main.sheetListFragment.searchSrcText.setText("GREEN");
        idle();
        String shown = texts(main.sheetListFragment.sheetsView).toString();
        assertTrue(shown, shown.contains("Apples"));
        assertFalse(shown, shown.contains("Pears"));
    }

    @Test
    public void aFreeAccountIsAskedToSubscribeForFavouritesPinsFolderLocksAndFormatting() {
        signIn();
        String guid = SheetDatabase.getInstance().createSheet("0", "# Plain\ntext", false);
        GroupManager.getInstance().createGroup("Private", "icon-01", null, null);
        wm_Tablet_MainActivity main = startMain();
        tapFolder(main, "Inbox");

        // Favouriting and pinning both stop at their own alert, and the sheet's fav and pin fields
        // stay "0" afterwards.
        chooseInSheetMenu(main, pro.renbevio.android.R.string.menu_fav);
        assertEquals(main.getString(pro.renbevio.android.R.string.fav_sub_alert), message(ShadowDialog.getLatestDialog()));
        chooseInSheetMenu(main, pro.renbevio.android.R.string.menu_pin);
        assertEquals(main.getString(pro.renbevio.android.R.string.pin_sub_alert), message(ShadowDialog.getLatestDialog()));
        assertEquals("0", field(guid, "fav"));
        assertEquals("0", field(guid, "pin"));

        // A long press on a folder row opens an AlertDialog of folder actions, from which choose()
        // picks by label.
        longClickRow(main.groupFragment.recyclerView, "Private");
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(pro.renbevio.android.R.string.menu_lock_folder));
        assertEquals(main.getString(pro.renbevio.android.R.string.close_intro_alert), message(ShadowDialog.getLatestDialog()));
        // The lock request leaves the folder neither pending a lock nor marked syncable and
        // unlocked.
        assertFalse(GroupManager.getInstance().isPendingLocked(folder("Private")) || GroupManager.getInstance().isSyncableUnlocked(folder("Private")));

        main.sheetListFragment.sheetsView.getChildAt(0).performClick();
        idle();
        // The sheet is opened first so the keyboard's format button applies to it. The alert
        // replaces the format panel, so no fragment with that tag is added.
        main.keyboardView.formatButton.performClick();
        idle();
        assertEquals(main.getString(pro.renbevio.android.R.string.format_sub_alert), message(ShadowDialog.getLatestDialog()));
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("tablet_format_fragment"));
    }

    @Test
    public void aSheetExportsAsMarkdownAndShares() throws Exception {
        // As on a device, the public Documents folder lies inside the external storage root.
        java.nio.file.Path storage = java.nio.file.Files.createTempDirectory("storage");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        signIn();
        SheetDatabase.getInstance().createSheet("0", "# Trip\n**pack** light", false);
        wm_Tablet_MainActivity main = startMain();
        tapFolder(main, "Inbox");
        chooseInSheetMenu(main, pro.renbevio.android.R.string.export);
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(pro.renbevio.android.R.string.export_to_md));
        idle();
        android.content.Intent chooser = nextStarted();
        assertNotNull(chooser);
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("text/markdown", send.getType());
        android.net.Uri uri = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The shared file takes the heading text "Trip" as its name, under the public Documents
        // folder.
        assertTrue(uri.toString(), uri.toString().endsWith("/Documents/Trip.md"));
        String md = new String(java.nio.file.Files.readAllBytes(storage.resolve("Documents/Trip.md")), java.nio.charset.StandardCharsets.UTF_8);
        // Export puts a blank line after the heading: "# Trip\n**pack** light" comes out as "#
        // Trip\n\n**pack** light". trim() drops surrounding whitespace.
        assertEquals("# Trip\n\n**pack** light", md.trim());
    }

    @Test
    public void deletedSheetsGoToTheTrashComeBackAndAreErasedWhenTheTrashIsEmptied() {
        signIn();
        String guid = SheetDatabase.getInstance().createSheet("0", "# Old list\nitems", false);
        wm_Tablet_MainActivity main = startMain();
        tapFolder(main, "Inbox");
        chooseInSheetMenu(main, pro.renbevio.android.R.string.del_sheet);
        // Deleting moves the sheet to folder "1", the Trash, rather than erasing its row, and it
        // leaves the Inbox list.
        assertEquals("1", field(guid, "folder"));
        assertFalse(texts(main.sheetListFragment.sheetsView).toString().contains("Old list"));

        tapFolder(main, "Trash");
        assertTrue(texts(main.sheetListFragment.sheetsView).toString().contains("Old list"));
        // Put back returns the sheet to folder "0", where it was before.
        chooseInSheetMenu(main, pro.renbevio.android.R.string.put_back);
        assertEquals("0", field(guid, "folder"));

        tapFolder(main, "Inbox");
        // The sheet is deleted again so that emptying the Trash has something to erase.
        chooseInSheetMenu(main, pro.renbevio.android.R.string.del_sheet);
        longClickRow(main.groupFragment.recyclerView, "Trash");
        // Cleaning the Trash asks for confirmation in a second dialog, whose positive button does
        // the erasing.
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(pro.renbevio.android.R.string.clean_trash));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Erased: gone, or (once uploaded) marked -2 until the server hears of it.
        assertTrue(SheetDatabase.getInstance().query("SELECT guid FROM sheets WHERE guid = ? AND need_sync <> -2", new String[]{guid}).isEmpty());
        tapFolder(main, "Trash");
        assertFalse(texts(main.sheetListFragment.sheetsView).toString().contains("Old list"));
    }

    @Test
    public void theBannerShowsTheTrialOrTheExpiryAndOpensTheSubscribePage() {
        signIn();
        // updateSubscription is given a state, a value and an empty third argument. The trial
        // state shows the trial hint on the banner.
        AccountManager.getInstance().updateSubscription("trial", "12", "");
        wm_Tablet_MainActivity main = startMain();
        assertEquals(main.getString(pro.renbevio.android.R.string.trial_hint), main.groupFragment.trialHint.getText().toString());
        AccountManager.getInstance().updateSubscription("expired", "2020-01-01", "");
        // A fresh activity is started, so the banner is built from the expired state.
        main = startMain();
        assertEquals(main.getString(pro.renbevio.android.R.string.expired), main.groupFragment.trialHint.getText().toString());
        main.groupFragment.trialHint.performClick();
        // Tapping the banner starts the subscribe activity, checked by the component class of the
        // next started intent.
        assertEquals(wm_Tablet_SettingsSubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theFolderMenuRenamesAddsASubfolderAndDeletesWhileHidingFavouritesNeedsASubscription() {
        signIn();
        GroupManager.getInstance().createGroup("Office", "icon-01", null, null);
        GroupManager.getInstance().createGroup("Home", "icon-01", null, null);
        wm_Tablet_MainActivity main = startMain();
        RecyclerView folders = main.groupFragment.recyclerView;
        // Both guids are looked up now, before the rename changes Office's name to Job and a
        // lookup by "Office" would no longer find it.
        String home = folder("Home");
        String office = folder("Office");

        longClickRow(folders, "Office");
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(pro.renbevio.android.R.string.edit_group));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(pro.renbevio.android.R.id.new_group_value);
        // The edit dialog opens filled with the current name.
        assertEquals("Office", name.getText().toString());
        name.setText("Job");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(texts(folders).toString(), texts(folders).contains("Job"));

        longClickRow(folders, "Home");
        // Choosing New group from Home's menu makes the new folder a child of Home.
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(pro.renbevio.android.R.string.new_group));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(pro.renbevio.android.R.id.new_group_value)).setText("Plans");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // query returns rows as lists of column values, so get(0).get(0) is the parent_folder of
        // the first row, which must be Home's guid.
        assertEquals(home, ((java.util.ArrayList) SheetDatabase.getInstance().query("SELECT parent_folder FROM groups WHERE guid = ?", new String[]{folder("Plans")}).get(0)).get(0));

        longClickRow(folders, "Job");
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(pro.renbevio.android.R.string.del_group));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(texts(folders).toString(), texts(folders).contains("Job"));
        // Deleting takes the folder out of the list and marks it hidden by its guid, rather than
        // removing its row.
        assertTrue(GroupManager.getInstance().isHidden(office));

        longClickRow(folders, "Favorites");
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(pro.renbevio.android.R.string.close_fav));
        assertEquals(main.getString(pro.renbevio.android.R.string.fav_sub_alert), message(ShadowDialog.getLatestDialog()));
        // Hiding Favorites needs a subscription, so the alert shows and showFav stays true.
        assertTrue(app.sync.ReadingSettings.getInstance().showFav);
    }
}
