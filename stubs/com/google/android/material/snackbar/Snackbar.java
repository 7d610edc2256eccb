// Stand-in for Material's Snackbar: h(view, text) makes one, i() shows the text as a Toast.
package com.google.android.material.snackbar;

import android.view.View;
import android.widget.Toast;

public final class Snackbar {
    private final View view;
    private final CharSequence text;

    private Snackbar(View view, CharSequence text) {
        this.view = view;
        this.text = text;
    }

    public static Snackbar h(View view, CharSequence text) {
        return new Snackbar(view, text);
    }

    public void i() {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_LONG).show();
    }
}
