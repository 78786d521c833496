/*
 * Checks small formatters and lookups: readable durations, sizes and percentages, the MsgConfig
 * bit flags, the UserPresenceHeader text round trip, WMSTypes groups, WMSDC data centre lookups
 * and cluster settings read from system properties.
 */
package com.adventnet.wms.common.util;

import com.adventnet.wms.common.WMSTypes;
import com.adventnet.wms.common.dc.WMSCluster;
import com.adventnet.wms.common.dc.WMSDC;
import com.adventnet.wms.common.exception.WMSException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SmallUtilitiesTest {

    @Test
    void formatsFlagsHeadersGroupsAndLookups() throws Exception {
        // 1500 ms prints as 1.5 seconds, and the compact form splits 65000 ms into 1m:5s.
        assertEquals("1.5 Seconds", HumanReadable.getDuration(1500));
        assertEquals("1m:5s", HumanReadable.getDuration(65000, true));
        assertEquals("2.0 KB", HumanReadable.getMemSize(2048));
        assertEquals("1.5 K", HumanReadable.getCountSize(1500));
        // 1 of 4 prints as "25.0", with no percent sign.
        assertEquals("25.0", HumanReadable.getPercentage(1, 4));

        MsgConfig config = new MsgConfig(false, true);
        assertFalse(config.isTransWriteEnabled());
        assertTrue(config.isDispatchEnabled());
        // OR-ing in bit 0 turns on transcript writing, so bit 0 is that flag.
        assertTrue(new MsgConfig(config.getMsgConfig() | 1).isTransWriteEnabled());

        UserPresenceHeader header = new UserPresenceHeader();
        header.setCRC(123L);
        header.setExpiryTime(456L);
        UserPresenceHeader parsed = new UserPresenceHeader(header.toString());
        assertEquals(123L, parsed.getCRC());
        assertEquals(456L, parsed.getExpiryTime());
        // Text of the wrong form, "2:1:1" here, throws WMSException.
        assertThrows(WMSException.class, () -> new UserPresenceHeader("2:1:1"));

        assertEquals("Chat", WMSTypes.getGroup(WMSTypes.CT_TXT_MSG));
        assertEquals("Control Msg", WMSTypes.getSubGroup(WMSTypes.WM_DISABLE));
        // An unknown type falls into "others", and its sub-group is the number itself.
        assertEquals("others", WMSTypes.getGroup(987654));
        assertEquals("987654", WMSTypes.getSubGroup(987654));
        assertEquals("control", WMSTypes.Group(WMSTypes.WM_DISABLE));
        assertEquals("direct", WMSTypes.Group(WMSTypes.WM_NFY_COLLABADD));

        assertEquals(WMSDC.DC.EU1, WMSDC.getDC("EU1"));
        assertEquals("eu1", WMSDC.getPrimaryDCId(WMSDC.Region.EU));
        assertEquals("eu2", WMSDC.getDRDCId(WMSDC.Region.EU));
        // Lookup is case-insensitive, since both "EU1" and "ct1" match.
        assertEquals(WMSDC.DC.CT1, WMSDC.getDC("ct1"));
        assertFalse(WMSDC.isAllowedDC("mars1"));
        assertNull(WMSDC.DC.getTopLevelDomainName(null));

        System.setProperty("com.zoho.wms", "true");
        System.setProperty("com.zoho.wms.cluster", "c1");
        // The properties must be set before refreshProperties, which re-reads them.
        WMSCluster.refreshProperties();
        assertTrue(WMSCluster.isWMSServer());
        assertEquals("c1", WMSCluster.getCluster());
    }
}
