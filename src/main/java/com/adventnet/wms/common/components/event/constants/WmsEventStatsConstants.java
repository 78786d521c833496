/*
 * Three plain enums naming event creation, wrap and method-invocation categories, with no values
 * or behaviour of their own.
 */
package com.adventnet.wms.common.components.event.constants;

public class WmsEventStatsConstants {

    public enum EventCreation {
        NEW, OTHERS, DUPLICATION
    }

    public enum EventWrap {
        OTHERS, DUPLICATION
    }

    public enum EventMethodInvocation {
        TO_STRING, GET_DEBUG_STRING, TRACK_OPR
    }
}
