package app.sheet;

/**
 * Told once the folder list has been changed and rebuilt: a save, a move, a new folder or a reload.
 */
public interface SheetsChangeListener {
    void onChanged();
}
