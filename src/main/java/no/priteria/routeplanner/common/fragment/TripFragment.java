/*
 * Shows the details of one trip passed in the arguments: travel notes, an optional ticket button,
 * a map menu item and a favourite toggle. UpdateTripTask refreshes the trip on every resume, on a
 * pull of the swipe container and on a tap of the last-updated view. The task field keeps the
 * latest task so onPause can cancel it. Buying a ticket either goes straight to the ticket app or
 * first passes checkBuyTicket, which checks for cancellations and how far the first departure is
 * from now.
 */
package no.priteria.routeplanner.common.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Date;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.task.UpdateTripTask;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Trip;

public class TripFragment extends Fragment implements TrackedFragment {

    public static final String TAG = TripFragment.class.getName();

    private SwipeRefreshLayout swipeContainer;
    private UpdateTripTask task;

    // Menu items
    private MenuItem favouritesButton;

    private Trip trip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Retaining the instance keeps trip and task across configuration changes while the views
        // are rebuilt.
        setRetainInstance(true);
        trip = (Trip) getArguments().getSerializable("Trip");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_trip, container, false);

        // An empty notes string hides the note view; any other value is shown as an HTML list of
        // notes.
        if (!"".equals(trip.getTravelNotes())) {
            TextView travelNoteView = layoutView.findViewById(R.id.trip_note_view);
            String notesHtml = generateTravelNotesHtml();
            travelNoteView.setText(Html.fromHtml(notesHtml));
        } else {
            layoutView.findViewById(R.id.trip_note_view).setVisibility(View.GONE);
        }

        if (showTicketButton()) {
            Button ticketLink = layoutView.findViewById(R.id.trip_ticket_link);
            ticketLink.setVisibility(View.VISIBLE);
            ticketLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The feature flag chooses between running the time and cancellation checks
                    // and handing off to the ticket app at once.
                    if (CommonInfo.getInstance().getApplicationFeatures().checkValidTicketPurchase()) {
                        checkBuyTicket();
                    } else {
                        buyTicket();
                    }
                }
            });
        }

        // Tapping the last-updated view starts the same refresh as a pull.
        View updated = layoutView.findViewById(R.id.view_last_updated);
        updated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });

        return layoutView;
    }

    private boolean showTicketButton() {
        // The checks short-circuit in order, so the fare is only read when the trip reports fare
        // information, and the button also needs at least one fare category.
        return (CommonInfo.getInstance().getApplicationFeatures().showTicketLink()
                && trip.hasFareInformation()
                && !trip.getTripFare().getTripFareCategories().isEmpty());
    }

    private void checkBuyTicket() {

        // The earliest limit is configured in hours and converted to minutes, while the latest is
        // already in minutes; 2 hours becomes 120.
        int earliestMinutes = getResources().getInteger(R.integer.earliestTicketTimeHours) * 60;
        int latestMinutes = getResources().getInteger(R.integer.latestTicketTimeMinutes);

        // Cancellation is checked before any time check, so a cancelled trip always gets the
        // warning dialog.
        if (trip.hasCancellations()) {
            ticketWarningDialog(getString(R.string.buy_ticket_trip_cancelled)).show();
        } else {
            // Whole minutes since the first departure: positive after it, negative before it, with
            // integer division truncating toward zero. With a 120-minute limit, a departure 180
            // minutes ahead gives -180 and is refused. A trip that departed 45 minutes ago,
            // against a 30-minute limit, gives 45 and only warns.
            long diff = (new Date().getTime() - trip.getFirstTransportDepartureDate().getTime()) / 1000 / 60;
            if (diff > latestMinutes) {
                ticketWarningDialog(getString(R.string.buy_ticket_trip_passed)).show();
            } else if (diff < -earliestMinutes) {
                // The message receives the limit in hours again, for example 120 / 60 = 2.
                ticketDenyDialog(getString(R.string.buy_ticket_too_early, earliestMinutes / 60)).show();
            } else {
                buyTicket();
            }
        }
    }

    private void buyTicket() {
        Intent intent = IntentUtil.getTicketAppIntent(getActivity(), trip);

        // resolveActivity returns null when no installed app handles the intent, and then the
        // not-installed dialog is shown instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ticketDenyDialog(getString(R.string.ticket_app_not_installed)).show();
        }
    }

    /**
     * Returns the builder without showing it, so callers call show(); its single OK button only
     * dismisses.
     */
    public AlertDialog.Builder ticketDenyDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(),
                R.style.AlertDialog);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }

    /**
     * Yes calls buyTicket directly, skipping the checks that raised the warning; No only
     * dismisses.
     */
    public AlertDialog.Builder ticketWarningDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(),
                R.style.AlertDialog);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                buyTicket();
            }
        });
        return builder;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The refresh listener and colours are set up on every resume, and each resume also
            // starts a refresh.
            swipeContainer = getView().findViewById(R.id.trip_swipe);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            swipeContainer.setColorSchemeResources(R.color.refresh_blue,
                    R.color.refresh_green, R.color.refresh_orange, R.color.refresh_red);
            refresh();
        }

        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }
        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics()
                && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        task.cancel(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(),
                R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);

        // Both menu resources are inflated into the same menu. The map icon is tinted here and the
        // favourite icon in setFavouriteState.
        inflater.inflate(R.menu.menu_item_map, menu);
        inflater.inflate(R.menu.menu_favourite, menu);
        favouritesButton = menu.findItem(R.id.menu_favourite);
        menu.findItem(R.id.menu_show_on_map).getIcon().setColorFilter(colorFilter);

        setFavouriteState();
    }

    /**
     * Picks the filled or outlined star from the stored favourite state, then tints whichever icon
     * was just set.
     */
    private void setFavouriteState(){

        if(favouritesButton != null) {
            if (DataManager.getInstance().isFavourite(getContext(), trip)) {
                favouritesButton.setIcon(R.drawable.favorite_star);
            } else {
                favouritesButton.setIcon(R.drawable.favorite_star_inverse);
            }
        }

        PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(),
                R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);
        favouritesButton.getIcon().setColorFilter(colorFilter);

    }

    private void toggleFavourite() {

        // The application context is used for every favourites read and write. The event is logged
        // before the change, and the star is updated after it.
        if (DataManager.getInstance().isFavourite(getContext().getApplicationContext(), trip)) {
            AnalyticsUtil.logEvent(AnalyticsUtil.EventCategory.favourites, AnalyticsUtil.EventAction.remove_favourite,
                    AnalyticsUtil.EventLabel.remove_favourite);
            DataManager.getInstance().removeFavourite(getContext().getApplicationContext(), trip);
            Toast.makeText(getContext(), getContext().getString(R.string.removed_from_favs), Toast.LENGTH_SHORT).show();
        } else {
            AnalyticsUtil.logEvent(AnalyticsUtil.EventCategory.favourites, AnalyticsUtil.EventAction.add_favourite,
                    AnalyticsUtil.EventLabel.add_favourite);
            DataManager.getInstance().addFavourite(getContext().getApplicationContext(), trip);
            Toast.makeText(getContext(), getContext().getString(R.string.added_to_favs), Toast.LENGTH_SHORT).show();
        }

        setFavouriteState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_show_on_map) {
            startActivity(IntentUtil.getTripMapIntent(getActivity().getApplicationContext(), trip));
            return true;
        } else if (item.getItemId() == R.id.menu_favourite) {
            toggleFavourite();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }

        return false;
    }

    public void refresh() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(true);
        }
        // A new task is created for each refresh and stored, so onPause cancels the latest one.
        task = new UpdateTripTask(this);
        task.execute(trip);
    }

    public void stopRefresh() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    private String generateTravelNotesHtml() {
        StringBuilder htmlNote = new StringBuilder("");
        // Notes are separated by '|', so "Delay|Bring ID" becomes "<p>- Delay</p><p>- Bring
        // ID</p>". split takes a regex, where a bare '|' means alternation, hence the escape.
        String[] notes = trip.getTravelNotes().split("\\|");
        for (String note : notes) {
            htmlNote.append("<p>- ").append(note).append("</p>");
        }

        return htmlNote.toString();
    }

    @Override
    public String getScreenName() {
        return "Trip details";
    }

}
