/*
 * Drives the phone editor under Robolectric on a 360×640 dp xhdpi screen. Each test saves a sheet,
 * opens wm_EditorActivity on it and puts the caret in a heading. It then presses Ctrl+` to open
 * that heading's mind map, works the map's buttons, and checks both the map's tree and the editor
 * text. The first test follows inserted topics and subtopics back into the outline and checks that
 * Back closes the map. The second switches layout and shares the map as an image file. Clicks and
 * key events queue work on the main looper, so idle() runs after each action before anything is
 * read.
 */
package co.renbevio.android.mindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.diagram.edge.TreeNode;
import app.sheet.SheetManager;

import co.renbevio.android.activities.wm_EditorActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import pro.renbevio.android.R;

/**
 * Job 44: a heading's outline as a mind map over the phone editor (wm_EditorActivity.insertSpan),
 * its topic buttons, layouts and image share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MindMapTest {
    /**
     * Runs before each test, so the file the share test waits for under Documents lies inside the
     * storage root the shadow Environment reports.
     */
    @Before
    public void publicFoldersOnExternalStorage() {
        // as on a device, the public Documents folder lies under the external storage root
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
    }

    /**
     * Runs every task queued on the main looper, so the work posted by a click or key event is
     * done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor on content, with the map of the heading at caret opened by Ctrl+` (the gutter's map icon). */
    private static wm_EditorActivity openMap(String content, int caret) {
        // The sheet_id extra carries the id that SheetManager.saveContent returns for the saved
        // content.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class);
        intent.putExtra("sheet_id", SheetManager.saveContent("0", content));
        // setup() takes the activity through create, start, resume and visible, so the editor view
        // exists before the caret is placed.
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        idle();
        // The map is built from the heading at the caret, so the caret must sit inside the heading
        // line. Caret 3 in "# Topic" falls between 'T' and 'o'.
        activity.editor.setSelection(caret);
        // The arguments are downTime, eventTime, action, key code, repeat and meta state. This is
        // a single Ctrl-held key-down sent straight to the editor's onKeyDown, with no matching
        // key-up.
        activity.editor.onKeyDown(KeyEvent.KEYCODE_GRAVE, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE, 0, KeyEvent.META_CTRL_ON));
        idle();
        return activity;
    }

    private static String text(wm_EditorActivity activity) {
        return activity.editor.getText().toString();
    }

    @Test
    public void headingOutlineBecomesAMapWhoseTopicsAreWrittenBack() {
        // The outline ends at the blank line, so "after" is not a topic and the root gets exactly
        // the two list items.
        wm_EditorActivity activity = openMap("# Topic\n- alpha\n- beta\n\nafter", 3);
        assertTrue(activity.mindMapOpen);
        // The editor stays disabled for as long as the map covers it.
        assertFalse(activity.editor.isEnabled());
        TreeNode root = activity.mindMapView.rootTopic;
        assertEquals("Topic", root.label);
        assertEquals(2, root.children.size());
        // The root's label drops the "# " marker, but child labels keep their "- " list marker.
        assertEquals("- alpha", root.children.get(0).label);
        // No topic is selected yet, so the subtopic button is hidden; it shows only after
        // selectTopic.
        assertEquals(View.GONE, activity.insertSubtopicButton.getVisibility());

        activity.insertTopicButton.performClick();
        idle();
        // The new main topic is written as a "- " item after the last item and before the blank
        // line, so "after" is untouched and the root gains a third child.
        assertEquals("# Topic\n- alpha\n- beta\n- " + activity.getString(R.string.main_topic) + "\n\nafter", text(activity));
        assertEquals(3, activity.mindMapView.rootTopic.children.size());

        // the new topic is open for typing its name; done, a subtopic goes under the selected topic
        activity.mindMapView.commitEdit();
        // Selecting "- alpha" makes the subtopic click insert a tab-indented item right below it,
        // ahead of "- beta".
        activity.mindMapView.selectTopic(activity.mindMapView.rootTopic.children.get(0));
        idle();
        assertEquals(View.VISIBLE, activity.insertSubtopicButton.getVisibility());
        activity.insertSubtopicButton.performClick();
        idle();
        assertTrue(text(activity), text(activity).startsWith("# Topic\n- alpha\n\t- " + activity.getString(R.string.subtopic) + "\n- beta\n"));

        // Back first closes the map instead of leaving the screen: the editor is enabled again and
        // the activity does not finish.
        activity.onBackPressed();
        assertFalse(activity.mindMapOpen);
        assertTrue(activity.editor.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void layoutsMoveTheMapAndShareSavesItUnderTheHeadingsName() throws Exception {
        // The bold marks in the heading test how the share's file name and title are cleaned.
        wm_EditorActivity activity = openMap("# Plan **A**\n- one\n- two", 3);
        // The bounds are copied, so a change made in place to the same RectF still shows up as a
        // difference after the layout switch.
        RectF first = new RectF(activity.mindMapView.rootTopic.bounds);
        activity.setMindMapLayoutIndex(1);
        assertEquals(1, activity.mindMapView.layoutIndex);
        assertNotEquals(first, activity.mindMapView.rootTopic.bounds);

        // The expected name is the heading text with its ** marks removed: "Plan **A**" becomes
        // "Plan A.jpeg".
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Plan A.jpeg");
        activity.mindMapShareButton.performClick();
        // The file appears asynchronously, so the test polls up to 50 times at 100 ms each, about
        // five seconds, before asserting.
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(saved.getPath(), saved.exists());
        // Each round also drains the main looper, since the chooser may be started from work
        // posted back there after the file is written.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT; its type and title come
        // from the JPEG and the cleaned heading.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals("Plan A", send.getStringExtra(Intent.EXTRA_TITLE));
    }
}
