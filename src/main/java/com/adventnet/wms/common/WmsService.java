/*
 * Defines a catalogue of service identifiers, each a WmsService holding a short product code plus
 * an optional IAM service name and numeric status. The static constants are built when the class
 * loads and carry only a code. Instances built at runtime through the three-argument or Hashtable
 * constructor also carry a name and status. wrap flattens an instance into a Hashtable under the
 * keys prd, iamservicename and status, and the Hashtable constructor reads those same keys back,
 * so the two form a round trip. Fields are set only in constructors and exposed through getters,
 * so an instance does not change after construction.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

/**
 * equals and hashCode are not overridden, so two instances with the same code are unequal unless
 * they are the same object; matching by code means comparing getPrd results, while equals matches
 * only the very same constant object.
 */
public class WmsService {

	/**
	 * Status values that getStatus returns when the status was given to the three-argument or
	 * Hashtable constructor; nothing in this class checks that a stored status is one of these
	 * three.
	 */
	public static final int SERVICE_ACTIVE = 1 ;
	public static final int SERVICE_INACTIVE = 0 ;
	public static final int SERVICE_BLOCK = -1 ;
	
	//SERVICE TYPES IN WMS	
	public final static WmsService CRM = new WmsService("CR");
	public final static WmsService CRM_SALESINBOX = new WmsService("CS");
	public final static WmsService MAIL = new WmsService("VO");
	public final static WmsService BUSSINESS = new WmsService("ZO");
    public final static WmsService PROJECTS = new WmsService("PR");
    public final static WmsService SHEET = new WmsService("ST");
    public final static WmsService CHAT = new WmsService("CT");
    public final static WmsService WRITER = new WmsService("WR");
    public final static WmsService SHOW = new WmsService("SW");
    public final static WmsService PLANNER = new WmsService("PL");
    public final static WmsService NOTEBOOK = new WmsService("NB");
    public final static WmsService DISCUSSIONS = new WmsService("FM");
    public final static WmsService ACCOUNTS = new WmsService("AC");
    public final static WmsService EXPLORER = new WmsService("EX");
    public final static WmsService SHARE = new WmsService("SO");
	public final static WmsService CALENDAR = new WmsService("CL");
    public final static WmsService CONTACTS = new WmsService("CO");
	public final static WmsService CREATOR = new WmsService("CE");
	public final static WmsService PEOPLE = new WmsService("HR");
	public final static WmsService CONNECTS = new WmsService("ZC");
	public final static WmsService STORE = new WmsService("SR");
	public final static WmsService SEARCH = new WmsService("SE");
	public final static WmsService ZOHOFLOW = new WmsService("ZF");
	public final static WmsService VIDEOS = new WmsService("VI");
	public final static WmsService WIKI = new WmsService("WK");
	public final static WmsService SUPPORT = new WmsService("ZS");
	public final static WmsService CAMPAIGN = new WmsService("CA");
	public final static WmsService DIRECTORY = new WmsService("ZD");
	public final static WmsService BLOGS = new WmsService("BL");
	public final static WmsService MOBILE = new WmsService("MB");
	public final static WmsService REMOTE_AGENT = new WmsService("RM");
	public final static WmsService TELE_ADAPTER = new WmsService("ZT");
    public final static WmsService ISSUE_TRACKER = new WmsService("IS");
    public final static WmsService SERVICE_DESK = new WmsService("SD");
    public final static WmsService OPMANAGER = new WmsService("OP");
    public final static WmsService CONTACTS_MANAGER = new WmsService("CM");
    public final static WmsService PULSE = new WmsService("IN");
    public final static WmsService SITE24_7 = new WmsService("SI");
    public final static WmsService REACH = new WmsService("ZR");
    public final static WmsService AC_SERVER = new WmsService("AS");
    public final static WmsService LIVEDESK = new WmsService("LD");
    public final static WmsService JABBER_SERVER = new WmsService("JS");
    public final static WmsService PAYMENTS =new WmsService("ZP");
    public final static WmsService SHOWTIME =new WmsService("ZI");
    public final static WmsService HOME = new WmsService("ZH");
    public final static WmsService RECRUIT = new WmsService("ZA");
    public final static WmsService START = new WmsService("SA");
    public final static WmsService ZOHOMOBILE = new WmsService("ZM");
    public final static WmsService ZOHOFORMS = new WmsService("FO");
    public final static WmsService ZOHOSUBSCRIPTIONS = new WmsService("SB");
    public final static WmsService ZOHOEXPENSE = new WmsService("ZE");
    public final static WmsService ZOHOBOOKS = new WmsService("ZB");
    public final static WmsService CRMPLUS=new WmsService("CP");
    public final static WmsService INVOICE=new WmsService("ZV");
    public final static WmsService CIDE=new WmsService("CI");
    public final static WmsService ZOHOINVENTORY=new WmsService("IV");
    public final static WmsService STARTWITH=new WmsService("WH");
    public final static WmsService MOTIVATOR=new WmsService("MO");
    public final static WmsService MOBILECREATOR=new WmsService("MC");
    public final static WmsService RECEIPTS=new WmsService("RC");
    public final static WmsService QUOTES=new WmsService("ZQ");
    public final static WmsService REPORTS=new WmsService("ES");
    public final static WmsService ZOHOASSIST=new WmsService("AT");
    public final static WmsService CHECKOUT=new WmsService("CH");
    public final static WmsService PAYROLL=new WmsService("PY"); 
    public final static WmsService PLUGIN=new WmsService("PG");
    public final static WmsService TCRM=new WmsService("TC");
    public final static WmsService TSUPPORT=new WmsService("TS");
    public final static WmsService SPRINTS=new WmsService("SP");
    public final static WmsService SURVEY=new WmsService("SV");
    public final static WmsService SIGN=new WmsService("SG");
    public final static WmsService BACKSTAGE = new WmsService("BS");
    public final static WmsService BILLS = new WmsService("BI");
    public final static WmsService IOT = new WmsService("IO");
    public final static WmsService ZOHOONE = new WmsService("ZN");
    public final static WmsService PATCHMANAGER = new WmsService("PM");
    public final static WmsService TEAMDRIVE = new WmsService("TD");
    public final static WmsService BIGIN = new WmsService("ZG");
    public final static WmsService OFFICE = new WmsService("OF");
    public final static WmsService INK = new WmsService("ZK");
    public final static WmsService STREAMLINE = new WmsService("SL");
    public final static WmsService ORCHESTLY = new WmsService("BP");
    public final static WmsService REMOTEACCESS = new WmsService("RA");
    public final static WmsService MICS = new WmsService("MI");
    public final static WmsService ZIAPLATFORM = new WmsService("PZ");
    public final static WmsService WEBINAR = new WmsService("WE");
    public final static WmsService ACTIVEDIR = new WmsService("AD");
    public final static WmsService TEAMINBOX=new WmsService("TI");
    public final static WmsService VAULT=new WmsService("VA");
    public final static WmsService PHONEBRIDGE=new WmsService("PB");
    public final static WmsService ZOHOVOICE=new WmsService("VE");
    public final static WmsService MARKETINGHUB=new WmsService("MH");
    public final static WmsService WORKERLY=new WmsService("ZW");
    public final static WmsService LOGS360CLOUD=new WmsService("LC");
    public final static WmsService ZOHOCATALYST=new WmsService("CY");
    public final static WmsService ZOHOTABLES=new WmsService("ZL");
	public final static WmsService ZOHOSITES=new WmsService("SZ");
	public final static WmsService CONTRACTS=new WmsService("CZ");
	public final static WmsService OFFICEAPI=new WmsService("OA");
	public final static WmsService ZOHOLEARN=new WmsService("LZ");
	public static final WmsService ZOHOBETALENS=new WmsService("NS"); 
	public final static WmsService SHORTENURL=new WmsService("SU");
	public final static WmsService SLATE = new WmsService("TZ");
	public final static WmsService WORKPLACE = new WmsService("WP");
	public final static WmsService GC= new WmsService("GC");
	public final static WmsService ZIAPIPELINES = new WmsService("PI");
	public final static WmsService WEBANALYTICS= new WmsService("WA");
	public final static WmsService REMOTELY= new WmsService("RE");
	public final static WmsService ZOHOREPOSITORY= new WmsService("RY");
	public final static WmsService ZOHOFSM= new WmsService("FS");
	public final static WmsService ZOHOIM= new WmsService("IM");
	public final static WmsService MURPHY = new WmsService("MU");
	public final static WmsService PEOPLEPLUS = new WmsService("PE");
	public final static WmsService SCREENPLAY = new WmsService("SC");
	public final static WmsService INSIGHTS = new WmsService("IG");
	public final static WmsService ZOHOCOMMANDCENTER = new WmsService("CC");
	public final static WmsService ZOHOPUBLISH = new WmsService("PU");
	public final static WmsService ZOHOSIGNALS=new WmsService("SA");
	public final static WmsService SCANNER=new WmsService("SN");
	public final static WmsService ALARMCENTRAL=new WmsService("AL");
	public final static WmsService ZOHOCREATORPLUS=new WmsService("PC");
	public final static WmsService REMOTEACCESSPLUSCLOUD=new WmsService("RP");
	public final static WmsService WEBSTATS= new WmsService("WS");
	public final static WmsService CIRRUS = new WmsService("CU");
	public final static WmsService TRANSMAIL=new WmsService("TM");
	public final static WmsService ZOHOACCOUNTANT=new WmsService("AN");
	public final static WmsService ZOHODOMAINS=new WmsService("DO");
	public final static WmsService ROUTEIQ=new WmsService("RQ");
	public final static WmsService ZOHOKALVI=new WmsService("KV");
	public final static WmsService SOLUTION=new WmsService("KD");
	public final static WmsService SOLOPRENEUR=new WmsService("RS");
	public final static WmsService FEEDBACKCENTER=new WmsService("FC");
	public final static WmsService NEXUS = new WmsService("NX");
	public final static WmsService ROUTEIQLIVETRACKER = new WmsService("LT");
    public final static WmsService DELTA=new WmsService("DT");
	public final static WmsService ZOHOWEBINAR=new WmsService("WE");
	public final static WmsService ZAKYA=new WmsService("ZJ");
	public final static WmsService ZOHOCAMPFIRE=new WmsService("FI");
	public final static WmsService ZOHOZEST=new WmsService("DM");
	public final static WmsService CHEMSTUDIO=new WmsService("CJ");
	public final static WmsService PROPOSAL=new WmsService("PS");
	public final static WmsService PDFEDITOR = new WmsService("PL");

