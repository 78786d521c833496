/*
 * Checks how message and chat ids, message header lines and flag bits are read. An id pairs a time
 * with a long unique id whose upper 32 bits hold a sequence number. Line counts come from the
 * difference of two sequence numbers.
 */
package com.adventnet.wms.common.transcript;

import com.adventnet.wms.common.HttpDataWraper;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class HeaderUtilTest {

    @Test
    void messageIdsHeadersAndFlags() throws Exception {
        // The sequence sits in the upper 32 bits, so (5 << 32) | 7 gives sequence 5. The lower
        // part, 7, does not count.
        long uniqueId = (5L << 32) | 7;
        String msgid = "1700000000000" + MsgHeaderUtil.UNIT_DELIMITER + uniqueId;
        assertEquals(uniqueId, MsgHeaderUtil.getUniqueid(msgid));
        assertEquals(1700000000000L, MsgHeaderUtil.getMsgTime(msgid));
        assertEquals(5, MsgHeaderUtil.getSequenceID(msgid));
        String later = "1700000000001" + MsgHeaderUtil.UNIT_DELIMITER + ((8L << 32) | 7);
        // Sequences 8 and 5 give 8 - 5 = 3 lines.
        assertEquals(3, MsgHeaderUtil.getNumberOfLines(later, msgid));
        // the sequence wrapped between an older id at 19 and a newer one at 2
        String older = "1700000000000" + MsgHeaderUtil.UNIT_DELIMITER + ((19L << 32) | 7);
        assertEquals(4, MsgHeaderUtil.getNumberOfLines("1700000000001" + MsgHeaderUtil.UNIT_DELIMITER + ((2L << 32) | 7), older));
        // ChatHeaderUtil reads "|"-separated ids and gives the same 4 for the same wrapped pair.
        assertEquals(4, ChatHeaderUtil.getNumberOfLines("2|" + ((2L << 32) | 7), "1|" + ((19L << 32) | 7)));

        // Bits 2, 4 and 10 together make isEdited, isMsgRead and isThreadFlagSet true, while
        // deleted and blocked stay false.
        long flags = (1 << 2) | (1 << 4) | (1 << 10);
        String line = "<!--msgid=" + msgid + ",flags=" + flags + ",viewcount=3-->";
        JSONObject header = MsgHeaderUtil.parseHeader(line);
        assertEquals(msgid, MsgHeaderUtil.getMsgID(line));
        assertEquals("3", MsgHeaderUtil.getViewCount(header));
        assertTrue(MsgHeaderUtil.isEdited(header));
        assertTrue(MsgHeaderUtil.isMsgRead(header));
        assertTrue(MsgHeaderUtil.isThreadFlagSet(header));
        assertFalse(MsgHeaderUtil.isDeleted(header));
        assertFalse(MsgHeaderUtil.isMsgBlocked(header));
        // A header without a viewcount key reads as "0".
        assertEquals("0", MsgHeaderUtil.getViewCount(new JSONObject()));
        assertTrue(MsgHeaderUtil.isModeratedMsg(1 << 14));

        ArrayList msg = new ArrayList(Arrays.asList("sender", "hi", 12L));
        // formatMsg parses the HttpDataWraper string form back into an equal list.
        assertEquals(msg, MsgHeaderUtil.formatMsg(HttpDataWraper.getString(msg)));

        String chatId = "1700000000000|" + uniqueId;
        assertEquals(uniqueId, ChatHeaderUtil.getUniqueID(chatId));
        assertEquals(1700000000000L, ChatHeaderUtil.getMsgTime(chatId));
        assertEquals(3, ChatHeaderUtil.getNumberOfLines("1|" + ((8L << 32) | 7), chatId));
        assertTrue(ChatHeaderUtil.isCorrupted(1 << 5));
        // The id sets bits 0 to 2, 32 and 34, none of them bit 5, so it is not corrupted.
        assertFalse(ChatHeaderUtil.isCorrupted(uniqueId));
    }
}
