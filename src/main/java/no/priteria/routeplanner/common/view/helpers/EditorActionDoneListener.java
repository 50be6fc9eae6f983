/*
 * An editor-action listener that consumes only the IME "done" action and hides the soft keyboard
 * for the view's window.
 */
package no.priteria.routeplanner.common.view.helpers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Hides the keyboard when the IME "done" action is pressed.
 */
public class EditorActionDoneListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false leaves every other action, such as "next" or "search", to the default
        // handling.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The action counts as consumed even when no input method service is found.
        return true;
    }
}
