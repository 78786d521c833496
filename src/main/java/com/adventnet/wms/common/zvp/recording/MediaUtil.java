/*
 * Converts media recordings, media formats, file metadata and conversion jobs between loosely
 * typed Hashtables and the MediaRecording, MediaFormat, MediaFileMeta and MediaConverter objects.
 * Input can also be a string that HttpDataWraper.getObject turns into a Hashtable. Each parse
 * method reduces its input to a Hashtable and hands it to the matching convertTo method. It
 * returns null when the input is neither a string that yields a Hashtable, nor a Hashtable, nor a
 * ready object it passes through. Parsing nests: a recording's format list and file details reuse
 * parseMediaFormat, parseStorageDetails and parseMediaFileMeta. File metadata can also go back
 * into a hash through convertToHashtable, and in both directions its fields depend on whether
 * storage_type is WFS, DFS or STRATUS.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and final key constants, so it keeps no state between calls and the
 * methods can be called in any order.
 */
public class MediaUtil
{
		 /**
		  * Keys read from a recording hash by convertToMediaRecording; numeric values such as
		  * start_time and end_time must be decimal strings, not boxed numbers, because they are
		  * cast to String before parsing.
		  */
		 private static final String RECORDING_ID = "recording_id";
         private static final String MEDIA_FORMATS = "media_formats";
         private static final String FILE_DETAILS = "file_details";
         private static final String START_TIME = "start_time";
         private static final String END_TIME = "end_time";
         private static final String SERVICENAME = "serviceName";
         private static final String ORGID = "orgId";
         private static final String EARTOKEN = "earToken";
         
         /**
          * Keys of a media format hash; width and height are parsed as int and the two bitrates as
          * long, all from strings.
          */
         private static final String CONTAINER = "container";
         private static final String VIDEO_CODEC = "video_codec";
         private static final String AUDIO_CODEC = "audio_codec";
         private static final String WIDTH = "width";
         private static final String HEIGHT = "height";
         private static final String VIDEO_BITRATE = "video_bitrate";
         private static final String AUDIO_BITRATE = "audio_bitrate";
         /**
          * Keys used only on the WFS branch of the two convert methods, except FOLDERNAME, which
          * the STRATUS branch shares.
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

         /**
          * Keys of a conversion-job hash read by convertToMediaConverter; CONVERSIONID is upper
          * case, unlike its neighbours, so senders must use that exact spelling.
          */
         private static final String CONVERSIONID = "CONVERSIONID";
         private static final String INPUT_FORMAT = "input_format";
         private static final String INPUT_FILE = "input_file";
         private static final String OUTPUT_DETAILS = "output_details";
         private static final String RETRY = "retry";
         
         private static final String TIMEZONE_OFFSET = "timezone_offset";
         
         /**
          * Keys for the nested transcription hash and two boolean flags; the values under
          * OVERWRITE_FILE and RETRYSTATUS are cast to boolean, so they must be Boolean objects
          * rather than strings such as "true".
          */
         private static final String TRANSCRIPTION_DATA = "transcriptiodata";
         private static final String MEDIA_FILE_META = "mediafilemeta";
         private static final String OVERWRITE_FILE = "overWriteFile";
         private static final String RETRYSTATUS="retryStatus";
         
