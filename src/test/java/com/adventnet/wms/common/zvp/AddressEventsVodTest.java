/*
 * Round-trips ZVPAddress through its hash string and its wrapped Hashtable, checks the failure
 * data ZVPEventBuilder puts out, and round-trips the VOD user-details request and response through
 * their string forms.
 */
package com.adventnet.wms.common.zvp;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingConstants;
import com.adventnet.wms.common.zvp.util.ZVPErrorConstants;
import com.adventnet.wms.common.zvp.versioning.ZVPAddress;
import com.adventnet.wms.common.zvp.wss.VodUserDetailsRequest;
import com.adventnet.wms.common.zvp.wss.VodUserDetailsResponse;
import org.junit.jupiter.api.Test;

import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class AddressEventsVodTest {

    @Test
    void addressHashStringAndWrappedForm() throws Exception {
        ZVPAddress address = new ZVPAddress();
        // The boolean is the connection status read back later, true for the media domain and
        // false for the turn domain.
        address.setMediaHigherPortDomain("10.0.0.1", true);
        address.setTurnDefaultPortDomain("10.0.0.2", false);

        ZVPAddress back = ZVPAddress.getInstance(address.getHashString());
        assertEquals("10.0.0.1", back.getMediaHigherPortDomain().getIpAddress());
        assertFalse(back.getTurnDefaultPortDomain().getConnectionStatus());
        // The whole address data matches after the round trip, not just the two fields.
        assertEquals(address.getZVPAddressData(), back.getZVPAddressData());

        // Passes the wrapped table through HttpDataWraper text and back, as it would travel.
        Hashtable wrapped = (Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(address.wrap()));
        ZVPAddress fromData = ZVPAddress.getInstance(wrapped);
        assertTrue(fromData.getMediaHigherPortDomain().getConnectionStatus());
        // Even without the ZVPAddressData entry, getInstance still rebuilds the turn domain from
        // the remaining keys.
        wrapped.remove("ZVPAddressData");
        assertEquals("10.0.0.2", ZVPAddress.getInstance(wrapped).getTurnDefaultPortDomain().getIpAddress());
        assertNull(new ZVPAddress().wrap());
        // Bad text yields null rather than an exception.
        assertNull(ZVPAddress.getInstance("not base64!"));
    }

    @Test
    void eventDataAndVodDetails() {
        ZVPEventBuilder event = new ZVPEventBuilder(ZVPConstants.ZVPModules.RECORDING, false);
        event.setRecordingId("rec-1");
        event.setRecordingEvent(ZVPConstants.RecordingEvent.START_RECORDING);
        event.setMediaProcessingError(ZVPErrorConstants.MediaProcessingError.INPUT_FILE_ERROR);
        Hashtable data = event.getHashData();
        // Setting a media-processing error makes the event type "failure".
        assertEquals("failure", data.get("eventType"));
        assertEquals(ZVPConstants.ZVPModules.RECORDING, data.get("module"));
        assertEquals(ZVPConstants.RecordingEvent.START_RECORDING, data.get("event"));
        // The error code is stored as the string "-7", and the message as the enum name.
        assertEquals("-7", data.get(ZVPMediaProcessingConstants.ERROR_CODE.getValue()));
        assertEquals("INPUT_FILE_ERROR", data.get(ZVPMediaProcessingConstants.ERROR_MESSAGE.getValue()));

        VodUserDetailsRequest request = new VodUserDetailsRequest("origin", "svc", "2", "pop1");
        // The request's toString is an HttpDataWraper string of a Hashtable that the constructor
        // reads back.
        VodUserDetailsRequest requestBack = new VodUserDetailsRequest((Hashtable<String, String>) HttpDataWraper.getObject(request.toString()));
        assertEquals("pop1", requestBack.getPop());
        VodUserDetailsResponse response = new VodUserDetailsResponse("denied", "no access");
        VodUserDetailsResponse responseBack = new VodUserDetailsResponse((Hashtable<String, String>) HttpDataWraper.getObject(response.toString()));
        assertEquals("no access", responseBack.getErrorMsg());
        assertEquals("denied", responseBack.getAuthStatus());
    }
}
