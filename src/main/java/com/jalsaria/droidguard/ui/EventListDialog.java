/*
 * Shows recorded events in a list dialog; tapping an item starts its playback on the activity and
 * closes the list. When the filter button is shown, tapping it asks cmder for the playback time
 * range. The onGetPBTime reply builds an EventFilterDialog seeded with the last condition and
 * posts a message, so RefreshHandler opens it on the handler's thread. The filter dialog reports
 * back through apply or clear. When the login info says the device lacks real event filter
 * support, the list is filtered locally and redrawn; otherwise a filtered list is requested from
 * the device. attach must run before the filter button or apply is used, since both rely on cmder
 * and handler.
 */
package com.jalsaria.droidguard.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IEventFilterListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EventListDialog implements IEventFilterListener, app.filter.EventFilterCallback
{
    private DVRLiveActivity activity = null;
    private LayoutInflater inflater  = null;
    private AlertDialog dialog       = null;
    private EventAdapter adapter     = null;
    private EventList eventList      = null;
    private View dialogView           = null;
    private boolean showFilterButton = false;
    /**
     * Set when a time-range request starts and cleared in reopenFilterDialog, so repeated taps do
     * not send more requests.
     */
    private boolean waitingForFilter = false;
    private DVRHttpCmder cmder      = null;
    private Handler handler          = null;
    private ProgressDialog progressDialog = null;
    private EventFilterCondition filterCondition = null;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            EventInfo event = (EventInfo)eventList.getEvents().get(position);
            activity.startEventPlayback(event);
            dialog.dismiss();
        }
    };

    private View.OnClickListener filterClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            if(waitingForFilter)
            {
                return;
            }
            waitingForFilter = true;
            // The progress dialog is indeterminate and cancelable.
            progressDialog = ProgressDialog.show(activity, "", "waiting...", true, true);
            cmder.getPBTime(true);
        }
    };
    private EventFilterDialog filterDialog = null;
    
    public EventListDialog(DVRLiveActivity a, EventList list, boolean showFilter)
    {
        activity = a;
        eventList = list;
        inflater = LayoutInflater.from(a);
        showFilterButton = showFilter;
    }

    /**
     * Rather than showing the dialog here, this posts to the handler, so the dialog is shown on
     * the thread whose looper was current when attach created the handler.
     */
    @Override
    public void onGetPBTime(long startTime, long endTime)
    {
        filterDialog = new EventFilterDialog(activity, cmder, startTime, endTime);
        filterDialog.setFilterCondition(filterCondition);
        filterDialog.setCallback(this);
        handler.sendEmptyMessage(0);
    }

    /**
     * Clears the waiting flag only after the filter dialog is shown, which lets the next filter
     * tap through.
     */
    private void reopenFilterDialog()
    {
        dismissProgress();
        filterDialog.show();
        waitingForFilter = false;
    }

    public void dismissProgress()
    {        
        if(progressDialog == null)
        {
            return;
        }
        if(progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    public void showEventList()
    {
        // The adapter must exist before refreshList is called.
        adapter = new EventAdapter(activity, R.layout.eventlist_item, eventList.getEvents());
        dialogView = inflater.inflate(R.layout.eventlist, null);
        ListView list = (ListView)dialogView.findViewById(R.id.eventlist);

        list.setOnItemClickListener(itemClickListener);
        list.setAdapter(adapter);
        
        if(showFilterButton)
        {
            Button filterButton = (Button)dialogView.findViewById(R.id.eventFilter);
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(filterClickListener);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getText(R.string.Text_SELECT_EVENT));
        builder.setView(dialogView);
        builder.setPositiveButton(activity.getResources().getText(R.string.Btn_Cancel), null);
        dialog = builder.show();
    }

    /**
     * Redraws from the event list's current events, which may have been replaced by local
     * filtering or by setEventList.
     */
    public void refreshList()
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        adapter.updateEvents(eventList.getEvents());
    }

    public void attach(DVRHttpCmder cmder)
    {
        this.cmder = cmder;
        handler = new RefreshHandler(this);
        this.cmder.setEventFilterListener(this);
    }

    /**
     * When filtering is local, the current condition, possibly null, is applied to each new list
     * as it arrives.
     */
    public void setEventList(EventList eventList)
    {
        this.eventList = eventList;
        if(cmder != null && !cmder.getLoginInfo().isSupportRealEventFilter())
        {
            this.eventList.setFilterCondition(filterCondition);
            this.eventList.runFilter();
        }
    }

    @Override
    public void clear() 
    {
        // Drops the filter dialog; the last applied condition is kept for the next time it is
        // opened.
        filterDialog = null;
    }

    @Override
    public void apply(EventFilterCondition cond) 
    {
        // Stored so that the next filter dialog and later lists from setEventList reuse it.
        filterCondition = cond;
        if(!cmder.getLoginInfo().isSupportRealEventFilter())
        {
            eventList.setFilterCondition(cond);
            eventList.runFilter();
            refreshList();
        }
        else
        {
            progressDialog = ProgressDialog.show(activity, "", "waiting...", true, true);
            cmder.getEventListByFilter(filterCondition);
        }
    }

    /**
     * Holds the list dialog only weakly, so a pending message does not keep it alive. Message 0
     * means the time range has arrived and the filter dialog should open.
     */
    static class RefreshHandler extends Handler 
    {
        WeakReference ref;
        RefreshHandler(EventListDialog a)
        {
            ref = new WeakReference(a);
        }
        @Override
        public void handleMessage(Message msg)
        {
            EventListDialog a = (EventListDialog)ref.get();
            if(msg.what == 0)
            {
                a.reopenFilterDialog();
            }
        }
    }

    /**
     * Keeps its own list reference, and getCount reads it, so updateEvents can swap in new data
     * without building a new adapter.
     */
    private class EventAdapter extends ArrayAdapter
    {
        private ArrayList events;
        @SuppressWarnings("unchecked")
        public EventAdapter(Context context, int textViewResourceId, List list) 
        {
            super(context, textViewResourceId, list);
            // The list passed in must be an ArrayList, or this cast throws.
            events = (ArrayList)list;
        }
        public void updateEvents(ArrayList list)
        {
            events = list;
            notifyDataSetChanged();
        }
        @Override
        public int getCount()
        {
            return events.size();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            EventInfo event = (EventInfo)events.get(position);
            if(event == null)
            {
                // A null entry returns no row view.
                return null;
            }
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.eventlist_item, null);
            }
            ImageView icon = (ImageView)convertView.findViewById(R.id.event_icon);
            TextView eventTime = (TextView)convertView.findViewById(R.id.event_time); 
            TextView eventCh = (TextView)convertView.findViewById(R.id.event_ch);
            switch(event.getType())
            {
                case EventInfo.Motion:
                {
                    icon.setImageResource(R.drawable.motion);
                    break;
                }
                case EventInfo.Alarm:
                {
                    icon.setImageResource(R.drawable.alarm);
                    break;
                }
                case EventInfo.Loss:
                {
                    icon.setImageResource(R.drawable.videoloss);
                    break;
                }
            }
            eventTime.setText(event.getDisplayDate());
            eventCh.setText("CH "+event.getCH());
            return convertView;
        }
    }
}
