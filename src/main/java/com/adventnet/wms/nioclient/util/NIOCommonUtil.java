package com.adventnet.wms.nioclient.util;

import java.io.File;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Class with some common functionalities used by NIO classes.
 *
 */
public class NIOCommonUtil {
    
    private static Logger logger = Logger.getLogger(NIOCommonUtil.class.getName());

    /**
     * Adds a string to the delimiter separated list specified.
     *
     * @param str           String to be added to the list.
     * @param delimStr      Delimiter string.
     *
     * @return String       Delimiter separated list of strings with the string added to it
     */
    public static String addList( String str, String delimStr ) {
        // A blank list leaves just the new item. A blank item returns the list unchanged and
        // unsorted.
        if ( isEmpty( delimStr ) ) {
            return str;
        }
        if ( isEmpty( str ) ) {
            return delimStr;
        }
        // Here delimStr is the comma list and str is the item added. Duplicates collapse, and the
        // result follows Hashtable key order, not input order.
        Hashtable ht = getHash(delimStr);
        ht.put(str+"","");
        return getString(ht);
    }
    
    /**
     * Removes a string from the delimeter separated list
     *
     * @param str           List containing the strings.
     * @param delimStr      Delimiter string.
     *
     * @return String       Delimiter separated list of strings with the string removed from it
     */
    public static String removeList( String str, String delimStr ) {
        if (str==null) {
            return str;
        }
        // Here str is the list and delimStr is the item removed. Only an exact, untrimmed token
        // match is removed.
        Hashtable ht = getHash(str);
        ht.remove(delimStr+"");
        return getString(ht);
    }

    /**
     * Enumerates the elements in a delimiter separated string.
     *
     * @param delimStr  String containing the lements separated by delimieters
     *
     * @return Enumeration  object with the list of strings in delimStr.
     */
    public static Enumeration enumerate( String delimStr ) {
        if (delimStr == null) {
            return null;
        }
        // Keys come back without duplicates and in Hashtable order, not input order.
        return getHash(delimStr).keys();
    }

    /**
     * Return a Key Value Hash.
     * Here the keys and value are same. So while parsing, the
     * value elements are dummies.
     *
     * @param delimStr  the delimiter separated list of elements.
     *
     * @return the Key-Value hash.
     */
    public static Hashtable getHash (String delimStr) {
        if (delimStr == null) {
            return null;
        }

        Hashtable ht = new Hashtable();
        // The separator is always a comma. Empty tokens are skipped, so ",,a" gives one key.
        // Tokens are not trimmed, so " a" and "a" stay distinct.
        StringTokenizer st = new StringTokenizer(delimStr, ",");
        while ( st.hasMoreTokens()) {
            ht.put((st.nextToken())+"","");
        }  
        return ht;
    }

    /**
     * get a arraylist of the elements in the delimteiter separated
     * list.
     * The delimiter in this case is ','.
     * @param list the delimiter separated list of elements.
     *
     * @return the arraylist of the separated list.
     */
    public static ArrayList getList (String list) {
        return getList(list, ",");
    }

    /**
     * get a arraylist of the elements in the delimteiter separated
     * list.
     *
     * @param list the delimiter separated list of elements.
     *
     * @return the arraylist of the separated list.
     */
    public static ArrayList getList (String list, String separator) {
        ArrayList sList = new ArrayList();
        if (list == null) {
            return sList;
        }
        // Replace any \r\n
        list = list.replace('\r',' ');
        list = list.replace('\n',' ');
        // Each character of separator is a delimiter on its own, so ";," splits on either one. A
        // whitespace-only token is kept as "": "a, ,b" gives [a, , b].
        StringTokenizer st = new StringTokenizer(list, separator);
        while ( st.hasMoreTokens()) {
            sList.add(st.nextToken().trim());
        }
        return sList;
    }

