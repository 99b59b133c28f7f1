/*
 * Checks that IPCamInfo.setInfoByLoginResult passes over a line that has no name=value form, here
 * a "# Error" line, and still reads the lines before and after it.
 */
package com.jalsaria.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How an IP camera's CGI login reply (param.cgi's "name=value" lines) is read. */
@RunWith(RobolectricTestRunner.class)
public class IPCamInfoTest {
    @Test
    public void aLineWithoutAValueIsPassedOver() {
        IPCamInfo info = new IPCamInfo();
        info.setInfoByLoginResult("root.Brand.ProdNbr=IPC100 IP PTZ\n# Error: no group Properties.PTZ.PTZ\nroot.Network.RTSP.Port=8554\n");
        assertTrue(info.isSupportPTZ());
        // The RTSP port sits after the error line and is still read.
        assertEquals(8554, info.getRtspPort());
    }
}
