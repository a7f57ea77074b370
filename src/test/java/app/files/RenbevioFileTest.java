package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.AttachmentCache;
import app.sync.IntHolder;
import app.sync.SheetDatabase;
import app.sync.TaggedText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A sheet written to a .renbevio file (the export) and read back (the import behind "open with"):
 * which files come back as a sheet, and how their images travel.
 */
@RunWith(RobolectricTestRunner.class)
public class RenbevioFileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the import hands its listener: success, still here, same text, space full, text. */
    static List<Object> read(File file, boolean checkExisting) {
        List<Object> result = new ArrayList<>();
        FileUtils.importRenbevio(file, checkExisting, (success, exists, same, spaceFull, content) ->
                result.addAll(List.of(success, exists, same, spaceFull, String.valueOf(content))));
        return result;
    }

    @Test
    public void aFileComesBackAsASheetOnlyWhenItsSheetIsNotHereOrACopyIsAskedFor() throws Exception {
        SheetDatabase db = SheetDatabase.getInstance();
        String guid = db.createSheet("0", "round trip\nline two", false);
        File file = new File(app.getCacheDir(), "round.renbevio");
        assertTrue(FileUtils.exportSheet(file, guid));

        // the same sheet is still here
        assertEquals(List.of(false, true, true, false, "null"), read(file, true));
        // the import-a-copy answer reads it regardless
        assertEquals(List.of(true, false, false, false, "round trip\nline two"), read(file, false));

        // edited here after the export: the sheet here is newer
        Thread.sleep(10);
        Sheet sheet = SheetManager.getInstance().findSheet(guid);
        sheet.updateContent(0, "round trip\nline two, edited");
        sheet.saveToDatabase();
        assertEquals(List.of(false, true, false, false, "null"), read(file, true));

        // erased here: the file brings it back
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid);
        db.markSheetsDeleted(guids);
        assertEquals(List.of(true, false, false, false, "round trip\nline two"), read(file, true));

        // a sheet that is not here writes no file; a file that is no .renbevio reads as nothing
        File none = new File(app.getCacheDir(), "none.renbevio");
        assertFalse(FileUtils.exportSheet(none, "no-such-sheet"));
        assertFalse(none.exists());
        File text = new File(app.getCacheDir(), "plain.renbevio");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a zip".getBytes());
        }
        assertEquals(List.of(false, false, false, false, "null"), read(text, true));
    }

    @Test
    public void imagesTravelInTheFileAndArriveUnderNewKeysUnlessTheSpaceIsFull() throws Exception {
        File png = new File(app.getCacheDir(), "dot.png");
        assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png));
        AttachmentCache cache = AttachmentCache.getInstance();
        String key = cache.storeFile(png, true, new IntHolder(), new IntHolder(), new TaggedText());
        assertNotNull(key);
        String text = "picture ![img:" + key + "?dot.png?8x8?small] end";
        String guid = SheetDatabase.getInstance().createSheet("0", text, false);
        File file = new File(app.getCacheDir(), "picture.renbevio");
        assertTrue(FileUtils.exportSheet(file, guid));
        long imageBytes = cache.getOriginal(key).length();

        // on a device without the image (nor the sheet)
        cache.getOriginal(key).delete();
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid);
        SheetDatabase.getInstance().markSheetsDeleted(guids);

        // no room left for it: nothing is imported
        AccountManager account = AccountManager.getInstance();
        account.space = 100;
        account.usedSpace = 100;
        assertEquals(List.of(false, false, false, true, "null"), read(file, true));

        account.space = 0;
        account.usedSpace = 0;
        List<Object> result = read(file, true);
        assertEquals(true, result.get(0));
        String content = (String) result.get(4);
        String newKey = content.substring(content.indexOf("![img:") + 6, content.indexOf("?dot.png"));
        assertNotEquals(key, newKey);
        assertEquals(text.replace(key, newKey), content);
        assertEquals(imageBytes, cache.getOriginal(newKey).length());
    }
}
