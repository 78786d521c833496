/*
 * Abstract base for a callback listener that keeps the identity of one callback registration:
 * product, API name, category, listener name and the maximum connections it may hold. Subclasses
 * must implement handle, which receives each event with a response object, and may override the
 * onCBStart and onCBEnd hooks, which do nothing here. Callers record processing and registration
 * moments through the update methods.
 */
package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.WmsService;

public abstract class AbsServiceCBListener {

  private String prd;
  private String category;
  private String apiName;
  private String listener;

  /**
   * Starts at 1 and is changed only through setCorePoolSize, which accepts any value without
   * checking.
   */
  private int corePool = 1;
  private int maxConnCBRequest;
  
  /**
   * Both timestamps stay 0 until their update method is first called, then hold epoch
   * milliseconds.
   */
  private long lastProcessedTime;
  private long lastRegisteredTime;

  /**
   * @param category
   * @param listener
   * @param maxConnCBRequest - Maximum no of connections can hold for a 
   * particular CB
   * @deprecated As prd will not used, Instead use the constructor passing a WmsService object
   */
  @Deprecated
  public AbsServiceCBListener(String prd, WMSServiceCBConstants.Category category, String listener,
      int maxConnCBRequest) {

    this.prd = prd;
    // API name and category both come from the same Category constant, so they always match each
    // other.
    this.apiName = category.getAPIName();
    this.category = category.getCategory();
    this.listener = listener;
    this.maxConnCBRequest = maxConnCBRequest;
  }
  
  public AbsServiceCBListener(WmsService service, WMSServiceCBConstants.Category category, String listener,
      int maxConnCBRequest) {

    // The product code is read from the service, so a null service throws NullPointerException
    // here.
    this.prd = service.getPrd();
    this.apiName = category.getAPIName();
    this.category = category.getCategory();
    this.listener = listener;
    this.maxConnCBRequest = maxConnCBRequest;
  }

  public abstract void handle(WMSServiceCBEvent event, ServiceCBResponse response);

  public void onCBStart() {
    // Sub class will decide
  }

  public void onCBEnd() {
    // Sub class will decide
  }

  public void setCorePoolSize(int corePool) {
    this.corePool = corePool;
  }

  public String getPrd() {
    return prd;
  }

  public String getCategory() {
    return category;
  }

  public String getAPIName() {
    return apiName;
  }

  public String getListener() {
    return listener;
  }

  public int getCorePoolSize() {
    return corePool;
  }

  public int getMaxConnCBRequest() {
    return maxConnCBRequest;
  }


  public void updateLastProcessedTime() {
    lastProcessedTime  = System.currentTimeMillis();
  }

  public long getLastProcessedTime() {
    return lastProcessedTime;
  }
  
  public void updateLastRegisteredTime() {
    lastRegisteredTime  = System.currentTimeMillis();
  }

  public long getLastRegisteredTime() {
    return lastRegisteredTime;
  }
}
