/*
 * Handles clicks on the style settings list, choosing an action by its number. Most actions open a
 * sub-page of the host StyleFragment, with an id and a localized title. Action 3 resets the
 * reading settings to defaults and refreshes the style list. Action 4 shows the appearance page,
 * and action 5 opens or reuses the font fragment in the settings activity.
 */
package app.ui2;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.sync.ReadingSettings;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.wm_Application;

import pro.renbevio.android.R;

public final class StyleOptionClickListener implements View.OnClickListener {

    /**
     * Despite its name, this field is a StyleListAdapter, and each action goes through its host
     * fragment.
     */
    public final StyleListAdapter fragment;
    public final int action;

    public StyleOptionClickListener(StyleListAdapter fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            // Action-to-page ids: 0→5, 1→6, 2→7, 6→1, 7→2, 8→3 and any other action→4.
            case 0: {
                fragment.host.openSubPage(5, wm_Application.getResourceString(R.string.heading3));
                break;
            }
            case 1: {
                fragment.host.openSubPage(6, wm_Application.getResourceString(R.string.normal_text));
                break;
            }
            case 2: {
                fragment.host.openSubPage(7, wm_Application.getResourceString(R.string.table_text));
                break;
            }
            case 3: {
                StyleFragment sf = fragment.host;
                // Resets the settings to fixed values: empty font name, body and table size 18,
                // headings 20, 19 and 18, line height 1.4, intro shown, auto-indent 0 and the
                // default theme.
                ReadingSettings.getInstance().setFontName("");
                ReadingSettings.getInstance().setBodySize(18);
                ReadingSettings.getInstance().setHeading1Size(20);
                ReadingSettings.getInstance().setHeading2Size(19);
                ReadingSettings.getInstance().setHeading3Size(18);
                ReadingSettings.getInstance().setTableSize(18);
                ReadingSettings.getInstance().setLineHeight(1.4f);
                ReadingSettings.getInstance().setShowIntro(true);
                ReadingSettings.getInstance().setAutoIndent(0);
                ReadingSettings.getInstance().resetTheme();

                // The list is refreshed only if the host's adapter exists.
                if (sf.styleAdapter != null) {
                    sf.styleAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 4: {
                Fragment host = fragment.host;

                // Actions 4 and 5 do nothing on a detached host, because requireActivity would
                // throw. The cast also requires a wm_Tablet_SettingsActivity host.
                if (host.isAdded()) {
                    wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) host.requireActivity();

                    activity.showAppearance();
                }
                break;
            }
            case 5: {
                Fragment host = fragment.host;

                if (host.isAdded()) {
                    wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) host.requireActivity();

                    // The font string is used both as the fragment tag and as the back-stack name.
                    // A fragment found under that tag must be a FontFragment, or the cast throws.
                    activity.backupFragment = (FontFragment) activity.fragmentManager.findFragmentByTag(
                            activity.getString(R.string.font));

                    // With no fragment found, a new one replaces the content area with slide
                    // animations and is added to the back stack. Otherwise the existing one is
                    // only shown, with an open transition.
                    if (activity.backupFragment == null) {
                        activity.backupFragment = new FontFragment();
                        activity.fragmentManager.beginTransaction().setCustomAnimations(
                                        R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
                                        R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                                .replace(R.id.content_layout, activity.backupFragment, activity.getString(R.string.font))
                                .addToBackStack(activity.getString(R.string.font)).commit();
                    } else {
                        activity.fragmentManager.beginTransaction().setTransition(
                                FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(activity.backupFragment).commit();
                    }
                }
                break;
            }
            case 6: {
                fragment.host.openSubPage(1, wm_Application.getResourceString(R.string.line_height));
                break;
            }
            case 7: {
                fragment.host.openSubPage(2, wm_Application.getResourceString(R.string.firstline_indent));
                break;
            }
            case 8: {
                fragment.host.openSubPage(3, wm_Application.getResourceString(R.string.heading1));
                break;
            }
            // Covers every action above 8 and any negative action.
            default:
                fragment.host.openSubPage(4, wm_Application.getResourceString(R.string.heading2));
                break;
        }
    }
}
