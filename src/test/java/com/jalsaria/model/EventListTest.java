/*
 * Checks EventList.parseEventListHTML on the DVR's six-column event table (SW, NO, Time, CH,
 * Index, Type). It also checks how runFilter narrows the list to what an EventFilterCondition
 * keeps. table() writes the rows, and describe() and indexes() flatten getEvents() into strings
 * for comparison. A return of 0 means the table was read, and the named constants mark the failure
 * cases.
 */
package com.jalsaria.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** How the DVR's event list table is read, and which events a filter condition keeps. */
public class EventListTest {
    private static final long T0 = 1700000000L; // 2023-11-14 22:13:20 UTC
    private static final String HEADER = "<html><body><table>\n<tr><td>SW</td><td>NO</td><td>Time</td><td>CH</td><td>Index</td><td>Type</td></tr>\n";

    /** a table of rows: time (seconds), 1-based channel, play index, type */
    private static String table(Object[]... rows) {
        StringBuilder sb = new StringBuilder(HEADER);
        for (Object[] r : rows) {
            // SW and NO are the same in every row (0 and 1); only time, channel, index and type
            // vary.
            sb.append("<tr><td>0</td><td>1</td><td>" + r[0] + "</td><td>" + r[1] + "</td><td>" + r[2] + "</td><td>" + r[3] + "</td></tr>\n");
        }
        return sb.append("</table></body></html>").toString();
    }

    private static String describe(List<EventInfo> events) {
        List<String> s = new ArrayList<>();
        for (EventInfo e : events) {
            // getType gives the type letter's code, so the cast prints 'M' or 'A' as a letter.
            s.add(e.getPlayIndex() + " CH" + e.getCH() + " " + (char) e.getType() + " " + e.getDisplayDate());
        }
        return String.join(", ", s);
    }

    @Test
    public void aTableGivesItsEventsInPlayIndexOrder() {
        EventList list = new EventList();
        // The table lists index 17 before 16.
        assertEquals(0, list.parseEventListHTML(table(new Object[] { T0, 2, 17, 'M' }, new Object[] { T0 + 600, 1, 16, 'A' })));
        assertTrue(list.isAvailable());
        // Index 16 comes first even though it was read second.
        assertEquals("16 CH1 A 2023-11-14 22:23:20, 17 CH2 M 2023-11-14 22:13:20", describe(list.getEvents()));
        // get(1) is index 17, whose table time T0 is in seconds; getTime returns milliseconds.
        assertEquals(T0 * 1000, list.getEvents().get(1).getTime());
    }

    @Test
    public void emptyErrorAndMalformedRepliesGiveTheirCodes() {
        assertEquals(EventList.ERROR_NULL_STRING, new EventList().parseEventListHTML(null));
        // A plain text reply, and a header followed by an error line, both count as having no
        // items.
        assertEquals(EventList.ERROR_NO_ITEM, new EventList().parseEventListHTML("No available items!"));
        assertEquals(EventList.ERROR_NO_ITEM, new EventList().parseEventListHTML(HEADER + "ERROR: busy"));
        // A table with no rows returns the plain code 3.
        assertEquals(3, new EventList().parseEventListHTML("<table></table>"));
        // A time cell that is not a number fails the whole parse.
        assertEquals(EventList.ERROR_PARSE_ERROR, new EventList().parseEventListHTML(table(new Object[] { "yesterday", 1, 1, 'M' })));
    }

    @Test
    public void aConditionKeepsTheEventsOfItsChannelTimeSpanAndType() {
        EventList list = new EventList();
        // There are four events: index 1 on CH1 at T0 (M), then indexes 2, 3 and 4 on CH2 at +60
        // (M), +120 (A) and +180 (M).
        list.parseEventListHTML(table(new Object[] { T0, 1, 1, 'M' }, new Object[] { T0 + 60, 2, 2, 'M' },
                new Object[] { T0 + 120, 2, 3, 'A' }, new Object[] { T0 + 180, 2, 4, 'M' }));

        EventFilterCondition any = new EventFilterCondition(); // no channel, span or type: every event
        list.setFilterCondition(any);
        list.runFilter();
        assertEquals(4, list.getEvents().size());

        EventFilterCondition cond = new EventFilterCondition();
        // Channel 2 keeps indexes 2, 3 and 4 and drops the CH1 event.
        cond.setSelectedCH(2);
        list.setFilterCondition(cond);
        list.runFilter();
        assertEquals("2 3 4", indexes(list));
        // The same cond object is changed in place and rerun, so its settings add up. The span
        // from +60 to +120 keeps 2 and 3, and index 4 at +180 falls outside it.
        cond.setSelectedStartCal(utc(T0 + 60)); // the span's ends count
        cond.setSelectedEndCal(utc(T0 + 120));
        list.runFilter();
        assertEquals("2 3", indexes(list));
        // Adding the Alarm type keeps only index 3, the one 'A' row on channel 2 within the span.
        cond.setSelectedType(EventInfo.Alarm);
        list.runFilter();
        assertEquals("3", indexes(list));

        // No runFilter call follows, yet the full list of four comes back.
        list.setFilterCondition(null); // no condition: the list as read
        assertEquals(4, list.getEvents().size());
    }

    private static String indexes(EventList list) {
        List<String> s = new ArrayList<>();
        for (EventInfo e : list.getEvents()) {
            s.add(String.valueOf(e.getPlayIndex()));
        }
        return String.join(" ", s);
    }

    /**
     * UTC calendars built from the same seconds as the table times make the span ends land exactly
     * on the events at +60 and +120.
     */
    private static Calendar utc(long seconds) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(seconds * 1000);
        return cal;
    }
}
