/*
 * Builds, but does not show, an AlertDialog in the app's AlertDialog style with the given message
 * and a single OK button.
 */
package no.priteria.routeplanner.common.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import no.priteria.routeplanner.common.R;

/**
 * A message dialog with an OK button, shown when a search gave nothing.
 */
public class NoResultsFoundDialog extends AlertDialog.Builder {

    public NoResultsFoundDialog(Context context, String message) {
        super(context, R.style.AlertDialog);
        setMessage(message);
        // With a null listener, the button only dismisses the dialog.
        setPositiveButton(R.string.ok, null);
    }
}
