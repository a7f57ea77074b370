/*
 * Updates the database for a selection of sheets using the source group's guid, then picks which
 * sheet the destination group should show before asking the manager to refresh. When the source
 * group is hidden, the sheets are handled one by one inside a transaction, in reverse order;
 * otherwise all guids go to a single bulk call. The last selected sheet's position in the manager,
 * shifted back by the selection size, chooses the destination's current sheet. An empty
 * destination instead refreshes with an OpenSheetCallback.
 */
package app.sheet;

import app.sync.SheetDatabase;
import app.sync.AccountManager;

import java.util.ArrayList;
import java.util.Collections;

import app.ui.DeferredAction2;

import app.ui2.MainScreenRefreshCallback;

public final class SheetMoveTask implements Runnable {
	public final SheetManager owner;
	/**
	 * The selected sheets in list order; run() casts each element to Sheet.
	 */
	public final ArrayList sheets;
	public final Group source;
	public final Group destination;

	/**
	 * Handed on to OpenSheetCallback or DeferredAction2, depending on whether the destination is
	 * empty.
	 */
	public final MainScreenRefreshCallback callback;

	public SheetMoveTask(final SheetManager owner,
						 final ArrayList sheets,
						 final Group source,
						 final Group destination,
						 final MainScreenRefreshCallback callback) {

		this.owner = owner;
		this.sheets = sheets;
		this.source = source;
		this.destination = destination;

		this.callback = callback;
	}

	@Override
	public final void run() {
		final ArrayList sheets =
			this.sheets;

		// A reversed copy, so the per-sheet calls run from last to first while the original list
		// keeps its order for the guid list below.
		final ArrayList reversedSheets =
			new ArrayList<Sheet>(sheets);

		Collections.reverse(reversedSheets);

		final Group source =
			this.source;

		if (GroupManager.getInstance()
			.isHidden(this.source.getGuid())) {
			// Every moveSheet call for a hidden source runs between beginTransaction and
			// endTransaction.
			SheetDatabase.getInstance().beginTransaction();

			for (final Object _sheet : reversedSheets) {
				final Sheet sheet =
					(Sheet)_sheet;

				SheetDatabase.getInstance()
					.moveSheet(
						sheet.guid,
						source.getGuid(),
						sheet.title,
						sheet.version);
			}

			SheetDatabase.getInstance().endTransaction();

		} else {
			final ArrayList sheetTokens = new ArrayList<String>();

			for (final Object _sheet : sheets) {
				final Sheet sheet =
					(Sheet)_sheet;

				sheetTokens.add(sheet.guid);
			}

			SheetDatabase.getInstance()
				.moveSheetsToFolder(
					source.getGuid(),
					sheetTokens);
		}

		final ArrayList sheetTokens = new ArrayList<String>();

		for (final Object _sheet : sheets) {
			final Sheet sheet =
				(Sheet)_sheet;

			sheetTokens.add(sheet.guid);
		}

		final Group destination =
			this.destination;

		// A destination with no sheets skips choosing a current sheet and refreshes through
		// OpenSheetCallback.
		if (SheetDatabase.getInstance().getSheetCount(destination.getGuid()) == 0) {
			this.owner.notifyChanged(
				true,
				new OpenSheetCallback(
					this.callback,
					this.source,
					this.sheets));
		} else {
			final String targetSheetToken =
				(sheetTokens.isEmpty() ? null : (String)sheetTokens.get(sheetTokens.size() - 1));

			final int index =
				this.owner.indexOfGuid(targetSheetToken);

			// -1 (the guid is not found, or the list is empty) clears the destination's current
			// sheet.
			if (index == -1) {
				destination.setCurSheet(null);
			} else {
				// Where the block of moved sheets would start. Example: the last sheet at index 7
				// with 3 sheets moved gives 7 - 3 + 1 = 5. An index past the end of the fetched
				// folder list falls back to its last element.
				final int newIndex =
					((index - sheetTokens.size()) + 1);

				final int rank =
					GroupManager.getInstance().getRank(destination.getGuid());

				final ArrayList newSheets = SheetDatabase
					.getInstance()
					.getSheetsInFolder(
						rank,
						destination.getGuid(),
						this.owner.searchText,
						AccountManager.getInstance().isSubscribed());

				if (!newSheets.isEmpty()) {
					final Sheet newSheet =
						(Sheet)newSheets.get(
							(newIndex > (newSheets.size() - 1)) ?
								(newSheets.size() - 1) :
								newIndex);

					destination.setCurSheet(newSheet.guid);
				}
			}

			this.owner
				.notifyChanged(
					true,
					new DeferredAction2(
						5,
						this.callback));

		}
	}
}
