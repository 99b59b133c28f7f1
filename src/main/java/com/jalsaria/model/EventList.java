package com.jalsaria.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the events parsed from the event list page, plus a filtered copy that runFilter builds.
 */
public class EventList {

	public static final int MaxEventCount = 1000;
	public static final int ERROR_PARSE_ERROR = -1;
	public static final int ERROR_NULL_STRING = 1;
	public static final int ERROR_NO_ITEM = 2;
	private ArrayList<EventInfo> events;
	private ArrayList<EventInfo> filterEvents;
	private EventFilterCondition condition;
	private boolean dataAvailable;

	public EventList() {
		condition = null;
		events = new ArrayList<EventInfo>();
		filterEvents = new ArrayList<EventInfo>();
		dataAvailable = false;
	}

	public ArrayList<EventInfo> getOriginEvents() {
		return events;
	}
	
	public ArrayList<EventInfo> getFilterEvents() {
		return filterEvents;
	}
	
	/**
	 * Returns the filtered list whenever a condition is set, even if runFilter has not filled it
	 * yet.
	 */
	public ArrayList<EventInfo> getEvents() {
		if (condition != null)
			return filterEvents;
		return events;
	}
	
	public EventFilterCondition getCondition() {
		return condition;
	}

	/**
	 * Parse the get Event list HTML and transform it into event list.
	 * 
	 * @param html
	 *            The result of getting event list.
	 * @return 0 if everything is OK, otherwise an error code.
	 */
	public int parseEventListHTML(String html) {
		if (html == null)
			return ERROR_NULL_STRING;
		
		// Any "ERROR" anywhere in the page counts as no items, not as a parse failure.
		if (html.indexOf("No available items!") != -1 || html.indexOf("ERROR") != -1) {
			return ERROR_NO_ITEM;
		}

		int rowCount = 0;
		int p = html.indexOf("Type</td></tr>");
		// A missing header row returns 3, which has no named constant.
		if (p == -1) return 3;
		// 14 is the length of "Type</td></tr>", so the scan starts right after the header row.
		p += 14;

		int startIndex = 0, lastIndex = 0;
		while (rowCount < MaxEventCount) {
			try {
				// Each row has six cells in the order sw, no, time, channel, playIndex, type. The
				// offsets 8 and 9 skip "<tr><td>" and "</td><td>".
				startIndex = html.indexOf("<tr><td>", p);
				if (startIndex != -1) {
					lastIndex = html.indexOf("</td><td>", p);
					int sw = Integer.parseInt(html.substring(startIndex + 8, lastIndex));
					p = lastIndex + 9;
					lastIndex = html.indexOf("</td><td>", p);
					int no = Integer.parseInt(html.substring(p, lastIndex));
					p = lastIndex + 9;
					lastIndex = html.indexOf("</td><td>", p);
					long time = Long.parseLong(html.substring(p, lastIndex));
					p = lastIndex + 9;
					lastIndex = html.indexOf("</td><td>", p);
					int channel = Integer.parseInt(html.substring(p, lastIndex));
					p = lastIndex + 9;
					lastIndex = html.indexOf("</td><td>", p);
					int playIndex = Integer.parseInt(html.substring(p, lastIndex));
					p = lastIndex + 9;
					// The type is the single character after the fifth separator.
					char type = html.substring(p, lastIndex + 10).charAt(0);
					EventInfo info = new EventInfo(sw, no, time, channel, playIndex, type);
					// Rows are added to what is already stored, so call reset() first to replace
					// the list.
					events.add(info);
				} else {
					break;
				}
			} catch (Exception e) {
				// A missing separator or a bad number stops parsing. Rows parsed so far stay in
				// the list and dataAvailable is left unchanged.
				return ERROR_PARSE_ERROR;
			}

			rowCount++;
		}
		/* Sort event list. Index from low to high */
		Collections.sort(events, new Comparator<EventInfo>() {
			// Sorts by ascending playIndex. The sort is stable, so equal indexes keep their page
			// order.
			public int compare(EventInfo lhs, EventInfo rhs) {
				return lhs.getPlayIndex() - rhs.getPlayIndex();
			}
		});

		// An empty table also reaches here, giving an available list with zero events.
		dataAvailable = true;
		return 0;
	}

	/**
	 * Return the availability of EventList object. 
	 * @return If true, the event list can be used.
	 */
	public boolean isAvailable() {
		return dataAvailable;
	}

	/**
	 * Reset the event list content.
	 */
	public void reset() {
		// The filtered list and the condition are kept, so call runFilter again after reparsing.
		events.clear();
		System.gc();
		dataAvailable = false;
	}

	/**
	 * Set event filter condition.
	 * @param cond condition use for filtering.
	 */
	public void setFilterCondition(EventFilterCondition cond) {
		condition = cond;
	}

	/**
	 * Check whether the given event information is valid or not.
	 * 
	 * @param info event information which need to check.
	 * @return If true, the event information pass filter condition.
	 */
	private boolean validFilterEventInfo(EventInfo info) {
		/* Check channel */
		boolean isValid = condition.getSelectedCH() == -1 || 
				condition.getSelectedCH() == info.getCH();
		/* Check time stamp */
		if (condition.getSelectedStartCal() != null && 
				condition.getSelectedEndCal() != null) {
			// Both bounds are inclusive and apply only when start and end are both set. A channel
			// of -1 matches any channel.
			long time = info.getTime();
			long startTime = condition.getSelectedStartCal().getTimeInMillis();
			long endTime = condition.getSelectedEndCal().getTimeInMillis();
			if (time < startTime || time > endTime) {
				isValid = false;
			}
		}
		/* Check type */
		if (condition.getSelectedType() != EventInfo.None) {
			isValid = isValid && (info.getType() == condition.getSelectedType());
		}

		return isValid;
	}

	/**
	 * Run filter method in order to get event which fit the condition that user select.
	 */
	public void runFilter() {
		if (condition == null) return;
		// The list is rebuilt from scratch in the playIndex order of events.
		filterEvents.clear();
		for (int i = 0; i < events.size(); i++) {
			EventInfo info = events.get(i);
			if(validFilterEventInfo(info)) 
				filterEvents.add(info);
		}
	}

}
