// Stand-in for the tutorial overlay library's listener.
package showcase;

public interface OnShowcaseEventListener {
    /** Called once each time a shown step is hidden. */
    void onShowcaseHidden();
}