         /**
          * Builds a MediaRecording around recording_id and then copies each optional key that is
          * present; absent keys leave the recording untouched. A missing recording_id reaches the
          * constructor as null.
          */
         public static MediaRecording convertToMediaRecording(Hashtable dataHash)
         {
                 MediaRecording mediarecording = new MediaRecording((String)dataHash.get(RECORDING_ID));
                 // Formats may arrive as a list or a string; a null result from
                 // parseMediaFormatsList means the value was neither, and nothing is added.
                 if (dataHash.containsKey(MEDIA_FORMATS))
                 {
                 	List<MediaFormat> mediaFormats = MediaUtil.parseMediaFormatsList(dataHash.get(MEDIA_FORMATS));
					if (mediaFormats != null) {
						mediarecording.addMediaFormats(mediaFormats);
					}
                 }
                 if(dataHash.containsKey(FILE_DETAILS))
                 {
                	 // Maps each parsed MediaFormat to a Hashtable of storage key to
                	 // MediaFileMeta; see parseFileDetails.
                	 Hashtable fileDetails = MediaUtil.parseFileDetails(dataHash.get(FILE_DETAILS));
 					if (fileDetails != null) {
 						mediarecording.addFileDetails(fileDetails);
 					}
                 }
                 
                 if (dataHash.containsKey(START_TIME))
                 {
                         // Times must be decimal strings; for example "1500" parses to 1500L,
                         // while a boxed Long here would fail the String cast.
                         mediarecording.setStartTime(Long.parseLong((String)dataHash
                                         .get(START_TIME)));
                 }
                 if (dataHash.containsKey(END_TIME))
                 {
                         mediarecording.setEndTime(Long.parseLong((String)dataHash
                                         .get(END_TIME)));
                 }
                 // Service name, org ID and EAR token are copied as plain strings with no parsing.
                 if (dataHash.containsKey(SERVICENAME))
                 {
                         mediarecording.setServiceName((String)dataHash
                                         .get(SERVICENAME));
                 }
                 if (dataHash.containsKey(ORGID))
                 {
                         mediarecording.setOrgId((String)dataHash
                                         .get(ORGID));
                 }
                 if (dataHash.containsKey(EARTOKEN))
                 {
                         mediarecording.setEarToken((String)dataHash
                                         .get(EARTOKEN));
                 }
                 
                 if(dataHash.containsKey(TRANSCRIPTION_DATA))
                 {
                 
                    // The nested hash must hold the file metadata under mediafilemeta as a string,
                    // which MediaFileMeta.parse turns into the object passed to
                    // enableTranscription.
                    Hashtable transcriptionDataHash=(Hashtable)dataHash.get(TRANSCRIPTION_DATA);
                    
                    String mediaFileMetaHash=(String)transcriptionDataHash.get(MEDIA_FILE_META);
                    MediaFileMeta mediaFileMeta=MediaFileMeta.parse(mediaFileMetaHash);
                    mediarecording.enableTranscription(mediaFileMeta);
                   
                 }
                 if( dataHash.containsKey("preprocessing_status"))
                 {
                         // Enum valueOf needs the exact constant name and throws
                         // IllegalArgumentException for any other text, so status strings are case
                         // sensitive.
                         mediarecording.setPreprocessingStatus(ZVPConstants.ZVPPreprocessingStatus.valueOf((String)dataHash.get("preprocessing_status")));
                 }
				  if( dataHash.containsKey("transcription_status"))
                 {
                     	mediarecording.setTranscriptionStatus(ZVPConstants.ZVPTranscriptionStatus.valueOf((String)dataHash.get("transcription_status")));
                 } 
				  if( dataHash.containsKey(RETRYSTATUS))
				  { 
					    // Only a true flag makes a call; false leaves the recording as it is.
					    if((boolean)dataHash.get(RETRYSTATUS))
					    	mediarecording.enableRetryStatus();
				  }
 
                 // Parsed as a long from a decimal string; a negative offset such as "-330" is
                 // accepted by Long.parseLong.
                 if (dataHash.containsKey(TIMEZONE_OFFSET))
                 {
                         mediarecording.setTimeZoneOffset(Long.parseLong((String) dataHash.get(TIMEZONE_OFFSET)));
                 }
                 return mediarecording;
         }

         /**
          * Builds a MediaFormat from its container name plus any optional codec, size, bitrate and
          * storage keys present; every numeric value is parsed from a string.
          */
         public static MediaFormat convertToMediaFormat(Hashtable dataHash)
         {
                 MediaFormat mediaFormat = new MediaFormat(
                                 (String)dataHash.get(CONTAINER));
                 
                 if (dataHash.containsKey(VIDEO_CODEC))
                 {
                         mediaFormat.setVideoCodec((String)dataHash.get(VIDEO_CODEC));
                 }
                 if (dataHash.containsKey(AUDIO_CODEC))
                 {
                         mediaFormat.setAudioCodec((String)dataHash.get(AUDIO_CODEC));
                 }
                 if (dataHash.containsKey(WIDTH))
                 {
                         // For example width "1280" and height "720" become the ints 1280 and 720;
                         // a non-numeric string throws NumberFormatException.
                         mediaFormat.setWidth(Integer.parseInt((String)dataHash.get(WIDTH)));
                 }
                 if (dataHash.containsKey(HEIGHT))
                 {
                         mediaFormat.setHeight(Integer.parseInt((String)dataHash.get(HEIGHT)));
                 }
                 if (dataHash.containsKey(VIDEO_BITRATE))
                 {
                         mediaFormat.setVideoBitRate(Long.parseLong((String)dataHash.get(VIDEO_BITRATE)));
                 }
                 if (dataHash.containsKey(AUDIO_BITRATE))
                 {
                         mediaFormat.setAudioBitRate(Long.parseLong((String)dataHash.get(AUDIO_BITRATE)));
                 }
                 // Here storage_type is an integer code read with Integer.parseInt, unlike the
                 // WFS, DFS or STRATUS names the same key carries in a file-metadata hash.
                 if(dataHash.containsKey("storage_type"))
                 {
                	 mediaFormat.setStorages(Integer.parseInt((String)dataHash.get("storage_type")));
                 }
                 return mediaFormat;
         }

