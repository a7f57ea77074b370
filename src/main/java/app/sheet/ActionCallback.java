package app.sheet;

/**
 * Runs once a sheet operation has finished: a save, a reorder, a move or a list reload.
 */
public interface ActionCallback {
    void onDone();
}
