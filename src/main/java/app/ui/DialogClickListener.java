/*
 * Saves the result of a group dialog. `kind` decides the target: 0 means the main activity, and
 * any other value means a group fragment. Each branch reads the typed name and strips leading and
 * trailing Unicode whitespace. With `isGroup` set, it edits the title and icon of the group found
 * by `key` and notifies the group manager. Otherwise it passes the name and icon to the target's
 * create or rename method.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.settings.SettingsHandler;
import app.ui2.GroupFragment;

import co.renbevio.android.activities.wm_MainActivity;

public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {

    /**
     * True means `key` names an existing group to edit in place. False means the name and icon go
     * to the target's create or rename call instead.
     */
    public final boolean isGroup;
    public final String key;
    public final Object target;
    /**
     * Picks the cast applied to `target`: 0 casts to wm_MainActivity and any other value to
     * GroupFragment. The two must match, or the cast throws ClassCastException.
     */
    public final int kind;

    public DialogClickListener(Object target, String key, int kind, boolean isGroup) {
        this.kind = kind;
        this.target = target;
        this.isGroup = isGroup;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (kind) {
            case 0: {
                wm_MainActivity act = ((wm_MainActivity) target);
                // The name is read when the button is clicked, not when the listener is built, so
                // it reflects the final contents of the field.
                String name = act.groupNameInput.getText().toString();
                final int length = name.length();
                // The trim steps by code points, so surrogate pairs are never split, and uses
                // Character.isWhitespace rather than String.trim's "char <= space" test. For
                // example, "  Work\t" has length 7: start stops at 2, end drops from 7 to 6, and
                // the result is "Work".
                int start = 0;
                while (start < length) {
                    int codePoint = name.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    start += Character.charCount(codePoint);
                }
                int end = length;
                // The `start < end` guard stops this loop when the front loop already consumed
                // everything, so an all-blank name becomes the empty string.
                while (start < end) {
                    int codePoint = name.codePointBefore(end);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    end -= Character.charCount(codePoint);
                }
                // A new substring is made only when something was stripped; otherwise the original
                // String is kept.
                name = (start > 0 || end < length) ? name.substring(start, end) : name;


                if (isGroup) {
                    // Converts the resource-style icon name to the stored form: "group_" is
                    // removed, then underscores become hyphens, so "group_icon_01" becomes
                    // "icon-01".
                    String icon = act.groupIconName.replace("group_", "").replace("_", "-");
                    Group g = GroupManager.getInstance().findById(key);
                    // If no group has this key, the activity leaves selection mode and the method
                    // returns before anything is changed or notified.
                    if (g == null) {
                        act.setSelectionMode(false);
                        return;
                    }
                    g.setTitle(name);
                    g.setIcon(icon);

                    // The manager is notified only after both setters ran, with a callback bound
                    // to this activity.
                    GroupManager.getInstance().notifyChanged(new MainCallbackHandler(act, 2));
                } else {
                    // TextUtils.isEmpty covers both null and "". In that case null is passed
                    // explicitly. Otherwise the lookup result is passed as is, which may also be
                    // null if the key is unknown.
                    if (!TextUtils.isEmpty(key)) {
                        // Unlike the edit path, this passes the raw icon resource name, not the
                        // hyphenated form.
                        act.createGroupOnServer(GroupManager.getInstance().findById(key), name, act.groupIconName);

                    } else {
                        act.createGroupOnServer(null, name, act.groupIconName);
                    }
                }
            }
            // Returning here keeps case 0 from falling into the default branch.
            return;

            default: {
                GroupFragment act = ((GroupFragment) target);
                // Same code-point trim as the kind 0 branch, applied to the fragment's name field.
                String name = act.nameInput.getText().toString();
                final int length = name.length();
                int start = 0;
                while (start < length) {
                    int codePoint = name.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    start += Character.charCount(codePoint);
                }
                int end = length;
                while (start < end) {
                    int codePoint = name.codePointBefore(end);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    end -= Character.charCount(codePoint);
                }
                name = (start > 0 || end < length) ? name.substring(start, end) : name;


                if (isGroup) {
                    String icon = act.iconName.replace("group_", "").replace("_", "-");
                    Group g = GroupManager.getInstance().findById(key);
                    // Unlike kind 0, an unknown key simply returns and does not touch any
                    // selection state.
                    if (g == null) {
                        return;
                    }
                    g.setTitle(name);
                    g.setIcon(icon);

                    GroupManager.getInstance().notifyChanged(new SettingsHandler(19));
                } else {
                    if (!TextUtils.isEmpty(key)) {
                        // The raw icon name is passed here too; only the in-place edit uses the
                        // hyphenated form.
                        act.renameGroup(GroupManager.getInstance().findById(key), name, act.iconName);

                    } else {
                        act.renameGroup(null, name, act.iconName);
                    }
                }
                break;
            }
        }

    }
}
