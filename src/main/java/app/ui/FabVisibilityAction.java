/*
 * Deferred show or hide of a FloatingActionButton through the AccountActionFactory execute hook.
 * Action 0 shows the button and any other value hides it, with Material's animated transition.
 */
package app.ui;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabVisibilityAction implements AccountActionFactory {
    public final int action;
    public final FloatingActionButton button;

    public FabVisibilityAction(FloatingActionButton floatingActionButton, int i) {
        this.action = i;
        this.button = floatingActionButton;
    }

    @Override
    public final void execute() {
        FloatingActionButton floatingActionButton = this.button;
        switch (this.action) {
            case 0:
                floatingActionButton.show();
                return;
            default:
                floatingActionButton.hide();
                return;
        }
    }
}
