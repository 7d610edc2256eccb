// Stand-in for the tutorial overlay library's ViewTarget: the view that a step points at.
package target;

import android.view.View;

public class ViewTarget {
    public View view;
}
