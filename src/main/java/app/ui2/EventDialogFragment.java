package app.ui2;

/**
 * A dialog fragment that takes bus events: BaseDialogFragment registers it with the event bus in
 * onCreate and unregisters it when it is collected. Subclasses declare their @Subscribe methods.
 */
public abstract class EventDialogFragment extends BaseDialogFragment {
}
