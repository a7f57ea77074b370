/*
 * Checks resources that other screens depend on. The formatted service text must start with the
 * privacy string and end with the EULA string. The sheet and folder row layouts must inflate into
 * holders whose views are all found.
 */
package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.renbevio.android.R;

/** The strings and row layouts that the folder list and the login screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The AppTheme wrapper lets theme attributes in the layouts resolve during inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void loginServiceTextStartsWithPrivacyAndEndsWithEula() {
        // wm_LoginActivity links the first privacy.length() characters and the last eula.length().
        String privacy = context.getString(R.string.pro_privacy);
        String eula = context.getString(R.string.pro_eula);
        // The privacy string is the first format argument and the EULA string the second. Any text
        // placed before the first or after the last makes an assertion fail.
        String doc = String.format(context.getString(R.string.pro_service_doc2), privacy, eula);
        assertTrue(doc, doc.startsWith(privacy));
        assertTrue(doc, doc.endsWith(eula));
    }

    @Test
    public void sheetAndFolderRowsHoldTheViewsTheirHoldersBind() {
        // The parent is given with attachToRoot false, so the root's layout params resolve without
        // the view being added.
        FrameLayout parent = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        SheetItemViewHolder sheet = new SheetItemViewHolder(inflater.inflate(R.layout.wm_layout_sheet_item, parent, false));
        assertNotNull(sheet.cardView);
        assertNotNull(sheet.titleView);
        assertNotNull(sheet.sortView);
        assertNotNull(sheet.readyView);
        assertNotNull(sheet.favView);
        assertNotNull(sheet.pinView);

        GroupViewHolder group = new GroupViewHolder(inflater.inflate(R.layout.wm_layout_group_item, parent, false));
        assertNotNull(group.titleView);
        assertNotNull(group.countView);
        assertNotNull(group.moreView);
        assertNotNull(group.accessView);
        assertNotNull(group.sortView);
        assertNotNull(group.downloadView);
    }
}
