/*
 * A list that starts with one group's guid and keeps the GroupFragment that created it.
 */
package app.ui2;

import app.sheet.Group;

import java.util.ArrayList;

public final class GuidList extends ArrayList {
    public final GroupFragment owner;

    public GuidList(GroupFragment groupFragment, Group group) {
        this.owner = groupFragment;
        add(group.getGuid());
    }
}
