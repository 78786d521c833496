/*
 * Round-trips value objects through their wire forms and checks that the rebuilt objects hold the
 * same values. Most go through wrap, HttpDataWraper encoding and decoding, then the table
 * constructor. Others are rebuilt straight from their toString text.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import org.junit.jupiter.api.Test;

import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class ValueObjectsTest {

    /**
     * Encodes and decodes the wrapped table, just as it would cross the wire.
     */
    static Hashtable back(Object wrapped) {
        return (Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(wrapped));
    }

    @Test
    void wireFormsRebuildTheSameValues() {
        WMSUserStatus status = new WMSUserStatus(new UserId("CT", "12", "34"), 1, "busy", 2, 3, 44L);
        WMSUserStatus status2 = new WMSUserStatus(back(status.wrap()));
        assertEquals("CT_12_34", status2.getWmsUserId());
        assertEquals("34", status2.getUserId());
        assertEquals("12", status2.getScopeId());
        assertEquals(44L, status2.getLastSeenTime());
        // Equal toString output shows that no field is lost in the round trip.
        assertEquals(status.toString(), status2.toString());

        WMSUnreadHash unread = new WMSUnreadHash("1", "ch", "m1", null, true, false);
        // The toString of WMSUnreadHash is itself encoded text that getObject can read back.
        WMSUnreadHash unread2 = new WMSUnreadHash((Hashtable) HttpDataWraper.getObject(unread.toString()));
        assertEquals("m1", unread2.getUnreadmsguid());
        assertTrue(unread2.getNotifyreadtoapp());
        assertFalse(unread2.isMuted());

        WmsService service = new WmsService(back(new WmsService("CT", "chat", WmsService.SERVICE_ACTIVE).wrap()));
        assertEquals("CT", service.getPrd());
        assertEquals(WmsService.SERVICE_ACTIVE, service.getStatus());

        WmsEventError error = new WmsEventError(back(new WmsEventError(404, "gone").wrap()));
        assertEquals(404, error.getErrorCode());
        assertEquals("gone", error.getErrorMessage());

        WmsUser user = new WmsUser("77");
        WmsUser user2 = new WmsUser("0");
        // loadinfo overwrites an existing user's info with the fields decoded from another user's
        // text.
        user2.loadinfo((Hashtable) HttpDataWraper.getObject(user.toString()));
        assertEquals("77", user2.getInfo().get("wmsid"));

        CallBackSubscriber sub = new CallBackSubscriber("CT", "10.0.0.1", "cat", "lis", 5, "api", 123L);
        // The subscriber rebuilds from its own string. Its key joins the api name, product and the
        // third and fourth constructor arguments with hyphens.
        CallBackSubscriber sub2 = new CallBackSubscriber(sub.toString());
        assertEquals("api-CT-cat-lis", sub2.getSCNRkey());
        assertEquals(5, sub2.getMaxConcurrentRequest());
        assertEquals(123L, sub2.getRegisteredTime());

        // WmsResponse prints as "status:<code> data:<data>".
        assertEquals("status:201 data:x", new WmsResponse(201, "x").toString());
    }
}