	/**
	 * Holds 0 when the one-argument constructor is used; otherwise holds whatever int was passed,
	 * unchecked.
	 */
	private int status;
	/**
	 * The short product code; toString returns it and wrap stores it under the key prd.
	 */
	private String prd;
	/**
	 * Null for every instance built by the one-argument constructor, including all the constants
	 * above.
	 */
	private String iamServiceName; 
	
	/**
	 * Sets only the code and leaves status at 0 and the IAM name null; the code is not checked for
	 * length or null.
	 */
	public WmsService(String prd)
	{
		this.prd=prd;
	}
	
	/**
	 * Stores the values as given, so a status outside the three constants above is accepted as is.
	 */
	public WmsService(String prd,String iamserviceName,int status)
	{
		this.prd=prd;
		this.status=status;
		this.iamServiceName=iamserviceName;
	}
	
	/**
	 * Reads the keys that wrap writes, so new WmsService(s.wrap()) yields an instance with the
	 * same three field values as s. The status entry must be present and an Integer: a missing
	 * entry throws NullPointerException when it is unboxed, and another type throws
	 * ClassCastException. The prd and iamservicename entries must be Strings or absent; absent
	 * ones leave the field null.
	 */
	public WmsService(Hashtable<String,Object> serviceDetails) 
	{
		this.prd		= (String)(serviceDetails.get("prd"));
		this.iamServiceName   = (String)(serviceDetails.get("iamservicename"));
		this.status		= (Integer)(serviceDetails.get("status"));
	}
	
	public String getPrd()
	{
		return prd;
	}
	
	/**
	 * Returns null for instances made from a code alone.
	 */
	public String getIAMServiceName()
	{
		return iamServiceName;
	}
	
	/**
	 * Returns 0, the same as SERVICE_INACTIVE, for instances made from a code alone, so a zero
	 * here cannot tell an inactive service from one whose status was never set.
	 */
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * Returns the bare code, so logging or concatenating CRM gives CR; it returns null if the
	 * instance was built with a null code.
	 */
	public String toString()
	{
		return prd;
	}
	
	/**
	 * Builds a new table on each call, so changing it does not affect this instance. status is
	 * autoboxed to an Integer, which matches the cast in the Hashtable constructor. Hashtable
	 * rejects null values with NullPointerException, so prd and iamServiceName must both be
	 * non-null here. Every constant above has a null IAM name and cannot be wrapped.
	 */
	public Hashtable<String,Object> wrap()
    {
        Hashtable<String,Object> serviceDetails = new Hashtable<String, Object>() ;
        serviceDetails.put("prd", this.prd);
		serviceDetails.put("iamservicename",this.iamServiceName);
		serviceDetails.put("status", this.status);
        return serviceDetails;
    }
}
