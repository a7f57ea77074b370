package app.diagram.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.editor.ui.InsertTextTask;
import app.sheet.SheetManager;
import app.span.NumberMarginSpan;

import co.renbevio.android.activities.wm_EditorActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.renbevio.android.R;

/**
 * The mind map of a heading and its list (job 44's map view): the tree MessageLayout reads from
 * the editor's outline, and the five layouts the style menu offers (TreeLayout, CenteredLayout,
 * TreeLayout2, HorizontalLayout).
 */
@RunWith(RobolectricTestRunner.class)
public class MindMapLayoutTest {
    private static final String OUTLINE = "# Trip\n\n- packing\n    - socks\n    - maps\n- route\n- budget\n\nLoose notes\n- stray\n";

    /** Opens the sheet and taps the map icon of its heading (the editor's InsertTextTask). */
    private static wm_EditorActivity openMap(String content) {
        String guid = SheetManager.saveContent("0", content);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class);
        intent.putExtra("sheet_id", guid);
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NumberMarginSpan first = activity.editor.getText().getSpans(0, 1, NumberMarginSpan.class)[0];
        new InsertTextTask(activity.editor, first.text, 0, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mindMapOpen);
        return activity;
    }

    /** Picks a layout in the map's style menu (rows list the layouts from index 4 down to 0). */
    private static TreeNode pickLayout(wm_EditorActivity activity, int layoutIndex) {
        activity.mindMapStyleButton.performClick();
        MindMapMenuPopup popup = activity.stylePopup;
        RecyclerView list = popup.contentView.findViewById(R.id.style_list_view);
        RecyclerView.ViewHolder holder = popup.adapter.onCreateViewHolder(list, 0);
        popup.adapter.onBindViewHolder(holder, popup.items.size() - 1 - layoutIndex);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(layoutIndex, activity.mindMapView.layoutIndex);
        return activity.mindMapView.rootTopic;
    }

    private static String name(TreeNode node) {
        return node.label.trim().replaceFirst("^- ", "");
    }

    private static TreeNode child(TreeNode node, String name) {
        for (TreeNode child : node.children) {
            if (name(child).equals(name)) {
                return child;
            }
        }
        throw new AssertionError("no " + name + " under " + name(node));
    }

    private static void collect(TreeNode node, List<TreeNode> out) {
        out.add(node);
        if (node.children != null) {
            for (TreeNode child : node.children) {
                collect(child, out);
            }
        }
    }

    private static void assertNoOverlap(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>();
        collect(root, nodes);
        for (int i = 0; i < nodes.size(); i++) {
            for (int j = i + 1; j < nodes.size(); j++) {
                RectF a = nodes.get(i).bounds;
                RectF b = nodes.get(j).bounds;
                assertFalse(name(nodes.get(i)) + " " + a + " overlaps " + name(nodes.get(j)) + " " + b, RectF.intersects(a, b));
            }
        }
    }

    @Test
    public void headingOutlineBecomesTheTree() {
        TreeNode root = openMap(OUTLINE).mindMapView.rootTopic;
        assertEquals("Trip", root.label);
        List<String> topics = new ArrayList<>();
        for (TreeNode child : root.children) {
            topics.add(name(child));
        }
        // the paragraph after the list ends the outline
        assertEquals(List.of("packing", "route", "budget"), topics);
        TreeNode packing = child(root, "packing");
        assertEquals(2, packing.children.size());
        assertEquals("socks", name(packing.children.get(0)));
        assertEquals("maps", name(packing.children.get(1)));

        // a list without a heading gets the default title
        root = openMap("- alone\n- together\n").mindMapView.rootTopic;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_title), root.label);
        assertEquals(2, root.children.size());
    }

    @Test
    public void everyLayoutPlacesTopicsApartInItsOwnShape() {
        wm_EditorActivity activity = openMap(OUTLINE);
        for (int index : new int[]{4, 3, 2, 1, 0}) {
            assertNoOverlap(pickLayout(activity, index));
        }

        // logic (0): each level to the right of its parent, siblings top to bottom
        TreeNode root = pickLayout(activity, 0);
        TreeNode packing = child(root, "packing");
        TreeNode route = child(root, "route");
        assertTrue(packing.bounds.left > root.bounds.right);
        assertTrue(packing.children.get(0).bounds.left > packing.bounds.right);
        assertTrue(route.bounds.top >= packing.children.get(1).bounds.bottom);
        assertTrue(child(root, "budget").bounds.top > route.bounds.bottom);

        // mind map (1): topics on both sides of the root
        root = pickLayout(activity, 1);
        boolean left = false;
        boolean right = false;
        for (TreeNode topic : root.children) {
            left |= topic.bounds.right < root.bounds.left;
            right |= topic.bounds.left > root.bounds.right;
        }
        assertTrue(left && right);

        // timeline (2): topics in a row right of the root, in outline order
        root = pickLayout(activity, 2);
        TreeNode previous = root;
        for (TreeNode topic : root.children) {
            assertTrue(topic.bounds.left > previous.bounds.right);
            previous = topic;
        }

        // tree (3): topics side by side below the root, subtopics below and indented
        root = pickLayout(activity, 3);
        packing = child(root, "packing");
        route = child(root, "route");
        assertTrue(packing.bounds.top > root.bounds.bottom);
        assertTrue(route.bounds.left > packing.bounds.right);
        assertTrue(packing.children.get(0).bounds.top > packing.bounds.bottom);
        assertTrue(packing.children.get(0).bounds.left > packing.bounds.left);
        assertTrue(packing.children.get(1).bounds.top > packing.children.get(0).bounds.bottom);

        // org chart (4): each parent centred over its row of children
        root = pickLayout(activity, 4);
        assertCentredOverChildren(root);
        assertCentredOverChildren(child(root, "packing"));
    }

    private static void assertCentredOverChildren(TreeNode parent) {
        RectF first = parent.children.get(0).bounds;
        RectF last = parent.children.get(parent.children.size() - 1).bounds;
        for (TreeNode child : parent.children) {
            assertTrue(child.bounds.top > parent.bounds.bottom);
        }
        assertEquals((first.left + last.right) / 2, parent.bounds.centerX(), 1f);
    }
}
