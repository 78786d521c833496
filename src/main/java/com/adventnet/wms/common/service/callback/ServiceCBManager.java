package com.adventnet.wms.common.service.callback;

/**
 * Manager of the service call-backs; SCNTPExecutor queues and runs its CBHandler tasks.
 */
public class ServiceCBManager {

    /**
     * One call-back task, run by a worker of SCNTPExecutor.
     */
    public abstract static class CBHandler implements Runnable {
    }
}
