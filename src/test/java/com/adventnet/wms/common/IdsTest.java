/*
 * Checks that WmsUIDGenerator hands out rising ids and that the CommonWMSUtil helpers build, split
 * and check wmsids.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.util.CommonWMSUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IdsTest {

    @Test
    void uniqueIdsIncrease() throws Exception {
        // initialize must succeed before getUniqueId is used; 50 ids in a row must each exceed the
        // last.
        assertTrue(WmsUIDGenerator.initialize());
        long last = WmsUIDGenerator.getUniqueId();
        for (int i = 0; i < 50; i++) {
            long next = WmsUIDGenerator.getUniqueId();
            assertTrue(next > last);
            last = next;
        }
    }

    @Test
    void wmsidHelpers() throws Exception {
        // A portal id joins product, scope and user with underscores: "CT_500_9".
        String portal = CommonWMSUtil.getWMSPortalUser("CT", "500", "9");
        assertEquals("CT_500_9", portal);
        assertTrue(CommonWMSUtil.isPortalUser(portal));
        assertEquals("9", CommonWMSUtil.getUserIdFromWmsId(portal));
        assertEquals("500", CommonWMSUtil.getScopeIdFromWmsId(portal));
        assertEquals("CT", CommonWMSUtil.getProductIdFromWmsId(portal));
        // Without a scope the id is not a portal user; UserId writes the missing scope as -1.
        assertFalse(CommonWMSUtil.isPortalUser(CommonWMSUtil.getWMSPortalUser("CT", null, "9")));
        assertEquals("CT_-1_9", new UserId("CT", null, "9").get());

        assertEquals("12345", new UserId("12345").getUserId());
        assertNull(new UserId("12345").getScopeId());
        assertTrue(CommonWMSUtil.isWmsId("12345"));
        assertTrue(CommonWMSUtil.isAnnonUser("$abc"));
        // "nobody" fails the wmsid check, while digits and a leading "$" pass as wmsid and
        // anonymous user.
        assertThrows(WMSException.class, () -> CommonWMSUtil.checkWmsId("nobody"));
        assertEquals("rk", CommonWMSUtil.getRestoreKeyFromChatId("CT_1_rk"));
        // Encrypting then decrypting must give back the original text.
        assertEquals("3812", CommonWMSUtil.decryptData(CommonWMSUtil.encryptData("3812")));
    }
}
