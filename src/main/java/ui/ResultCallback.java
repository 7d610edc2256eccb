package ui;

/**
 * Marks a pending image pick.
 */
public interface ResultCallback {
}
