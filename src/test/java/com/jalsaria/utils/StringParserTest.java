/*
 * Checks the parsing rules of StringParser: ParseString looks up KEY=[VALUE] replies and tag text
 * in XML, and ParseStringArray splits a string into a fixed number of slots.
 */
package com.jalsaria.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The rules by which every DVR reply (KEY=[VALUE] lines) and ONVIF reply (XML) is read. */
public class StringParserTest {
    /**
     * THREAD_ID comes before ID, and DOME_PROTOCOL_NAME before DOME_PROTOCOL, so a plain substring
     * search would hit the wrong line.
     */
    private static final String REPLY = "THREAD_ID=[9]\nID=[1234567]\nDOME_PROTOCOL_NAME=[,PELCO-D]\nDOME_PROTOCOL=[0,1]\n";

    @Test
    public void keysMatchWholeNames() {
        assertEquals("1234567", StringParser.ParseString(REPLY, "ID"));
        assertEquals("0,1", StringParser.ParseString(REPLY, "DOME_PROTOCOL"));
    }

    @Test
    public void anAbsentKeyGivesNullOrEmptyOrAnError() {
        // The same missing key gives three results: null from the two-argument form, "" with
        // false, and an exception with true.
        assertNull(StringParser.ParseString(REPLY, "MODEL_ID"));
        assertEquals("", StringParser.ParseString(REPLY, "MODEL_ID", false));
        assertThrows(RuntimeException.class, () -> StringParser.ParseString(REPLY, "MODEL_ID", true));
    }

    @Test
    public void theXmlFormsGiveTheTextInsideTheTagOrEmpty() {
        String xml = "<tt:Width>640</tt:Width><tt:Uri a=\"1\">rtsp://cam/1</tt:Uri><tt:Width>320</tt:Width>";
        // The search finds "<tt:Uri", skips its attributes up to ">", and takes the text up to the
        // closing tag.
        assertEquals("rtsp://cam/1", StringParser.ParseString(xml, "<tt:Uri", ">", "</tt:Uri>"));
        // Searching from the Uri's position skips the first Width (640) and finds the later 320.
        assertEquals("320", StringParser.ParseString(xml, "<tt:Width", ">", "</tt:Width>", xml.indexOf("<tt:Uri")));
        assertEquals("", StringParser.ParseString(xml, "<tt:Height", ">", "</tt:Height>"));
    }

    @Test
    public void arraysFillEverySlot() {
        int[] numbers = new int[3];
        // "x" does not parse and the third slot has no input; both come out as 0.
        StringParser.ParseStringArray("4,x", ",", 3, numbers);
        assertArrayEquals(new int[] { 4, 0, 0 }, numbers);
        String[] names = new String[3];
        // The leading empty item stays "" and the missing third slot is filled with "".
        StringParser.ParseStringArray(",PELCO-D", ",", 3, names);
        assertArrayEquals(new String[] { "", "PELCO-D", "" }, names);
    }
}
