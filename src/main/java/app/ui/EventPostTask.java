package app.ui;

import app.event.FlagEvent;
import app.event.MessageEvent;
import app.event.SettingsEvent;
import app.event.SyncEvent;
import app.event.ViewEvent;
import co.renbevio.android.activities.wm_MainActivity;

/**
 * Each run builds a new event, sets one flag on it, and posts it to the bus returned by f4.e.b().
 * The event class and flag are chosen by eventType.
 */
public final class EventPostTask implements Runnable {
    public final int eventType;

    public EventPostTask(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public void run() {
        // Several codes post the same event. Codes 0 and 6 both send a refresh MessageEvent, 2 and
        // 26 a started SyncEvent, 4 and 7 reloadList, 5 and 8 reloadTheme, and 10 and 11
        // refreshLayout. Renumbering must keep every caller's code pointing at the event it
        // expects.
        switch (eventType) {
            case 0: {
                int i = wm_MainActivity.defaultIndex;
                f4.e bus = f4.e.b();
                MessageEvent event = new MessageEvent();
                event.refresh = true;
                bus.f(event);
                break;
            }
            case 1: {
                f4.e bus = f4.e.b();
                SettingsEvent event = new SettingsEvent();
                event.changed = true;
                bus.f(event);
                break;
            }
            case 2: {
                f4.e bus = f4.e.b();
                SyncEvent event = new SyncEvent();
                event.started = true;
                bus.f(event);
                break;
            }
            // Codes 3, 4, 5, 7, 8 and 9 post a ViewEvent; each sets a single reload flag.
            case 3: {
                f4.e bus = f4.e.b();
                ViewEvent event = new ViewEvent();
                event.reloadEditor = true;
                bus.f(event);
                break;
            }
            case 4: {
                f4.e bus = f4.e.b();
                ViewEvent event = new ViewEvent();
                event.reloadList = true;
                bus.f(event);
                break;
            }
            case 5: {
                f4.e bus = f4.e.b();
                ViewEvent event = new ViewEvent();
                event.reloadTheme = true;
                bus.f(event);
                break;
            }
            case 6: {
                f4.e bus = f4.e.b();
                MessageEvent event = new MessageEvent();
                event.refresh = true;
                bus.f(event);
                break;
            }
            case 7: {
                f4.e bus = f4.e.b();
                ViewEvent event = new ViewEvent();
                event.reloadList = true;
                bus.f(event);
                break;
            }
            case 8: {
                f4.e bus = f4.e.b();
                ViewEvent event = new ViewEvent();
                event.reloadTheme = true;
                bus.f(event);
                break;
            }
            case 9: {
                f4.e bus = f4.e.b();
                ViewEvent event = new ViewEvent();
                event.reloadGroups = true;
                bus.f(event);
                break;
            }
            // Codes 10 through 25 post a FlagEvent, each with one refresh flag set. Subscribers
            // distinguish them only by which flag is true.
            case 10: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshLayout = true;
                bus.f(event);
                break;
            }
            case 11: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshLayout = true;
                bus.f(event);
                break;
            }
            case 12: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshSidebar = true;
                bus.f(event);
                break;
            }
            case 13: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshStatus = true;
                bus.f(event);
                break;
            }
            case 14: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshAll = true;
                bus.f(event);
                break;
            }
            case 15: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshFont = true;
                bus.f(event);
                break;
            }
            case 16: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshPreview = true;
                bus.f(event);
                break;
            }
            case 17: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshEditor = true;
                bus.f(event);
                break;
            }
            case 18: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshTheme = true;
                bus.f(event);
                break;
            }
            case 19: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshToolbar = true;
                bus.f(event);
                break;
            }
            case 20: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshGroups = true;
                bus.f(event);
                break;
            }
            case 21: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshList = true;
                bus.f(event);
                break;
            }
            case 22: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshSheets = true;
                bus.f(event);
                break;
            }
            case 23: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshTitle = true;
                bus.f(event);
                break;
            }
            case 24: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshMenu = true;
                bus.f(event);
                break;
            }
            case 25: {
                f4.e bus = f4.e.b();
                FlagEvent event = new FlagEvent();
                event.refreshCounts = true;
                bus.f(event);
                break;
            }
            case 26: {
                f4.e bus = f4.e.b();
                SyncEvent event = new SyncEvent();
                event.started = true;
                bus.f(event);
                break;
            }
            // Codes 26 to 28 cover the SyncEvent started, finished and updated states.
            case 27: {
                f4.e bus = f4.e.b();
                SyncEvent event = new SyncEvent();
                event.finished = true;
                bus.f(event);
                break;
            }
            case 28: {
                f4.e bus = f4.e.b();
                SyncEvent event = new SyncEvent();
                event.updated = true;
                bus.f(event);
                break;
            }
            // Every code above 28, and every negative code, posts a failed SyncEvent. An
            // out-of-range code therefore reaches subscribers as a sync failure, not as an error.
            default: {
                f4.e bus = f4.e.b();
                SyncEvent event = new SyncEvent();
                event.failed = true;
                bus.f(event);
                break;
            }
        }
    }
}
