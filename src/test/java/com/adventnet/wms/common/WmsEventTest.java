/*
 * Checks how a WmsEvent survives the wire, duplication, signing and rerouting. After a round trip
 * the rebuilt event must keep its fields and stay untampered until its data changes.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSEventException;
import org.junit.jupiter.api.Test;

import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class WmsEventTest {

    @Test
    void wrapRebuildDuplicateAndSign() {
        WmsEvent event = new WmsEvent();
        // The operation splits at the dot: "chat" is the task engine and "send" the task name.
        event.setOpr("chat.send");
        event.putData("mtype", 12);
        event.putData("msg", "hi");
        event.putData("prd", "CT");
        event.setExpiryTime(99L);
        event.addRKey("r1");
        event.addRKey("r2");

        Hashtable wire = (Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(event.wrap()));
        WmsEvent rebuilt = new WmsEvent(wire);
        // The signature carried in the wire form still matches the rebuilt data.
        assertFalse(rebuilt.isTampered());
        assertEquals("chat", rebuilt.getTaskEngine());
        assertEquals("send", rebuilt.getTaskName());
        assertEquals(99L, rebuilt.getExpiryTime());
        assertEquals(event.getCreatedTime(), rebuilt.getCreatedTime());
        assertEquals(2, CommonUtil.getHash(rebuilt.getRKey()).size());
        assertEquals("hi", rebuilt.getMessageObj().get("msg"));

        WmsEvent copy = event.duplicate();
        // duplicate raises the count on the original and gives the copy the same count, with an
        // equal signature.
        assertEquals(1, event.getDuplicateCount());
        assertEquals(1, copy.getDuplicateCount());
        assertEquals(event.sign(), copy.sign());

        // Changing data after rebuilding no longer matches the carried signature.
        rebuilt.putData("msg", "changed");
        assertTrue(rebuilt.isTampered());
    }

    @Test
    void rerouteStopsAtTheLimit() throws Exception {
        WmsEvent event = new WmsEvent();
        // Two reroutes are allowed; the third throws.
        event.reroute();
        event.reroute();
        assertThrows(WMSEventException.class, event::reroute);
    }
}