		/**
		 * Copies the storage-specific fields of a file-metadata hash into an existing
		 * MediaFileMeta, picking the key set by the storage_type string, then copies the fields
		 * shared by all storage types. It reads the keys that convert(MediaFileMeta, Hashtable)
		 * writes, so any key renamed there must be renamed here too.
		 */
		public static void convert(Hashtable dataHash, MediaFileMeta mediaFileMeta)
		{
			// storage_type must be present, since equals is called on it directly; an unknown
			// value skips all three branches and only the shared fields below are copied.
			String storageType=(String)dataHash.get("storage_type");

			if(storageType.equals("WFS")) {
				if(dataHash.containsKey(STORAGEID))
			{
				mediaFileMeta.setStorage((String)dataHash.get(STORAGEID));
			}
			if(dataHash.containsKey(FOLDERNAME))
			{
				mediaFileMeta.setFolderName((String)dataHash.get(FOLDERNAME));
			}
			if(dataHash.containsKey(ENTITYID))
			{
				mediaFileMeta.setEntityID((String)dataHash.get(ENTITYID));
			}
			if(dataHash.containsKey(SOURCEPATH))
			{
				mediaFileMeta.setSourcePath((String)dataHash.get(SOURCEPATH));
			}
			if(dataHash.containsKey(DFSFILEPATH))
			{
				mediaFileMeta.setDfsFilePath((String)dataHash.get(DFSFILEPATH));
			}
			if(dataHash.containsKey(SIZE))
			{
				// Sizes travel as decimal strings; the writer stores "" + getSize(), so 2048 goes
				// out as "2048" and parses back to 2048L.
				mediaFileMeta.setSize(Long.parseLong((String)dataHash.get(SIZE)));
			}
			if(dataHash.containsKey(TUUID))
			{
				mediaFileMeta.setTuuid((String)dataHash.get(TUUID));
			}
			if(dataHash.containsKey(SCOPEID))
			{
				mediaFileMeta.setScopeID((String)dataHash.get(SCOPEID));
			}
			if(dataHash.containsKey(BLOCKID))
			{
				mediaFileMeta.setBlockID((String)dataHash.get(BLOCKID));
			}
			if(dataHash.containsKey(ISENCRYPT))
			{
				// Boolean.parseBoolean yields true only for "true", ignoring case; any other text,
				// including "yes", gives false.
				mediaFileMeta.setEncrypt(Boolean.parseBoolean((String)dataHash.get(ISENCRYPT)));
			}
			} else if(storageType.equals("DFS")) {
				// DFS fields use upper-case keys, separate from the camel-case WFS keys, and
				// STORAGE_SCOPE and FILE_TYPE are int codes parsed from strings.
				if(dataHash.containsKey("STORAGE_SCOPE"))
				{
					mediaFileMeta.setStorageScope(Integer.parseInt((String)dataHash.get("STORAGE_SCOPE")));
				}
				if(dataHash.containsKey("DFS_COMPRESSION"))
				{
					mediaFileMeta.setDFSCompression(Boolean.parseBoolean((String)dataHash.get("DFS_COMPRESSION")));
				}
				if(dataHash.containsKey("EAR_COMPRESSION"))
				{
					mediaFileMeta.setEARCompression(Boolean.parseBoolean((String)dataHash.get("EAR_COMPRESSION")));
				}
                if(dataHash.containsKey("AMSARCHIVE_SERVICENAME"))
                {
                        // The DFS service name and org ID come from AMSARCHIVE_SERVICENAME and
                        // ORGID, not from the serviceName and orgId keys that a recording hash
                        // uses.
                        mediaFileMeta.setServiceName((String)dataHash.get("AMSARCHIVE_SERVICENAME"));
                }
                if(dataHash.containsKey("ORGID"))
                {
                        mediaFileMeta.setOrgId((String)dataHash.get("ORGID"));
                }
                if(dataHash.containsKey("ZUID"))
                {
                        mediaFileMeta.setHostZuid((String)dataHash.get("ZUID"));
                }
                if(dataHash.containsKey("SAVED_DFS_BLOCKID"))
                {
                        mediaFileMeta.setDFSBlockId((String)dataHash.get("SAVED_DFS_BLOCKID"));
                }
                if(dataHash.containsKey("FILE_FORMAT"))
                {
                        mediaFileMeta.setFileFormat((String)dataHash.get("FILE_FORMAT"));
                }
                if(dataHash.containsKey("FILE_TYPE"))
                {
                        mediaFileMeta.setFileType(Integer.parseInt((String)dataHash.get("FILE_TYPE")));
                }
			} else if(storageType.equals("STRATUS")) {
				// STRATUS uses the literal keys bucketName and fileName, plus the folderName key
				// shared with WFS.
				if(dataHash.containsKey("bucketName"))
				{
					mediaFileMeta.setBucketName((String)dataHash.get("bucketName"));
				}
				if(dataHash.containsKey("fileName"))
				{
					mediaFileMeta.setFileName((String)dataHash.get("fileName"));
				}
				if(dataHash.containsKey(FOLDERNAME))
				{
					mediaFileMeta.setFolderName((String)dataHash.get(FOLDERNAME));
				}
			}
			// Fields from here on are copied for every storage type, including one that matched no
			// branch above.
			if(dataHash.containsKey("EARTOKEN"))
			{
				mediaFileMeta.setEARToken((String)dataHash.get("EARTOKEN"));
			}
			// AMSARCHIVE_FILENAME fills the file path; size and duration below are longs parsed
			// from decimal strings.
			if(dataHash.containsKey("AMSARCHIVE_FILENAME"))
			{
					mediaFileMeta.setFilePath((String)dataHash.get("AMSARCHIVE_FILENAME"));
			}
			if (dataHash.containsKey("AMSARCHIVE_FILESIZE"))
			{
					mediaFileMeta.setFileSize(Long.parseLong((String)dataHash.get("AMSARCHIVE_FILESIZE")));
			}
			if (dataHash.containsKey("AMSARCHIVE_DURATION"))
			{
					mediaFileMeta.setFileDuration(Long.parseLong((String)dataHash.get("AMSARCHIVE_DURATION")));
			}
			if (dataHash.containsKey("addinfo"))
			{
       			// addinfo is passed on as it stands, with no parsing or cast.
       			mediaFileMeta.addAdditionalInfo(dataHash.get("addinfo"));
			}
			if( dataHash.containsKey("postprocessing_status"))
			{
				mediaFileMeta.setPostProcessingStatus(ZVPConstants.ZVPPostprocessingStatus.valueOf((String)dataHash.get("postprocessing_status")));
			}
			// The VOD key name comes from ZVPConstants rather than a local constant; reader and
			// writer both call getValue(), which keeps them on the same key.
			if( dataHash.containsKey(ZVPConstants.ZVPRecordingConstants.VODSTRING.getValue()))
			{
				mediaFileMeta.setVODString((String)dataHash.get(ZVPConstants.ZVPRecordingConstants.VODSTRING.getValue()));
			}
			if( dataHash.containsKey(OVERWRITE_FILE))
			{
				// Cast to boolean, so the value must be a Boolean; the writer puts a boxed true
				// here only when overwriting is enabled and otherwise leaves the key out.
				boolean overWriteFile = (boolean)dataHash.get(OVERWRITE_FILE);
				if(overWriteFile)
				{
					mediaFileMeta.setOverWriteFile();
				}
			}
		}

