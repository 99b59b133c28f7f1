/*
 * Builds a date picker and hour, minute and second pickers preset to the start of the span. On OK,
 * the choice is converted back to seconds and passed to activity.startPlaybackAt. If the choice
 * falls outside the span, a message shows the allowed range and nothing is started.
 */
package com.jalsaria.droidguard.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalsaria.droidguard.component.TimePickerItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Picks the time to play back from, inside the DVR's recording span [startTime, endTime] (seconds, DVR time shown as UTC,
 * as EventFilterDialog shows it). Built on the HTTP thread, so the constructor makes no UI; show() runs on the UI thread.
 */
public class PlaybackTimeDialog {
    private final DVRLiveActivity activity;
    private final long startTime;
    private final long endTime;

    public PlaybackTimeDialog(DVRLiveActivity activity, long startTime, long endTime) {
        this.activity = activity;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void show() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The calendar and the formatter both use UTC, so the picker fields match the displayed
        // range; a startTime of 3600 presets the hour picker to 1.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(startTime * 1000);

        final String range = sdf.format(startTime * 1000) + " ~ " + sdf.format(endTime * 1000);
        View view = activity.getLayoutInflater().inflate(R.layout.playback_time, null);
        ((TextView) view.findViewById(R.id.pb_time_range)).setText(range);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.pb_date);
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        final TimePickerItem hour = (TimePickerItem) view.findViewById(R.id.pb_hour);
        final TimePickerItem minute = (TimePickerItem) view.findViewById(R.id.pb_minute);
        final TimePickerItem second = (TimePickerItem) view.findViewById(R.id.pb_second);
        // Only hours get a limit; minute and second keep TimePickerItem's default.
        hour.setLimit(24);
        hour.setCurrentValue(cal.get(Calendar.HOUR_OF_DAY));
        minute.setCurrentValue(cal.get(Calendar.MINUTE));
        second.setCurrentValue(cal.get(Calendar.SECOND));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getText(R.string.Text_In_PB));
        builder.setView(view);
        builder.setPositiveButton(activity.getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same calendar is reused. Its milliseconds come from startTime * 1000 and are
                // therefore zero, and the division below drops them anyway.
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour.getValue(), minute.getValue(), second.getValue());
                long picked = cal.getTimeInMillis() / 1000;
                // Both ends are inclusive, so picking exactly endTime is accepted. The picker
                // dialog still closes on an out-of-range choice, and the user must reopen it.
                if (picked < startTime || picked > endTime) {
                    new AlertDialog.Builder(activity).setMessage("Please select a time between " + range)
                            .setPositiveButton(activity.getResources().getText(R.string.Btn_OK), null).show();
                    return;
                }
                activity.startPlaybackAt(picked);
            }
        });
        builder.setNegativeButton(activity.getResources().getText(R.string.Btn_Cancel), null);
        builder.show();
    }
}
