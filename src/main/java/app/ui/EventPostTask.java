/*
 * Turns an integer code into a one-flag event on the app-wide EventBus, so a state change can be
 * announced by anything that runs a Runnable, without holding the screens that react to it. Five
 * event classes carry the flags: MessageEvent, SettingsEvent, SyncEvent, ViewEvent and FlagEvent.
 * A task holds no state but its code, so one instance can be run any number of times and each run
 * posts a new event. Subscribers tell events apart by class first and then by which flag is set.
 */
package app.ui;

import app.event.FlagEvent;
import app.event.MessageEvent;
import app.events.SettingsEvent;
import app.events.SyncEvent;
import app.event.ViewEvent;
import co.renbevio.android.activities.wm_MainActivity;
import org.greenrobot.eventbus.EventBus;

/**
 * Each run builds a new event, sets one flag on it, and posts it to EventBus.getDefault().
 * The event class and flag are chosen by eventType.
 */
public final class EventPostTask implements Runnable {
    /**
     * Set once in the constructor and never range-checked; only the switch in run maps it to an
     * event.
     */
    public final int eventType;

    /**
     * Any int is accepted here; an unknown code is not an error and still posts an event.
     */
    public EventPostTask(int eventType) {
        this.eventType = eventType;
    }

    /**
     * run does nothing but build and post, and returns nothing, so the caller cannot tell whether
     * any subscriber handled the event.
     */
    @Override
    public void run() {
        // Several codes post the same event. Codes 0 and 6 both send a newMessage MessageEvent,
        // 2 and 26 a loggedOut SyncEvent, 4 and 7 spaceFull, 5 and 8 uploadLimited, and 10 and 11
        // refreshLayout. Renumbering must keep every caller's code pointing at the event it
        // expects.
        switch (eventType) {
            case 0: {
                int i = wm_MainActivity.defaultIndex;
                // getDefault returns the process-wide bus, so only subscribers registered on that
                // default instance receive these events.
                EventBus bus = EventBus.getDefault();
                // A new event on every run means a subscriber never sees a flag left over from an
                // earlier post; only the one flag below is set here.
                MessageEvent event = new MessageEvent();
                event.newMessage = true;
                // post delivers to subscribers of this event class by their declared thread mode;
                // subscribers using the posting mode run on the thread that runs this task, before
                // run returns.
                bus.post(event);
                break;
            }
            case 1: {
                EventBus bus = EventBus.getDefault();
                SettingsEvent event = new SettingsEvent();
                // Code 1 is the only one that posts a SettingsEvent, so any settings change
                // reaches subscribers through this code alone.
                event.changed = true;
                bus.post(event);
                break;
            }
            case 2: {
                EventBus bus = EventBus.getDefault();
                SyncEvent event = new SyncEvent();
                // Same event as code 26, so a subscriber cannot tell which of the two codes was
                // posted.
                event.loggedOut = true;
                bus.post(event);
                break;
            }
            // Codes 3, 4, 5, 7, 8 and 9 post a ViewEvent: the download pass started (9) or ended
            // (3), uploads refused for a full space (4, 7) or held by the upload limit (5, 8).
            case 3: {
                EventBus bus = EventBus.getDefault();
                ViewEvent event = new ViewEvent();
                // finished and started are separate flags on separate events, not one toggled
                // value, so a subscriber must check which flag is set on each ViewEvent it gets.
                event.finished = true;
                bus.post(event);
                break;
            }
            case 4: {
                EventBus bus = EventBus.getDefault();
                ViewEvent event = new ViewEvent();
                event.spaceFull = true;
                bus.post(event);
                break;
            }
            case 5: {
                EventBus bus = EventBus.getDefault();
                ViewEvent event = new ViewEvent();
                event.uploadLimited = true;
                bus.post(event);
                break;
            }
            case 6: {
                EventBus bus = EventBus.getDefault();
                MessageEvent event = new MessageEvent();
                event.newMessage = true;
                bus.post(event);
                break;
            }
            case 7: {
                EventBus bus = EventBus.getDefault();
                ViewEvent event = new ViewEvent();
                event.spaceFull = true;
                bus.post(event);
                break;
            }
            case 8: {
                EventBus bus = EventBus.getDefault();
                ViewEvent event = new ViewEvent();
                event.uploadLimited = true;
                bus.post(event);
                break;
            }
            case 9: {
                EventBus bus = EventBus.getDefault();
                ViewEvent event = new ViewEvent();
                // Code 9 is the only code that sets started; code 3 is the only one that sets
                // finished.
                event.started = true;
                bus.post(event);
                break;
            }
            // Codes 10 to 25 all post a FlagEvent with one refresh flag each, so a subscriber that
            // needs several kinds of refresh receives one FlagEvent per code posted; refreshAll
            // comes only from code 14.
            case 10: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshLayout = true;
                bus.post(event);
                break;
            }
            case 11: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshLayout = true;
                bus.post(event);
                break;
            }
            case 12: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshSidebar = true;
                bus.post(event);
                break;
            }
            case 13: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshStatus = true;
                bus.post(event);
                break;
            }
            case 14: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                // A subscriber that handles refreshAll as well as a narrower flag sees them on
                // separate events and may refresh twice if both codes are posted.
                event.refreshAll = true;
                bus.post(event);
                break;
            }
            case 15: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshFont = true;
                bus.post(event);
                break;
            }
            case 16: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshPreview = true;
                bus.post(event);
                break;
            }
            case 17: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshEditor = true;
                bus.post(event);
                break;
            }
            case 18: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshTheme = true;
                bus.post(event);
                break;
            }
            case 19: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshToolbar = true;
                bus.post(event);
                break;
            }
            case 20: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshGroups = true;
                bus.post(event);
                break;
            }
            case 21: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshList = true;
                bus.post(event);
                break;
            }
            case 22: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshSheets = true;
                bus.post(event);
                break;
            }
            case 23: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshTitle = true;
                bus.post(event);
                break;
            }
            case 24: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshMenu = true;
                bus.post(event);
                break;
            }
            case 25: {
                EventBus bus = EventBus.getDefault();
                FlagEvent event = new FlagEvent();
                event.refreshCounts = true;
                bus.post(event);
                break;
            }
            case 26: {
                EventBus bus = EventBus.getDefault();
                // Posts exactly what code 2 posts: a SyncEvent with loggedOut set.
                SyncEvent event = new SyncEvent();
                event.loggedOut = true;
                bus.post(event);
                break;
            }
            // Codes 26 to 28: no account at start (loggedOut), the e-mail binding prompt
            // (showBindAlert), a lock password stored (lockPasswordSet).
            case 27: {
                EventBus bus = EventBus.getDefault();
                SyncEvent event = new SyncEvent();
                event.showBindAlert = true;
                bus.post(event);
                break;
            }
            case 28: {
                EventBus bus = EventBus.getDefault();
                SyncEvent event = new SyncEvent();
                // Code 28 is the only one that sets lockPasswordSet.
                event.lockPasswordSet = true;
                bus.post(event);
                break;
            }
            // Every code above 28 (29: the invitation codes loaded), and every negative code, posts
            // a syncChanged SyncEvent.
            default: {
                EventBus bus = EventBus.getDefault();
                SyncEvent event = new SyncEvent();
                // Example: code 29 and code -1 both land here and each posts a SyncEvent with
                // syncChanged true, so a mistyped code produces a sync notice instead of failing.
                event.syncChanged = true;
                bus.post(event);
                break;
            }
        }
    }
}
