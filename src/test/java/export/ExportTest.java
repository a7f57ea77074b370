/*
 * Robolectric tests that press the app's export buttons on wm_EditorInfoActivity and the export
 * items of the sheet list's selection menu. They then check the file written to the public
 * Documents folder and the SEND intent wrapped in the chooser that follows. Before each test,
 * useStorage points external storage at one temp directory that is created once and kept in a
 * static field. infoScreen creates a sheet and opens the info screen on it. export clicks a button
 * and unwraps the chooser, and shared reads the shared content URI back so it can be compared with
 * the file on disk. Export work finishes off the test thread, so results are polled through
 * waitFor. ImageExportTest reuses useStorage, waitFor and infoScreen.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.SheetDatabase;
import app.ui.SheetsFragment;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_SheetsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pro.renbevio.android.R;

/**
 * Job 47 for a free account: export as PDF / Word / Markdown / TXT / .renbevio from the info
 * screen and the sheet list. The PDF cannot be printed here (the WebView has no print adapter):
 * its test checks the page the app loads into the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /** One external storage for the JVM: FileProvider keeps the roots it first reads. */
    static File sdcard;

    @Before
    public void storage() throws Exception {
        // Runs before every test so the shadowed environment points at the same directory each
        // time; the directory itself is created only once.
        useStorage();
    }

    static void useStorage() throws Exception {
        // Only the first call creates the directory. Later calls, including those from
        // ImageExportTest, reuse it, so every test in the JVM writes under the same root.
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("sdcard").toFile();
        }
        // the public folders lie on the external storage, as on a device, so the app's
        // FileProvider path "external" covers Documents and Pictures
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        // With the public directory at the root, documents("x") resolves to <sdcard>/Documents/x.
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
    }

    /**
     * Polls at most 200 times. Each round runs the main looper's pending tasks and then sleeps 25
     * ms, which is at least 5 s in all before the AssertionError. Only a non-null value ends the
     * wait, so boolean conditions are written as "cond ? true : null"; a plain false would return
     * at once.
     */
    static <T> T waitFor(Supplier<T> supplier) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    static File documents(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), name);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String entry(ZipFile zip, String name) throws Exception {
        // The entry name is the assertion message, so a missing part fails with its name instead
        // of a NullPointerException in getInputStream. The stream is left open; closing the
        // ZipFile in the caller's try block closes it.
        assertNotNull(name, zip.getEntry(name));
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    static wm_EditorInfoActivity infoScreen(String text) {
        // The sheet's guid reaches the activity through the "sheet_guid" extra. setup() takes the
        // activity through create, start and resume, so its buttons can be clicked right away.
        String guid = SheetDatabase.getInstance().createSheet("0", text, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorInfoActivity.class).putExtra("sheet_guid", guid);
        return Robolectric.buildActivity(wm_EditorInfoActivity.class, intent).setup().get();
    }

    /** Clicks an export button; returns the SEND intent of the share sheet that follows. */
    static Intent export(Activity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        // getNextStartedActivity stays null until the export has finished, so it is polled. What
        // starts must be a chooser, whose EXTRA_INTENT is the SEND intent itself.
        Intent chooser = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String shared(Intent send) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI means the file went out through the app's FileProvider. It is read back
        // through the app's own ContentResolver.
        assertEquals("content", uri.getScheme());
        // left open: closing the provider's stream fails on this JVM (java.io not opened)
        return new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void wordFromInfoScreenIsDocxHoldingTheText() throws Exception {
        // The text covers a heading, bold text followed by '&', a bullet, a two-item numbered list
        // and a quote whose URL has two '&'-joined query parameters.
        wm_EditorInfoActivity activity = infoScreen("# Trip plan\n\nPack **boots** & maps\n- tent\n1. drive\n2. hike\n> see https://maps.example/a?b=1&c=2");
        Intent send = export(activity, R.id.export_docx_btn);

        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", send.getType());
        // The share title is the first line stripped of its "# " marker, and the file name below
        // is that title plus ".docx".
        assertEquals("Trip plan", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        File docx = documents("Trip plan.docx");
        try (ZipFile zip = new ZipFile(docx)) {
            // Each package part is parsed as XML, and a malformed part throws and fails the test.
            for (String part : new String[]{"[Content_Types].xml", "_rels/.rels", "word/document.xml", "word/_rels/document.xml.rels", "word/styles.xml", "word/numbering.xml", "word/footer.xml"}) {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(part)));
            }
            String body = entry(zip, "word/document.xml");
            assertTrue(body.contains("<w:pStyle w:val=\"Heading1\"/>"));
            assertTrue(body.contains(">Trip plan</w:t>"));
            // The bold run carries <w:b/> and size 22. Word sizes are in half-points, so 22 is 11
            // pt.
            assertTrue(body.contains("<w:b/><w:sz w:val=\"22\"/><w:color w:val=\"auto\"/></w:rPr><w:t xml:space=\"preserve\">boots<"));
            // The '&' of the sheet text is escaped as &amp; in the text run.
            assertTrue(body.contains("> &amp; maps</w:t>"));
            // The bullet item is level 0 of numbering instance 1.
            assertTrue(body.contains("<w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/>"));
            assertTrue(body.contains(">tent</w:t>"));
            // the numbered list restarts at 1, its next item continues the same list
            assertTrue(entry(zip, "word/numbering.xml").contains("<w:startOverride w:val=\"1\"/></w:lvlOverride></w:num><w:num w:numId=\"4\"><w:abstractNumId w:val=\"1\"/><w:lvlOverride w:ilvl=\"0\"></w:lvlOverride></w:num></w:numbering>"));
            // The link points at relationship rId1. Its target below keeps the URL's '&' escaped
            // in the rels XML.
            assertTrue(body.contains("<w:hyperlink r:id=\"rId1\">"));
            assertTrue(entry(zip, "word/_rels/document.xml.rels").contains("Target=\"https://maps.example/a?b=1&amp;c=2\" TargetMode=\"External\""));
            // a free account gets the trial footer
            assertTrue(entry(zip, "word/footer.xml").contains(">" + activity.getString(R.string.renbevio_footer_trial) + "</w:t>"));
        }
        // Only lengths are compared, after decoding both as UTF-8. The zip is not compared byte
        // for byte.
        assertEquals(read(docx).length(), shared(send).length());
    }

    @Test
    public void markdownAndRenbevioFromInfoScreen() throws Exception {
        // the title skips blank and lone-marker lines, drops markup and the characters a file name
        // cannot hold
        String text = "\n-\nA/B: **plan?**\n- milk & `a*b`\n1. one\n2. two\n> x < y";
        wm_EditorInfoActivity activity = infoScreen(text);
        Intent send = export(activity, R.id.export_md_btn);
        assertEquals("text/markdown", send.getType());
        assertEquals("AB plan", send.getStringExtra(Intent.EXTRA_TITLE));
        String md = read(documents("AB plan.md"));
        assertEquals(md, shared(send));
        assertTrue(md, md.contains("A/B: **plan?**"));
        assertTrue(md, md.contains("\n- milk & `a*b`\n"));
        assertTrue(md, md.contains("\n1. one\n2. two\n"));
        // Markdown export keeps lines as written but escapes '<' as "\<".
        assertTrue(md, md.contains("\n> x \\< y"));

        // the same sheet again: a new file beside the first, not over it
        export(activity, R.id.export_md_btn);
        // A name already taken gets "(1)" inserted before the extension.
        assertTrue(documents("AB plan(1).md").exists());

        send = export(activity, R.id.export_renbevio_btn);
        assertEquals("application/octet-stream", send.getType());
        try (ZipFile zip = new ZipFile(documents("AB plan.renbevio"))) {
            // The .renbevio zip keeps the sheet text unchanged, leading blank lines included, in
            // content.md, with the guid in info.json.
            assertEquals(text, entry(zip, "content.md"));
            assertEquals(activity.sheet.guid, new org.json.JSONObject(entry(zip, "info.json")).getString("guid"));
        }

        // a sheet gone meanwhile: no file, no share sheet, a failure toast
        ArrayList<String> gone = new ArrayList<>();
        gone.add(activity.sheet.guid);
        SheetDatabase.getInstance().markSheetsDeleted(gone);
        activity.findViewById(R.id.export_renbevio_btn).performClick();
        // Uses the "? true : null" form so that false keeps the wait going.
        waitFor(() -> activity.loadingView.getVisibility() == View.GONE ? true : null);
        assertEquals(activity.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
        // No file is written under the name a second .renbevio export would have taken.
        assertFalse(documents("AB plan(1).renbevio").exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pdfLoadsTheSheetAsHtmlIntoTheWebView() throws Exception {
        // The angle brackets check HTML escaping, and "**up**" checks bold conversion.
        wm_EditorInfoActivity activity = infoScreen("# Report\nQ3 <figures> **up**");
        activity.findViewById(R.id.export_pdf_btn).performClick();
        // The supplier returns null until the app calls loadDataWithBaseURL, so the wait ends when
        // the page is handed over.
        ShadowWebView.LoadDataWithBaseURL page = waitFor(shadowOf(activity.webView)::getLastLoadDataWithBaseURL);
        // Relative references in the page resolve against the app's asset folder.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data, page.data.contains("<div class=\"page\"><h1>Report</h1><p class=\"\">Q3 &lt;figures&gt; <b>up</b></p></div>"));
        assertTrue(page.data.contains(">" + activity.getString(R.string.renbevio_footer_trial) + "</span></div>"));
        // printing waits for the page; the WebView's print adapter does not exist here
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
    }

    @Test
    public void selectedSheetsExportAsTextFromTheSheetList() throws Exception {
        SheetDatabase.getInstance().createSheet("f47", "Alpha notes\nline two", false);
        SheetDatabase.getInstance().createSheet("f47", "Beta **notes** and *more*\n- item", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_SheetsActivity.class).putExtra("group", "f47");
        // visible() attaches the activity to a window so the RecyclerView lays out its rows;
        // without it getChildCount would stay 0.
        wm_SheetsActivity activity = Robolectric.buildActivity(wm_SheetsActivity.class, intent).setup().visible().get();
        SheetsFragment fragment = activity.sheetListFragment;
        RecyclerView list = fragment.sheetsView;
        waitFor(() -> list.getChildCount() == 2 ? true : null);
        // Long clicks select rows. Row 0 holds the "Beta" sheet, as the file name and text order
        // below show, so it is the first selected.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performLongClick();
        assertEquals(2, SheetsFragment.getSheets().size());

        // Returns true only when the fragment's menu handled the item.
        assertTrue(fragment.menu.performIdentifierAction(R.id.export_txt, 0));
        Intent send = waitFor(() -> shadowOf(activity).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        File txt = documents("Beta notes and more.txt");
        // Sheets are joined in selection order, each ending with "\n", with bold and italic
        // markers removed: "Beta **notes** and *more*" becomes "Beta notes and more". The bullet
        // marker of "- item" stays.
        assertEquals("Beta notes and more\n- item\nAlpha notes\nline two\n", read(txt));
        assertEquals(read(txt), shared(send));
        assertEquals(activity.getString(R.string.export_succ, txt.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, fragment.loadingView.getVisibility());

        // a .renbevio file holds one sheet: the first selected
        assertTrue(fragment.menu.performIdentifierAction(R.id.export_renbevio, 0));
        send = waitFor(() -> shadowOf(activity).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/octet-stream", send.getType());
        // The file takes its name from the first selected sheet, and only that sheet's text is
        // inside.
        try (ZipFile zip = new ZipFile(documents("Beta notes and more.renbevio"))) {
            assertEquals("Beta **notes** and *more*\n- item", entry(zip, "content.md"));
        }
    }
}
