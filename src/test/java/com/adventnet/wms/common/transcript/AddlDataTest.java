/*
 * Checks that each type registered in WMSAddlDataFactory merges an operation's JSON into the
 * stored JSON its own way. The helper parses the operation text and hands it, with the previous
 * result, to the handler for a type. Each section feeds every result back in as the next original,
 * so the assertions see the state built up by the earlier calls.
 */
package com.adventnet.wms.common.transcript;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AddlDataTest {

    /**
     * Builds a fresh handler for each call, so any state carried between calls lives only in the
     * returned JSON. The original may be null for the first call of a type.
     */
    static JSONObject run(int type, String operation, String operational, JSONObject original) {
        return WMSAddlDataFactory.getWmsAddlData(type).performOperation(operation, new JSONObject(operational), original);
    }

    @Test
    void eachRegisteredTypeMergesItsData() {
        // reactions: one entry per user and reaction, removed on delete
        JSONObject reactions = run(WMSAddlDataFactory.REACTIONS_ADDL_TYPE, "add", "{\"smile\":\"1:100:t1\"}", null);
        // A second user's reaction under the same key is appended, giving two entries.
        reactions = run(WMSAddlDataFactory.REACTIONS_ADDL_TYPE, "add", "{\"smile\":\"2:200:t2\"}", reactions);
        // User 100 already has an entry, so this add does not make a third: the array still holds
        // 2.
        reactions = run(WMSAddlDataFactory.REACTIONS_ADDL_TYPE, "add", "{\"smile\":\"3:100:t3\"}", reactions);
        assertEquals(2, reactions.getJSONArray("smile").length());
        // Deleting with "100" removes the entry whose middle part is 100 and leaves only user
        // 200's entry.
        reactions = run(WMSAddlDataFactory.REACTIONS_ADDL_TYPE, "delete", "{\"smile\":\"100\"}", reactions);
        assertEquals(new JSONArray("[\"2:200:t2\"]").toString(), reactions.getJSONArray("smile").toString());
        // Once the last entry goes, the key itself is removed rather than kept as an empty array.
        reactions = run(WMSAddlDataFactory.REACTIONS_ADDL_TYPE, "delete", "{\"smile\":\"200\"}", reactions);
        assertFalse(reactions.has("smile"));

        // thread: counts messages of one thread, rejects another thread, reset clears the count
        JSONObject thread = run(WMSAddlDataFactory.THREAD_ADDL_TYPE, "add", "{\"threadid\":\"t1\"}", null);
        // The first add took no count and this one brings 3, and the total is 4; one delete below
        // brings it to 3.
        thread = run(WMSAddlDataFactory.THREAD_ADDL_TYPE, "add", "{\"threadid\":\"t1\",\"msgcount\":3}", thread);
        assertEquals(4, thread.getInt("msgcount"));
        thread = run(WMSAddlDataFactory.THREAD_ADDL_TYPE, "delete", "{\"threadid\":\"t1\"}", thread);
        assertEquals(3, thread.getInt("msgcount"));
        // The lambda below needs an effectively final variable, and thread is reassigned.
        JSONObject kept = thread;
        assertThrows(IllegalArgumentException.class, () -> run(WMSAddlDataFactory.THREAD_ADDL_TYPE, "add", "{\"threadid\":\"t2\"}", kept));
        assertEquals(0, run(WMSAddlDataFactory.THREAD_ADDL_TYPE, "reset", "{\"threadid\":\"t1\"}", thread).getInt("msgcount"));

        JSONObject custom = run(WMSAddlDataFactory.THREAD_CUSTOM_ADDL_TYPE, "ADD_LINK_INFO", "{\"url\":\"u\"}", null);
        assertEquals("u", custom.getJSONObject("thread_link_info").getString("url"));
        // An operation the type does not handle returns the very same original object.
        assertSame(custom, run(WMSAddlDataFactory.THREAD_CUSTOM_ADDL_TYPE, "UNKNOWN", "{}", custom));

        JSONObject deleted = run(WMSAddlDataFactory.DELETE_MSG_FOR_USER_TYPE, "add", "{\"messagedeleteduserlist\":\"u1\",\"userlastmsguiddetails\":\"u1:m9\"}", null);
        // The second user is appended to the deleted-user list. The "u1:m9" pair from the first
        // add stays stored as a map from u1 to m9.
        deleted = run(WMSAddlDataFactory.DELETE_MSG_FOR_USER_TYPE, "add", "{\"messagedeleteduserlist\":\"u2\"}", deleted);
        assertEquals(2, deleted.getJSONArray("messagedeleteduserlist").length());
        assertEquals("m9", deleted.getJSONObject("userlastmsguiddetails").getString("u1"));

        JSONObject siq = run(WMSAddlDataFactory.SIQ_MSG_ADDL_TYPE, "put", "{\"a\":1,\"b\":2}", null);
        // Remove drops key a whatever value is passed for it.
        siq = run(WMSAddlDataFactory.SIQ_MSG_ADDL_TYPE, "remove", "{\"a\":0}", siq);
        assertEquals("{\"b\":2}", siq.toString());
        // Put merges into the original, so "de" stays next to "fr".
        JSONObject translated = run(WMSAddlDataFactory.TRANSLATION_ADDL_TYPE, "put", "{\"fr\":\"bonjour\"}", new JSONObject("{\"de\":\"hallo\"}"));
        assertEquals(2, translated.length());
        assertEquals("{\"p\":1}", run(WMSAddlDataFactory.PLATFORM_MSG_ADDL_TYPE, "put", "{\"p\":1}", null).toString());
        // For moderation the new data replaces the original: "old" is gone.
        assertEquals("{\"m\":1}", run(WMSAddlDataFactory.MODERATION_MSG_TYPE, "add", "{\"m\":1}", new JSONObject("{\"old\":1}")).toString());
        assertEquals("{\"d\":1}", run(WMSAddlDataFactory.DR_ADDL_TYPE, "ADD", "{\"d\":1}", null).toString());
    }
}
