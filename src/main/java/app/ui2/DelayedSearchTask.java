/*
 * Runnable that lets a caller post SheetFragment work to run later instead of inline.
 */
package app.ui2;

import app.sync.SessionState;

/**
 * Deferred SheetFragment work; kind 0 refreshes sheets, kind 1 scrolls to the selection, and other
 * kinds resync state.
 */
public final class DelayedSearchTask implements Runnable {
    public final int kind;
    public final SheetFragment owner;

    public DelayedSearchTask(SheetFragment mainFragment, int kind) {
        this.kind = kind;
        this.owner = mainFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.sheetAdapter.refresh();
                return;
            case 1:
                this.owner.scrollToSelected();
                return;
            default:
                SheetFragment mainFragment = this.owner;
                // The resync sets isSearching from the current sheet id, which is true only for
                // the literal id "search". It then copies that id into the shared session token
                // and syncs sheet state before hiding the cards.
                String str = mainFragment.currentSheetId;
                mainFragment.isSearching = "search".equals(str);
                mainFragment.currentSheetId = str;
                SessionState.getInstance().token = str;
                mainFragment.syncSheetState();
                mainFragment.hideCards();
                return;
        }
    }
}
