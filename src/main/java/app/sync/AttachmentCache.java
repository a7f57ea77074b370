/*
 * Keeps image attachments in a directory tree under the app's files directory and builds cached
 * JPEG thumbnails in a second tree beside it. One shared instance, created lazily by getInstance,
 * starts by loading the keys of attachment rows with need_sync = 2 into cachedKeys. storeFile and
 * saveAndNotify add a key and write its row with upsertAttachment each time they copy a file in;
 * prepareUpload reaches saveAndNotify either directly or through a choice dialog. An incoming
 * image may first be scaled and re-encoded as JPEG into a temp file, and the size limits are
 * checked before or after that step. getOriginal and getThumbnail resolve a key to its files,
 * while the delete methods remove files and, depending on the method, keys and database rows.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import app.theme.ThemeManager;
import app.ui.DialogButtonClickListener;
import org.greenrobot.eventbus.EventBus;
import co.renbevio.android.wm_Application;
import app.event.ViewEvent;
import app.io.FileCopier;
import app.util.BoolRef;

import com.google.common.util.concurrent.Monitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import pro.renbevio.android.R;

public final class AttachmentCache {
   /**
    * Set by getInstance; the constructor does not assign it.
    */
   public static AttachmentCache instance;
   /**
    * Root of the originals. Each file sits under a/b/c/d/, built from the key's first four
    * characters; for example, key abcd1.png lies at attachments/a/b/c/d/abcd1.png.
    */
   public final File attachmentDir;
   /**
    * Root of generated thumbnails, split into subdirectories the same way, each named
    * key_size.jpeg.
    */
   public final File cacheDir;
   /**
    * Keys this instance has stored or loaded from the database; deleteAllCached walks this set to
    * know what to delete.
    */
   public final HashSet cachedKeys = new HashSet();
   public final HashMap keyMap = new HashMap();
   public final HashSet keySet;

   /**
    * Creates both directory roots, then runs the query while holding the database Monitor, so it
    * waits for any other holder of that lock. A null key column is added as an empty string rather
    * than skipped.
    */
   public AttachmentCache() {
      this.keySet = new HashSet();
      this.attachmentDir = new File(wm_Application.instance.getFilesDir(), "attachments");
      this.attachmentDir.mkdirs();
      this.cacheDir = new File(wm_Application.instance.getFilesDir(), "cached");
      this.cacheDir.mkdirs();
      SheetDatabase database = SheetDatabase.getInstance();
      Monitor lock = database.lock;
      lock.enter();
      ArrayList keys = null;
      ArrayList rows = database.query("SELECT key FROM attachments WHERE need_sync = 2", null);
      lock.leave();
      if (!rows.isEmpty()) {
         keys = new ArrayList();

         for(Object row : rows) {
            // Each row is a list of column values, and column 0 is the key.
            String key = (String)((ArrayList)row).get(0);
            if (key == null) {
               key = "";
            }

            keys.add(key);
         }
      }

      if (keys != null && !keys.isEmpty()) {
         this.cachedKeys.addAll(keys);
      }

   }

   /**
    * Returns true when the file may be stored. It fails when the file exceeds 20 MiB (20971520
    * bytes), or, when the account reports a positive space, when the file is larger than the space
    * left. Only the second case sets overQuota, so callers can tell the two apart. Example: with
    * space 100,000,000 and usedSpace 90,000,000, a 15,000,000-byte file fails with overQuota true,
    * while a 25,000,000-byte file fails on the fixed limit with overQuota false.
    */
   public static boolean isSizeAllowed(File file, BoolRef overQuota) {
      // Reset first so a true value from an earlier use of the same holder never survives.
      overQuota.value = false;
      long length = file.length();
      boolean withinLimit;
      if (length > 20971520L) {
         withinLimit = false;
      } else {
         withinLimit = true;
      }

      boolean allowed = withinLimit;
      if (withinLimit) {
         // With space at zero or below the quota test is skipped, and only the fixed limit
         // applies.
         if (AccountManager.getInstance().space > 0L) {
            if (length > AccountManager.getInstance().space - AccountManager.getInstance().usedSpace) {
               overQuota.value = true;
               allowed = false;
            }
         }
      }

      return allowed;
   }

   /**
    * Synchronized so that concurrent first calls build only one instance, which runs the directory
    * setup and the database query once.
    */
   public static synchronized AttachmentCache getInstance() {
      if (instance == null) {
         instance = new AttachmentCache();
      }

      return instance;
   }

   /**
    * Returns the new key, or null when the file is missing, its size cannot be read, no temp file
    * is available, a size check fails or the copy fails. width, height and name are always reset
    * first and hold the stored values on success.
    */
   public final String storeFile(File file, boolean keepOriginal, IntHolder width, IntHolder height, TaggedText name) {
      File source = file;
      width.value = 0;
      height.value = 0;
      name.text = "";
      String id = DisplayUtils.generateId();
      String extension = FileCopier.getExtension(file.getAbsolutePath()).toLowerCase();
      if (file.exists()) {
         BoolRef overQuota = new BoolRef();
         boolean sizeChecked;
         // With addImageType below zero no compression can happen, so the original is checked now.
         // Otherwise the check waits until the file to be copied is known.
         if (ReadingSettings.getInstance().addImageType < 0) {
            if (!isSizeAllowed(file, overQuota)) {
               // The notice is queued on main with overQuota and code 0, and the method returns
               // null.
               TaskRunner.execute("main", new NotifyStateRunnable(overQuota, 0));
               return null;
            }

            sizeChecked = true;
         } else {
            sizeChecked = false;
         }

         // Fills width and height from the image; if they can't be read, the method returns null
         // without any notice.
         if (BitmapUtils.readImageSize(file, width, height)) {
            File tempFile = FileHolder.createTempFile();
            if (tempFile != null) {
               // Compression runs only when the longer side is above 2160 pixels, the setting
               // allows it and the caller did not ask to keep the original.
               if (Math.max(width.value, height.value) > 2160 && ReadingSettings.getInstance().addImageType >= 0 && !keepOriginal) {
                  int originalWidth = width.value;
                  int originalHeight = height.value;
                  int scaledWidth;
                  int scaledHeight;
                  // Longest side down to 2160, narrow side of a portrait image no less than 540
                  if (originalWidth > originalHeight) {
                     // Example: 4000x3000 becomes 2160x1620, since 3000*2160/4000 = 1620.
                     scaledHeight = originalHeight * 2160 / originalWidth;
                     scaledWidth = 2160;
                  } else {
                     // Integer division truncates. For example, 3000x4000 gives 1620x2160, while
                     // 1000x6000 gives width 360, below 540, so it becomes 540x3240 and the long
                     // side stays above 2160.
                     scaledWidth = originalWidth * 2160 / originalHeight;
                     if (scaledWidth < 540) {
                        scaledHeight = originalHeight * 540 / originalWidth;
                        scaledWidth = 540;
                     } else {
                        scaledHeight = 2160;
                     }
                  }

                  int backgroundColor = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
                  // The image is decoded at full size, turned upright by its EXIF orientation and
                  // written as JPEG at quality 90, with the theme background colour passed along.
                  Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                  // If decoding or saving fails, source, extension and dimensions stay those of
                  // the original, so the uncompressed file is stored instead.
                  if (bitmap != null ? BitmapUtils.saveAsJpeg(BitmapUtils.rotateByExif(file, bitmap), tempFile, scaledWidth, scaledHeight, backgroundColor, 90) : false) {
                     width.value = scaledWidth;
                     height.value = scaledHeight;
                     extension = "jpeg";
                     source = tempFile;
                  }
               }

               // A compressed or not yet checked source is size-checked here; a failure falls
               // through to the code-1 notice below.
               if (sizeChecked || isSizeAllowed(source, overQuota)) {
                  // The key is the new id, a dot and the lower-cased extension, which is jpeg
                  // after compression.
                  String key = androidx.activity.result.StringConcatUtils.D(id, ".", extension);
                  StringBuilder pathBuilder = new StringBuilder();
                  pathBuilder.append(key.charAt(0));
                  pathBuilder.append("/");
                  pathBuilder.append(key.charAt(1));
                  pathBuilder.append("/");
                  pathBuilder.append(key.charAt(2));
                  pathBuilder.append("/");
                  pathBuilder.append(key.charAt(3));
                  pathBuilder.append("/");
                  String subPath = pathBuilder.toString();
                  File targetDir = new File(this.attachmentDir, subPath);
                  // The subdirectories are created on demand so the copy has a place to land.
                  targetDir.mkdirs();
                  File target = new File(targetDir, key);

                  // A failed copy returns null, with no key added and no database row written.
                  try {
                     FileCopier.copy(source, target);
                  } catch (Exception e) {
                     if (tempFile.exists()) {
                        tempFile.delete();
                     }

                     return null;
                  }

                  this.cachedKeys.add(key);
                  // The name comes from the caller's file even when the stored copy was re-encoded
                  // as JPEG.
                  name.text = file.getName().replace("[", "(").replace("]", ")");
                  SheetDatabase.getInstance().upsertAttachment(key, name.text);
                  // The temp file is removed on every exit after its creation, whether or not it
                  // was used.
                  if (tempFile.exists()) {
                     tempFile.delete();
                  }

                  return key;
               }

               // Reached when the later size check fails; the notice carries code 1.
               TaskRunner.execute("main", new NotifyStateRunnable(overQuota, 1));
               if (tempFile.exists()) {
                  tempFile.delete();
               }
            }
         }
      }

      return null;
   }

   /**
    * Asynchronous counterpart of storeFile without a keepOriginal option. Results reach listener
    * through saveAndNotify or ImageSaveClickListener. If the size cannot be read or no temp
    * file exists, the listener is never called. Messages appear only when context is non-null.
    */
   public final void prepareUpload(File file, Context context, ResultListener listener) {
      IntHolder width = new IntHolder();
      IntHolder height = new IntHolder();
      String extension = FileCopier.getExtension(file.getAbsolutePath()).toLowerCase();
      if (file.exists()) {
         BoolRef overQuota = new BoolRef();
         boolean sizeChecked;
         // As in storeFile, the original is checked up front when addImageType is below zero, but
         // failures are shown to the user here rather than posted as a notice.
         if (ReadingSettings.getInstance().addImageType < 0) {
            if (!isSizeAllowed(file, overQuota)) {
               if (context != null) {
                  // A quota failure is announced through a ViewEvent with spaceFull set; the fixed
                  // limit gets an alert naming that limit.
                  if (overQuota.value) {
                     EventBus dispatcher = EventBus.getDefault();
                     ViewEvent event = new ViewEvent();
                     event.spaceFull = true;
                     dispatcher.post(event);
                  } else {
                     String message = String.format(context.getString(R.string.image_too_big), new Object[]{DisplayUtils.formatSize(20971520L)});
                     (new AlertDialog.Builder(context, R.style.alert_dialog_theme)).setMessage(message).setPositiveButton(context.getString(R.string.ok), new DialogButtonClickListener(9)).show();
                  }
               }

               return;
            }

            sizeChecked = true;
         } else {
            sizeChecked = false;
         }

         if (BitmapUtils.readImageSize(file, width, height)) {
            File tempFile = FileHolder.createTempFile();
            if (tempFile != null) {
               // There is no keepOriginal test here; the original can be kept only through the
               // dialog below, when addImageType is 0.
               if (Math.max(width.value, height.value) > 2160 && ReadingSettings.getInstance().addImageType >= 0) {
                  int originalWidth = width.value;
                  int originalHeight = height.value;
                  int scaledWidth;
                  int scaledHeight;
                  // Same scaling as storeFile, written with narrowWidth: 1000x6000 gives
                  // narrowWidth 360, so the result is 540x3240, and 3000x4000 gives 1620x2160.
                  if (originalWidth > originalHeight) {
                     scaledHeight = originalHeight * 2160 / originalWidth;
                     scaledWidth = 2160;
                  } else {
                     int narrowWidth = originalWidth * 2160 / originalHeight;
                     scaledWidth = 540;
                     if (narrowWidth < 540) {
                        scaledHeight = originalHeight * 540 / originalWidth;
                     } else {
                        scaledHeight = 2160;
                        scaledWidth = narrowWidth;
                     }
                  }

                  int backgroundColor = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
                  Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                  if (bitmap != null ? BitmapUtils.saveAsJpeg(BitmapUtils.rotateByExif(file, bitmap), tempFile, scaledWidth, scaledHeight, backgroundColor, 90) : false) {
                     // With addImageType 0 and a context, the user picks between the compressed
                     // temp file and the original. ImageSaveClickListener receives both files,
                     // both sets of dimensions and sizeChecked so it can finish the save.
                     if (ReadingSettings.getInstance().addImageType == 0 && context != null) {
                        // The title shows the original size followed by the compressed size.
                        String title = String.format(context.getString(R.string.image_bigsize), new Object[]{DisplayUtils.formatSize(file.length()), DisplayUtils.formatSize(tempFile.length())});
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
                        // Tablets use the standard title and a custom window background. Phones
                        // get a padded TextView in the theme text colour at 16sp.
                        if (DisplayUtils.isTablet()) {
                           builder.setTitle(title);
                        } else {
                           TextView titleView = new TextView(context);
                           titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                           int padding = DisplayUtils.dpToPx(10.0F, true);
                           titleView.setPadding(padding, padding, padding, padding);
                           titleView.setText(title);
                           titleView.setTextSize(2, 16.0F);
                           builder.setCustomTitle(titleView);
                        }

                        // Item order must match what ImageSaveClickListener expects:
                        // compress, compress all, original, original all.
                        builder.setItems(new CharSequence[]{context.getString(R.string.image_compress), context.getString(R.string.image_compress_all), context.getString(R.string.image_original), context.getString(R.string.image_original_all)}, new ImageSaveClickListener(this, tempFile, scaledWidth, scaledHeight, sizeChecked, context, listener, file, extension, width, height));
                        AlertDialog dialog = builder.create();
                        if (DisplayUtils.isTablet()) {
                           dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.wm_tablet_attach_dialog_background, null));
                        }

                        dialog.show();
                        return;
                     }

                     // Any other case stores the compressed temp file directly and lets
                     // saveAndNotify delete it afterwards.
                     this.saveAndNotify(tempFile, "jpeg", scaledWidth, scaledHeight, sizeChecked, true, context, listener);
                     return;
                  }
               }

               // Reached when no compression was needed or it failed; the original is stored and
               // kept, because deleteSource is false.
               this.saveAndNotify(file, extension, width.value, height.value, sizeChecked, false, context, listener);
            }
         }
      }

   }

   /**
    * Queues a KeyedActionRunnable with action code 3 on the main queue; remove passes -1 as width.
    */
   public final void notifyListener(int width, String key) {
      TaskRunner.execute("main", new androidx.activity.KeyedActionRunnable(width, 3, this, key));
   }

   /**
    * Removes every original and thumbnail on disk and forgets all keys, but leaves database rows
    * alone. Delete errors are ignored, and the directories are recreated afterwards either way.
    */
   public final void clearAll() {
      File cacheDir = this.cacheDir;
      File attachmentDir = this.attachmentDir;

      try {
         if (false) {
            throw (IOException) null;
         }
         FileCopier.deleteRecursively(attachmentDir);
         FileCopier.deleteRecursively(cacheDir);
      } catch (IOException e) {
      }

      attachmentDir.mkdirs();
      cacheDir.mkdirs();
      this.cachedKeys.clear();
   }

   /**
    * Deletes the original and the thumbnails of six fixed size names; a thumbnail stored under any
    * other size name stays.
    */
   public final void deleteThumbnails(String key) {
      // The original goes first: once it is gone, getThumbnail finds no source and cannot rebuild
      // a missing thumbnail only to delete it.
      File file = this.getOriginal(key);
      if (file != null && file.exists()) {
         file.delete();
      }

      file = this.getThumbnail(key, "small");
      if (file != null && file.exists()) {
         file.delete();
      }

      file = this.getThumbnail(key, "medium");
      if (file != null && file.exists()) {
         file.delete();
      }

      file = this.getThumbnail(key, "medium+");
      if (file != null && file.exists()) {
         file.delete();
      }

      file = this.getThumbnail(key, "large");
      if (file != null && file.exists()) {
         file.delete();
      }

      file = this.getThumbnail(key, "large100");
      if (file != null && file.exists()) {
         file.delete();
      }

      file = this.getThumbnail(key, "2k");
      if (file != null && file.exists()) {
         file.delete();
      }

   }

   /**
    * Size-checks the file unless the caller already did, copies it into the attachment tree under
    * a new key, and writes its database row. It then reports width, key, name and height to the
    * listener, in that argument order. The listener is called only on success, and on every exit
    * the source is deleted when deleteSource is set.
    */
   public final void saveAndNotify(File file, String extension, int width, int height, boolean sizeChecked, boolean deleteSource, Context context, ResultListener listener) {
      if (!sizeChecked) {
         BoolRef overQuota = new BoolRef();
         if (!isSizeAllowed(file, overQuota)) {
            if (context != null) {
               if (overQuota.value) {
                  EventBus dispatcher = EventBus.getDefault();
                  ViewEvent event = new ViewEvent();
                  event.spaceFull = true;
                  dispatcher.post(event);
               } else {
                  String message = String.format(context.getString(R.string.image_too_big), new Object[]{DisplayUtils.formatSize(20971520L)});
                  (new AlertDialog.Builder(context, R.style.alert_dialog_theme)).setMessage(message).setPositiveButton(context.getString(R.string.ok), new DialogButtonClickListener(9)).show();
               }
            }

            if (deleteSource) {
               file.delete();
            }

            return;
         }
      }

      // Same key layout as storeFile: id, dot and extension, placed under subdirectories named by
      // its first four characters.
      String key = DisplayUtils.generateId() + "." + extension;
      StringBuilder pathBuilder = new StringBuilder();
      pathBuilder.append(key.charAt(0));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(1));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(2));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(3));
      pathBuilder.append("/");
      String subPath = pathBuilder.toString();
      File targetDir = new File(this.attachmentDir, subPath);
      targetDir.mkdirs();
      File target = new File(targetDir, key);

      try {
         FileCopier.copy(file, target);
      } catch (Exception e) {
         if (deleteSource && file.exists()) {
            file.delete();
         }

         return;
      }

      this.cachedKeys.add(key);
      String name = file.getName().replace("[", "(").replace("]", ")");
      // When the stored extension differs from the name's own, it is appended; for example,
      // photo.png saved as jpeg is named photo.png.jpeg.
      if (!extension.equals(FileCopier.getExtension(name).toLowerCase())) {
         name = androidx.activity.result.StringConcatUtils.D(name, ".", extension);
      }

      SheetDatabase.getInstance().upsertAttachment(key, name);
      if (deleteSource && file.exists()) {
         file.delete();
      }

      listener.onResult(width, key, name, height);
   }

   /**
    * Returns the cached thumbnail for key at the named size, building it from the original the
    * first time; an empty size takes the size from ReadingSettings. Building needs an existing
    * original, and a failed decode, copy or save leaves no file.
    */
   public final File getThumbnail(String key, String size) {
      String sizeName = size;
      if (TextUtils.isEmpty(size)) {
         sizeName = ReadingSettings.getInstance().getImageSize();
      }

      boolean keepSize = false;
      StringBuilder pathBuilder = new StringBuilder();
      pathBuilder.append(key.charAt(0));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(1));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(2));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(3));
      pathBuilder.append("/");
      String subPath = pathBuilder.toString();
      File thumbnailDir = new File(this.cacheDir, subPath);
      // Creating the subdirectories here lets the encoder or copy write straight into them.
      thumbnailDir.mkdirs();
      File thumbnail = new File(thumbnailDir, key + "_" + sizeName + ".jpeg");
      if (!thumbnail.exists()) {
         File original = this.getOriginal(key);
         if (original != null) {
            // Only a JPEG original may be copied byte for byte below; any other format is
            // re-encoded.
            boolean isJpeg = "jpeg".equals(BitmapUtils.detectImageFormat(original));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating the bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(original.getAbsolutePath(), options);
            int width = options.outWidth;
            int height = options.outHeight;

            try {
               // Orientation defaults to 1 when the tag is absent; an IOException leaves the
               // decoded dimensions unchanged.
               int orientation = (new ExifInterface(original)).getAttributeInt("Orientation", 1);
               // Rotated by 90 or 270 degrees: swap the dimensions
               if (orientation == 6 || orientation == 8) {
                  int swap = width;
                  width = height;
                  height = swap;
               }
            } catch (IOException e) {
            }

            // Non-positive dimensions mean the bounds decode failed, so no thumbnail is made.
            if (width > 0 && height > 0) {
               int maxSize;
               int quality;
               // Each size name maps to a maximum side and a JPEG quality: small 200/60, medium
               // 540/70, medium+ 720/80, large100 1080/100, 2k 2160/100, and any other name, large
               // included, 1000/80.
               if ("2k".equals(sizeName)) {
                  maxSize = 2160;
                  quality = 100;
               } else if (!"large100".equals(sizeName)) {
                  if ("small".equals(sizeName)) {
                     maxSize = 200;
                     quality = 60;
                  } else if ("medium".equals(sizeName)) {
                     maxSize = 540;
                     quality = 70;
                  } else {
                     quality = 80;
                     if ("medium+".equals(sizeName)) {
                        maxSize = 720;
                     } else {
                        maxSize = 1000;
                     }
                  }
               } else {
                  maxSize = 1080;
                  quality = 100;
               }

               // Small thumbnails are centre-cropped squares with side = min(200, width, height);
               // for example, 1200x800 gives 200x200 and 150x90 gives 90x90.
               if ("small".equals(sizeName)) {
                  int side = Math.min(Math.min(maxSize, width), height);
                  int backgroundColor = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
                  Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
                  if (bitmap != null) {
                     BitmapUtils.saveAsJpeg(BitmapUtils.cropCenterSquare(BitmapUtils.rotateByExif(original, bitmap)), thumbnail, side, side, backgroundColor, quality);
                  }
               } else {
                  int targetWidth;
                  int targetHeight;
                  // Portrait images are bounded by height, except for large and large100, which,
                  // like landscape and square images, are bounded by width. Example for medium,
                  // 1000x3000: 540*1000/3000 = 180, so the result is 180x540.
                  if (width < height && !"large".equals(sizeName) && !"large100".equals(sizeName)) {
                     if (height > maxSize) {
                        targetWidth = maxSize * width / height;
                        targetHeight = maxSize;
                     } else {
                        // The image is already within bounds; keepSize allows a plain copy when
                        // the original is JPEG.
                        keepSize = true;
                        targetHeight = height;
                        targetWidth = width;
                     }
                  } else if (width > maxSize) {
                     targetWidth = maxSize;
                     targetHeight = maxSize * height / width;
                  } else {
                     keepSize = true;
                     targetHeight = height;
                     targetWidth = width;
                  }

                  // A narrow result is widened to 100 pixels, with the height scaled to match,
                  // unless the original itself is under 100 wide. For example, medium 300x3000
                  // would be 54x540 and becomes 100x1000.
                  if (targetWidth < 100 && width >= 100) {
                     targetHeight = height * 100 / width;
                     targetWidth = 100;
                  }

                  // A JPEG that needs no resizing is copied as it is; a failed copy leaves no
                  // thumbnail.
                  if (keepSize && isJpeg) {
                     try {
                        FileCopier.copy(original, thumbnail);
                     } catch (IOException e) {
                     }
                  } else {
                     int backgroundColor = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
                     Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
                     if (bitmap != null) {
                        BitmapUtils.saveAsJpeg(BitmapUtils.rotateByExif(original, bitmap), thumbnail, targetWidth, targetHeight, backgroundColor, quality);
                     }
                  }
               }
            } else {
               thumbnail = new File("#");
            }
         }
      }

      // Null when no thumbnail file exists at the computed path after the steps above.
      return !"#".equals(thumbnail.getAbsolutePath()) && !thumbnail.exists() ? null : thumbnail;
   }

   /**
    * Resolves a key to its original under attachmentDir, or null when that file is absent. The key
    * needs at least four characters, or charAt throws.
    */
   public final File getOriginal(String key) {
      StringBuilder pathBuilder = new StringBuilder();
      pathBuilder.append(key.charAt(0));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(1));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(2));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(3));
      pathBuilder.append("/");
      String subPath = pathBuilder.toString();
      File dir = new File(this.attachmentDir, subPath);
      File file = new File(dir, key);
      return file.exists() ? file : null;
   }

   /**
    * Deletes the cached thumbnail of one size. Unlike getThumbnail it never builds a missing one,
    * so a replaced original gets fresh thumbnails on the next request.
    */
   public final void removeVariant(String key, String size) {
      StringBuilder pathBuilder = new StringBuilder();
      pathBuilder.append(key.charAt(0));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(1));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(2));
      pathBuilder.append("/");
      pathBuilder.append(key.charAt(3));
      pathBuilder.append("/");
      File thumbnail = new File(new File(this.cacheDir, pathBuilder.toString()), key + "_" + size + ".jpeg");
      if (thumbnail.exists()) {
         thumbnail.delete();
      }
   }

   /**
    * Forgets the key, deletes its files and posts a notice with -1; unlike deleteAllCached, it
    * leaves the database row in place.
    */
   public final void remove(String key) {
      this.cachedKeys.remove(key);
      this.deleteThumbnails(key);
      this.notifyListener(-1, key);
   }

   /**
    * Deletes the files and the database row of every key in cachedKeys.
    */
   public final void deleteAllCached() {
      HashSet keys = this.cachedKeys;
      Iterator iterator = ((HashSet<String>)keys).iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         this.deleteThumbnails(key);
         SheetDatabase.getInstance().deleteAttachment(key);
      }

      // Cleared after the loop, because removing entries from the set while iterating would throw
      // ConcurrentModificationException.
      keys.clear();
   }
}
