/*
 * Holds one media conversion request: identifiers, an ear token, the input format and file, and a
 * table mapping each output format to target file metadata. The constructor sets these core
 * fields, and callback data and the retry flag are set afterwards through the public setters.
 * toHashtable flattens the request under fixed keys and leaves callback data out. toString
 * serializes that table through HttpDataWraper. isMandatoryParamMissing reports whether any
 * constructor value is null.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.logging.Logger;

public class MediaConverter {

	private static final Logger LOGGER = Logger.getLogger(MediaConverter.class.getName());
	private static final String CONVERSIONID = "CONVERSIONID";
	private static final String SERVICENAME = "serviceName";
	private static final String ORGID = "orgId";
	private static final String EARTOKEN = "earToken";
	private static final String INPUT_FORMAT = "input_format";
	private static final String INPUT_FILE = "input_file";
	private static final String OUTPUT_DETAILS = "output_details";
	private static final String RETRY = "retry";
	
	private String conversionid;
	private String orgid;
	private String servicename;
	private String eartoken;
	private MediaFormat inputFormat;
	private MediaFileMeta inputFile;
	private Hashtable<MediaFormat,MediaFileMeta> outputDetails;
	/**
	 * Stays null unless setCallbackData is called, and no method here serializes it.
	 */
	private Hashtable callbackdata=null;
	private boolean isRetry=false;

	/**
	 * Arguments are stored as given, so the output table is shared with the caller rather than
	 * copied.
	 */
	public MediaConverter(String conversionid, String orgid, String servicename, String eartoken,MediaFormat inputFormat,MediaFileMeta inputFile,Hashtable<MediaFormat,MediaFileMeta> outputDetails) {
		this.conversionid=conversionid;
		this.orgid=orgid;
		this.servicename=servicename;
		this.eartoken=eartoken;
		this.inputFormat=inputFormat;
		this.inputFile=inputFile;
		this.outputDetails=outputDetails;
	}

	private void setConversionId(String conversionid) {
		this.conversionid=conversionid;
	}

	private void setServiceName(String servicename) {
		this.servicename=servicename;
	}

	private void setOrgId(String orgid) {
		this.orgid=orgid;
	}

	private void setEarToken(String eartoken) {
		this.eartoken=eartoken;
	}
	
	private void setInputFormat(MediaFormat inputFormat) {
		this.inputFormat=inputFormat;
	}

	private void setInputFile(MediaFileMeta inputFile) {
		this.inputFile=inputFile;
	}
	
	private void setOutputDetails(Hashtable<MediaFormat,MediaFileMeta> outputDetails) {
		this.outputDetails=outputDetails;
	}

	public void setCallbackData(Hashtable callbackdata) {
		this.callbackdata=callbackdata;
	}

	public void setRetry(boolean isretry) {
		this.isRetry=isretry;
	}

	public String getConversionId() {
		return this.conversionid;
	}

	public String getServiceName() {
		return this.servicename;
	}
	
	public String getOrgId() {
		return this.orgid;
	}
	public String getEarToken() {
		return this.eartoken;
	}
	public MediaFormat getInputFormat() {
		return this.inputFormat;
	}
	public MediaFileMeta getInputFile() {
		return this.inputFile;
	}

	public Hashtable<MediaFormat,MediaFileMeta> getOutputDetails() {
		return this.outputDetails;
	}
	
	public Hashtable getCallbackData() {
		return this.callbackdata;
	}

	public boolean isRetry() {
		return this.isRetry;
	}
	
	@Override
	public String toString() {
		return HttpDataWraper.getString(toHashtable());
	}
	
	/**
	 * Hashtable rejects null values, so the three optional strings are guarded. A null conversion
	 * id, input format, input file or output table throws NullPointerException here.
	 */
	public Hashtable toHashtable() {

		Hashtable data = new Hashtable();
		data.put(CONVERSIONID, this.conversionid);

		if(this.servicename!=null) {
			data.put(SERVICENAME, this.servicename);
		}

		if(this.orgid!=null) {
			data.put(ORGID, this.orgid);
		}

		if(this.eartoken!=null) {
			data.put(EARTOKEN,this.eartoken);
		}
		
		// Autoboxed to Boolean, so the retry flag goes into the table as an object rather than as
		// text.
		data.put(RETRY, this.isRetry);
		
		data.put(INPUT_FORMAT,inputFormat);
		data.put(INPUT_FILE,inputFile);
		data.put(OUTPUT_DETAILS,outputDetails);
		return data;
	}

	public boolean isMandatoryParamMissing() {
		// Returns true when any of the seven constructor fields is null, and logs the conversion
		// id, which may itself be null. Callback data and the retry flag are not checked.
		if(this.conversionid==null || this.orgid==null || this.servicename==null || this.eartoken==null || inputFormat==null || inputFile==null || outputDetails==null) {
		LOGGER.info("[Mandatory Param Missing for Mediaconverter Object!!]"+this.conversionid);
			return true;
		}
		return false;
	}
}