         /**
          * Writes a MediaFileMeta's fields into the given hash under the keys the other convert
          * reads, choosing the set by getStorageType(), which must be non-null. Optional object
          * fields are put only when non-null, because Hashtable rejects null values. Primitive
          * fields in the matched branch are written unconditionally as strings via "" + value.
          */
         public static void convert(MediaFileMeta mediaFileMeta,Hashtable dataHash)
         {
			 String storageType=mediaFileMeta.getStorageType();
			 if(storageType.equals("WFS")) {
				 if(mediaFileMeta.getStorage()!=null)
				 {
					 dataHash.put(STORAGEID, mediaFileMeta.getStorage());
				 }
				 if(mediaFileMeta.getFolderName()!=null)
				 {
					 dataHash.put(FOLDERNAME, mediaFileMeta.getFolderName());
				 }
				 if(mediaFileMeta.getEntityID()!=null)
				 {
					 dataHash.put(ENTITYID, mediaFileMeta.getEntityID());
				 }
				 if(mediaFileMeta.getSourcePath()!=null)
				 {
					 dataHash.put(SOURCEPATH, mediaFileMeta.getSourcePath());
				 }
				 if(mediaFileMeta.getDfsFilePath()!=null)
				 {
					 dataHash.put(DFSFILEPATH, mediaFileMeta.getDfsFilePath());
				 }
				 if(mediaFileMeta.getTuuid()!=null)
				 {
					 dataHash.put(TUUID, mediaFileMeta.getTuuid());
				 }
				 if(mediaFileMeta.getScopeID()!=null)
				 {
					 dataHash.put(SCOPEID, mediaFileMeta.getScopeID());
				 }
				 if(mediaFileMeta.getBlockID()!=null)
				 {
					 dataHash.put(BLOCKID, mediaFileMeta.getBlockID());
				 }
				 // Written even when zero, so a round trip gives "0" rather than a missing key,
				 // and the reader then sets size 0.
				 dataHash.put(SIZE, "" + mediaFileMeta.getSize());
				 dataHash.put(ISENCRYPT, "" + mediaFileMeta.isEncrypt());
			 }
			 else if(storageType.equals("DFS")) {
				 if(mediaFileMeta.getServiceName()!=null)
				 {
					 dataHash.put("AMSARCHIVE_SERVICENAME", mediaFileMeta.getServiceName());
				 }
				 if(mediaFileMeta.getOrgId()!=null)
				 {
					 dataHash.put("ORGID", mediaFileMeta.getOrgId());
				 }
				 if(mediaFileMeta.getHostZuid()!=null)
				 {
					 dataHash.put("ZUID", mediaFileMeta.getHostZuid());
				 }
				 if(mediaFileMeta.getDFSBlockId()!=null)
				 {
					 dataHash.put("SAVED_DFS_BLOCKID", mediaFileMeta.getDFSBlockId());
				 }
				 if(mediaFileMeta.getFileFormat()!=null)
				 {
					 dataHash.put("FILE_FORMAT", mediaFileMeta.getFileFormat());
				 }
				 // These four DFS primitives are written as strings; for example a scope of 2
				 // becomes "2", which matches the Integer.parseInt and Boolean.parseBoolean reads.
				 dataHash.put("FILE_TYPE", "" + mediaFileMeta.getFileType());
				 dataHash.put("STORAGE_SCOPE", "" + mediaFileMeta.getStorageScope());
				 dataHash.put("DFS_COMPRESSION","" + mediaFileMeta.isDFSCompression());
				 dataHash.put("EAR_COMPRESSION","" + mediaFileMeta.isEARCompression());
			 }
			 else if(storageType.equals("STRATUS")) {
				 if(mediaFileMeta.getBucketName()!=null)
				 {
					 dataHash.put("bucketName", mediaFileMeta.getBucketName());
				 }
				 if(mediaFileMeta.getFileName()!=null)
				 {
					 dataHash.put("fileName", mediaFileMeta.getFileName());
				 }
				 if(mediaFileMeta.getFolderName()!=null)
				 {
					 dataHash.put(FOLDERNAME, mediaFileMeta.getFolderName());
				 }
			 }
       if (mediaFileMeta.getFilePath() != null)
			 {
					 dataHash.put("AMSARCHIVE_FILENAME", mediaFileMeta.getFilePath());
			 }
       if (mediaFileMeta.getAdditionalInfo() != null)
			 {
					 dataHash.put("addinfo", mediaFileMeta.getAdditionalInfo());
			 }
			 if(mediaFileMeta.getEARToken()!=null)
       {
							dataHash.put("EARTOKEN", mediaFileMeta.getEARToken());
       }
       // Only an enabled flag is written; when it is disabled the key is absent, and the reader
       // then makes no call.
       if(mediaFileMeta.isOverWriteFileEnabled())
       {
				dataHash.put(OVERWRITE_FILE, true);
       }
       // Written for every storage type; "" + value makes each entry a string, so a duration of 90
       // becomes "90", which the reader parses back with Long.parseLong.
       dataHash.put("AMSARCHIVE_FILESIZE", "" +mediaFileMeta.getFileSize());
			 dataHash.put("AMSARCHIVE_DURATION", "" +mediaFileMeta.getFileDuration());
			 dataHash.put("postprocessing_status", "" + mediaFileMeta.getPostProcessingStatus());
			 dataHash.put(ZVPConstants.ZVPRecordingConstants.VODSTRING.getValue(), "" + mediaFileMeta.getVODString());
         }
         
