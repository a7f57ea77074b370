/*
 * One click listener class serves many keyboard-bar buttons, chosen by the action code given at
 * construction. Most actions reset the isAiInputActive and isExpanded flags. They switch which of
 * the default, search, undo and AI containers is visible, then forward to the EditorActions
 * delegate. Both the delegate reference and its get() result are null-checked before every call,
 * so without a delegate only the view changes happen. Some actions then refresh the undo, tab or
 * arrow buttons.
 */
package app.editor.ui;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import co.renbevio.android.editor.wm_KeyboardView;

import pro.renbevio.android.R;

import app.sync.ResponseDispatcher;
import app.sync.SessionState;
import app.theme.ThemeManager;

public final class KeyboardClickListener implements View.OnClickListener {
    public final int action;
    public final wm_KeyboardView keyboardView;

    public KeyboardClickListener(wm_KeyboardView keyboardView, int action) {
        this.action = action;
        this.keyboardView = keyboardView;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0 -> {
                // If AI input is active, action 0 only closes it and refreshes the style list. It
                // toggles the expanded style panel only when AI input was not active.
                if (this.keyboardView.isAiInputActive) {
                    this.keyboardView.isAiInputActive = false;
                    this.keyboardView.styleAdapter.notifyDataSetChanged();
                } else {
                    wm_KeyboardView keyboardView = this.keyboardView;
                    // z is the new expanded state. Expanding shows the close icon tinted with the
                    // accent colour and hides the AI and tab buttons. Collapsing restores the
                    // normal icon and bar tint, shows the AI button, and leaves the tab buttons to
                    // updateTabButtons.
                    boolean z = !keyboardView.isExpanded;
                    keyboardView.isExpanded = z;
                    if (z) {
                        keyboardView.styleButton.setImageResource(R.drawable.kb_close_style_icon);

                        ColorStateList closeTint =
                                ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor());
                        keyboardView.styleButton.setImageTintList(closeTint);

                        keyboardView.aiButton.setVisibility(View.GONE);
                        keyboardView.rightTabButton.setVisibility(View.GONE);
                        keyboardView.leftTabButton.setVisibility(View.GONE);
                    } else {
                        keyboardView.styleButton.setImageResource(R.drawable.kb_style);

                        ColorStateList normalTint =
                                ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor());
                        keyboardView.styleButton.setImageTintList(normalTint);

                        keyboardView.aiButton.setVisibility(View.VISIBLE);
                        keyboardView.updateTabButtons();
                    }
                    SessionState.getInstance();
                    // refresh2 is called after isExpanded has been updated, in either direction.
                    if (keyboardView.delegate != null && keyboardView.delegate.get() != null) {
                        ((EditorActions) keyboardView.delegate.get()).refresh2();
                    }
                }
            }
            // Action 1 only opens search; action 8 does the same after first clearing both mode
            // flags.
            case 1 -> {
                this.keyboardView.showSearch();
            }
            // Action 2 returns to the default view and hides the search, undo and AI containers,
            // then asks the delegate to open its menu.
            case 2 -> {
                this.keyboardView.defaultView.setVisibility(View.VISIBLE);
                this.keyboardView.showDefaultView();
                this.keyboardView.searchContainer.setVisibility(View.GONE);
                this.keyboardView.undoContainer.setVisibility(View.GONE);
                this.keyboardView.aiView.setVisibility(View.GONE);
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).openMenu();
                }
            }
            // Actions 3 and 4 refresh the undo buttons after the delegate call, whether or not a
            // delegate was present.
            case 3 -> {
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).clearSelection();
                }
                this.keyboardView.updateUndoButtons();
            }
            case 4 -> {
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).undo();
                }
                this.keyboardView.updateUndoButtons();
            }
            // Actions 5, 6 and 7 go straight to the keyboard view: show the style popup anchored
            // on the clicked view, send the AI message, or dismiss the popup.
            case 5 -> {
                this.keyboardView.showStylePopup(v);
            }
            case 6 -> {
                this.keyboardView.sendAiMessage();
            }
            case 7 -> {
                this.keyboardView.dismissStylePopup();
            }
            case 8 -> {
                this.keyboardView.isAiInputActive = false;
                this.keyboardView.isExpanded = false;
                this.keyboardView.showSearch();
            }
            // Action 9 closes search and disables both arrow buttons together with clearing the
            // query, as SearchQueryListener also does on every query change. It then restores the
            // default view, collapses the style panel and asks the delegate to validate.
            case 9 -> {
                this.keyboardView.searchEditText.setText("");
                this.keyboardView.searchLeftButton.setEnabled(false);
                this.keyboardView.searchRightButton.setEnabled(false);
                this.keyboardView.searchBar.clearFocus();
                this.keyboardView.searchContainer.setVisibility(View.GONE);
                this.keyboardView.undoContainer.setVisibility(View.GONE);
                this.keyboardView.aiView.setVisibility(View.GONE);
                this.keyboardView.defaultView.setVisibility(View.VISIBLE);
                this.keyboardView.showDefaultView();
                this.keyboardView.isExpanded = false;
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).validate();
                }
            }
            // Actions 10 and 11 both read the current search text and pass it to the delegate, as
            // setStyle and copyText respectively.
            case 10 -> {
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    String query = this.keyboardView.searchEditText.getText().toString();
                    ((EditorActions) this.keyboardView.delegate.get()).setStyle(query);
                }
            }
            case 11 -> {
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    String query = this.keyboardView.searchEditText.getText().toString();
                    ((EditorActions) this.keyboardView.delegate.get()).copyText(query);
                }
            }
            // Action 12 leaves only the undo container visible, then asks the delegate to select
            // all.
            case 12 -> {
                this.keyboardView.isAiInputActive = false;
                this.keyboardView.isExpanded = false;
                this.keyboardView.defaultView.setVisibility(View.GONE);
                this.keyboardView.searchContainer.setVisibility(View.GONE);
                this.keyboardView.aiView.setVisibility(View.GONE);
                this.keyboardView.undoContainer.setVisibility(View.VISIBLE);
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).selectAll();
                }
            }
            // Unlike most actions, 13 and 14 clear the AI input flag but leave isExpanded as it
            // was, then refresh the tab buttons.
            case 13 -> {
                this.keyboardView.isAiInputActive = false;
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).deleteSelection();
                }
                this.keyboardView.updateTabButtons();
            }
            case 14 -> {
                this.keyboardView.isAiInputActive = false;
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).paste();
                }
                this.keyboardView.updateTabButtons();
            }
            // Action 15 shows the image menu anchored on the clicked view; item clicks go to a
            // ResponseDispatcher built with code 29 and this keyboard view.
            case 15 -> {
                this.keyboardView.isAiInputActive = false;
                this.keyboardView.isExpanded = false;
                PopupMenu popup = new PopupMenu(this.keyboardView.getContext(), v);
                popup.inflate(R.menu.wm_keyboard_image_menu);
                popup.setOnMenuItemClickListener(new ResponseDispatcher(29, this.keyboardView));
                popup.show();
            }
            // Action 16 resets both flags before calling showAiInput(true).
            case 16 -> {
                this.keyboardView.isAiInputActive = false;
                this.keyboardView.isExpanded = false;
                this.keyboardView.showAiInput(true);
            }
            // Actions 17 and 18 refresh the arrow buttons after the delegate call, whether or not
            // a delegate was present.
            case 17 -> {
                this.keyboardView.isAiInputActive = false;
                this.keyboardView.isExpanded = false;
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).save();
                }
                this.keyboardView.updateArrowButtons();
            }
            case 18 -> {
                this.keyboardView.isAiInputActive = false;
                this.keyboardView.isExpanded = false;
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).justifyText();
                }
                this.keyboardView.updateArrowButtons();
            }
            // Every other code, including negatives, zooms in through the delegate.
            default -> {
                this.keyboardView.isAiInputActive = false;
                this.keyboardView.isExpanded = false;
                if (this.keyboardView.delegate != null && this.keyboardView.delegate.get() != null) {
                    ((EditorActions) this.keyboardView.delegate.get()).zoomIn();
                }
            }
        }
    }
}
