/*
 * Shows a dialog where the user picks a date and time for a trip search, or keeps "now", and marks
 * it as departure or arrival. onCreateDialog reads the start values from the fragment arguments
 * and builds the picker view through setupNumberPickers and setupRadioButtons. On Done it packs
 * the choice into an Intent and hands it straight to the target fragment's onActivityResult. The
 * pickers' change callbacks and the "now" switch share state: touching either picker unchecks the
 * switch, so the picked time is sent instead of "now".
 */
package no.priteria.routeplanner.common.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.model.DefaultValues;

public class DateSelectorDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, TrackedFragment {

    /**
     * Sent as the resultCode, not the request code; the request code is the one stored with the
     * target fragment and read back through getTargetRequestCode.
     */
    public static final int RETURN_DATE_SELECTED = 10;

    private static final String PACKAGE_NAME = DateSelectorDialogFragment.class.getPackage().getName();
    /**
     * Argument keys and result keys are the same constants, so one set of names reads the
     * arguments here and the result Intent in the target.
     */
    public static final String BUNDLE_DATE = PACKAGE_NAME + ".Date";
    public static final String BUNDLE_DATE_IS_NOW = PACKAGE_NAME + ".DateIsNow";
    public static final String BUNDLE_DATE_IS_DEPARTURE = PACKAGE_NAME + ".DateIsDeparture";
    
    private TimePicker timePicker;
    private DatePicker datePicker;
    private Switch dateIsNowSwitch;

    private RadioButton departure;

    /**
     * Time the pickers show when the dialog opens; onCreateDialog sets it before
     * setupNumberPickers reads it.
     */
    private Calendar initialDate;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean dateIsDeparture;
        final boolean dateIsNow;

        Bundle arguments = getArguments();

        if (arguments != null) {
            // Missing flags default to true, so an empty Bundle behaves like no arguments at all:
            // current time, departure.
            dateIsDeparture = arguments.getBoolean(BUNDLE_DATE_IS_DEPARTURE, true);
            dateIsNow = arguments.getBoolean(BUNDLE_DATE_IS_NOW, true);

            // A stored date is used only when the "now" flag is false and the key exists;
            // otherwise the pickers start at the current time. The cast expects a Calendar, the
            // same type the Done handler writes under this key.
            if (dateIsNow || !arguments.containsKey(BUNDLE_DATE)) {
                initialDate = Calendar.getInstance();
            } else {
                initialDate = (Calendar) arguments.get(BUNDLE_DATE);
            }
        } else {
            initialDate = Calendar.getInstance();
            dateIsNow = true;
            dateIsDeparture = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is given because the AlertDialog supplies the container when the view is set;
        // the lint warning about that is suppressed.
        @SuppressLint("InflateParams") View custom = inflater.inflate(R.layout.dialog_date_time_picker, null);
        dateIsNowSwitch = custom.findViewById(R.id.datetime_date_is_now);
        dateIsNowSwitch.setChecked(dateIsNow);

        // The switch already holds its start value here, and the pickers attach their listeners
        // only after loading their start values, so this setup does not uncheck it.
        setupNumberPickers(custom);
        setupRadioButtons(custom, dateIsDeparture);

        builder.setView(custom);

        // Cancel only dismisses the dialog; the target fragment gets no callback.
        builder.setNegativeButton(R.string.cancel,  new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        builder.setPositiveButton(R.string.done,  new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();

                Calendar date = getSelectedDate();

                // With the switch on, no date extra is written, only the "now" flag; the departure
                // flag goes out in both branches.
                if (dateIsNowSwitch.isChecked()) {
                    intent.putExtra(BUNDLE_DATE_IS_NOW, true);
                    intent.putExtra(BUNDLE_DATE_IS_DEPARTURE, departure.isChecked());
                } else {
                    intent.putExtra(BUNDLE_DATE, date);
                    intent.putExtra(BUNDLE_DATE_IS_NOW, false);
                    intent.putExtra(BUNDLE_DATE_IS_DEPARTURE, departure.isChecked());
                }

                // getTargetFragment must be non-null here, so the dialog has to be shown with a
                // target fragment set.
                getTargetFragment().onActivityResult(getTargetRequestCode(), RETURN_DATE_SELECTED, intent);
            }
        });

        // The dialog fragment shows the dialog itself and owns its dismissal.
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }

        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics() && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    /**
     * Starts from the current instant and overwrites year, month, day, hour and minute, so seconds
     * and milliseconds keep the current clock values. DatePicker months are zero-based like
     * Calendar.MONTH, so they pass through unchanged; for example, picker month 0 with time 14:05
     * gives January at 14:05.
     */
    private Calendar getSelectedDate() {
        Calendar cal = Calendar.getInstance();
        int hour;
        int minute;

        // getHour and getMinute exist from API 23; older versions use the deprecated getters,
        // which return the same values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else{
            //noinspection deprecation
            hour = timePicker.getCurrentHour();
            //noinspection deprecation
            minute = timePicker.getCurrentMinute();
        }
        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute);
        return cal;
    }

    /**
     * Only departure is kept as a field: the Done handler reports departure.isChecked(), so
     * arrival is implied whenever that is false.
     */
    private void setupRadioButtons(View view, boolean dateIsDeparture) {
        departure = view.findViewById(R.id.datetime_departure);
        RadioButton arrival = view.findViewById(R.id.datetime_arrival);

        if (dateIsDeparture) {
            departure.setChecked(true);
        } else {
            arrival.setChecked(true);
        }
    }

    private void setupNumberPickers(View view) {
        DefaultValues defaultValues = DataManager.getInstance().getDefaultValues();

        timePicker = view.findViewById(R.id.datetime_time_picker);
        // With the 24-hour view, picker hours 0 to 23 map straight onto Calendar.HOUR_OF_DAY in
        // both directions.
        timePicker.setIs24HourView(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            timePicker.setHour(initialDate.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(initialDate.get(Calendar.MINUTE));
        } else{
            //noinspection deprecation
            timePicker.setCurrentHour(initialDate.get(Calendar.HOUR_OF_DAY));
            //noinspection deprecation
            timePicker.setCurrentMinute(initialDate.get(Calendar.MINUTE));
        }

        // The listener is attached only after the initial time is set, so loading that time does
        // not uncheck the "now" switch.
        timePicker.setOnTimeChangedListener(this);

        datePicker = view.findViewById(R.id.datetime_date_picker);

        // init sets the start date and the change listener in one call, so the start date is
        // loaded without first going through onDateChanged.
        datePicker.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH), this);

        // Without default values the picker keeps its own date limits.
        if (defaultValues != null) {
            datePicker.setMinDate(defaultValues.getMinDate().getTime());
            datePicker.setMaxDate(defaultValues.getMaxDate().getTime());
        }

        // Hides the calendar view so only the date fields are shown.
        datePicker.setCalendarViewShown(false);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dateIsNowSwitch.setChecked(false);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        dateIsNowSwitch.setChecked(false);
    }

    @Override
    public String getScreenName() {
        return "Date selector";
    }

}