         /**
          * Creates the MediaFileMeta for the hash's storage_type and fills it with convert, which
          * reads storage_type again to pick the fields to copy.
          */
         public static MediaFileMeta convertToMediaFileMeta(Hashtable dataHash)
         {
        	 String storageType=(String)dataHash.get("storage_type");
        	 MediaFileMeta mediaFileMeta = new MediaFileMeta(storageType);
                 
				convert(dataHash,mediaFileMeta);
                 
                 return mediaFileMeta;
         }
         /**
          * Produces a fresh hash that convertToMediaFileMeta can read; storage_type is put first
          * because the reader needs it both to construct the object and to choose its branch.
          */
         public static Hashtable convertToHashtable(MediaFileMeta mediaFileMeta)
         {
                 Hashtable dataHash = new Hashtable();
                 dataHash.put("storage_type", mediaFileMeta.getStorageType());
				 
                 convert(mediaFileMeta,dataHash);

                 return dataHash;
         }
         
         /**
          * Builds a MediaConverter from a job hash; ID, org and service are read unconditionally
          * and stay null when absent, and the other fields stay null unless their key is present.
          */
         public static MediaConverter convertToMediaConverter(Hashtable mediaConverterHash)
         {

                 String conversionid = (String)mediaConverterHash.get(CONVERSIONID);
                 String orgid= (String)mediaConverterHash.get(ORGID);
                 String servicename= (String)mediaConverterHash.get(SERVICENAME);
                 String eartoken=null;
                 MediaFormat inputFormat=null;
                 MediaFileMeta inputFile=null;
                 Hashtable<MediaFormat, MediaFileMeta> outputDetails=null;
                 if(mediaConverterHash.containsKey(EARTOKEN))
                 {
                         eartoken=(String)mediaConverterHash.get(EARTOKEN);
                 }
                 if(mediaConverterHash.containsKey(INPUT_FORMAT))
                 {
                         // The input format may be a string, a hash or a MediaFormat; the input
                         // file must be a string, since it is cast before MediaFileMeta.parse.
                         inputFormat = MediaUtil.parseMediaFormat(mediaConverterHash.get(INPUT_FORMAT));
                 }
                 if(mediaConverterHash.containsKey(INPUT_FILE))
                 {
                         inputFile = MediaFileMeta.parse((String)mediaConverterHash.get(INPUT_FILE));
                 }
                 if(mediaConverterHash.containsKey(OUTPUT_DETAILS))
                 {
                         outputDetails = new Hashtable<MediaFormat, MediaFileMeta>();
                         // Output details map a format hash to a file hash; each side is turned
                         // back into a string with HttpDataWraper.getString and then parsed.
                         // Hashtable.put rejects null, so both sides of every entry must parse to
                         // an object.
                         Hashtable<Hashtable,Hashtable> outputDetails_str = (Hashtable) mediaConverterHash.get(OUTPUT_DETAILS);
                         Iterator<Map.Entry<Hashtable, Hashtable>> itr = outputDetails_str.entrySet().iterator();
                         while(itr.hasNext())
                         {
                                 Map.Entry<Hashtable, Hashtable> entry = itr.next();
                                 MediaFormat outputformat = MediaUtil.parseMediaFormat(HttpDataWraper.getString(entry.getKey()));
                                 MediaFileMeta outputfile = MediaFileMeta.parse(HttpDataWraper.getString(entry.getValue()));
                             outputDetails.put(outputformat, outputfile);
                         }
                 }
               MediaConverter mediaConverter = new MediaConverter(conversionid, orgid, servicename, eartoken, inputFormat, inputFile, outputDetails);
                 if(mediaConverterHash.containsKey(RETRY))
                 {
                    // retry must be a Boolean; the cast throws ClassCastException on a string
                    // value such as "true".
                    mediaConverter.setRetry((Boolean)mediaConverterHash.get(RETRY));
                 }
                 return mediaConverter; 
         }
         
