/*
 * Pairs an AdvancedSettingsFragment with an int kind; nothing here acts on either value.
 */
package app.ui2;

public final class SettingRowSpec {
    public final int kind;
    public final AdvancedSettingsFragment owner;

    public SettingRowSpec(AdvancedSettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
