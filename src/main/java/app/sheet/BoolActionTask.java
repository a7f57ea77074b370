/*
 * Holds a sheet manager, a flag and an action number, and when run always calls reloadSheets with
 * that flag on the stored manager.
 */
package app.sheet;

public final class BoolActionTask implements Runnable {
    public final int action;
    public final SheetManager manager;
    public final boolean value;

    public BoolActionTask(final SheetManager manager, final boolean value, final int action) {
        this.action = action;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public final void run() {
        // The action number has no effect: case 0 and every other value make the same reloadSheets
        // call.
        switch (this.action) {
            default: {
                this.manager.reloadSheets(this.value);
                return;
            }
            case 0: {
                this.manager.reloadSheets(this.value);
                break;
            }
        }
    }
}
