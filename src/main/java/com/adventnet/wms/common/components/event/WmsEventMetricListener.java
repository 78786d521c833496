/*
 * Callback contract receiving metrics for WmsEvent objects: one hook each for creation, wrapping
 * and method invocation, each passed a stats constant plus the event.
 */
package com.adventnet.wms.common.components.event;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants;

public interface WmsEventMetricListener {

    void onCreation(WmsEventStatsConstants.EventCreation creation, WmsEvent event);

    void onWrap(WmsEventStatsConstants.EventWrap eventWrap, WmsEvent event);

    void onMethodInvocation(WmsEventStatsConstants.EventMethodInvocation eventMethodInvocation, WmsEvent event);

}
