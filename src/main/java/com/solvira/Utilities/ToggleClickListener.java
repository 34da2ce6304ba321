package com.solvira.Utilities;

import android.view.View;

/**
 * Flips its state on each click and reports it; the first click turns it on.
 */
public abstract class ToggleClickListener implements View.OnClickListener {
    private boolean toggledOn = false;

    @Override
    public void onClick(View v) {
        // The state belongs to the listener, so views that share one listener share one state.
        toggledOn = !toggledOn;
        onToggle(toggledOn);
    }

    protected abstract void onToggle(boolean toggledOn);
}