         /**
          * Accepts a hash or a string that HttpDataWraper.getObject resolves to a Hashtable;
          * anything else, including a ready MediaRecording, yields null.
          */
         public static MediaRecording parseMediaRecording(Object dataObj) 
         {
                 MediaRecording mediarecording = null;
                 Hashtable dataHash = null;
                
                 if (dataObj instanceof String)
                 {
                         String dataString = (String) dataObj;
                     // If getObject gives null or something other than a Hashtable, dataHash stays
                     // null and the method returns null.
                     if ((HttpDataWraper.getObject(dataString) != null) && (HttpDataWraper.getObject(dataString) instanceof Hashtable))
                     {
                             dataHash = (Hashtable) HttpDataWraper.getObject(dataString);
                     }
                 }
                 else if (dataObj instanceof Hashtable)
                 {
                         dataHash = (Hashtable) dataObj;
                 }
                
                 if (dataHash != null)
                 {
                         mediarecording = MediaUtil.convertToMediaRecording(dataHash);
                 }
                 return mediarecording;
         }
         
         /**
          * Accepts an ArrayList or a string that resolves to one; other List types match neither
          * test and give null. Elements that parseMediaFormat cannot read are dropped, so three
          * items with one unreadable yield a list of two, and an empty input yields an empty list.
          */
         public static List<MediaFormat> parseMediaFormatsList(Object formatsObj) 
         {
                 List<MediaFormat> mediaFormats = null;
                 List mediaFormatsList = null;
                
                 if (formatsObj instanceof String)
                 {
                         String mediaFormatsStr = (String) formatsObj;
                     if ((HttpDataWraper.getObject(mediaFormatsStr) != null) && (HttpDataWraper.getObject(mediaFormatsStr) instanceof ArrayList))
                     {
                    	 mediaFormatsList = (ArrayList) HttpDataWraper.getObject(mediaFormatsStr);
                     }
                 }
                 else if (formatsObj instanceof ArrayList)
                 {
                	 mediaFormatsList = (ArrayList) formatsObj;
                 }
                
                 if (mediaFormatsList != null)
                 {
                	 mediaFormats = new ArrayList<MediaFormat>();
                	 Iterator<Object> itr = mediaFormatsList.iterator();
                	 while(itr.hasNext()) {
	                	 MediaFormat mediaFormat = MediaUtil.parseMediaFormat(itr.next());
	                	 if (mediaFormat != null)
	                	 {
	                		 mediaFormats.add(mediaFormat);
	                	 }
                	 }
                 }
                 return mediaFormats;
         }
         
