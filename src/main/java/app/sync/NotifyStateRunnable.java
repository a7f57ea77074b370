package app.sync;

import app.event.ViewEvent;
import app.util.BoolRef;
import org.greenrobot.eventbus.EventBus;

/**
 * Posts one ViewEvent: spaceFull when the image was refused for the space left, else imageTooBig
 * (over the size limit). The mode never changes the result. The target is read when run, not
 * when built.
 */
public final class NotifyStateRunnable implements Runnable {
    public final int mode;
    public final BoolRef target;

    public NotifyStateRunnable(final BoolRef inputRef, final int inputMode) {
        super();
        mode = inputMode;
        target = inputRef;
    }

    @Override
    public void run() {
        if (mode == 0) {
            if (target.value) {
                final EventBus bus = EventBus.getDefault();
                final ViewEvent event = new ViewEvent();
                event.spaceFull = true;
                bus.post(event);
            }
            else {
                final EventBus bus2 = EventBus.getDefault();
                final ViewEvent event2 = new ViewEvent();
                event2.imageTooBig = true;
                bus2.post(event2);
            }
        }
        else if (target.value) {
            final EventBus bus3 = EventBus.getDefault();
            final ViewEvent event3 = new ViewEvent();
            event3.spaceFull = true;
            bus3.post(event3);
        }
        else {
            final EventBus bus4 = EventBus.getDefault();
            final ViewEvent event4 = new ViewEvent();
            event4.imageTooBig = true;
            bus4.post(event4);
        }
    }
}
