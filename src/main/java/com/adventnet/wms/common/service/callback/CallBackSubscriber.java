/*
 * Holds one callback subscriber's registration as a table of string keys and string values. It can
 * wrap an existing table, decode one from text with HttpDataWraper.getObject, or build one from
 * individual fields. toString encodes the table back to text with HttpDataWraper.getString. The
 * getters read fixed keys and parse the numeric ones from decimal strings.
 */
package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class CallBackSubscriber {

  /**
   * The field constructors fill this initial table, while the table and string constructors
   * replace it.
   */
  Hashtable<String,String> details = new Hashtable<String,String>();

  public CallBackSubscriber(Hashtable<String,String> details) {

    // Keeps the caller's table rather than a copy, so setSubscriberIP also changes that table.
    this.details = details;
  }

  public CallBackSubscriber(String event) {

    details = (Hashtable<String,String>)HttpDataWraper.getObject(event);

  }

  public CallBackSubscriber(String prd, String subscriberIP, String category, String listener,
      int maxConcurrentRequest, String apiName) {
    // The registration time defaults to the current epoch milliseconds.
    this(prd, subscriberIP, category, listener, maxConcurrentRequest, apiName, System.currentTimeMillis());
  } 

  public CallBackSubscriber(String prd, String subscriberIP, String category, String listener,
      int maxConcurrentRequest, String apiName, long registeredTime) {

    // Hashtable rejects null values, so a null argument here throws NullPointerException.
    details.put("prd", prd);
    details.put("category", category);
    details.put("listener", listener); // Better key have Wms service type also to differentiate whether it
                                    // is CS or VS
    details.put("ip", subscriberIP);
    details.put("apiname", apiName);
    StringBuffer rkeyBuffer = new StringBuffer();
    // For example, apiName "a", prd "p", category "c" and listener "l" produce the key "a-p-c-l".
    rkeyBuffer.append(apiName).append("-").append(prd).append("-").append(category).append("-").append(listener);
    details.put("rkey", rkeyBuffer.toString());
    details.put("maxconcurrentrequest", Integer.toString(maxConcurrentRequest));
    details.put("registeredtime", Long.toString(registeredTime));
  }

  public String getPrd() {
    return details.get("prd");
  }

  public String getAPIName() {
    return details.get("apiname");
  }

  public void setSubscriberIP(String ip) {
    details.put("ip", ip);
  }

  public String getSubscriberIP() {
    return details.get("ip");
  }

  public String getCategory() {
    return details.get("category");
  }

  public String getSCNRkey() {
    return details.get("rkey");
  }

  public String getListener() {
    return details.get("listener");
  }

  public int getMaxConcurrentRequest() {
    // A missing or non-numeric value throws NumberFormatException.
    return Integer.parseInt(details.get("maxconcurrentrequest"));
  }

  /**
   * @return registered time of the category, Will return 0, If not set
   */
  public long getRegisteredTime() {

    try {
      // A missing key makes parseLong fail, and the catch turns that into 0.
      return Long.parseLong(details.get("registeredtime"));
    } catch (Exception e){
      return 0;
    }
  }

  @Override
  public String toString() {
    return HttpDataWraper.getString(details);
  }

}
