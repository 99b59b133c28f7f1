/*
 * Shows a dialog that lists relay states as on/off toggle rows and sets them on the DVR through
 * DVRHttpCmder. A tap records the pending row, shows a progress dialog and requests the opposite
 * state. The success or failure callback is posted to a handler, which flips the stored state and
 * the button image on success or only closes the progress dialog on failure. relayStates is the
 * caller's list and is updated in place, while relayStateCopy keeps the starting values.
 * showDialog must run before any reply arrives because it creates the handler.
 */
package com.jalsaria.droidguard.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

//Relayout狀態的觸控方式
public class RelayoutDialog implements IRelayoutActionListener
{
	private ListView listView;
	private DVRHttpCmder httpCmder;
	private LayoutInflater inflater;
	private DVRLiveActivity liveActivity;
	private RelayoutAdapter adapter;
	private Handler handler;
	/**
	 * Integer entries; a nonzero value is shown as on, and a toggle writes 0 or 1.
	 */
	private ArrayList relayStates;
	/**
	 * Only one pending request is tracked; a second tap before the reply replaces the row and
	 * button.
	 */
	private int pendingIndex;
	private ProgressDialog progressDialog;
	private ImageButton toggleButton;
	
	public RelayoutDialog(DVRLiveActivity liveActivity, DVRHttpCmder httpCmder, ArrayList relayStates)
	{
		this.toggleButton = null;
		this.pendingIndex = 0;
		this.relayStateCopy = null;
		this.liveActivity = liveActivity;
		this.httpCmder = httpCmder;
		this.inflater = LayoutInflater.from(liveActivity);
		this.relayStates = relayStates;
		// Element-by-element copy of the starting states, so later toggles of relayStates leave it
		// unchanged.
		this.relayStateCopy = new ArrayList();
		for (int i = 0; i < relayStates.size(); i++)
		{
			this.relayStateCopy.add(i, relayStates.get(i));
		}
	}
	
	private ArrayList relayStateCopy;
	
	@Override
	public void onSetRelayoutFailed()
	{
		// Both callbacks go through the handler, so the dialog work runs on the thread that
		// created it in showDialog.
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public void onSetRelayoutSuccess()
	{
		handler.sendEmptyMessage(0);
	}
	
	static class RelayoutHandler extends Handler
	{
		/**
		 * Held weakly so a queued message does not keep the dialog alive.
		 */
		WeakReference ownerRef;
		
		RelayoutHandler(RelayoutDialog owner)
		{
			ownerRef = new WeakReference(owner);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			RelayoutDialog owner = (RelayoutDialog)ownerRef.get();
			switch (msg.what)
			{
				case 0:
					owner.toggleRelayState();
					break;
					
				case 1:
					owner.dismissProgress();
					break;
					
				default:
					break;
			}
		}
	}
	
	/**
	 * Flips the stored value rather than echoing the value that was sent; for example, 0 becomes 1
	 * and the button shows switchon.
	 */
	private void toggleRelayState()
	{
		if (((Integer)relayStates.get(pendingIndex)).intValue() == 0)
		{
			relayStates.set(pendingIndex, 1);
			toggleButton.setImageResource(R.drawable.switchon);
		}
		else
		{
			relayStates.set(pendingIndex, 0);
			toggleButton.setImageResource(R.drawable.switchoff);
		}
		dismissProgress();
	}
	
	public void showDialog()
	{
		handler = new RelayoutHandler(this);
		listView = new ListView(liveActivity);
		adapter = new RelayoutAdapter(liveActivity, R.layout.relayout_item, relayStates);
		listView.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(liveActivity);
		builder.setTitle("RELAYOUT STATUS");
		builder.setView(listView);
		builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				liveActivity.releaseRelayoutHelper();
			}
		});
		builder.show();
	}
	
	private void toggleRelayout(int position, View view)
	{
		System.out.println("RelayoutToggle " + position);
		toggleButton = (ImageButton)view;
		pendingIndex = position;
		// The final true makes the progress dialog cancelable by the user.
		progressDialog = ProgressDialog.show(liveActivity, "", "Waiting...", true, true);
		httpCmder.setRelayoutListener(this);
		// Requests the opposite of the current state; the list changes only once success is
		// reported.
		if (((Integer)relayStates.get(position)).intValue() == 0)
		{
			httpCmder.setRelayout(position, 1);
		}
		else
		{
			httpCmder.setRelayout(position, 0);
		}
	}
	
	private void dismissProgress()
	{
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
	
	private class RelayoutAdapter extends ArrayAdapter
	{
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			Integer item = (Integer)getItem(position);
			if (item == null)
			{
				return null;
			}
			if (view == null)
			{
				// Recycled rows are reused, and only new rows are inflated.
				view = inflater.inflate(R.layout.relayout_item, null);
			}
			
			((TextView)view.findViewById(R.id.relay_title)).setText((new StringBuilder("Relayout ")).append((char)('A' + position)).toString());
			// Row titles are lettered by position: position 0 is "Relayout A" and position 2 is
			// "Relayout C".
			ImageButton toggleBtn = (ImageButton)view.findViewById(R.id.relay_toggle);
			if (item != 0)
			{
				toggleBtn.setImageResource(R.drawable.switchon);
			}
			else
			{
				toggleBtn.setImageResource(R.drawable.switchoff);
			}
			// The listener is set on every bind, so a recycled row always toggles its current
			// position.
			toggleBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					toggleRelayout(position, view);
				}
			});
			return view;
		}
		
		public RelayoutAdapter(Context context, int layout, List objects)
		{
			super(context, layout, objects);
		}
	}
}
