/*
 * Runs one of several unrelated jobs picked by an integer kind, with target and arg cast to
 * whatever that kind expects. Kind 0 merges a sheet received as a string map into the local
 * database under the database lock, comparing server and local version counters and sync flags.
 * When something changed, it queues either kind 1 or another task on the main runner. Kind 1 swaps
 * the cached sheet in the manager's list and map and posts a change event. Kind 4 draws and saves
 * an invite card image, then queues kind 5 to report it and register it for the gallery. The
 * remaining kinds forward a change notice, push a network state into a web view, or finish a
 * pending purchase.
 */
package app.sheet;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import org.greenrobot.eventbus.EventBus;

import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.wm_Application;

import com.google.common.util.concurrent.Monitor;

import app.sync.BitmapUtils;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.TaskRunner;
import app.sync.AccountManager;

import app.event.EventMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pro.renbevio.android.R;

import app.ui2.InviteFragment;

public final class SheetActionTask implements Runnable {
	/**
	 * Selects the branch of run(): 0 to 5 have their own cases, and any other value takes the
	 * purchase-result path.
	 */
	public final int kind;

	/**
	 * The object the chosen case acts on. Its runtime type must match what that case casts it to,
	 * or run() throws ClassCastException.
	 */
	public final Object target;
	/**
	 * Case-specific input: a field map for kind 0 and the default case, a guid for kind 1, a
	 * callback for kind 2, a state string for kind 3, an invite token for kind 4 and the saved
	 * File for kind 5.
	 */
	public final Object arg;

	public SheetActionTask(final int kind,
						   final Object target, final Object arg) {

		this.kind = kind;

		this.target = target;
		this.arg = arg;
	}

	/**
	 * Reads a classpath resource of the given name through the application's class loader. An
	 * IOException is swallowed and leaves the result null, so callers get null rather than an
	 * exception.
	 */
	public static Bitmap decodeAsset(final String name) {
		Bitmap bitmap = null;
		try (InputStream in = wm_Application.instance.getClassLoader().getResourceAsStream(name)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
		}
		return bitmap;
	}

