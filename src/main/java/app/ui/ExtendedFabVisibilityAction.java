/*
 * Deferred show or hide of an ExtendedFloatingActionButton through the AccountActionFactory
 * execute hook. Action 0 shows the button, and any other value hides it. Material's show and hide
 * animate the change and then set the final visibility.
 */
package app.ui;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public final class ExtendedFabVisibilityAction implements AccountActionFactory {
    public final int action;
    public final ExtendedFloatingActionButton button;

    public ExtendedFabVisibilityAction(ExtendedFloatingActionButton extendedFloatingActionButton, int i) {
        this.action = i;
        this.button = extendedFloatingActionButton;
    }

    @Override
    public final void execute() {
        ExtendedFloatingActionButton extendedFloatingActionButton = this.button;
        switch (this.action) {
            case 0:
                extendedFloatingActionButton.show();
                return;
            default:
                extendedFloatingActionButton.hide();
                return;
        }
    }
}
