/*
 * Adds an action-bar button that opens a dialog listing the global messages; it is called while an
 * options menu is built. If no messages have arrived yet, it registers a listener that repeats the
 * call later. The menu item id guards against adding a second button.
 */
package no.priteria.routeplanner.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.GlobalNotifications;

/**
 * Action-bar button for the server's global messages; shown only when there are messages and the
 * application shows global notifications.
 */
public final class GlobalMessageUtil {

    private GlobalMessageUtil() {
    }

    public static void createGlobalMessageButton(GlobalNotifications notifications, Menu menu, MenuInflater inflater, Context context) {
        final List<String> messages = notifications.getGlobalNotifications();
        if (!CommonInfo.getInstance().getApplicationFeatures().showGlobalNotifications()) {
            return;
        }
        if (messages.isEmpty()) {
            // Messages load in the background after the menu is built: add the button once they arrive.
            notifications.setGlobalNotificationsListener(new Runnable() {
                @Override
                public void run() {
                    // Prevents a second button if the listener fires more than once; if messages
                    // are still empty, the repeated call registers the listener again.
                    if (menu.findItem(R.id.menu_item_global_message) == null) {
                        createGlobalMessageButton(notifications, menu, inflater, context);
                    }
                }
            });
            return;
        }
        // Inflating adds the menu_item_global_message item that findItem looks up next and that
        // the listener's guard checks.
        inflater.inflate(R.menu.global_message, menu);
        // The action view carries the toolbar's dark theme; the dialog's own style sets its light look.
        View button = menu.findItem(R.id.menu_item_global_message).getActionView();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Messages are separated by a blank line; the OK button has no listener and only
                // closes the dialog.
                new AlertDialog.Builder(view.getContext(), R.style.AlertDialog)
                        .setTitle(R.string.global_messages)
                        .setMessage(TextUtils.join("\n\n", messages))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }
}