	@Override
	public final void run() {

		switch (this.kind) {
			case 0: {
				// Apply a sheet received from the server to the local database
				final SheetManager manager =
					(SheetManager)this.target;

				@SuppressWarnings("unchecked")
				final HashMap<String, String> map =
					(HashMap<String, String>)this.arg;

				// A missing or empty local_id skips the whole merge, and nothing is queued.
				final String localId = map.get("local_id");

				if (!TextUtils.isEmpty(localId)) {
					// Read before any write so its title and version can be compared with the
					// stored row afterwards.
					final Sheet oldSheet =
						SheetDatabase.getInstance().getSheet(localId);

					final SheetDatabase db = SheetDatabase.getInstance();
					// The select and all the writes below run while holding this monitor, so the
					// flags that are read and the updates based on them happen without leaving it.
					final Monitor lock = db.lock;
					final SimpleDateFormat fallbackDateFormat = db.microsecondDateFormat;
					final DateFormat dateFormat = db.dateFormat;

					String guid = map.get("local_id");
					if (guid == null) {
						guid = "";
					}

					String folder = map.get("directory_local_id");
					if (folder == null) {
						folder = "";
					}

					String originalFolder = map.get("history_directory_local_id");
					if (originalFolder == null) {
						originalFolder = "";
					}

					// Dates are tried with the primary format first, then the fallback one
					final String createdAt = map.get("created_at");
					Date createDate;
					if (createdAt != null) {
						try {
							createDate = dateFormat.parse(createdAt);
						} catch (ParseException e) {
							try {
								createDate = fallbackDateFormat.parse(createdAt);
							} catch (ParseException e2) {
								createDate = null;
							}
						}
					} else {
						createDate = null;
					}

					// 0 marks an absent or unparseable creation date, and it makes hasFullInfo
					// false.
					final long createTime =
						(createDate != null) ? createDate.getTime() : 0L;

					final String modifiedAt = map.get("modified_at");
					Date updateDate;
					// The literal text "null" counts as missing here, so the update time then
					// falls back to created_at.
					if (!TextUtils.isEmpty(modifiedAt) && !modifiedAt.equals("null")) {
						try {
							updateDate = dateFormat.parse(modifiedAt);
						} catch (ParseException e) {
							try {
								updateDate = fallbackDateFormat.parse(modifiedAt);
							} catch (ParseException e2) {
								updateDate = null;
							}
						}
					} else {
						final String fallbackCreatedAt = map.get("created_at");
						if (fallbackCreatedAt != null) {
							try {
								updateDate = dateFormat.parse(fallbackCreatedAt);
							} catch (ParseException e) {
								try {
									updateDate = fallbackDateFormat.parse(fallbackCreatedAt);
								} catch (ParseException e2) {
									updateDate = null;
								}
							}
						} else {
							updateDate = null;
						}
					}

					final long updateTime =
						(updateDate != null) ? updateDate.getTime() : 0L;

					final String sortText = map.get("sort");
					// MAX_VALUE stays when sort is missing or not an integer, and it marks the
					// rank as unknown for hasFullInfo.
					int rank = Integer.MAX_VALUE;
					try {
						rank = Integer.parseInt(sortText == null ? "" : sortText);
					} catch (Exception e) {
					}

					final String usnText = map.get("usn");
					// -1 means no usable usn, because hasFullInfo requires version >= 0.
					int version = -1;
					try {
						version = Integer.parseInt(usnText == null ? "" : usnText);
					} catch (Exception e) {
					}

					final String contentUsnText = map.get("content_usn");
					// 0 when content_usn is absent or bad, so a missing value does not count as
					// newer than a stored content version of 0.
					int contentVersion = 0;
					try {
						contentVersion = Integer.parseInt(contentUsnText == null ? "" : contentUsnText);
					} catch (Exception e) {
					}

					final String rawContent = map.get("content");
					final String content =
						DisplayUtils.normalizeContent(rawContent == null ? "" : rawContent);

					final String fav = map.get("fav");
					String pin = map.get("pin");

					// True only when folder, creation time, rank and usn all came through.
					// Otherwise updates touch just update_time and content, and inserts use empty
					// folders and 0 for rank, creation time and version. Example: folder "f1",
					// sort "3", usn "7" and a parsed created_at give true; drop usn and it is
					// false.
					final boolean hasFullInfo =
						!TextUtils.isEmpty(folder) & createTime != 0L
							&& rank != Integer.MAX_VALUE
							&& version >= 0;

					String contentSql;
					String sheetSql;
					String[] sheetArgs;
					String[] contentArgs;
					boolean changed;

					// Everything up to the finally block holds the monitor, and leave() in finally
					// releases it even when a query throws.
					lock.enter();
					try {

					// Column order is relied on below: 0 version, 1 version_content, 2 need_sync,
					// 3 need_sync_content, 4 fav, 5 pin.
					final ArrayList rows = db.query(
						"SELECT version, version_content, need_sync, need_sync_content, fav, pin FROM sheets where guid = ?",
						new String[]{guid});

					if (!rows.isEmpty()) {
						final ArrayList row = (ArrayList)rows.get(0);

						final String needSyncText = (String)row.get(2);
						// need_sync and need_sync_content default to 0 when null or not a number,
						// as do both local versions.
						int needSync = 0;
						try {
							needSync = Integer.parseInt(needSyncText == null ? "" : needSyncText);
						} catch (Exception e) {
						}

						final String needSyncContentText = (String)row.get(3);
						int needSyncContent = 0;
						try {
							needSyncContent = Integer.parseInt(needSyncContentText == null ? "" : needSyncContentText);
						} catch (Exception e) {
						}

						final String localVersionText = (String)row.get(0);
						int localVersion = 0;
						try {
							localVersion = Integer.parseInt(localVersionText);
						} catch (Exception e) {
						}

						final String localContentVersionText = (String)row.get(1);
						int localContentVersion = 0;
						try {
							localContentVersion = Integer.parseInt(localContentVersionText);
						} catch (Exception e) {
						}

						String localFav = (String)row.get(4);
						if (localFav == null) {
							localFav = "";
						}

						String localPin = (String)row.get(5);
						if (localPin == null) {
							localPin = "";
						}

						// A negative need_sync blocks every change from the server: nothing is
						// written and changed stays false.
						if (needSync < 0) {
							contentSql = null;
							contentArgs = null;
							changed = false;
							sheetSql = null;
							sheetArgs = null;
						} else {
							// Metadata is taken only when the server usn is strictly newer and
							// need_sync is not 1. Example: local 4, server 5 and need_sync 0 give
							// an update, while need_sync 1 or a server usn of 4 leave the row
							// alone.
							if (version > localVersion && needSync != 1) {
								if (hasFullInfo) {
									sheetArgs = new String[]{folder, originalFolder, String.valueOf(rank),
										String.valueOf(createTime), String.valueOf(updateTime),
										String.valueOf(version), guid};
									sheetSql = "UPDATE sheets set folder = ?, original_folder = ?, rank = ?, create_time = ?, update_time = ?, version = ?, need_sync = 0 where guid = ?";
								} else {
									sheetArgs = new String[]{String.valueOf(updateTime), guid};
									sheetSql = "UPDATE sheets set update_time = ?, need_sync = 0 where guid = ?";
								}
								changed = true;
							} else {
								sheetSql = null;
								sheetArgs = null;
								changed = false;
							}

							// Fav and pin are copied only when the server sends a non-empty value
							// that differs and need_sync is 0. These updates run immediately
							// rather than through sheetSql.
							if (!TextUtils.isEmpty(fav) && !localFav.equals(fav) && needSync == 0) {
								db.query("UPDATE sheets set fav = ? where guid = ?", new String[]{fav, guid});
								changed = true;
							}

							if (!TextUtils.isEmpty(pin) && !localPin.equals(pin) && needSync == 0) {
								db.query("UPDATE sheets set pin = ? where guid = ?", new String[]{pin, guid});
								changed = true;
							}

							// For newer server content, need_sync 2 or 3 only records the new
							// content version and clears need_sync, keeping the local text.
							// Otherwise content is overwritten unless need_sync_content is 1 or 4,
							// which go to conflict resolution instead.
							if (contentVersion > localContentVersion) {
								if (needSync == 2 || needSync == 3) {
									contentArgs = new String[]{String.valueOf(contentVersion), guid};
									contentSql = "UPDATE sheets set version_content = ?, need_sync = 0 where guid = ?";
									changed = true;
								} else if (needSyncContent != 1 && needSyncContent != 4) {
									if (hasFullInfo) {
										contentArgs = new String[]{folder, originalFolder, String.valueOf(rank),
											String.valueOf(createTime), String.valueOf(updateTime),
											String.valueOf(version), content, String.valueOf(contentVersion), guid};
										contentSql = "UPDATE sheets set folder = ?, original_folder = ?, rank = ?, create_time = ?, update_time = ?, version = ?, content = ?, need_sync = 0, need_sync_content = 0, version_content = ? where guid = ?";
									} else {
										contentArgs = new String[]{String.valueOf(updateTime), content,
											String.valueOf(contentVersion), guid};
										contentSql = "UPDATE sheets set update_time = ?, content = ?, need_sync = 0, need_sync_content = 0, version_content = ? where guid = ?";
									}
									changed = true;
								} else {
									// Local content changes meet a newer server copy
									db.resolveConflict(guid, null);
									contentSql = null;
									contentArgs = null;
									// changed is set so the stored result is still read back and
									// refreshed after resolution.
									changed = true;
								}
							} else if (needSyncContent != 2) {
								contentSql = null;
								contentArgs = null;
							} else {
								if (hasFullInfo) {
									contentArgs = new String[]{folder, originalFolder, String.valueOf(rank),
										String.valueOf(createTime), String.valueOf(updateTime),
										String.valueOf(version), content, String.valueOf(contentVersion), guid};
									contentSql = "UPDATE sheets set folder = ?, original_folder = ?, rank = ?, create_time = ?, update_time = ?, version = ?, content = ?, need_sync = 0, need_sync_content = 0, version_content = ? where guid = ?";
								} else {
									contentArgs = new String[]{String.valueOf(updateTime), content,
										String.valueOf(contentVersion), guid};
									contentSql = "UPDATE sheets set update_time = ?, content = ?, need_sync = 0, need_sync_content = 0, version_content = ? where guid = ?";
								}
								changed = true;
							}
						}
					} else {
						// A new row gets pin "0" when the server sent none. fav goes through
						// String.valueOf, so a missing fav is stored as the text "null".
						if (TextUtils.isEmpty(pin)) {
							pin = "0";
						}

						sheetArgs = hasFullInfo
							? new String[]{guid, folder, originalFolder, String.valueOf(rank),
								String.valueOf(createTime), String.valueOf(updateTime),
								String.valueOf(version), content, String.valueOf(contentVersion),
								String.valueOf(fav), pin}
							: new String[]{guid, "", "", "0", "0", String.valueOf(updateTime), "0",
								content, String.valueOf(contentVersion), String.valueOf(fav), pin};
						contentArgs = null;
						changed = true;
						// Placeholders line up with sheetArgs. pos, need_sync and
						// need_sync_content are fixed at 0, so a sheet created from server data
						// starts with both sync flags cleared.
						sheetSql = "INSERT INTO sheets (guid, folder, original_folder, rank, create_time, update_time, version, content, pos, need_sync, need_sync_content, version_content, fav, pin) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0, ?, ?, ?)";
						contentSql = null;
					}

					// The metadata update runs first and then the content update. With full info,
					// the content update also rewrites the same metadata columns.
					if (sheetSql != null) {
						db.query(sheetSql, sheetArgs);
					}

					if (contentSql != null) {
						db.query(contentSql, contentArgs);
					}
					} finally {
						lock.leave();
					}

					// Runs after the monitor is released. newSheet is read back from the database,
					// so it reflects the writes just made.
					if (changed) {
						final Sheet newSheet =
							SheetDatabase.getInstance().getSheet(localId);

						// Nothing is refreshed when the title changed. A changed version schedules
						// the TargetActionRunnable task instead of the case 1 cache refresh.
						if (oldSheet == null || oldSheet.title.equals(newSheet.title)) {
							if (oldSheet != null && oldSheet.version != newSheet.version) {
								TaskRunner.execute("main",
									new androidx.constraintlayout.helper.widget.TargetActionRunnable(29, manager));
							} else {
								// Queued on the main runner, so the cache swap in kind 1 happens
								// there rather than on this thread.
								TaskRunner.execute("main",
									new SheetActionTask(1, manager, localId));
							}
						}
					}
				}

				break;
			}
			case 1: {
				// Replace the cached sheet with the freshly stored one
				final SheetManager manager =
					(SheetManager)this.target;

				final String guid = (String)this.arg;

				// The manager's own list and map are refilled in place, so every holder of these
				// references sees the new sheet.
				final ArrayList sheets = manager.sheets;
				final HashMap sheetMap = manager.sheetsByGuid;

				// A guid that is not cached is ignored, and nothing is loaded or posted.
				final Sheet oldSheet = (Sheet)sheetMap.get(guid);

				if (oldSheet != null) {
					final Sheet newSheet =
						SheetDatabase.getInstance().getSheet(guid);

					newSheet.mergeFrom(oldSheet);

					// The copies are edited and then poured back with clear and addAll. indexOf
					// matches oldSheet by equals, so the new sheet takes the same slot. If
					// oldSheet is not in the list, only the map changes.
					final ArrayList newSheets = new ArrayList<>(sheets);

					final int index = newSheets.indexOf(oldSheet);
					if (index >= 0) {
						newSheets.set(index, newSheet);
					}

					final HashMap newSheetMap = new HashMap<>(sheetMap);
					newSheetMap.put(guid, newSheet);

					sheets.clear();
					sheets.addAll(newSheets);

					sheetMap.clear();
					sheetMap.putAll(newSheetMap);

					final HashMap payload = new HashMap<>();
					payload.put("guid", guid);
					payload.put("object", newSheet);

					// Subscribers of the default EventBus receive the guid and the new Sheet
					// through the event's data map.
					final EventBus eventCenter = EventBus.getDefault();

					final EventMessage event = new EventMessage();
					event.changed = true;
					event.data = payload;

					eventCenter.post(event);

					// Sorting happens only after the event is posted, and only when rankEnabled is
					// set.
					if (manager.rankEnabled) {
						manager.sortSheets();
					}
				}

				break;
			}
			// arg must be an ActionCallback; the manager is told to notify with true.
			case 2: {
				((SheetManager)this.target).notifyChanged(
					true,
					(ActionCallback)this.arg);
				break;
			}

			case 3: {
				final wm_Tablet_EditorMuseView view =
					(wm_Tablet_EditorMuseView)this.target;

				final String networkState = (String)this.arg;

				// Only a change of state reaches the page. The raw state string is pasted into the
				// network_changed call, and an equal state does nothing.
				if (!view.networkConnected.equals(networkState)) {
					view.networkConnected = networkState;
					view.webView.loadUrl(
						"javascript:network_changed(" + view.networkConnected + ")");
				}

				break;
			}

			case 4: {
				final InviteFragment fragment =
					(InviteFragment)this.target;

				final String token = (String)this.arg;

				// Load the card images from the assets
				final Bitmap backgroundImage = decodeAsset("assets/invite_card_img.png");

				final Bitmap textImage = decodeAsset("assets/invite_card_code_img.png");

				final Bitmap lineImage = decodeAsset("assets/invite_card_line_img.png");

				final Bitmap avatarOriginal = AccountManager.getInstance().getAvatar();

				// The QR code is drawn at its own pixel size, so qrCodeRect below is sized from
				// its real width and height.
				final Bitmap qrCodeOriginal = BitmapUtils.createQrCode(
					240, 5,
					"https://www.notes.example/invited/");

				// Create a bitmap with the same dimensions as the original
				final Bitmap combinedBitmap = Bitmap.createBitmap(
					backgroundImage.getWidth(), backgroundImage.getHeight(),
					Bitmap.Config.ARGB_8888);

				// Create a canvas to draw our new bitmap and text
				final Canvas canvas = new Canvas(combinedBitmap);

				// Draw the background image onto the new canvas
				canvas.drawBitmap(backgroundImage, 0, 0, null);

				// Set up text paint with desired properties
				TextPaint aPaint = new TextPaint();
				aPaint.setTextAlign(Paint.Align.CENTER);
				aPaint.setColor(Color.WHITE);
				aPaint.setTextSize(40);

				// Draw the text on the canvas
				canvas.drawText(
					fragment.getString(R.string.card_tips),
					combinedBitmap.getWidth() / 2f, // Center horizontally
					combinedBitmap.getHeight() * 0.48f, // 48% from top vertically
					aPaint);

				// The layout uses fixed pixel offsets. The code panel starts at y 730 and is
				// centred horizontally; the avatar row below reaches y 1120.
				float y = 730;

				float x = (combinedBitmap.getWidth() - textImage.getWidth()) / 2f;

				canvas.drawBitmap(textImage, x, y, null);

				final TextPaint codePaint = new TextPaint();
				codePaint.setTextAlign(Paint.Align.CENTER);
				codePaint.setTypeface(ReadingSettings.getInstance().monoTypeface);
				codePaint.setColor(Color.BLACK);
				codePaint.setTextSize(85);

				// The baseline sits at 60% of the panel height. With a 200 px panel, the code
				// baseline is 730 + 120 = 850.
				final float inviteCodeTop =
					y + (textImage.getHeight() * 0.6f);

				canvas.drawText(
					token,
					combinedBitmap.getWidth() / 2f,
					inviteCodeTop,
					codePaint);

				// The next element starts 60 px below the panel's bottom: for a 200 px panel, 730
				// + 200 + 60 = 990.
				y += textImage.getHeight() + 60;

				x = (combinedBitmap.getWidth() - lineImage.getWidth()) / 2f;

				canvas.drawBitmap(lineImage, x, y, null);

				// A 120 x 120 px square. A corner radius of 60, half the side, makes the clip
				// below a circle.
				final Rect avatarRect = new Rect(80, 1000, 200, 1120);
				// save and restore confine the circular clip to the avatar. Without the restore,
				// every later drawing would be clipped to it.
				canvas.save();

				// Clip the avatar to a rounded shape
				final Path path = new Path();
				path.addRoundRect(
					new RectF(avatarRect),
					60f, 60f,
					Path.Direction.CW);

				canvas.clipPath(path);

				canvas.drawBitmap(
					avatarOriginal,
					new Rect(0, 0,
						avatarOriginal.getWidth(),
						avatarOriginal.getHeight()),
					avatarRect,
					null);

				canvas.restore();

				// Right-aligned with an 80 px margin and its top at 1000, level with the avatar.
				// Example: a 1080 px card and a 240 px code give left 760 and right 1000.
				final Rect qrCodeRect = new Rect(
					combinedBitmap.getWidth() - 80 - qrCodeOriginal.getWidth(),
					1000,
					combinedBitmap.getWidth() - 80,
					1000 + qrCodeOriginal.getHeight());

				canvas.drawBitmap(
					qrCodeOriginal,
					new Rect(0, 0,
						qrCodeOriginal.getWidth(),
						qrCodeOriginal.getHeight()),
					qrCodeRect,
					null);

				final TextPaint namePaint = new TextPaint();
				namePaint.setTextSize(50);
				namePaint.setColor(Color.argb(255, 251, 241, 90));

				// The name box lies between the avatar and the QR code, with 15 px gaps and the
				// avatar's height. In the example it runs from 215 to 745 across and from 1000 to
				// 1120 down.
				final Rect myWrapRect = new Rect(
					avatarRect.right + 15,
					avatarRect.top,
					qrCodeRect.left - 15,
					avatarRect.bottom);

				final String wrapText = AccountManager.getInstance().getUsername();

				// The username is wrapped to the box width, with at most two lines and an ellipsis
				// at the end when it overflows.
				final StaticLayout.Builder builder =
					StaticLayout.Builder.obtain(
						wrapText, 0, wrapText.length(),
						namePaint, (int)(myWrapRect.width()));

				builder.setEllipsize(TextUtils.TruncateAt.END);

				builder.setMaxLines(2);

				final StaticLayout staticLayout = builder.build();

				canvas.save();

				// A layout shorter than the box is centred vertically; a taller one is pinned to
				// the box top.
				if (staticLayout.getHeight() < myWrapRect.height()) {
					canvas.translate(
						myWrapRect.left,
						myWrapRect.top + ((myWrapRect.height() - staticLayout.getHeight()) / 2f));
				} else {
					canvas.translate(myWrapRect.left, myWrapRect.top);
				}

				staticLayout.draw(canvas);
				canvas.restore();

				String labelText = fragment.getString(R.string.pro_invites_you);

				// Spans from 15 px right of the avatar's left edge to the name box's right edge.
				// In the example that is 745 - 95 = 650.
				final int labelWrapWidth =
					(myWrapRect.right - (avatarRect.left + 15));

				// Reuses the centre-aligned aPaint, so each line is centred on the layout's x
				// origin. That is why the translate below moves to the middle of the span rather
				// than its left edge.
				final StaticLayout.Builder labelBuilder =
					StaticLayout.Builder.obtain(
						labelText, 0, labelText.length(),
						aPaint, (int)(labelWrapWidth));

				labelBuilder.setMaxLines(2);
				final StaticLayout labelLayout = labelBuilder.build();

				canvas.save();

				// Origin at the span's centre (95 + 325 = 420 in the example) and 15 px below the
				// avatar.
				canvas.translate(
					(labelWrapWidth / 2f) + (avatarRect.left + 15),
					avatarRect.bottom + 15);

				labelLayout.draw(canvas);
				canvas.restore();

				// A fresh 36 px paint for the footer line drawn 36 px above the bottom.
				aPaint = new TextPaint();
				aPaint.setTextAlign(Paint.Align.CENTER);
				aPaint.setColor(Color.WHITE);
				aPaint.setTextSize(36);

				final String hostname = "notes.example";
				labelText =
					fragment.getString(R.string.card_home_url, hostname);

				canvas.drawText(
					labelText,
					combinedBitmap.getWidth() / 2f, // Center horizontally
					combinedBitmap.getHeight() - 36, // 36 pixels above the bottom
					aPaint
				);

				// Clean up
				backgroundImage.recycle();
				// The source bitmaps are recycled only after all drawing. combinedBitmap is kept
				// until it has been written.
				textImage.recycle();
				lineImage.recycle();
				avatarOriginal.recycle();
				qrCodeOriginal.recycle();

				final File downloadsFolder =
					Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES);

				// If the directory cannot be made, the failure shows up when the stream opens and
				// is handled by the catch below.
				if (!downloadsFolder.exists()) downloadsFolder.mkdirs();

				// The name is built from the invite token. The file returned by uniqueFile is the
				// one written and passed to kind 5.
				final File addedFile =
					FileHolder.uniqueFile(
						new File(downloadsFolder, "IMG_" + token + ".jpeg"),
						" ", "");

				try (final FileOutputStream fos = new FileOutputStream(addedFile)) {
					// Quality 100 JPEG. flush and sync push the bytes to storage before kind 5
					// reads the file's length.
					combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.getFD().sync(); // Ensure data is written to disk

					fos.close();

					combinedBitmap.recycle();

					// Queued on the main runner because kind 5 shows a Toast and uses the
					// fragment's context.
					TaskRunner.execute("main",
						new SheetActionTask(5,
							fragment,
							addedFile));

				} catch (Exception e) {
					// Saving failed; nothing is shown
					combinedBitmap.recycle();
				}

				break;
			}

			case 5: {
				final InviteFragment fragment =
					(InviteFragment)this.target;
				final File mediaStorageDir =
					(File)this.arg;

				Toast.makeText(
						fragment.requireContext(),
						R.string.saved,
						Toast.LENGTH_SHORT)
					.show();

				// Up to Android 9 the image row is inserted into MediaStore directly, with its
				// path in DATA and its size taken from the saved file. Newer versions hand the
				// file to MediaScannerConnection instead.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
					final ContentResolver resolver =
						fragment.requireActivity().getContentResolver();

					final ContentValues values = new ContentValues();
					values.put(
						android.provider.MediaStore.Images.Media.TITLE,
						mediaStorageDir.getName());
					values.put(
						android.provider.MediaStore.Images.Media.DISPLAY_NAME,
						mediaStorageDir.getName());
					values.put(
						android.provider.MediaStore.Images.Media.MIME_TYPE,
						"image/jpeg");
					values.put(
						android.provider.MediaStore.Images.Media.DATE_TAKEN,
						System.currentTimeMillis());
					values.put(
						android.provider.MediaStore.Images.Media.DATE_MODIFIED,
						System.currentTimeMillis());
					values.put(
						android.provider.MediaStore.Images.Media.DATE_ADDED,
						System.currentTimeMillis());
					values.put(
						android.provider.MediaStore.Images.Media.ORIENTATION,
						0);
					values.put(
						android.provider.MediaStore.Images.Media.DATA,
						mediaStorageDir.getAbsolutePath());
					values.put(
						android.provider.MediaStore.Images.Media.SIZE,
						mediaStorageDir.length());

					final Uri uri =
						resolver.insert(
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);

					final Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(
						Uri.fromFile(mediaStorageDir));
				} else {
					MediaScannerConnection.scanFile(
						fragment.requireContext(),
						new String[]{mediaStorageDir.toString()},
						new String[]{"image/jpeg"},
						null);
				}

				break;
			}
			default: {
				@SuppressWarnings("unchecked")
				final HashMap<String, String> map =
					(HashMap<String, String>)this.arg;

				final wm_Tablet_SettingsSubscribeActivity activity =
					(wm_Tablet_SettingsSubscribeActivity)this.target;

				final int initialPageIndex =
					wm_Tablet_SettingsSubscribeActivity.defaultValue;

				final String status = map.get("status");
				final String productId = map.get("commodity_price");

				// Only status "1" proceeds. Any other or missing status leaves the activity
				// untouched.
				if ((status != null)
					&& status.equals("1")) {

					final String serialNo =
						map.get("order_sn");

					// The order serial must both be in pendingKeys and equal pendingUrl. A result
					// for another order, or one already handled, is ignored.
					if (activity.pendingKeys.contains(serialNo) &&
						activity.pendingUrl.equals(serialNo)) {

						// purchase successful
						activity.pendingKeys.clear();
						activity.pendingUrl = null;

						if (activity.timer != null) {
							activity.timer.cancel();
							activity.timer = null;
						}

						SyncManager.getInstance().wasOffline = true;
						SyncManager.getInstance().reloaded = true;
						SyncManager.getInstance().dirty = true;

						Toast.makeText(activity,
								R.string.paysucc,
								Toast.LENGTH_SHORT)
							.show();

						// The custom tab opens only when pageIndex is not 1.
						// FLAG_ACTIVITY_NEW_TASK is set on its intent before launch.
						if (activity.pageIndex != 1) {
							final CustomTabsIntent customTabsIntent =
								new CustomTabsIntent.Builder().build();

							customTabsIntent.intent.setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK);

							customTabsIntent.launchUrl(
								activity,
								Uri.parse("https://www.notes.example/privilege/"));
						}

						activity.animateReveal();

						activity.pendingKeys.remove(serialNo);
					}
				}
			}
		}
	}
}
