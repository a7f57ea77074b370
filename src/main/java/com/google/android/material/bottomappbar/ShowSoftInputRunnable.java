package com.google.android.material.bottomappbar;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted after a view took focus: opens the soft keyboard for it. The mode only tells the
 * callers apart.
 */
public final class ShowSoftInputRunnable implements Runnable {
    public final View view;
    public final int mode;

    public ShowSoftInputRunnable(View view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
}
