package ui;

/**
 * A screen that decides how the host's bars show while it is on top.
 */
public interface BarsListener {
    void showBars(boolean show);
}
