package app.ui2;

import java.util.ArrayList;

import app.sheet.Group;

/**
 * The guids a folder erase confirmation hands to GroupManager.saveGroupGuids: seeded with the
 * folder's own guid, as the phone screen wraps it in an ItemList. owner is the folder list the
 * confirmation came from.
 */
public final class SeededArrayList extends ArrayList {
    public final GroupFragment owner;

    public SeededArrayList(GroupFragment owner, Group group) {
        super(1);
        this.owner = owner;
        add(group.getGuid());
    }
}
