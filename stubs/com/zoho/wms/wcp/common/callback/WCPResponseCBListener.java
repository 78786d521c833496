/*
 * Stand-in for WCPResponseCBListener of the com.zoho.wms WCP library, which can't be had: hears the
 * response to a request, or its time-out.
 */
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.wds.servlet.WCPRequestV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPResponseV2;

public interface WCPResponseCBListener {

    default void onResponse(WCPResponse response) {
    }

    default void onResponse(WCPResponseV2 response) {
    }

    default void onTimeout(WCPRequest request) {
    }

    default void onTimeout(WCPRequestV2 request) {
    }
}
