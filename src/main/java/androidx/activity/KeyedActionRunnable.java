package androidx.activity;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.event.ViewEvent;
import app.sync.AttachmentCache;
import app.sync.ReadingSettings;
import app.ui2.SheetFragment;

import markdown.ImageBlock;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Main-thread step with an int code, a target and a key, picked by mode.
 */
public final class KeyedActionRunnable implements Runnable {
    public final int code;
    public final int mode;
    public final Object target;
    public final String key;

    public KeyedActionRunnable(int value, int mode, Object target, String key) {
        code = value;
        this.mode = mode;
        this.target = target;
        this.key = key;
    }

    @Override
    public void run() {
        switch (mode) {
            case 3: {
                // Attachment state change: image blocks of the key take the new load state (-1
                // removed, 0 ready, 3 waiting), a ready one reloads its thumbnail, and the editor
                // redraws the image spans of the key.
                AttachmentCache cache = (AttachmentCache) target;
                for (Object value : cache.keyMap.values()) {
                    if (value instanceof ImageBlock && key.equals(((ImageBlock) value).alt)) {
                        ImageBlock block = (ImageBlock) value;
                        block.loadState = code;
                        if (code == 0 && block.bitmap == null) {
                            String sizeName = block.caption;
                            if (TextUtils.isEmpty(sizeName) || !(sizeName.equals("tag") || sizeName.equals("small")
                                    || sizeName.equals("medium") || sizeName.equals("medium+") || sizeName.equals("large"))) {
                                sizeName = ReadingSettings.getInstance().getImageSize();
                            }
                            File file = cache.getThumbnail(key, sizeName);
                            if (file != null && file.exists()) {
                                block.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            }
                        }
                        block.render();
                    }
                }
                ViewEvent event = new ViewEvent();
                event.reloadSpans = true;
                event.guid = key;
                EventBus.getDefault().post(event);
                return;
            }
            default:
                // Opens the sheet that was just created from a widget.
                ((SheetFragment) target).selectSheet(code, key, false);
                return;
        }
    }
}
