/*
 * Holds a recording file's storage location and attributes as key/value pairs in one Hashtable,
 * which toString turns into a string through HttpDataWraper and parse turns back into an object.
 * Constructors and static factories set the storage type ("DFS", "WFS" or "STRATUS") plus the keys
 * that storage needs, and the setters and getters then read and write the same table. Numbers and
 * booleans are stored as strings and parsed on read, with a default when the key is absent. Some
 * getters share keys: folder name and folder path use one key, and the file path comes from either
 * of two keys.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;

import java.util.Hashtable;

public class MediaFileMeta
{
    private static final String ADDITIONAL_INFO = "addinfo";
    
    private static final String STORAGE_TYPE = "storage_type";
    
    /**
     * These strings are the key names in the table and in its serialized form, so renaming one
     * stops existing strings from being read back by parse.
     */
    private static final String STORAGEID = "storageID";
    private static final String FOLDERNAME = "folderName";
    private static final String ENTITYID = "entityID";
    private static final String SOURCEPATH = "sourcePath";
    private static final String DFSFILEPATH = "dfsFilePath";
    private static final String BLOCKID = "blockID";
    private static final String SIZE = "size";
    private static final String TUUID = "tuuid";
    private static final String SCOPEID = "scopeID";
    private static final String ISENCRYPT = "isEncrypt";

    private static final String BUCKETNAME = "bucketName";
    private static final String MASTER_MANIFEST_FILENAME = "masterManifestFileName";
    private static final String FILENAME = "fileName";
    private static final String FILEPATH = "filePath";
    private static final String OVERWRITE_FILE = "overWriteFile";

    /**
     * The single store behind every accessor; the private constructor replaces it with the
     * caller's table.
     */
    private Hashtable data = new Hashtable();

    /**
     * Keeps the given table by reference, so later setter calls also change the caller's table;
     * only parse(Hashtable) calls this.
     */
    private MediaFileMeta(Hashtable data){
        this.data = data;
    }

    public MediaFileMeta(){

    }

    /**
     * Sets only the storage type; the VOD and Stratus factories start from this and add their own
     * keys.
     */
    public MediaFileMeta(String storage_type){
        this.data.put(STORAGE_TYPE, storage_type);
    }

    /**
     * Defaults to no DFS compression and EAR compression on.
     */
    public MediaFileMeta(int dfsStorageScope, String dfsFilepath) throws IllegalArgumentException {
        this(dfsStorageScope, dfsFilepath, false, true);
    }

    /**
     * The path check runs before any put, so a rejected path throws without writing anything.
     * Scope and flags are stored as text, e.g. scope 3 becomes "3" and false becomes "false".
     */
    public MediaFileMeta(int dfsStorageScope, String dfsFilepath, boolean dfsCompression, boolean earCompression) throws IllegalArgumentException {
        if((dfsFilepath!=null) && dfsFilepath.contains("/")) {
            throw new IllegalArgumentException("DFS File Path Contains Sub directories");
        }

        this.data.put(STORAGE_TYPE, "DFS");
        this.data.put("STORAGE_SCOPE", dfsStorageScope + "");
        // Hashtable throws NullPointerException on a null value, so a null path simply leaves the
        // file name key unset.
        if(dfsFilepath != null) {
            this.data.put("AMSARCHIVE_FILENAME", dfsFilepath);
        }
        this.data.put("DFS_COMPRESSION", dfsCompression + "");
        this.data.put("EAR_COMPRESSION", earCompression+"");
    }
    
    public MediaFileMeta(int dfsStorageScope, String dfsFilepath, String dfsBlockId, boolean dfsCompression, boolean earCompression) throws IllegalArgumentException {
        this(dfsStorageScope, dfsFilepath, dfsCompression, earCompression);
        // Runs after the chained constructor, so the path check has already passed; the block id
        // must be non-null because Hashtable rejects null values.
        this.data.put("SAVED_DFS_BLOCKID", dfsBlockId);
    }

    public MediaFileMeta(String storage, String foldername, String entityid){
        this(storage, foldername, entityid, null);
    }

    /**
     * Stores the type "WFS" whatever the storage argument is; storage, folder and entity must be
     * non-null, while the file name is optional.
     */
    public MediaFileMeta(String storage, String foldername, String entityid, String filename){
        this.data.put(STORAGE_TYPE, "WFS");
        this.data.put(STORAGEID, storage);
        this.data.put(FOLDERNAME, foldername);
        this.data.put(ENTITYID, entityid);
        if(filename != null) {
            this.data.put("AMSARCHIVE_FILENAME", filename);
        }
    }

    @Override
    public String toString(){
        // Serializes the whole table, which is the form parse(String) reads back.
        return HttpDataWraper.getString(this.data);
    }

    /**
     * Unlike most values this one is stored as the object given, not converted to text.
     */
    public void addAdditionalInfo(Object additional_info){
        this.data.put(ADDITIONAL_INFO, additional_info);
    }

    public Object getAdditionalInfo(){
        return this.data.get(ADDITIONAL_INFO);
    }

    public void setStorageType(String storageType){
        this.data.put(STORAGE_TYPE, storageType);
    }

    public String getStorageType(){
        return (String)this.data.get(STORAGE_TYPE);
    }

    public void setServiceName(String serviceName){
        this.data.put("AMSARCHIVE_SERVICENAME", serviceName);
    }

    public String getServiceName() {
        return (String)this.data.get("AMSARCHIVE_SERVICENAME");
    }

    public void setOrgId(String orgId){
        this.data.put("ORGID", orgId);
    }
    
    public String getOrgId(){
        return (String)this.data.get("ORGID");
    }

    public void setHostZuid(String hostZuid){
        this.data.put("ZUID", hostZuid);
    }
    
    public String getHostZuid(){
        return (String)this.data.get("ZUID");
    }

    public void setDFSBlockId(String dfsBlockId) {
        this.data.put("SAVED_DFS_BLOCKID", dfsBlockId);
    }
    
    public String getDFSBlockId() {
        return (String)this.data.get("SAVED_DFS_BLOCKID");
    }

    public void setStorageScope(int dfsStorageScope) {
        this.data.put("STORAGE_SCOPE", dfsStorageScope+"");
    }
    
    public int getStorageScope() {
    	// An absent scope reads as 2; a stored value that is not an integer makes parseInt throw
    	// NumberFormatException.
    	String storageScope = (this.data.containsKey("STORAGE_SCOPE")) ? (String)this.data.get("STORAGE_SCOPE") : "2";
        return Integer.parseInt(storageScope);
    }

    /**
     * Writes both path keys, so getFilePath returns this value whichever key it reads.
     */
    public void setFilePath(String fileName) {
        this.data.put("AMSARCHIVE_FILENAME", fileName);
        this.data.put(FILEPATH, fileName);
    }

    public void setFileName(String fileName) {
        this.data.put(FILENAME, fileName);
    }

    public String getFileName(){
        return (String)this.data.get(FILENAME);
    }

    public String getFilePath(){
        // AMSARCHIVE_FILENAME wins when present; it is set by setFilePath and by the DFS and WFS
        // constructors when they get a file name, so filePath is read only for tables that lack
        // it.
        if(this.data.containsKey("AMSARCHIVE_FILENAME"))
            return (String)this.data.get("AMSARCHIVE_FILENAME");
        else
            return (String)this.data.get(FILEPATH);
    }

    public void setDFSCompression(boolean dfsCompression){
        this.data.put("DFS_COMPRESSION", dfsCompression+"");
    }

    public boolean isDFSCompression(){
        // An absent flag reads as false; any stored text other than "true" (ignoring case) also
        // reads as false.
        String compression = (this.data.containsKey("DFS_COMPRESSION")) ? (String)this.data.get("DFS_COMPRESSION") : "false";
        return Boolean.parseBoolean(compression);
    }

    public void setEARCompression(boolean earCompression){
        this.data.put("EAR_COMPRESSION", earCompression+"");
    }

    public boolean isEARCompression(){
        String compression = (this.data.containsKey("EAR_COMPRESSION")) ? (String)this.data.get("EAR_COMPRESSION") : "false";
        return Boolean.parseBoolean(compression);
    }

    public void setFileSize(long filesize){
        this.data.put("AMSARCHIVE_FILESIZE", filesize+"");
    }

    public long getFileSize(){
        // Absent size or duration reads as 0; non-numeric text throws NumberFormatException.
        String fileSize = (this.data.containsKey("AMSARCHIVE_FILESIZE")) ? (String)this.data.get("AMSARCHIVE_FILESIZE") : "0";
        return Long.parseLong(fileSize);
    }

    public void setFileDuration(long fileduration){
        this.data.put("AMSARCHIVE_DURATION", fileduration+"");
    }

    public long getFileDuration(){
        String duration = (this.data.containsKey("AMSARCHIVE_DURATION")) ? (String)this.data.get("AMSARCHIVE_DURATION") : "0";
        return Long.parseLong(duration);
    }

    public void setFileFormat(String fileformat) {
        this.data.put("FILE_FORMAT", fileformat);
    }

    public String getFileFormat(){
        return (String)this.data.get("FILE_FORMAT");
    }

    public void setFileType(int filetype){
        this.data.put("FILE_TYPE", filetype+"");
    }

    public int getFileType(){
        // An absent file type reads as 0.
        String ft_code = (this.data.containsKey("FILE_TYPE")) ? (String)this.data.get("FILE_TYPE") : "0";
        return Integer.parseInt(ft_code);
    }

    public void setStorage(String storageId){
        this.data.put(STORAGEID, storageId);
    }

    public String getStorage(){
        return (String)this.data.get(STORAGEID);
    }


    public void setFolderName(String foldername){
        this.data.put(FOLDERNAME, foldername);
    }

    /**
     * Private and used only by the Stratus factories; it writes the folder name key, so
     * getFolderName and getFolderPath return the same value.
     */
    private void setFolderPath(String folderpath){
        this.data.put(FOLDERNAME, folderpath);
    }

    public String getFolderName(){
        return (String)this.data.get(FOLDERNAME);
    }

    public String getFolderPath(){
        return (String)this.data.get(FOLDERNAME);
    }
    

    public void setEntityID(String entityid){
        this.data.put(ENTITYID, entityid);
    }

    public String getEntityID(){
        return (String)this.data.get(ENTITYID);
    }

    public void setSourcePath(String sourcePath){
        this.data.put(SOURCEPATH, sourcePath);
    }

    public String getSourcePath(){
        return (String)this.data.get(SOURCEPATH);
    }

    public void setDfsFilePath(String dfsFilePath){
        this.data.put(DFSFILEPATH, dfsFilePath);
    }

    public String getDfsFilePath(){
        return (String)this.data.get(DFSFILEPATH);
    }

    public void setTuuid(String tuuid){
        this.data.put(TUUID, tuuid);
    }

    public String getTuuid(){
        return (String)this.data.get(TUUID);
    }

    public void setScopeID(String scopeID){
        this.data.put(SCOPEID, scopeID);
    }

    public String getScopeID(){
        return (String)this.data.get(SCOPEID);
    }

    public void setBlockID(String blockid){
        this.data.put(BLOCKID, blockid);
    }

    public String getBlockID(){
        return (String)this.data.get(BLOCKID);
    }


    public void setSize(long size){
        this.data.put(SIZE, size+"");
    }

    public long getSize(){
        // Kept under its own key, separate from the archive file size read by getFileSize.
        String size = (this.data.containsKey(SIZE)) ? (String)this.data.get(SIZE) : "0";
        return Long.parseLong(size);
    }

    public void setEncrypt(boolean encrypt){
        this.data.put(ISENCRYPT, encrypt+"");
    }

    public boolean isEncrypt(){
        // Absent reads as false.
        String encrypt = (this.data.containsKey(ISENCRYPT)) ? (String)this.data.get(ISENCRYPT) : "false";
        return Boolean.parseBoolean(encrypt);
    }
    
    /**
     * Package-private, so outside this package the bucket is set only through the Stratus
     * factories.
     */
    void setBucketName(String bucketname){
        this.data.put(BUCKETNAME, bucketname);
    }
    
    /**
     * Stores a Boolean object rather than text as the other flags do, and isOverWriteFileEnabled
     * casts the stored value back to Boolean.
     */
    public void setOverWriteFile(){
        this.data.put(OVERWRITE_FILE, true);
    }
    
    public boolean isOverWriteFileEnabled(){
        if(this.data.containsKey(OVERWRITE_FILE))
            return (Boolean)this.data.get(OVERWRITE_FILE);
        return false;
    }
    
    public String getBucketName(){
        return (String)this.data.get(BUCKETNAME);
    }
    
    private void setMasterManifestFileName(String fileName){
        this.data.put(MASTER_MANIFEST_FILENAME, fileName);
    }
    
    public String getMasterManifestFileName(){
        return (String)this.data.get(MASTER_MANIFEST_FILENAME);
    }
    
    public void setEARToken(String eartoken) {
        this.data.put("EARTOKEN", eartoken);
    }

    public String getEARToken() {
        if(this.data.containsKey("EARTOKEN"))
            return (String)this.data.get("EARTOKEN");
        return null;
    }

    public void setPostProcessingStatus(ZVPConstants.ZVPPostprocessingStatus status) {
        // Stores the status's string form; the getter turns it back with valueOf, so that method
        // must accept the stored text.
        this.data.put("postprocessing_status", status+"");
    }

    public ZVPConstants.ZVPPostprocessingStatus getPostProcessingStatus(){
        if(this.data.containsKey("postprocessing_status"))
            return ZVPConstants.ZVPPostprocessingStatus.valueOf((String)this.data.get("postprocessing_status"));
        // A table without a status reads as STATUS_NOT_AVAILABLE rather than null.
        return ZVPConstants.ZVPPostprocessingStatus.STATUS_NOT_AVAILABLE;
    }
    
    public void setVODString(String vodString) {
        // The key name comes from the VODSTRING constant's value, so setter and getter always
        // agree on it.
        this.data.put(ZVPConstants.ZVPRecordingConstants.VODSTRING.getValue(), vodString);
    }
    
    public String getVODString() {
        return (String)this.data.get(ZVPConstants.ZVPRecordingConstants.VODSTRING.getValue());
    }
    
    public static MediaFileMeta parse(String mediaFileMetaStr){
        // The decoded object is cast to Hashtable; a string that decodes to any other type fails
        // with ClassCastException.
        Hashtable data = (Hashtable)HttpDataWraper.getObject(mediaFileMetaStr);
        return MediaFileMeta.parse(data);
    }

    /**
     * Wraps the given table without copying it, so the returned object and the caller share one
     * table.
     */
    public static MediaFileMeta parse(Hashtable data){
        return new MediaFileMeta(data);
    }
    
    public void setFDStringEncryption(boolean fdStringEncryption) {
    	this.data.put("FD_STRING_ENCRYPTION", fdStringEncryption+"");
    }
    
    public boolean isFDStringEncrypted() {
    	String fd_string_encryption = (this.data.containsKey("FD_STRING_ENCRYPTION")) ? (String)this.data.get("FD_STRING_ENCRYPTION") : "false";
        return Boolean.parseBoolean(fd_string_encryption);
    }

    /**
     * Same checks as the constructor: a file path containing "/" throws IllegalArgumentException.
     */
    public static MediaFileMeta createDFSMediaFileMeta(int dfsStorageScope, String dfsFilepath, boolean dfsCompression, boolean earCompression) throws IllegalArgumentException {
        return new MediaFileMeta(dfsStorageScope, dfsFilepath, dfsCompression, earCompression);
    }

    public static MediaFileMeta createDFSMediaFileMeta(int dfsStorageScope, String dfsFilepath, String dfsBlockId, boolean dfsCompression, boolean earCompression) throws IllegalArgumentException {
        return new MediaFileMeta(dfsStorageScope, dfsFilepath, dfsBlockId, dfsCompression, earCompression);
    }

    /**
     * Only the storage type is set; scope, compression flags and path stay absent and their
     * getters return defaults (scope 2, false, null).
     */
    public static MediaFileMeta createDFSMediaFileMetaForVOD() {
        return new MediaFileMeta("DFS");
    }

    /**
     * Passing null as the file name leaves AMSARCHIVE_FILENAME unset, so getFilePath falls back to
     * the filePath key.
     */
    public static MediaFileMeta createWFSMediaFileMeta(String storage, String foldername, String entityid, String filename) {
        return new MediaFileMeta(storage, foldername, entityid, filename);
    }

    /**
     * Calls the three-argument WFS constructor, which passes a null file name.
     */
    public static MediaFileMeta createWFSMediaFileMetaForVOD(String storage, String foldername, String entityid) {
        return new MediaFileMeta(storage, foldername, entityid);
    }

    /**
     * setFilePath writes both path keys, so getFilePath returns filepath for this object.
     */
    public static MediaFileMeta createStratusMediaFileMeta(String bucketname, String filepath) {
        MediaFileMeta mediaFileMeta = new MediaFileMeta("STRATUS");
        mediaFileMeta.setBucketName(bucketname);
        mediaFileMeta.setFilePath(filepath);
        return mediaFileMeta;
    }

    /**
     * The folder goes under the folder name key and the transcript name under fileName; neither
     * path key is set, so getFilePath returns null here.
     */
    public static MediaFileMeta createStratusMediaFileMetaForTranscription(String bucketname, String folderpath, String transcriptFileName) {
        MediaFileMeta mediaFileMeta = new MediaFileMeta("STRATUS");
        mediaFileMeta.setBucketName(bucketname);
        mediaFileMeta.setFolderPath(folderpath);
        mediaFileMeta.setFileName(transcriptFileName);
        return mediaFileMeta;
    }

    /**
     * Sets bucket and folder only; file name, path and manifest name stay unset.
     */
    public static MediaFileMeta createStratusMediaFileMetaForVOD(String bucketname, String folderpath) {
        MediaFileMeta mediaFileMeta = new MediaFileMeta("STRATUS");
        mediaFileMeta.setBucketName(bucketname);
        mediaFileMeta.setFolderPath(folderpath);
        return mediaFileMeta;
    }

    /**
     * Like the two-argument VOD form, but also records the master manifest file name, read back by
     * getMasterManifestFileName.
     */
    public static MediaFileMeta createStratusMediaFileMetaForVOD(String bucketname, String folderpath, String masterfilename) {
        MediaFileMeta mediaFileMeta = new MediaFileMeta("STRATUS");
        mediaFileMeta.setBucketName(bucketname);
        mediaFileMeta.setFolderPath(folderpath);
        mediaFileMeta.setMasterManifestFileName(masterfilename);
        return mediaFileMeta;
    }
    
}
