/*
 * Checked exception that carries an int index. The index is set in the constructor and can be
 * changed later with setExceptionOccuredIndex.
 */
package com.adventnet.wms.common.transcript.subscribers;

public class SubscriberCountExceededException extends Exception {

    int exceptionOccuredIndex ;
    public SubscriberCountExceededException(int exceededOccuredIndex) {

        this.exceptionOccuredIndex = exceededOccuredIndex;
    }

    public void setExceptionOccuredIndex(int index) {

        this.exceptionOccuredIndex = index ;
    }

    public int getExceptionOccuredIndex() {

        return exceptionOccuredIndex ;
    }

}
