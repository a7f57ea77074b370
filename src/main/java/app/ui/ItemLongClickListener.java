/*
 * Handles long presses on rows of four list screens, choosing the screen by an integer type and
 * casting the stored adapter and item to the classes that screen uses. Type 0 serves the main
 * activity's group list, type 1 a sheets fragment, type 2 a group fragment, and every other value
 * a sheet fragment. The first two ignore the press in sort mode and otherwise return what the
 * screen's call returns, while the last two always report the press as consumed. The
 * sheet-fragment branch marks the sheet pending, then calls showExportDialog or opens one of two
 * item menus.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.sync.SheetDatabase;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui2.DialogClickListener2;
import app.ui2.DialogDismissListener2;
import app.ui2.GroupFragment;
import app.ui2.GroupListAdapter;
import app.ui2.SheetFragment;
import app.ui2.ThemedArrayAdapter;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import pro.renbevio.android.R;

public final class ItemLongClickListener implements View.OnLongClickListener{
    // Selects which list this listener serves.
    public final int type;
    /**
     * Cast in onLongClick to the adapter class that matches type; an adapter of another class
     * makes the cast throw ClassCastException.
     */
    public final RecyclerView.Adapter adapter;
    /**
     * Cast to Group for types 0 and 2 and to Sheet for the others, so it must match the type it
     * was paired with.
     */
    public final Object item;
    /**
     * Row index of the item; types 0 and 1 pass it to the screen's call, and the default branch
     * also uses it to fetch the sheet from SheetManager.
     */
    public final int position;

    /**
     * Primary constructor that sets all four fields; the overloads below fill in type 0.
     */
    public ItemLongClickListener(int position, int type, RecyclerView.Adapter adapter, Object item) {
        this.type = type;
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    /**
     * The main screen's group list; it always serves type 0.
     */
    public ItemLongClickListener(ItemListAdapter adapter, int position, Object item) {
        // Reorders the arguments into the primary constructor's position, type, adapter, item
        // order.
        this(position, 0, adapter, item);
    }

    /**
     * Returning true tells the view the long press was consumed, so no further long-click handling
     * runs; returning false lets it go on.
     */
    @Override
    public final boolean onLongClick(View view) {
        switch (this.type) {
            case 0:
                ItemListAdapter itemListAdapter = (ItemListAdapter) this.adapter;
                Group group = (Group) this.item;
                wm_MainActivity activity = itemListAdapter.activity;
                // In sort mode the press is left unconsumed and no menu opens.
                if (activity.sortMode) {
                    return false;
                }
                return wm_MainActivity.prepareGroupMenu(this.position, activity, group.getGuid());
            case 1:
                SheetListAdapter sheetListAdapter = (SheetListAdapter) this.adapter;
                Sheet sheet = (Sheet) this.item;
                SheetsFragment sheetsFragment = sheetListAdapter.fragment;
                if (sheetsFragment.sortMode) {
                    return false;
                }
                // The result of toggleSelection is returned as is, so that call decides whether
                // the press counts as consumed.
                return SheetsFragment.toggleSelection(sheetsFragment, sheet.guid, this.position);
            case 2:
                GroupListAdapter groupListAdapter = (GroupListAdapter) this.adapter;
                Group group_2 = (Group) this.item;
                GroupFragment groupFragment = groupListAdapter.host;
                // While the fragment is busy no menu is shown, yet the press is still reported as
                // consumed below.
                if (!groupFragment.busy) {
                    GroupFragment.showItemMenu(groupFragment, group_2.getGuid(), this.position);
                }
                return true;
            default:
                // This is the SheetListAdapter from app.ui2, not the class with the same name used
                // by case 1; the two are not interchangeable.
                app.ui2.SheetListAdapter sheetItemsAdapter = (app.ui2.SheetListAdapter) this.adapter;
                Sheet sheet_2 = (Sheet) this.item;
                int sheetPosition = this.position;
                SheetFragment sheetFragment = sheetItemsAdapter.owner;
                String sheetGuid = sheet_2.guid;
                // While editing, nothing happens but the press is still consumed.
                if (!sheetFragment.isEditing) {
                    String[] menuTitles = null;
                    // The sheet is looked up by position, not by guid, so the row index must match
                    // SheetManager's order. refreshVisibility is called right after the flag is
                    // set.
                    SheetManager.getInstance().getSheetAt(sheetPosition).pending = true;
                    sheetFragment.sheetAdapter.refreshVisibility();
                    // The returned set is cast to HashSet, so getIntroductionGuids must hand back
                    // a HashSet. A guid found there skips both menus and passes a fresh copy of
                    // getSheets() to showExportDialog.
                    if (((HashSet) SheetDatabase.getInstance().getIntroductionGuids()).contains(sheetGuid)) {
                        sheetFragment.showExportDialog(new ArrayList(SheetFragment.getSheets()));
                    } else {
                        // With the literal first, equals does not throw when currentSheetId is
                        // null. Id "1" or a hidden group gets the two-item menu.
                        if ("1".equals(sheetFragment.currentSheetId) || GroupManager.getInstance().isHidden(sheetFragment.currentSheetId)) {
                            AlertDialog.Builder trashBuilder = new AlertDialog.Builder(sheetFragment.requireContext());
                            String[] trashTitles = {sheetFragment.getString(R.string.put_back), sheetFragment.getString(R.string.erase)};
                            ArrayAdapter trashAdapter = new ThemedArrayAdapter(sheetFragment, sheetFragment.requireContext());
                            trashAdapter.addAll(trashTitles);
                            // Click and dismiss listeners both use type 0 here, while the regular
                            // menu below uses dismiss type 1.
                            AlertDialog trashDialog = trashBuilder.setAdapter(trashAdapter, new DialogClickListener2(sheetFragment, 0)).create();
                            trashDialog.setOnDismissListener(new DialogDismissListener2(sheetFragment, 0));
                            trashDialog.show();
                            // The width is set only after show(), to 300 dp through
                            // DisplayUtils.dpToPx, while the height stays what the shown window
                            // already has.
                            WindowManager.LayoutParams trashAttributes = trashDialog.getWindow().getAttributes();
                            trashDialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), trashAttributes.height);
                            // The drawable must be a GradientDrawable or the cast throws; if the
                            // resource yields null, the dialog keeps its default background.
                            GradientDrawable trashBackground = (GradientDrawable) ResourcesCompat.getDrawable(sheetFragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
                            if (trashBackground != null) {
                                trashBackground.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                                trashDialog.getWindow().setBackgroundDrawable(trashBackground);
                            }
                        } else {
                            ArrayList sheets = SheetFragment.getSheets();
                            boolean allCheck = true;
                            // allCheck ends true only when every sheet is a favorite, and favorite
                            // only when every sheet is pinned; an empty list leaves both true. For
                            // example, one sheet that is favorite and pinned plus one that is
                            // favorite but unpinned gives allCheck true and favorite false, so the
                            // menu offers unfavorite and pin.
                            for (Object favoriteItem : sheets) {
                                allCheck = allCheck && ((Sheet) favoriteItem).favorite;
                            }
                            boolean favorite = true;
                            for (Object pinnedItem : sheets) {
                                favorite = favorite && ((Sheet) pinnedItem).pinned;
                            }
                            // Without a subscription favorite is forced false, so the menu offers
                            // pin and never unpin.
                            if (!AccountManager.getInstance().isSubscribed()) {
                                favorite = false;
                            }
                            if (allCheck) {
                                if (favorite) {
                                    menuTitles = new String[]{sheetFragment.getString(R.string.menu_unfav), sheetFragment.getString(R.string.menu_unpin), sheetFragment.getString(R.string.move_sheet), sheetFragment.getString(R.string.export), sheetFragment.getString(R.string.del_sheet)};
                                } else {
                                    menuTitles = new String[]{sheetFragment.getString(R.string.menu_unfav), sheetFragment.getString(R.string.menu_pin), sheetFragment.getString(R.string.move_sheet), sheetFragment.getString(R.string.export), sheetFragment.getString(R.string.del_sheet)};
                                }
                            } else if (favorite) {
                                menuTitles = new String[]{sheetFragment.getString(R.string.menu_fav), sheetFragment.getString(R.string.menu_unpin), sheetFragment.getString(R.string.move_sheet), sheetFragment.getString(R.string.export), sheetFragment.getString(R.string.del_sheet)};
                            } else {
                                menuTitles = new String[]{sheetFragment.getString(R.string.menu_fav), sheetFragment.getString(R.string.menu_pin), sheetFragment.getString(R.string.move_sheet), sheetFragment.getString(R.string.export), sheetFragment.getString(R.string.del_sheet)};
                            }
                            // In the all and search views the pin entry is dropped, leaving four
                            // titles. Only one of the two pin strings is in the array, so the
                            // other remove finds nothing.
                            if ("all".equals(sheetFragment.currentSheetId) || "search".equals(sheetFragment.currentSheetId)) {
                                ArrayList titleList = new ArrayList(Arrays.asList(menuTitles));
                                titleList.remove(sheetFragment.getString(R.string.menu_unpin));
                                titleList.remove(sheetFragment.getString(R.string.menu_pin));
                                menuTitles = (String[]) titleList.toArray(new String[0]);
                            }
                            AlertDialog.Builder menuBuilder = new AlertDialog.Builder(sheetFragment.requireContext());
                            ArrayAdapter menuAdapter = new ThemedArrayAdapter(sheetFragment, sheetFragment.requireContext());
                            menuAdapter.addAll(menuTitles);
                            // The listener receives the same array the adapter was filled from, so
                            // its entries line up with the displayed rows, even after the pin
                            // entry was removed.
                            AlertDialog menuDialog = menuBuilder.setAdapter(menuAdapter, new DialogChoiceListener(6, sheetFragment, menuTitles)).create();
                            menuDialog.setOnDismissListener(new DialogDismissListener2(sheetFragment, 1));
                            menuDialog.show();
                            WindowManager.LayoutParams menuAttributes = menuDialog.getWindow().getAttributes();
                            menuDialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), menuAttributes.height);
                            GradientDrawable menuBackground = (GradientDrawable) ResourcesCompat.getDrawable(sheetFragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
                            if (menuBackground != null) {
                                menuBackground.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                                menuDialog.getWindow().setBackgroundDrawable(menuBackground);
                            }
                        }
                    }
                }
                return true;
        }
    }

    /**
     * A Group argument binds to this overload rather than the Object one, because Java picks the
     * more specific parameter type. It sets the same fields directly, with type 0.
     */
    public ItemLongClickListener(ItemListAdapter adapter, int position, Group item) {
        this.type = 0;
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }
}
