/*
 * Tests the static file helpers of FileHolder and its export template list against the test app's
 * files and cache folders. sanitizeFileName drops characters such as : / < > ?, caps the name at
 * 80 characters and falls back to the no_title string when nothing is left. uniqueFile puts a
 * numbered suffix before the extension until the path is free. The read and write helpers answer
 * with null or false instead of throwing, and fillModels can be called twice without doubling the
 * list.
 */
package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.renbevio.android.R;

/**
 * FileHolder's file rules that the exports, the Muse and pay pages and the attachment cache rest
 * on: safe and unused export names, file reads and writes that fail softly, temp files and the
 * export template list.
 */
@RunWith(RobolectricTestRunner.class)
public class FileHolderTest {
    @Test
    public void exportNamesAreSafeAndNeverOverwrite() throws Exception {
        assertEquals("Plan Q1Q2 draft", FileHolder.sanitizeFileName("Plan: Q1/Q2 <draft>?"));
        assertEquals(80, FileHolder.sanitizeFileName("x".repeat(120)).length());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_title), FileHolder.sanitizeFileName("?*|"));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs.v2");
        assertTrue(dir.mkdirs());
        File pdf = new File(dir, "Plan.pdf");
        // While nothing exists at the path, uniqueFile returns it unchanged.
        assertEquals(pdf, FileHolder.uniqueFile(pdf, "(", ")"));
        assertTrue(pdf.createNewFile());
        File second = FileHolder.uniqueFile(pdf, "(", ")");
        // With Plan.pdf taken, the counter goes between the base name and the extension, and it
        // moves on to Plan(2).pdf once Plan(1).pdf exists too.
        assertEquals(new File(dir, "Plan(1).pdf"), second);
        assertTrue(second.createNewFile());
        assertEquals(new File(dir, "Plan(2).pdf"), FileHolder.uniqueFile(pdf, "(", ")"));
        // no extension: the dot of the folder name is not taken for one
        File notes = new File(dir, "notes");
        assertTrue(notes.createNewFile());
        assertEquals(new File(dir, "notes(1)"), FileHolder.uniqueFile(notes, "(", ")"));
    }

    @Test
    public void readsAndWritesFailSoftly() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File missing = new File(dir, "missing.txt");
        assertNull(FileHolder.readBytes(missing));
        assertNull(FileHolder.readText(missing));
        // Writing to a path that is a folder returns false rather than throwing.
        assertFalse("a folder is not written over", FileHolder.writeBytes(dir, new byte[]{1}));

        File page = new File(dir, "page.html");
        FileHolder.writeText(page, "Grüße {**tk**}");
        assertEquals("Grüße {**tk**}", FileHolder.readText(page));
        // The text is written as UTF-8, so ü and ß come back byte for byte.
        assertArrayEquals("Grüße {**tk**}".getBytes(StandardCharsets.UTF_8), FileHolder.readBytes(page));

        File temp = FileHolder.createTempFile();
        File other = FileHolder.createTempFile();
        assertEquals(FileHolder.getCacheDirectory(), temp.getParentFile());
        // createTempFile hands out a path in the cache folder without creating the file, and two
        // calls give two different paths.
        assertFalse("only a free path is handed out", temp.exists());
        assertNotEquals(temp, other);
    }

    @Test
    public void exportTemplateListIsFilledOnce() {
        FileHolder templates = FileHolder.getListInstance();
        templates.fillModels();
        templates.fillModels();
        // The second fillModels call adds nothing, so the list still holds nine templates.
        assertEquals(9, ((java.util.ArrayList) templates.value).size());
        assertEquals(14, templates.getModel(0).limit);
        // Indexes outside 0 to 8 give null instead of throwing.
        assertNull(templates.getModel(-1));
        assertNull(templates.getModel(9));
    }
}