         /**
          * Accepts a string, a hash or a ready MediaFormat; a ready object is returned as it is,
          * without conversion.
          */
         public static MediaFormat parseMediaFormat(Object format) 
         {
                 MediaFormat mediaFormat = null;
                 Hashtable formatHash = null;
                
                 if (format instanceof String)
                 {
                         String formatStr = (String) format;
                     if ((HttpDataWraper.getObject(formatStr) != null) && (HttpDataWraper.getObject(formatStr) instanceof Hashtable))
                     {
                    	 formatHash = (Hashtable) HttpDataWraper.getObject(formatStr);
                     }
                 }
                 else if (format instanceof Hashtable)
                 {
                	 formatHash = (Hashtable) format;
                 }
                 else if(format instanceof MediaFormat){
                	 mediaFormat = (MediaFormat) format;
                 }

                
                 // Only a hash, given directly or resolved from the string, goes through
                 // convertToMediaFormat; for a ready MediaFormat formatHash stays null and the
                 // object passes through.
                 if (formatHash != null)
                 {
                	 mediaFormat = MediaUtil.convertToMediaFormat(formatHash);
                 }
                 return mediaFormat;
         }
         
         /**
          * Returns a new hash from MediaFormat to its storage details, parsing both the key and
          * the value of each entry. An entry is kept only when both parse, so an unreadable key
          * drops its storage details too.
          */
         public static Hashtable parseFileDetails(Object fileDetailsObj) 
         {
                 Hashtable fileDetails = null;
                 Hashtable fileDetailsHash = null;
                
                 if (fileDetailsObj instanceof String)
                 {
                         String fileDetailsStr = (String) fileDetailsObj;
                     if ((HttpDataWraper.getObject(fileDetailsStr) != null) && (HttpDataWraper.getObject(fileDetailsStr) instanceof Hashtable))
                     {
                    	 fileDetailsHash = (Hashtable) HttpDataWraper.getObject(fileDetailsStr);
                     }
                 }
                 else if (fileDetailsObj instanceof Hashtable)
                 {
                	 fileDetailsHash = (Hashtable) fileDetailsObj;
                 }
                
                 if (fileDetailsHash != null)
                 {
                	 fileDetails = new Hashtable();
                	 Iterator<Object> keyItr = fileDetailsHash.keySet().iterator();
                	 while(keyItr.hasNext()) {
                		 // The value is fetched with the raw key before parsing, because the
                		 // parsed MediaFormat is not a key of the source hash.
                		 Object mediaFormatObj = keyItr.next();
                		 Object storageDetailsObj = fileDetailsHash.get(mediaFormatObj);
	                	 MediaFormat mediaFormat = MediaUtil.parseMediaFormat(mediaFormatObj);
	                	 Hashtable storageDetails = MediaUtil.parseStorageDetails(storageDetailsObj);
	                	 if ((mediaFormat != null) && (storageDetails != null))
	                	 {
	                		 fileDetails.put(mediaFormat, storageDetails);
	                	 }
                	 }
                 }
                 return fileDetails;
         }
         
