package com.adventnet.wms.common;

/**
 * The id of a chat. Its restore key is read as the part after the last "_" of the id
 * (a reading of the name only; see README.md).
 */
public class ChatId {

    public static String parseRestoreKey(String chid) {
        int index = chid.lastIndexOf('_');
        return index < 0 ? null : chid.substring(index + 1);
    }
}
