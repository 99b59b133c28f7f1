/*
 * Checks DVRLogin.parsingLoginHTML on a KEY=[VALUE] reply: the session and channel fields it
 * yields, and the ErrorEnum ordinal it returns for refusals and incomplete replies. It also checks
 * how the software version given to setSwVer turns playback features on.
 */
package com.jalsaria.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsaria.constants.ErrorEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a DVR's /auth/login reply is read. */
@RunWith(RobolectricTestRunner.class)
public class DVRLoginTest {
    /**
     * The reply declares three channels and gives three comma-separated titles, the middle one
     * empty.
     */
    private static final String REPLY = "ID=[1234567]\nMODEL_ID=[120]\nBRAND_ID=[0]\nCHANNELS=[3]\n"
            + "CAMERA_TITLE=[%43%00%41%00%4D%00%31%00,,Hall]\nTOTAL_PPS=[120]\n";

    @Test
    public void aReplyGivesTheSessionAndTheChannels() {
        DVRLogin login = new DVRLogin();
        assertEquals(ErrorEnum.ERROR_NONE.ordinal(), login.parsingLoginHTML(REPLY));
        assertEquals("1234567", login.getThreadID());
        assertEquals(3, login.getChannelNum());
        assertEquals("CAM1", login.getChannelTitle(1)); // %LO%HI UTF-16 units
        // An empty title reads back as "---".
        assertEquals("---", login.getChannelTitle(2));
        assertEquals("Hall", login.getChannelTitle(3));
        assertNull(login.getSwVer()); // asked for with info.get?SW_VER
    }

    @Test
    public void refusalsAndBadRepliesGiveTheirErrors() {
        // The refusal texts are neither HTML tables nor key lines; each text alone picks its own
        // ordinal.
        assertEquals(ErrorEnum.ERROR_AUTH.ordinal(), new DVRLogin().parsingLoginHTML("<html>Authentication Error</html>"));
        assertEquals(ErrorEnum.ERROR_CONNFULL.ordinal(), new DVRLogin().parsingLoginHTML("Limit Reached"));
        assertEquals(ErrorEnum.ERROR_ADMINONLINE.ordinal(), new DVRLogin().parsingLoginHTML("another administrator is in"));
        // Dropping only the TOTAL_PPS line turns a good reply into ERROR_PARSINGLOGIN, so that key
        // is required.
        assertEquals(ErrorEnum.ERROR_PARSINGLOGIN.ordinal(), new DVRLogin().parsingLoginHTML(REPLY.replace("TOTAL_PPS=[120]\n", "")));
    }

    @Test
    public void theSoftwareVersionTurnsOnPlaybackSubStreamAndEventFilter() {
        DVRLogin login = new DVRLogin();
        login.parsingLoginHTML(REPLY);
        // Of the four dash-separated parts, only the last changes across these calls. 8300 turns
        // on playback sub-streams but not the event filter, and 8860 turns on both.
        login.setSwVer("1011-1005-1006-8300");
        assertTrue(login.isPBDualStreamable());
        assertFalse(login.isSupportRealEventFilter());
        login.setSwVer("1011-1005-1006-8860");
        assertTrue(login.isSupportRealEventFilter());
        login.setSwVer("1011-1005-1006-00008300"); // a longer playback part, all zeros before its last four digits
        assertTrue(login.isPBDualStreamable());
        assertFalse(login.isSupportRealEventFilter());
    }
}
