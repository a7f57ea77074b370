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
 * Main-thread step with an int value, a target and a key; b is the mode.
 */
public final class KeyedActionRunnable implements Runnable {
    public final int a;
    public final int b;
    public final Object c;
    public final String d;

    public KeyedActionRunnable(int value, int mode, Object target, String key) {
        a = value;
        b = mode;
        c = target;
        d = key;
    }

    @Override
    public void run() {
        switch (b) {
            case 3: {
                // Attachment state change: image blocks of the key take the new load state (-1
                // removed, 0 ready, 3 waiting), a ready one reloads its thumbnail, and the editor
                // redraws the image spans of the key.
                AttachmentCache cache = (AttachmentCache) c;
                for (Object value : cache.keyMap.values()) {
                    if (value instanceof ImageBlock && d.equals(((ImageBlock) value).alt)) {
                        ImageBlock block = (ImageBlock) value;
                        block.loadState = a;
                        if (a == 0 && block.bitmap == null) {
                            String sizeName = block.caption;
                            if (TextUtils.isEmpty(sizeName) || !(sizeName.equals("tag") || sizeName.equals("small")
                                    || sizeName.equals("medium") || sizeName.equals("medium+") || sizeName.equals("large"))) {
                                sizeName = ReadingSettings.getInstance().getImageSize();
                            }
                            File file = cache.getThumbnail(d, sizeName);
                            if (file != null && file.exists()) {
                                block.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            }
                        }
                        block.render();
                    }
                }
                ViewEvent event = new ViewEvent();
                event.reloadSpans = true;
                event.guid = d;
                EventBus.getDefault().post(event);
                return;
            }
            default:
                // Opens the sheet that was just created from a widget.
                ((SheetFragment) c).selectSheet(a, d, false);
                return;
        }
    }
}