         /**
          * Returns a new hash from storage key to MediaFileMeta; keys must be Strings because of
          * the cast on put, and values that parseMediaFileMeta cannot read are left out.
          */
         public static Hashtable parseStorageDetails(Object storageDetailsObj) 
         {
                 Hashtable storageDetails = null;
                 Hashtable storageDetailsHash = null;
                
                 if (storageDetailsObj instanceof String)
                 {
                         String storageDetailsStr = (String) storageDetailsObj;
                     if ((HttpDataWraper.getObject(storageDetailsStr) != null) && (HttpDataWraper.getObject(storageDetailsStr) instanceof Hashtable))
                     {
                    	 storageDetailsHash = (Hashtable) HttpDataWraper.getObject(storageDetailsStr);
                     }
                 }
                 else if (storageDetailsObj instanceof Hashtable)
                 {
                	 storageDetailsHash = (Hashtable) storageDetailsObj;
                 }
                
                 if (storageDetailsHash != null)
                 {
                	 storageDetails = new Hashtable();
                	 Iterator<Object> keyItr = storageDetailsHash.keySet().iterator();
                	 while(keyItr.hasNext()) {
                		 Object storage_key = keyItr.next();
                		 Object storage_value = storageDetailsHash.get(storage_key);
	                	 MediaFileMeta fileMeta = MediaUtil.parseMediaFileMeta(storage_value);
	                	 if (fileMeta != null)
	                	 {
	                		 storageDetails.put((String) storage_key, fileMeta);
	                	 }
                	 }
                 }
                 return storageDetails;
         }
         
         /**
          * Works like parseMediaFormat: a ready MediaFileMeta is returned as it is, and a hash
          * goes through convertToMediaFileMeta, so it needs storage_type.
          */
         public static MediaFileMeta parseMediaFileMeta(Object fileMeta) 
         {
                 MediaFileMeta mediaFileMeta = null;
                 Hashtable fileMetaHash = null;
                
                 if (fileMeta instanceof String)
                 {
                         String fileMetaStr = (String) fileMeta;
                     if ((HttpDataWraper.getObject(fileMetaStr) != null) && (HttpDataWraper.getObject(fileMetaStr) instanceof Hashtable))
                     {
                    	 fileMetaHash = (Hashtable) HttpDataWraper.getObject(fileMetaStr);
                     }
                 }
                 else if (fileMeta instanceof Hashtable)
                 {
                	 fileMetaHash = (Hashtable) fileMeta;
                 }
                 else if (fileMeta instanceof MediaFileMeta)
                 {
                	 mediaFileMeta = (MediaFileMeta) fileMeta;
                 }
                
                 if (fileMetaHash != null)
                 {
                	 mediaFileMeta = MediaUtil.convertToMediaFileMeta(fileMetaHash);
                 }
                 return mediaFileMeta;
         }    

         /**
          * Accepts a string, a hash or a ready MediaConverter; only a hash, given directly or
          * resolved from the string, is converted through convertToMediaConverter.
          */
         public static MediaConverter parseMediaConverter(Object mediaConverterObj) 
         {
                 MediaConverter mediaConverter = null;
                 Hashtable mediaConverterHash = null;
                
                 if (mediaConverterObj instanceof String)
                 {
                         String mediaConverterStr = (String) mediaConverterObj;
                     if ((HttpDataWraper.getObject(mediaConverterStr) != null) && (HttpDataWraper.getObject(mediaConverterStr) instanceof Hashtable))
                     {
                    	 mediaConverterHash = (Hashtable) HttpDataWraper.getObject(mediaConverterStr);
                     }
                 }
                 else if (mediaConverterObj instanceof Hashtable)
                 {
                	 mediaConverterHash = (Hashtable) mediaConverterObj;
                 }
                 else if (mediaConverterObj instanceof MediaConverter)
                 {
                	 mediaConverter = (MediaConverter) mediaConverterObj;
                 }
                
                 if (mediaConverterHash != null)
                 {
                	 mediaConverter = MediaUtil.convertToMediaConverter(mediaConverterHash);
                 }
                 return mediaConverter;
         }
 }