    /**
     * Returns the delimethis separated string.
     *
     * @param ht  the hashtable.
     *
     * @return delimiter separated list.
     */
    public static String getString( Hashtable ht) {
        // ht must not be null, and every key must be a String or the cast fails.
        if (ht.size() == 0) {
            return "";
        }
        StringBuffer st = new StringBuffer();
        Enumeration e = ht.keys();
        if ( e.hasMoreElements() ) {
            st.append((String)e.nextElement());
        }
        while ( e.hasMoreElements() ) {
            st.append(",");
            st.append((String)e.nextElement());
        }
        return st.toString();
    }

    /**
     * Returns the delimethis separated string.
     *
     * @param hm  the HashMap.
     *
     * @return delimiter separated list.
     */
    public static String getString(HashMap hm){
        // hm must not be null, and keys must be Strings.
        if(hm.size() == 0){
            return "";
        }
        StringBuffer st = new StringBuffer();
        Iterator it = hm.keySet().iterator();
        if(it.hasNext()){
            st.append((String)it.next());
        }
        while(it.hasNext()){
            st.append(",");
            st.append((String)it.next());
        }
        return st.toString();
    }
    
    /**
    * Returns a comma-separated string.
    *
    * @param al ArrayList
    *
    * @return string in  comma separated string list.
    */
    public static String getString(ArrayList al){
        // Elements go through string concatenation, so non-String and null elements are written
        // too, a null as "null".
        if(al == null || al.size() == 0){
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Iterator it = al.iterator();
        if(it.hasNext()) {
            sb.append(it.next() + "");
        }
        while(it.hasNext()){
            sb.append(",");
            sb.append(it.next() + "");
        }
        return sb.toString();
    }
    
    /**
    * Returns a delimiter-separated string.
    *
    * @param set Set<String>
    *
    *@return string in  delimiter separated string list.
    */
    public static String getString(Set set){
        // set must not be null. Elements are converted through concatenation.
        if(set.size() == 0){
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Iterator it = set.iterator();
        if(it.hasNext()) {
            sb.append(it.next() + "");
        }
        while(it.hasNext()){
            sb.append(",");
            sb.append(it.next() + "");
        }
        return sb.toString();
    }

    /**
     * Returns the date in the desired timezone. If the toTimezone param passed is null
     * value, then the default timezone of the server will be used.
     * @param dateLng long value of date.
     * @param toTimezone The desired timezone's id
     *
     * @return Date in the desired timezone.
     */
    public static Date convertTimeZone(long dateLng, String toTimezone){
        return convertTimeZone(dateLng, null, toTimezone);
    }
    
    /**
     * Returns the date in the desired timezone. If toTimezone/fromTimezone param passed is null
     * value, then the default timezone of the server will be used.
     * @param dateLng long value of date
     * @param fromTimezone The source timezone's id
     * @param toTimezone The desired timezone's id
     *
     * @return Date in the desired timezone.
     */
    public static Date convertTimeZone(long dateLng, String fromTimezone, String toTimezone){
        // Reads the wall-clock fields of dateLng in the default zone, treats them as a wall-clock
        // time in fromTimezone, then stores that instant's wall-clock time in toTimezone back into
        // a default-zone calendar. For example, with a UTC default, 10:00 from null to "GMT+05:30"
        // returns a Date that reads 15:30 in UTC.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(dateLng);
        TimeZone fromTZObj = null;
        if (fromTimezone == null) {
            fromTZObj = TimeZone.getDefault();
        }
        else {
            fromTZObj = TimeZone.getTimeZone(fromTimezone);
        }
        GregorianCalendar fromCal = new GregorianCalendar(fromTZObj, Locale.getDefault());
        // set() leaves MILLISECOND alone, so only whole seconds are copied into the source zone.
        // An unknown zone ID is taken as GMT by TimeZone.getTimeZone.
        fromCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        TimeZone toTZObj = null;
        if (toTimezone == null) {
            toTZObj = TimeZone.getDefault();
        }
        else {
            toTZObj = TimeZone.getTimeZone(toTimezone);
        }
        GregorianCalendar toCal = new GregorianCalendar(toTZObj, Locale.getDefault());
        toCal.setTimeInMillis(fromCal.getTimeInMillis());
        // the wall-clock time in the desired timezone, as the source time was read in the default one
        cal.set(toCal.get(Calendar.YEAR), toCal.get(Calendar.MONTH), toCal.get(Calendar.DATE), toCal.get(Calendar.HOUR_OF_DAY), toCal.get(Calendar.MINUTE), toCal.get(Calendar.SECOND));
        return cal.getTime();
    }
    
    public static long getCurrentTimeMillis(){
        return System.currentTimeMillis();
    }

    /**
     * Returns the timezonemillis in the current system timezone..
     * @param dateLng long value of date.
     * @param timezone The  source timezone's id
     *
     * @return long with orginal time and timezone.
     */
    public static long getTimeZoneMillis(long dateLng, String timezone){
        // Gives the instant at which the default-zone wall-clock time of dateLng occurs in the
        // given zone. For example, with a UTC default, 10:00 and "GMT+05:30" give the millis of
        // 04:30 UTC.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(dateLng);
        TimeZone fromTZObj = null;
        if (timezone == null) {
            fromTZObj = TimeZone.getDefault();
        }
        else {
            fromTZObj = TimeZone.getTimeZone(timezone);
        }
        GregorianCalendar fromCal = new GregorianCalendar(fromTZObj, Locale.getDefault());
        fromCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        return fromCal.getTimeInMillis();
    }



    /** Checks if the String is empty or null.
     *
     * @param value the string value to be checked.
     *
     * @return  <code>true</code> if the string is empty
     *          <code>false</code> otherwise.
     */

    public static boolean isEmpty (String value) {
        try {
            // Whitespace-only counts as empty. A null value lands in the catch and also counts as
            // empty.
            return ( value.trim().length() == 0 ) ? true : false ;
        }
        catch (NullPointerException npe) {
            return  true;
        }

    }

    /**
     * Removes redundancies from a delimiter seperated string.
     *
     * @param delimStr delimiter seperated list of Strings
     * @return a delimiter seperated list of strings that does not have any redundancies.
     */
    public static String trim(String delimStr) {
        // Drops duplicate and empty tokens but does not keep the input order. For example, "b,a,b"
        // gives a and b in Hashtable order.
        return getString(getHash(delimStr));
    }


    /**
    * Joins strings in arraylist into a token seperated string.
    *
    * @param token the token by which strings in the list need to joined.
    * @param strarr the list of strings.
    *
    * @return a token separated string of the elements in the list.
    */
    public static String join(String token, ArrayList strarr) {
        StringBuffer sb = new StringBuffer();
        if(strarr.isEmpty()){ 
            return sb.toString();
        }
        // Appends every element but the last with the token after it. For example, ["a","b","c"]
        // with "-" gives "a-b-c". strarr must not be null.
        for (int x=0; x < strarr.size()-1; x++){

            sb.append(strarr.get(x)+"");
        sb.append(token);
        }
        sb.append(strarr.get(strarr.size()-1));
        return sb.toString();
    }

    /**
     * get a arraylist of the elements in the delimteiter separated
     * list.
     * The delimiter in this case is ','.
     * @param list the delimiter separated list of elements.
     *
     * @return the arraylist of the separated list.
     */
    public static ArrayList split (String list) {
        return split(list, ",");
    }

    /**
     * get a arraylist of the elements in the delimteiter separated
     * list.
     *
     * @param list the delimiter separated list of elements.
     *
     * @return the arraylist of the separated list.
     */
    public static ArrayList split (String list, String separator) {
        ArrayList sList = new ArrayList();
        if (list == null) {
            return sList;
        }
        // Replace any \r\n
        list = list.replace('\r',' ');
        list = list.replace('\n',' ');
        StringTokenizer st = new StringTokenizer(list, separator);
        while ( st.hasMoreTokens()) {
            sList.add(st.nextToken().trim());
        }
        return sList;
    }

    /**
     * Returns value in bytes to appropriate format. ( TB, GB, MB, KB, Bytes )
     * 
     * @param sizeInBytes
     *            size in bytes
     * 
     * @return the size with its unit
     */
    public static String getMemSize( long sizeInBytes )
    {
        String size = null;
        // Thresholds are 2^40, 2^30, 2^20 and 2^10, compared strictly, so exactly 1024 prints
        // "1024 Bytes". Multiplying by 100 before the integer division keeps two truncated
        // decimals: 1536 gives 153600 / 1024 = 150, then 1.5 KB.
        if (sizeInBytes > (0x10000000000L))
        {
            size = (float) ((sizeInBytes * 100) / (0x10000000000L)) / 100 + " TB";
        }
        else if (sizeInBytes > (0x40000000))
        {
            size = (float) ((sizeInBytes * 100) / (0x40000000)) / 100 + " GB";
        }
        else if (sizeInBytes > (0x100000))
        {
            size = (float) ((sizeInBytes * 100) / (0x100000)) / 100 + " MB";
        }
        else if (sizeInBytes > (0x400))
        {
            size = (float) ((sizeInBytes * 100) / (0x400)) / 100 + " KB";
        }
        else
        {
            size = sizeInBytes + " Bytes";
        }
        return size;
    }
    
   /**
    * Checks the existence of the file.
    * 
    * @param path
    *           file with path
    * 
    * @return returns true, if the given path is a file which exist. Returns false, otherwise.
    */
    public static boolean isFileExist( String path )
    {
        try
        {
            File file = new File( path );
            // Directories and missing paths give false. A null path throws in the File constructor
            // and is caught as false.
            return file.isFile();
        }
        catch( Exception ex )
        {
            return false;
        }
    }
   
    /**
     * Escape HTML Characters like '<', '>','"' etc.
     * @param msg The String which contains HTML Characters.
     * @return Escaped HTML String.
     */
    public static String escapeHTML( String msg){    
        // Null or blank input is returned as is.
        if(msg == null || msg.trim().equals("")){
            return msg;
        }
        // Extra capacity leaves room for entity expansion without early regrowth.
        StringBuilder html = new StringBuilder(msg.length() + 50);
        for (char c : msg.toCharArray())
        {
            switch (c)
            {
                case '>':
                    html.append("&gt;");
                    break;                    
                case '<':
                    html.append("&lt;");
                    break;                   
                // Every '&' is escaped in a single pass, so existing entities get escaped again:
                // "&lt;" becomes "&amp;lt;".
                case '&':
                    html.append("&amp;");
                    break;
                case '"':
                    html.append("&quot;");
                    break;
                case '\'':
                    html.append("&#39;"); 
                    break;
                default:                 
                    html.append(c);    
            }
        }
        return html.toString();
    }

    public static String escape( String str ) {
        StringBuffer result = new StringBuffer();
        // Produces backslash escapes for use inside a quoted literal. An empty string yields ""
        // because current() is DONE at once.
        StringCharacterIterator iterator = new StringCharacterIterator(str);
        char character = iterator.current();
        while (character != CharacterIterator.DONE){
            if (character == '\n'){
                result.append("\\n");
            }
            else if (character == '\r'){
                result.append("\\r");
            }
            else if (character == '\\'){
                result.append("\\\\");
            }
            else if (character == '"'){
                result.append("\\\"");
            }
            else if (character == '\''){
                result.append("\\'");
            }
            else {
                //the char is not a special one
                //add it to the result as is
                result.append( character);
            }
            character = iterator.next();
        }
        return result.toString();
    }

    //This method is used to replace the 'from' String as 'to' String in the StringBuffer 
    public static void stringBufferReplaceAll(StringBuffer aStringBuffer, String aFromStr, String aToStr) {
        int i = aStringBuffer.indexOf(aFromStr);
        while (i != -1) {
            aStringBuffer.replace(i, i + aFromStr.length(), aToStr);
            // Searching resumes after the inserted text, so a replacement that contains aFromStr
            // is not matched again. For example, "a" to "aa" in "a" gives "aa".
            i += aToStr.length();
            i = aStringBuffer.indexOf(aFromStr, i);
        }
    }
}
