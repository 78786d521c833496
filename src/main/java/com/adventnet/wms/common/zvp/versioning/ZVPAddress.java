/*
 * Holds the network endpoints of one address set in a single table keyed by ZVPAddressConstants,
 * each value a DomainEntry with an IP string and a connection flag. The typed setters replace the
 * entry for their key, and the getters read it back. wrap packs the object two ways for transport:
 * as a Base64 string of its Java serialization, and as nested string tables. The two getInstance
 * methods rebuild an object from either form, preferring the nested tables when they are present.
 */
package com.adventnet.wms.common.zvp.versioning;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.NRSConstants.ZVPAddressConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZVPAddress implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(ZVPAddress.class.getName());
    /**
     * Filter pattern for deserialization: semicolon-separated class names are allowed, and the
     * trailing "!*" rejects every class not listed before it.
     */
    private static final String ZVP_ADDRESS_CLASSES = ZVPAddress.class.getName() + ";" + DomainEntry.class.getName() + ";"
            + ZVPAddressConstants.class.getName() + ";java.lang.Enum;java.util.Hashtable;java.util.Map$Entry;!*";
	
	/**
	 * Static aliases for the eight keys the typed accessors use, so each accessor names its key
	 * once.
	 */
	private static final ZVPAddressConstants MEDIA_HIGHER_PORT = ZVPAddressConstants.MEDIA_HIGHER_PORT;
    private static final ZVPAddressConstants MEDIA_DEFAULT_PORT = ZVPAddressConstants.MEDIA_DEFAULT_PORT;    
    private static final ZVPAddressConstants TURN_HIGHER_PORT = ZVPAddressConstants.TURN_HIGHER_PORT;
    private static final ZVPAddressConstants TURN_DEFAULT_PORT = ZVPAddressConstants.TURN_DEFAULT_PORT;
    private static final ZVPAddressConstants MEX_HIGHER_PORT = ZVPAddressConstants.MEX_HIGHER_PORT;
    private static final ZVPAddressConstants MEX_DEFAULT_PORT = ZVPAddressConstants.MEX_DEFAULT_PORT;
    private static final ZVPAddressConstants ROUTER_HIGHER_PORT = ZVPAddressConstants.ROUTER_HIGHER_PORT;
    private static final ZVPAddressConstants ROUTER_DEFAULT_PORT = ZVPAddressConstants.ROUTER_DEFAULT_PORT;

    /**
     * Inner, non-static class, so every entry keeps a reference to its enclosing ZVPAddress, and
     * serializing an entry also writes that object. The private constructor means only ZVPAddress
     * creates entries.
     */
    public class DomainEntry implements Serializable {

        private String ipAddress;
        private boolean connectionStatus;
        private ZVPAddressConstants domainType;

        private DomainEntry(String ipAddress, boolean connectionStatus, ZVPAddressConstants domainType) {
            this.ipAddress = ipAddress;
            this.connectionStatus = connectionStatus;
            this.domainType = domainType;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public boolean getConnectionStatus() {
            return connectionStatus;
        }

        public ZVPAddressConstants getDomainType() {
            return domainType;
        }

        @Override
        public String toString() {
            return "[ipAddress='" + ipAddress + "', connectionStatus=" + connectionStatus + "]";
        }
    }

    /**
     * Holds at most one entry per constant, because each setter puts under its own fixed key and
     * so replaces any earlier entry.
     */
    private Hashtable<ZVPAddressConstants, DomainEntry> zvpAddressMap = new Hashtable<ZVPAddressConstants, DomainEntry>();

    /**
     * Returns null when this slot was never set; the other seven getters behave the same way.
     */
    public DomainEntry getMediaHigherPortDomain() {
        return zvpAddressMap.get(MEDIA_HIGHER_PORT);
    }

    /**
     * Builds a new entry rather than changing the old one. A null ipAddress is stored as given,
     * but getZVPAddressData and wrap later skip such entries.
     */
    public void setMediaHigherPortDomain(String ipAddress, boolean connection) {
        DomainEntry mediaHigherPortDomain = new DomainEntry(ipAddress, connection, MEDIA_HIGHER_PORT);
        zvpAddressMap.put(MEDIA_HIGHER_PORT, mediaHigherPortDomain);
    }

    public DomainEntry getMediaDefaultPortDomain() {
        return zvpAddressMap.get(MEDIA_DEFAULT_PORT);
    }

    public void setMediaDefaultPortDomain(String ipAddress, boolean connection) {
        DomainEntry mediaDefaultPortDomain = new DomainEntry(ipAddress, connection, MEDIA_DEFAULT_PORT);
        zvpAddressMap.put(MEDIA_DEFAULT_PORT, mediaDefaultPortDomain);
    }

    public DomainEntry getTurnHigherPortDomain() {
        return zvpAddressMap.get(TURN_HIGHER_PORT);
    }

    public void setTurnHigherPortDomain(String ipAddress, boolean connection) {
        DomainEntry turnHigherPortDomain = new DomainEntry(ipAddress, connection, TURN_HIGHER_PORT);
        zvpAddressMap.put(TURN_HIGHER_PORT, turnHigherPortDomain);
    }

    public DomainEntry getTurnDefaultPortDomain() {
        return zvpAddressMap.get(TURN_DEFAULT_PORT);
    }

    public void setTurnDefaultPortDomain(String ipAddress, boolean connection) {
        DomainEntry turnDefaultPortDomain = new DomainEntry(ipAddress, connection, TURN_DEFAULT_PORT);
        zvpAddressMap.put(TURN_DEFAULT_PORT, turnDefaultPortDomain);
    }
    
    public DomainEntry getMexHigherPortDomain() {
        return zvpAddressMap.get(MEX_HIGHER_PORT);
    }

    public void setMexHigherPortDomain(String ipAddress, boolean connection) {
        DomainEntry mexHigherPortDomain = new DomainEntry(ipAddress, connection, MEX_HIGHER_PORT);
        zvpAddressMap.put(MEX_HIGHER_PORT, mexHigherPortDomain);
    }

    public DomainEntry getMexDefaultPortDomain() {
        return zvpAddressMap.get(MEX_DEFAULT_PORT);
    }

    public void setMexDefaultPortDomain(String ipAddress, boolean connection) {
        DomainEntry mexDefaultPortDomain = new DomainEntry(ipAddress, connection, MEX_DEFAULT_PORT);
        zvpAddressMap.put(MEX_DEFAULT_PORT, mexDefaultPortDomain);
    }
    
    public DomainEntry getRouterHigherPortDomain() {
        return zvpAddressMap.get(ROUTER_HIGHER_PORT);
    }

    public void setRouterHigherPortDomain(String ipAddress, boolean connection) {
        DomainEntry routerHigherPortDomain = new DomainEntry(ipAddress, connection, ROUTER_HIGHER_PORT);
        zvpAddressMap.put(ROUTER_HIGHER_PORT, routerHigherPortDomain);
    }

    public DomainEntry getRouterDefaultPortDomain() {
        return zvpAddressMap.get(ROUTER_DEFAULT_PORT);
    }

    public void setRouterDefaultPortDomain(String ipAddress, boolean connection) {
        DomainEntry routerDefaultPortDomain = new DomainEntry(ipAddress, connection, ROUTER_DEFAULT_PORT);
        zvpAddressMap.put(ROUTER_DEFAULT_PORT, routerDefaultPortDomain);
    }
    
    /**
     * Returns the live map, not a copy, so changes made through it change this object and what
     * later serialization writes.
     */
    public Hashtable getZVPAddressTable() {
        return zvpAddressMap;
    }
    
    public Hashtable<String, String> getZVPAddressData() {
    	Hashtable<String, String> zvpAddressTable = new Hashtable<String, String>();
    	Set<ZVPAddressConstants> zvpAddressTableKeys = zvpAddressMap.keySet();
    	for (ZVPAddressConstants type : zvpAddressTableKeys) {
    		DomainEntry currentEntry = zvpAddressMap.get(type);
            // Hashtable rejects null values, so an entry with no IP is left out here instead of
            // making put throw a NullPointerException.
            if(currentEntry.getIpAddress() != null) {
            	zvpAddressTable.put(String.valueOf(type), currentEntry.getIpAddress());
            }
    	}
        return zvpAddressTable;
    }

    public String getHashString() {
    	String zvpAddressHashString = null;
        try(ByteArrayOutputStream zvpAddressOpStream = new ByteArrayOutputStream();
            ObjectOutputStream zvpAddressObjOpStream = new ObjectOutputStream(zvpAddressOpStream);)
        {
            // Writes the whole object graph, which is this object, the map and every DomainEntry,
            // whatever their IP values.
            zvpAddressObjOpStream.writeObject(this);
            // ObjectOutputStream buffers its output, so flushing first makes sure toByteArray sees
            // every written byte.
            zvpAddressObjOpStream.flush();
            byte[] zvpAddressValues = zvpAddressOpStream.toByteArray();
            zvpAddressHashString = Base64.getEncoder().encodeToString(zvpAddressValues);
        } catch (Exception e) {
        	// On any failure the method logs the error and returns null instead of throwing, so
        	// callers must check the result.
        	LOGGER.log(Level.SEVERE, "Exception in get Hash String",e);
        }
        return zvpAddressHashString;
    }

    public static ZVPAddress getInstance(String zvpAddressHashString) throws IOException {
    	ZVPAddress zvpAddress = null; 
    	ByteArrayInputStream zvpAddressInputStream = null;
    	ObjectInputStream zvpAddressObjInpStream = null;
    	try {
    		byte[] zvpAddressBytes = Base64.getDecoder().decode(zvpAddressHashString);
    		zvpAddressInputStream = new ByteArrayInputStream(zvpAddressBytes);
    		zvpAddressObjInpStream = new ObjectInputStream(zvpAddressInputStream);
    		// only the classes of an address may be read back
    		zvpAddressObjInpStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ZVP_ADDRESS_CLASSES));
            // The filter is installed before readObject, so a stream naming any unlisted class
            // fails inside the try block and the method returns null. A null input string also
            // ends up here, because Base64 decode throws a NullPointerException on null.
            zvpAddress = (ZVPAddress) zvpAddressObjInpStream.readObject();
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception in Get ZVPAddress Instance",e);
            // The finally block still runs after this return, so both streams are closed even on
            // failure.
            return zvpAddress;
        } finally {
        	if( zvpAddressInputStream != null) {
        		zvpAddressInputStream.close();
        	}
        	if( zvpAddressObjInpStream != null) {
        		zvpAddressObjInpStream.close();
        	}
        }
        return zvpAddress;
    }
    
    public static ZVPAddress getInstance(Hashtable data) throws IOException {
		if(data.containsKey("ZVPAddressData"))
		{
			// The nested form maps each constant's string to a table with "ipaddress" and "status"
			// strings, which is the shape wrap builds.
			Hashtable zvpaddressData = ((Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(data.get("ZVPAddressData"))));
			ZVPAddress zvpAddress = new ZVPAddress();
			for (Object addressConstant_obj : zvpaddressData.keySet()) {
				String addressConstant = (String) addressConstant_obj;
				Hashtable domainHash = (Hashtable) zvpaddressData.get(addressConstant);
				// Status is parsed with Boolean.valueOf, so only "true" in any letter case gives
				// true; a missing or malformed value gives false. An unknown key string makes
				// setZVPAddressData throw an IllegalArgumentException, which propagates out of
				// this method.
				zvpAddress.setZVPAddressData(addressConstant, (String)domainHash.get("ipaddress"), Boolean.valueOf((String)domainHash.get("status")));
			}
			return zvpAddress;
		}
		// Used when no nested form is present. If "ZVPAddress" is also absent, the null passed on
		// makes the string overload log an error and return null.
		String zvpAddressHash = (String) data.get("ZVPAddress");
		return getInstance(zvpAddressHash);
    }

    public Hashtable wrap() {
        // An empty address set wraps to null, not to an empty table, so callers must handle null.
        if (zvpAddressMap.isEmpty()) {
            return null;
        }
        Hashtable zvpAddressData = new Hashtable();
        // The Base64 form is written before the nested form. Entries without an IP are still
        // inside this serialized copy, even though the nested table below leaves them out.
        zvpAddressData.put("ZVPAddress", this.getHashString());
        Hashtable<String, Hashtable<String, String>> zvpAddressTable = new Hashtable<String, Hashtable<String, String>>();
        Set<ZVPAddressConstants> zvpAddressTableKeys = zvpAddressMap.keySet();
        for (ZVPAddressConstants type : zvpAddressTableKeys) {
            DomainEntry currentEntry = zvpAddressMap.get(type);
            if (currentEntry.getIpAddress() != null) {
                Hashtable<String, String> domainHash = new Hashtable<String, String>();
                domainHash.put("ipaddress", currentEntry.getIpAddress());
                // Example: after setTurnDefaultPortDomain("host-a", true), this yields the key
                // String.valueOf(TURN_DEFAULT_PORT) mapped to {"ipaddress"="host-a",
                // "status"="true"}, which getInstance(Hashtable) turns back into the same entry.
                domainHash.put("status", String.valueOf(currentEntry.getConnectionStatus()));
                zvpAddressTable.put(String.valueOf(type), domainHash);
            }
        }
        zvpAddressData.put("ZVPAddressData", zvpAddressTable);
        return zvpAddressData;
    }

    public void setZVPAddressData(String type, String ipAddress, boolean status) {
    	// valueOf needs the exact constant name: an unknown name throws IllegalArgumentException,
    	// and null throws NullPointerException.
    	ZVPAddressConstants domainType = ZVPAddressConstants.valueOf(type);
    	switch(domainType) {
    	
		case MEDIA_HIGHER_PORT:
			this.setMediaHigherPortDomain(ipAddress, status);
			break;
		case MEDIA_DEFAULT_PORT:
			this.setMediaDefaultPortDomain(ipAddress, status);
			break;
		case TURN_HIGHER_PORT:
			this.setTurnHigherPortDomain(ipAddress, status);
			break;
		case TURN_DEFAULT_PORT:
			this.setTurnDefaultPortDomain(ipAddress, status);
			break;
		case MEX_HIGHER_PORT:
			this.setMexHigherPortDomain(ipAddress, status);
			break;
		case MEX_DEFAULT_PORT:
			this.setMexDefaultPortDomain(ipAddress, status);
			break;
		case ROUTER_HIGHER_PORT:
			this.setRouterHigherPortDomain(ipAddress,status);
			break;
		case ROUTER_DEFAULT_PORT:
			this.setRouterDefaultPortDomain(ipAddress, status);
			break;
		// Any constant other than the eight handled above is ignored, leaving the map unchanged.
		default:
			break;
    	}
    }

    @Override
    public String toString() {
        return "[ZVPAddress][zvpAddressMap=" + zvpAddressMap + "]";
    }
}
