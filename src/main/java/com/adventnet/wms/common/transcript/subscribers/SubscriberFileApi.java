/*
 * Runs lookups and field updates for one subscriber across a set of subscriber files. initialize
 * must run first: it checks that each path exists and caches a SubscriberFileWriter per path, and
 * every other method reads that map. Lookups open a fresh SubscriberFileReader per file and keep
 * the entry with the newest updated time. Mute and archive changes then rewrite that entry through
 * a new writer on the file it came from. flushAllFiles and close act on the cached writers.
 */
package com.adventnet.wms.common.transcript.subscribers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
this class has API related to performing operations
on one or more Subscriber files
*/

public class SubscriberFileApi {

    private static final Logger LOGGER = Logger.getLogger(SubscriberFileApi.class.getName());
    /**
     * Null until initialize runs, so calling any other method first throws NullPointerException.
     */
    private Hashtable<String, SubscriberFileWriter> fileWriterMap;

    public void initialize(List<String> subscriberFilePaths) throws Exception {

        if(subscriberFilePaths == null) {
            throw new Exception("file path list should not be null");
        }

        // The map is replaced before the paths are checked. If a later path is missing, the map
        // keeps writers for the paths before it. A duplicate path keeps only its last writer.
        fileWriterMap = new Hashtable<>();

        for(String filePath: subscriberFilePaths) {

            if(!Files.exists(Paths.get(filePath))) {
                throw new Exception("File does not exist filepath = "+filePath);
            }

            fileWriterMap.put(filePath, new SubscriberFileWriter(filePath));
        }
    }

    // returns updated rows
    // for inactive, mute, archive and unmute, unarchive we need to call the respective methods which updates only specific field by seeking
    public int markSubscriberAsInactive(Unsubscriber unsubscriber) throws Exception {
        int modifiedEntryCount = 0;
        // Files whose mightContain reports false are skipped. The result is the sum of rows
        // changed across all remaining files.
        for(SubscriberFileWriter fileWriter : fileWriterMap.values()) {
            if(fileWriter.mightContain(unsubscriber.getWmsid())) {
                modifiedEntryCount += fileWriter.markSubscriberAsInActive(unsubscriber) ;
            }
        }
        return modifiedEntryCount ;
    }

    /*
    get the subscriber with latest updated time
    from multiple Subscriber files
     */
    public Subscriber getLatestSubscriberEntry(String wmsid) throws Exception {

        // Starting at -1 means any entry with an updated time of 0 or more can win.
        long subscriberTime = -1 ;
        Subscriber latestSubscriber = null;

        // Hashtable key order is unspecified. Because only a strictly greater time replaces the
        // current pick, a tie keeps whichever file came first in that order.
        for (String subscriberFilePath : fileWriterMap.keySet()) {
            SubscriberFileReader subscriberFileReader = null ;
            try {
                subscriberFileReader = new SubscriberFileReader(subscriberFilePath);
                if(subscriberFileReader.mightContain(wmsid) == false) {
                    continue;
                }
                Subscriber latestSubscriberFromFile = subscriberFileReader.getLatestSubscriber(wmsid);

                if(latestSubscriberFromFile == null) {
                    continue ;
                }

                // Records the source file so that updateMutedTime and archiveSubscriber can reopen
                // it for the rewrite.
                latestSubscriberFromFile.setFilePath(subscriberFilePath);

                if(latestSubscriberFromFile.getUpdatedTime() > subscriberTime) {
                    latestSubscriber = latestSubscriberFromFile;
                    subscriberTime = latestSubscriberFromFile.getUpdatedTime();
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Exception while getting latest subscriber entry wmsid = %s filePath = %s", wmsid,
                        subscriberFilePath), e);
            }
            finally {
                if(subscriberFileReader != null) {
                    subscriberFileReader.close();
                }
            }
        }

        // Null when no file holds an entry for wmsid.
        return latestSubscriber  ;
    }

    /*
    update muted time field by seeking and getting single BB object
     */
    public void muteSubscriber(String wmsid, long mutedTillTime) throws Exception {
        // Zero or less is rejected here because updateMutedTime treats a non-positive time as an
        // unmute.
        if(mutedTillTime <= 0) {
            throw new IllegalArgumentException("Muted Time should be greater than 0, given "+mutedTillTime);
        }
        updateMutedTime(wmsid, mutedTillTime);
    }

    /*
      update muted time field by seeking and getting single BB object
       */
    public void unmuteSubscriber(String wmsid) throws Exception {
        // -1 takes updateMutedTime's non-positive branch and clears the muted flag.
        updateMutedTime(wmsid, -1) ;
    }

    // a non-positive time clears the muted flag
    private void updateMutedTime(String wmsid, long mutedTillTime) throws Exception {
        // Requires an entry for wmsid in some file; a null result makes the next line throw
        // NullPointerException.
        Subscriber subscriber = getLatestSubscriberEntry(wmsid);
        subscriber.getHeader().setMutedTime(mutedTillTime);

        if(mutedTillTime <= 0) {
            subscriber.getHeader().setMutedFlag(false);
        }
        else {
            subscriber.getHeader().setMutedFlag(true);
        }

        // Opens a writer on the file the entry was read from, not on one of the cached writers.
        SubscriberFileWriter subscriberFileWriter = new SubscriberFileWriter(subscriber.getFilePath());
        subscriberFileWriter.updateSubscriberEntry(subscriber);
    }

    /*
      update archived time field by seeking and getting single BB object
       */
    public void archiveSubscriber(String wmsid, long archivedTillTime) throws Exception {
        // Unlike muteSubscriber, this does no validation, so a time of 0 or less unarchives.
        Subscriber subscriber = getLatestSubscriberEntry(wmsid);
        subscriber.getHeader().setArchivedTillTime(archivedTillTime);

        if(archivedTillTime <= 0) {
            subscriber.getHeader().setArchivedFlag(false);
        }
        else {
            subscriber.getHeader().setArchivedFlag(true);
        }

        SubscriberFileWriter subscriberFileWriter = new SubscriberFileWriter(subscriber.getFilePath());
        subscriberFileWriter.updateSubscriberEntry(subscriber);
    }

    /*
      update archived time field by seeking and getting single BB object
       */
    public void unarchiveSubscriber(String wmsid) throws Exception {
        archiveSubscriber(wmsid,-1) ;
    }

    /**
     * Each file's flush is tried separately, so one failure is logged and the remaining files are
     * still flushed.
     */
    public void flushAllFiles() {
        SubscriberFileWriter fileWriter ;
        for (String filePath : fileWriterMap.keySet()){

            fileWriter = fileWriterMap.get(filePath);

            try {
                if(fileWriter != null) {
                    fileWriter.flushToFile();
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Exception while flushing to file = %s", fileWriter), e);
            }
        }
    }

    /**
     * Like flushAllFiles, a failure on one writer is logged and the loop goes on to close the
     * rest.
     */
    public void close() {
        SubscriberFileWriter fileWriter ;
        for (String filePath : fileWriterMap.keySet()) {

            fileWriter = fileWriterMap.get(filePath);

            try {
                if(fileWriter != null) {
                    fileWriter.close();
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Exception while closing file filePath = %s", fileWriter), e);
            }
        }
    }
}
