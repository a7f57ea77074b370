package app.ui2;

/**
 * Holds a row host and a kind number; it has no behavior of its own.
 */
public final class RowSpec {
    public final int kind;
    public final SettingsRowHost owner;

    public RowSpec(SettingsRowHost owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
