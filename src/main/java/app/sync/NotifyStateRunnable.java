package app.sync;

import app.event.ViewEvent;
import app.ref.BoolRef;
import f4.e;

/**
 * Posts one ViewEvent with exactly one of on or off set. The mode never changes the result. The
 * target is read when run, not when built.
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
                final e bus = e.b();
                final ViewEvent event = new ViewEvent();
                event.on = true;
                bus.f(event);
            }
            else {
                final e bus2 = e.b();
                final ViewEvent event2 = new ViewEvent();
                event2.off = true;
                bus2.f(event2);
            }
        }
        else if (target.value) {
            final e bus3 = e.b();
            final ViewEvent event3 = new ViewEvent();
            event3.on = true;
            bus3.f(event3);
        }
        else {
            final e bus4 = e.b();
            final ViewEvent event4 = new ViewEvent();
            event4.off = true;
            bus4.f(event4);
        }
    }
}
