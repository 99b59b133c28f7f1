/*
 * Builds a dialog that narrows a list of recorded events by channel, by a start/end time window
 * and by event type, each part switched on by its own checkbox. The constructor fixes the
 * available range from the caller's seconds. show() inflates the layout, wires the listeners,
 * restores any condition passed in through setFilterCondition, and displays the dialog. The picker
 * sub-dialogs write into selectedChannel, startCal and endCal, and pickerCal is the working value
 * that the date and time listeners clamp to the range. On Apply the ticked parts go into an
 * EventFilterCondition, or null when none is ticked, which is passed to the callback; Cancel calls
 * the callback's clear, so setCallback must be called before the user can press either button.
 */
package com.jalsaria.droidguard.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.utils.DVRHttpCmder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EventFilterDialog 
{
    private Context context            = null;
    private LayoutInflater inflater    = null;
    private View dialogView            = null;
    private EventFilterCondition filterCondition = null;
    /**
     * Zero-based position in the channel spinner; the label and the stored condition add one, so
     * position 0 is "CH 1".
     */
    private int selectedChannel        = 0;
    /**
     * Working copy of the date and time being edited in the open picker; the date and time
     * listeners read it and clamp it, and isDateChanged compares against it.
     */
    private Calendar pickerCal         = null;
    /**
     * Range bounds set once in the constructor, in UTC so their field reads match the
     * UTC-formatted labels.
     */
    private Calendar rangeStartCal     = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private Calendar rangeEndCal       = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * The chosen window; null until restoreSelections or a picker's Apply sets it. After
     * resetTimeRange, startCal and endCal are the very objects rangeStartCal and rangeEndCal.
     */
    private Calendar startCal          = null;
    private Calendar endCal            = null;
    /**
     * Range bounds in milliseconds, used to seed a picker when no start or end has been chosen
     * yet.
     */
    private long rangeStartMillis      = 0;
    private long rangeEndMillis        = 0;
    /**
     * Updated by typeCheckListener and read by Apply only when the type checkbox is ticked.
     */
    private int selectedType           = EventInfo.Motion;
    private app.filter.EventFilterCallback callback = null;
    private DVRHttpCmder cmder         = null;

    /**
     * Shared by all three checkboxes; it enables or disables the controls under whichever box
     * changed. Anything that is neither the channel box nor the time box falls to the last branch,
     * which in show() can only be the type checkbox.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
            CheckBox checkChannel = (CheckBox)dialogView.findViewById(R.id.EventFilter_ChannelCheck);
            CheckBox checkTime = (CheckBox)dialogView.findViewById(R.id.EventFilter_TimeCheck);

            // Identity comparison with views looked up in the same dialogView, which show()
            // replaces on each call.
            if(buttonView == checkChannel)
            {
                Button btnCH = (Button)dialogView.findViewById(R.id.EventFilter_CHBtn);
                btnCH.setEnabled(isChecked);
            }
            else if(buttonView == checkTime)
            {
                Button btnStartTime = (Button)dialogView.findViewById(R.id.EventFilter_StartTime);
                Button btnEndTime = (Button)dialogView.findViewById(R.id.EventFilter_EndTime);
                btnStartTime.setEnabled(isChecked);
                btnEndTime.setEnabled(isChecked);
            }
            else
            {
                RadioButton rabMotion = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioMotion);
                RadioButton rabAlarm = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioAlarm);
                RadioButton rabVideoLoss = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioVideoLoss);
                rabMotion.setEnabled(isChecked);
                rabAlarm.setEnabled(isChecked);
                rabVideoLoss.setEnabled(isChecked);
            }
        }
    };

    /**
     * Opens a spinner listing one entry per channel from the login info; for example a channel
     * count of 4 gives "CH 1" to "CH 4" at positions 0 to 3.
     */
    private View.OnClickListener channelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select Channel");
            View vCHList = inflater.inflate(R.layout.event_filter_ch_selector, null);
            final Spinner listCH = (Spinner)vCHList.findViewById(R.id.EventFilter_ChSelector);
            int channelNum = cmder.getLoginInfo().getChannelNum();
            List<String> list = new ArrayList<String>();
            for(int i=0; i < channelNum; ++i)
            {
                list.add("CH " + (i+1));
            }            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list); 
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
            listCH.setAdapter(adapter);
            // Preselects the previous choice; Cancel leaves selectedChannel unchanged.
            listCH.setSelection(selectedChannel);
            
            builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    // Stores the zero-based position while the label adds one, so position 2 shows
                    // "CH 3".
                    selectedChannel = listCH.getSelectedItemPosition();
                    String chStrText = "CH " + (selectedChannel+1);                    
                    Button btnCH = (Button)dialogView.findViewById(R.id.EventFilter_CHBtn);
                    btnCH.setText(chStrText);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.setView(vCHList);
            builder.show();
        }
    };

    /**
     * Records which button opened the current time picker; the Apply handler reads it later, so it
     * is reset on every click before being set.
     */
    private boolean pickingStart = false;
    /**
     * Serves both time buttons: the start button is recognised by identity and any other view is
     * treated as the end button.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View clicked) 
        {
            final Button btnStartTime = (Button)dialogView.findViewById(R.id.EventFilter_StartTime);         
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            pickingStart = false;
            if(clicked == btnStartTime)
            {
                builder.setTitle("Select Start Time");
                // Seeds the picker from the earlier choice if there is one, otherwise from the
                // matching range bound. Cloning keeps the listeners' clamping from changing
                // startCal before Apply.
                if(startCal != null)
                {
                    pickerCal = (Calendar)startCal.clone();
                }
                else
                {
                    pickerCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    pickerCal.setTime(new Date(rangeStartMillis));
                }
                pickingStart = true;
            }
            else
            {
                builder.setTitle("Select End Time");
                if(endCal != null)
                {
                    pickerCal = (Calendar)endCal.clone();
                }                
                else
                {
                    pickerCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    pickerCal.setTime(new Date(rangeEndMillis));
                }
            }
            SimpleDateFormat sdfRangeStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdfRangeStart.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Prints the range bounds to standard output.
            System.out.println(sdfRangeStart.format(rangeStartCal.getTime()));
            System.out.println(sdfRangeStart.format(rangeEndCal.getTime()));
            
            View vTimePicker = inflater.inflate(R.layout.event_filter_time_selector, null);
            final DatePicker datePicker = (DatePicker)vTimePicker.findViewById(R.id.EventFilter_date);
            // Registering dateChangedListener here means every date the user picks is clamped to
            // the range.
            datePicker.init(pickerCal.get(Calendar.YEAR), 
                            pickerCal.get(Calendar.MONTH), 
                            pickerCal.get(Calendar.DAY_OF_MONTH),
                            dateChangedListener);
            final TimePicker timePicker = (TimePicker)vTimePicker.findViewById(R.id.EventFilter_time);
            // A 24-hour view lets the hour map straight onto HOUR_OF_DAY with no AM/PM conversion.
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(pickerCal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(pickerCal.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener(timeChangedListener);
                        
            builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    System.out.println(sdf.format(pickerCal.getTime()));

                    // The new value is built from the pickers' current fields rather than from
                    // pickerCal.
                    int year = datePicker.getYear();
                    int month = datePicker.getMonth();
                    int day = datePicker.getDayOfMonth();
                    int hourOfDay = timePicker.getCurrentHour();
                    int minute = timePicker.getCurrentMinute();
                    // The button that opened this picker gets the new label.
                    Button btnTime = (Button)clicked;                    
                    if(pickingStart)
                    {
                        // A fresh UTC calendar with seconds set to zero; Calendar.set leaves the
                        // millisecond field as getInstance filled it.
                        startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        startCal.set(year, month, day, hourOfDay, minute, 0);
                        btnTime.setText("Start time: " + sdf.format(startCal.getTime()));
                    }
                    else
                    {
                        endCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        endCal.set(year, month, day, hourOfDay, minute, 0);
                        btnTime.setText("End time: " + sdf.format(endCal.getTime()));
                    }
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.setView(vTimePicker);
            builder.show();
        }
    };

    // Keeps the picked date within the available range
    private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener()
    {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        {
            // updateDate below fires this listener again. Because pickerCal is set first, that
            // second call matches and returns here, so the clamping does not loop.
            if(!isDateChanged(year, monthOfYear, dayOfMonth))
            {
                return;
            }
            
            // The year is clamped first, then the month and day within a boundary year. Months are
            // zero-based. With a range of 2023-03-10 to 2023-05-20, picking 2023-06-02 gives month
            // 5 > 4, so the month becomes 4; day 2 is below 20, so the result is 2023-05-02.
            // Picking 2023-03-05 gives day 5 <= 10, so the day becomes 10.
            if(year > rangeEndCal.get(Calendar.YEAR))
            {
                year = rangeEndCal.get(Calendar.YEAR);
            }
            else if(year < rangeStartCal.get(Calendar.YEAR))
            {
                year = rangeStartCal.get(Calendar.YEAR);
            }
            if(year == rangeEndCal.get(Calendar.YEAR))
            {
                if(monthOfYear > rangeEndCal.get(Calendar.MONTH))
                {
                    monthOfYear = rangeEndCal.get(Calendar.MONTH);
                }
                if(monthOfYear == rangeEndCal.get(Calendar.MONTH))
                {
                    // Using >= with assignment gives the same result as > for the equal case, so
                    // only later days are changed.
                    if(dayOfMonth >= rangeEndCal.get(Calendar.DAY_OF_MONTH))
                    {
                        dayOfMonth = rangeEndCal.get(Calendar.DAY_OF_MONTH);
                    }
                }
            }
            if(year == rangeStartCal.get(Calendar.YEAR))
            {
                if(monthOfYear < rangeStartCal.get(Calendar.MONTH))
                {
                    monthOfYear = rangeStartCal.get(Calendar.MONTH);
                }
                if(monthOfYear == rangeStartCal.get(Calendar.MONTH))
                {
                    if(dayOfMonth <= rangeStartCal.get(Calendar.DAY_OF_MONTH))
                    {
                        dayOfMonth = rangeStartCal.get(Calendar.DAY_OF_MONTH);
                    }
                }
            }
            // set with three fields changes only the date, so the hour and minute already in
            // pickerCal stay as they were.
            pickerCal.set(year, monthOfYear, dayOfMonth);
            view.updateDate(year, monthOfYear, dayOfMonth);
        }
    };

    // Keeps the picked time within the available range on the first and last day
    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener()
    {
        // When this listener itself calls setCurrentHour or setCurrentMinute, the picker calls
        // back. Each flag makes that echoed call return once, provided its value matches
        // pickerCal.
        private boolean skipHourChange   = false;
        private boolean skipMinuteChange = false;
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            if(pickerCal.get(Calendar.HOUR_OF_DAY) == hourOfDay && skipHourChange)
            {
                skipHourChange = false;
                return;
            }
            if(pickerCal.get(Calendar.MINUTE) == minute && skipMinuteChange)
            {
                skipMinuteChange = false;
                return;
            }
            
            int py = pickerCal.get(Calendar.YEAR);
            int pm = pickerCal.get(Calendar.MONTH);
            int pd = pickerCal.get(Calendar.DAY_OF_MONTH);
            // Time bounds apply only on the range's first or last day, and any time is accepted on
            // the days between. Both flags are true when the whole range lies within one day.
            boolean inFirstDay = py == rangeStartCal.get(Calendar.YEAR) &&
                                 pm == rangeStartCal.get(Calendar.MONTH) &&
                                 pd == rangeStartCal.get(Calendar.DAY_OF_MONTH);
            boolean inLastDay  = py == rangeEndCal.get(Calendar.YEAR) &&
                                 pm == rangeEndCal.get(Calendar.MONTH) &&
                                 pd == rangeEndCal.get(Calendar.DAY_OF_MONTH);
            boolean hourChanged = false;
            boolean minChanged = false;
            int curHour = hourOfDay;
            int curMinute = minute;
            // For example, with a range start of 08:30 on the first day, picking 07:45 lifts the
            // hour to 8 and keeps minute 45, which is not below 30. Picking 08:10 lifts the minute
            // to 30.
            if(inFirstDay)
            {
                if(curHour < rangeStartCal.get(Calendar.HOUR_OF_DAY))
                {
                    hourChanged = true;
                    curHour = rangeStartCal.get(Calendar.HOUR_OF_DAY);
                }
                if(curHour == rangeStartCal.get(Calendar.HOUR_OF_DAY))
                {
                    if(curMinute < rangeStartCal.get(Calendar.MINUTE))
                    {
                        minChanged = true;
                        curMinute = rangeStartCal.get(Calendar.MINUTE);
                    }
                }
            }
            if(inLastDay)
            {
                if(curHour > rangeEndCal.get(Calendar.HOUR_OF_DAY))
                {
                    hourChanged = true;
                    curHour = rangeEndCal.get(Calendar.HOUR_OF_DAY);
                }
                if(curHour == rangeEndCal.get(Calendar.HOUR_OF_DAY))
                {
                    if(curMinute > rangeEndCal.get(Calendar.MINUTE))
                    {
                        minChanged = true;
                        curMinute = rangeEndCal.get(Calendar.MINUTE);
                    }
                }
            }
            // pickerCal is updated before the picker so that the echoed callback finds matching
            // values and hits the skip checks above.
            if(hourChanged)
            {
                skipHourChange = true;
                pickerCal.set(py, pm, pd, curHour, minute);
                view.setCurrentHour(curHour);
            }
            if(minChanged)
            {
                skipMinuteChange = true;
                pickerCal.set(py, pm, pd, curHour, curMinute);
                view.setCurrentMinute(curMinute);
            }
        }
    };

    /**
     * Maps the checked radio button to an EventInfo constant; an id that matches none of the three
     * leaves selectedType unchanged.
     */
    private RadioGroup.OnCheckedChangeListener typeCheckListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) 
        {
            RadioButton rabMotion = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioMotion);
            RadioButton rabAlarm = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioAlarm);
            RadioButton rabVideoLoss = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioVideoLoss);
            
            if(checkedId == rabMotion.getId())
            {
                selectedType = EventInfo.Motion;                
            }
            else if(checkedId == rabAlarm.getId())
            {
                selectedType = EventInfo.Alarm;
            }
            else if(checkedId == rabVideoLoss.getId())
            {
                selectedType = EventInfo.Loss;
            }
            // Prints the selected type to standard output.
            System.out.println(selectedType);
        }
    };

    /**
     * Validates the time window if it is ticked, then builds the condition from the ticked parts
     * and hands it to the callback.
     */
    private DialogInterface.OnClickListener applyListener = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
            CheckBox checkChannel = (CheckBox)dialogView.findViewById(R.id.EventFilter_ChannelCheck);
            CheckBox checkTime = (CheckBox)dialogView.findViewById(R.id.EventFilter_TimeCheck);
            CheckBox checkType = (CheckBox)dialogView.findViewById(R.id.EventFilter_TypeCheck);
            
            boolean selectChannel = checkChannel.isChecked();
            boolean selectTime    = checkTime.isChecked();
            boolean selectType    = checkType.isChecked();
            
            // With an invalid window, the previous filterCondition is kept and the callback is not
            // called; the warning's dismiss listener brings this dialog back.
            if(selectTime && !isTimeRangeValid())
            {
                // The dialog passed to this listener is the filter AlertDialog itself, so it can
                // be shown again.
                final AlertDialog mainDialog = (AlertDialog)dialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Please select correct time interval.");
                builder.setPositiveButton("OK", null);
                // the filter dialog closes on Apply: it comes back with the user's choices to correct the interval
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface warning)
                    {
                        mainDialog.show();
                    }
                });
                builder.show();
                return;
            }
            
            // Nothing ticked produces null, which the callback receives as "no filter". When a
            // part is ticked, the condition is non-null before the setters below run.
            if(!selectChannel && !selectTime && !selectType)
            {
                filterCondition = null;
            }
            else
            {
                filterCondition = new EventFilterCondition();                
            }
            
            if(selectChannel)
            {
                // Stored one-based; restoreChannel subtracts one to get back the spinner position.
                filterCondition.setSelectedCH(selectedChannel + 1);
            }
            if(selectTime)    
            {
                // The calendar objects themselves are stored, not copies. After resetTimeRange
                // they are rangeStartCal and rangeEndCal.
                filterCondition.setSelectedStartCal(startCal);
                filterCondition.setSelectedEndCal(endCal);
            }
            if(selectType)    
            {
                filterCondition.setSelectedType(selectedType);
            }

            // The callback must have been set through setCallback before the user presses Apply.
            callback.apply(filterCondition);
        }
    };

    /*
     * startDate and endDate are in seconds; the range is widened to whole minutes.
     */
    public EventFilterDialog(Context context, DVRHttpCmder cmder, long startDate, long endDate)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cmder = cmder;
        
        // Start rounds down and end rounds up to a minute boundary. For example, start 125 becomes
        // 120 and end 125 becomes 180. An end already on a boundary still moves up, so 180 becomes
        // 240.
        startDate -= startDate % 60;
        endDate += (60 - (endDate % 60));
        // Seconds are turned into milliseconds for Date.
        this.rangeStartMillis = startDate * 1000;
        this.rangeEndMillis = endDate * 1000;
        
        rangeStartCal.setTime(new Date(rangeStartMillis));
        rangeEndCal.setTime(new Date(rangeEndMillis));
    }

    /**
     * With no earlier condition only the time labels and startCal/endCal are reset, and the
     * checkboxes keep their layout defaults.
     */
    private void restoreSelections()
    {
        if(filterCondition == null)
        {
            resetTimeRange();
        }
        else
        {
            restoreChannel();
            restoreType();
            restoreTimeSelection();            
        }
    }

    /**
     * A stored window is used only if both ends are present; otherwise the whole range is shown.
     */
    private void restoreTimeSelection()
    {
        CheckBox checkTime = (CheckBox)dialogView.findViewById(R.id.EventFilter_TimeCheck);
        Button btnStartTime = (Button)dialogView.findViewById(R.id.EventFilter_StartTime);
        Button btnEndTime = (Button)dialogView.findViewById(R.id.EventFilter_EndTime);
        if(filterCondition.getSelectedStartCal() == null || filterCondition.getSelectedEndCal() == null)
        {
            resetTimeRange();
        }
        else
        {
            // setChecked fires checkListener, which enables the start and end buttons.
            checkTime.setChecked(true);
            startCal = filterCondition.getSelectedStartCal();
            endCal = filterCondition.getSelectedEndCal();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            btnStartTime.setText("Start time: " + sdf.format(startCal.getTime()));
            btnEndTime.setText("End time: " + sdf.format(endCal.getTime()));
        }
    }

    /**
     * Shows the whole range on the time buttons and makes it the current window by reference. The
     * pickers only clone these calendars, so picking does not change them.
     */
    private void resetTimeRange()
    {
        Button btnStartTime = (Button)dialogView.findViewById(R.id.EventFilter_StartTime);
        Button btnEndTime = (Button)dialogView.findViewById(R.id.EventFilter_EndTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        btnStartTime.setText("Start time: " + sdf.format(rangeStartCal.getTime()));
        btnEndTime.setText("End time: " + sdf.format(rangeEndCal.getTime()));
        startCal = rangeStartCal;
        endCal = rangeEndCal;
    }

    /**
     * Inflates a fresh view on every call. Listeners are attached before restoreSelections so that
     * its setChecked calls also enable the matching controls.
     */
    public void show()
    {
        dialogView = inflater.inflate(R.layout.event_filter, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add EventFilter");

        CheckBox checkChannel = (CheckBox)dialogView.findViewById(R.id.EventFilter_ChannelCheck);
        checkChannel.setOnCheckedChangeListener(checkListener);
        CheckBox checkTime = (CheckBox)dialogView.findViewById(R.id.EventFilter_TimeCheck);
        checkTime.setOnCheckedChangeListener(checkListener);
        CheckBox checkType = (CheckBox)dialogView.findViewById(R.id.EventFilter_TypeCheck);
        checkType.setOnCheckedChangeListener(checkListener);
        Button btnCH = (Button)dialogView.findViewById(R.id.EventFilter_CHBtn);
        btnCH.setOnClickListener(channelClickListener);
        
        Button btnStartTime = (Button)dialogView.findViewById(R.id.EventFilter_StartTime);
        btnStartTime.setOnClickListener(timeClickListener);
        Button btnEndTime = (Button)dialogView.findViewById(R.id.EventFilter_EndTime);
        btnEndTime.setOnClickListener(timeClickListener);
        
        RadioGroup radioGrpRecType = (RadioGroup)dialogView.findViewById(R.id.EventFilter_TypeRadio);
        radioGrpRecType.setOnCheckedChangeListener(typeCheckListener);
        
        // Must come after the listeners above, because it relies on them to react to the restored
        // checks.
        restoreSelections();
        
        builder.setPositiveButton("Apply", applyListener);        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // Cancel tells the owner through clear, and the stored condition stays as it was.
                callback.clear();
            }
        });        
        builder.setView(dialogView);
        builder.show();
    }

    /**
     * EventInfo.None means no type was stored. Otherwise the checkbox is ticked and the matching
     * radio button is checked, which fires typeCheckListener and sets selectedType to the same
     * value.
     */
    private void restoreType()
    {
        CheckBox checkType = (CheckBox)dialogView.findViewById(R.id.EventFilter_TypeCheck);
        if(filterCondition.getSelectedType() != EventInfo.None)
        {
            RadioButton rabMotion = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioMotion);
            RadioButton rabAlarm = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioAlarm);
            RadioButton rabVideoLoss = (RadioButton)dialogView.findViewById(R.id.EventFilter_RadioVideoLoss);
            selectedType = filterCondition.getSelectedType();
            checkType.setChecked(true);
            switch(selectedType)
            {
                case EventInfo.Motion:
                {
                    rabMotion.setChecked(true);
                    break;
                }
                case EventInfo.Alarm:
                {
                    rabAlarm.setChecked(true);
                    break;
                }
                case EventInfo.Loss:
                {
                    rabVideoLoss.setChecked(true);
                    break;
                }
            }
        }        
    }

    /**
     * -1 means no channel was stored. The stored value is one-based, so 3 gives the label "CH 3"
     * and selectedChannel 2.
     */
    private void restoreChannel()
    {
        CheckBox checkChannel = (CheckBox)dialogView.findViewById(R.id.EventFilter_ChannelCheck);
        Button btnCH = (Button)dialogView.findViewById(R.id.EventFilter_CHBtn);
        if(filterCondition.getSelectedCH() == -1)
        {
            return;
        }
        checkChannel.setChecked(true);
        String chstr = "CH " + filterCondition.getSelectedCH();
        btnCH.setText(chstr);
        selectedChannel = filterCondition.getSelectedCH()-1;
    }

    public void setCallback(app.filter.EventFilterCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Takes effect only if called before show(), which reads it in restoreSelections.
     */
    public void setFilterCondition(EventFilterCondition condition)
    {
        filterCondition = condition;
    }

    /**
     * True when the given date differs from pickerCal's date; the time fields are ignored.
     */
    private boolean isDateChanged(int y, int m, int d)
    {
        int py = pickerCal.get(Calendar.YEAR);
        int pm = pickerCal.get(Calendar.MONTH);
        int pd = pickerCal.get(Calendar.DAY_OF_MONTH);
        if(y != py || pm != m || pd != d)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Needs both ends set and the start strictly before the end, so equal instants are rejected.
     */
    private boolean isTimeRangeValid()
    {
        if(startCal == null || endCal == null)
        {
            return false;
        }
        if(startCal.getTimeInMillis() >= endCal.getTimeInMillis())
        {
            return false;
        }
        return true;
    }
}
