/*
 * Maps data-center names to their region, serving mode and domain suffixes, and finds the
 * read-write or read-only data center for a region. When WMSDC loads, each DC constant is placed
 * once into one of two static per-region maps, which Region.getRWDC/getRODC, getPrimaryDCId and
 * getDRDCId read. Name lookups in getDC instead scan the DC constants in declaration order. The
 * maps are never rebuilt, so a later setServingMode call changes what getServingMode reports but
 * not which map holds that DC.
 */
package com.adventnet.wms.common.dc;

import com.adventnet.wms.common.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class WMSDC {

    /*
     * To add new DC, just add in the below enumArray and the name will automatically flow.
     * */
    public enum Region {
        /**
         * ARATTAI is the one constant whose name differs from its region name, so getRegionName
         * returns "AR" for it.
         */
        US("US"), EU("EU"), IN("IN"), AU("AU"), CN("CN"), JP("JP"), CA("CA"), UK("UK"), LOCAL("LOCAL"), CSEZ("CSEZ"), CHARM("CHARM"), ARATTAI("AR"),
        UBI("UBI"), SA("SA"), NICLABS("NICLABS"), NIC("NIC"), ADMINLABS("ADMINLABS"), AWSCRM("AWSCRM"), NCC("NCC"), UAE("UAE"), INZCORP("INZCORP"),
        NRC("NRC"), SG("SG"), INEC("INEC");

        private final String region;

        Region(String region) {
            this.region = region;
        }

        public String getRegionName() {
            return this.region;
        }

        /**
         * Every region here has at least one non-"ro" constant, so this is non-null. For
         * Region.LOCAL it is CT1, not LOCAL, because CT1 is declared later and its put replaces
         * LOCAL's.
         */
        public DC getRWDC() {
            return DC.getRWDC(this);
        }

        /**
         * Returns null for CSEZ, ADMINLABS and AWSCRM, which have no "ro" constant. Region.US
         * gives US3.
         */
        public DC getRODC() {
            return DC.getRODC(this);
        }
    }

    public enum DC {
        /**
         * Declaration order matters: getDC returns the first constant whose dcid matches, and init
         * keeps the last constant for each region and mode.
         */
        US4(Region.US, "us4", "rw", "@gate-us.example", ".suite-us.example"),
        US3(Region.US, "us3", "ro", "@gate-us.example", ".suite-us.example"),
        EU1(Region.EU, "eu1", "rw", "@gate-eu.example", ".suite-eu.example"),
        EU2(Region.EU, "eu2", "ro", "@gate-eu.example", ".suite-eu.example"),
        CN2(Region.CN, "cn2", "rw", "@gate-cn.example", ".suite-cn.example"),
        CN3(Region.CN, "cn3", "ro", "@gate-cn.example", ".suite-cn.example"),
        IN2(Region.IN, "in2", "rw", "@gate-in.example", ".suite-in.example"),
        IN1(Region.IN, "in1", "ro", "@gate-in.example", ".suite-in.example"),
        AU1(Region.AU, "au1", "rw", "@gate-au.example", ".suite-au.example"),
        AU2(Region.AU, "au2", "ro", "@gate-au.example", ".suite-au.example"),
        JP1(Region.JP, "jp1", "rw", "@gate-jp.example", ".suite-jp.example"),
        JP2(Region.JP, "jp2", "ro", "@gate-jp.example", ".suite-jp.example"),
        CA1(Region.CA, "ca1", "rw", "@gate-ca.example", ".suite-ca.example"),
        CA2(Region.CA, "ca2", "ro", "@gate-ca.example", ".suite-ca.example"),
        UK1(Region.UK, "uk1", "rw", "@gate-uk.example", ".suite-uk.example"),
        UK2(Region.UK, "uk2", "ro", "@gate-uk.example", ".suite-uk.example"),
        CSEZ(Region.CSEZ, "csez", "rw", "@gate-qa.example", ".suite-qa.example"),
        LOCAL(Region.LOCAL, "local", "rw", "@gate-internal.example", ".suite-local.example"),
        /**
         * CT1 shares the dcid "local" with LOCAL. getDC reaches it only through its explicit "ct1"
         * check, and it becomes the rw entry for Region.LOCAL.
         */
        CT1(Region.LOCAL, "local", "rw", "@gate-internal.example", ".suite-local.example"),
        CT2(Region.LOCAL, "ct2", "ro", "@gate-internal.example", ".suite-local.example"),
        ADMINLABS(Region.ADMINLABS, "adminlabs", "rw", "@gate-internal.example", ".suite-local.example"),
        CHARMUS4(Region.CHARM, "charmus4", "rw", "@gate-internal.example", ".health-suite.example"),
        CHARMUS3(Region.CHARM, "charmus3", "ro", "@gate-internal.example", ".health-suite.example"),
        AR1(Region.ARATTAI, "ar1", "rw", "@gate-chat.example", ".chat-suite.example"),
        AR2(Region.ARATTAI, "ar2", "ro", "@gate-chat.example", ".chat-suite.example"),
        UBI1(Region.UBI, "ubi1", "rw", "@gate-client.example", ".client-one.example"),
        UBI2(Region.UBI, "ubi2", "ro", "@gate-client.example", ".client-one.example"),
        SA1(Region.SA, "sa1", "rw", "@gate-sa.example", ".suite-sa.example"),
        SA2(Region.SA, "sa2", "ro", "@gate-sa.example", ".suite-sa.example"),
        NICLABS1(Region.NICLABS, "niclabs1", "rw", "@gate-govtrial.example", ".suite-govtrial.example"),
        NICLABS2(Region.NICLABS, "niclabs2", "ro", "@gate-govtrial.example", ".suite-govtrial.example"),
        IN2NIC(Region.NIC, "in2nic", "rw", "@gate-state.example", ".state-suite.example"),
        IN1NIC(Region.NIC, "in1nic", "ro", "@gate-state.example", ".state-suite.example"),
        AWSCRM(Region.AWSCRM, "awscrm", "rw", "@cloudtrial.example", ".cloudtrial.example"),
        NCC1(Region.NCC, "ncc1", "rw", "@gate-state2.example", ".state2-suite.example"),
        NCC2(Region.NCC, "ncc2", "ro", "@gate-state2.example", ".state2-suite.example"),
        UAE1(Region.UAE, "uae1", "rw", "@gate-ae.example", ".suite-ae.example"),
        UAE2(Region.UAE, "uae2", "ro", "@gate-ae.example", ".suite-ae.example"),
        IN1ZCORP(Region.INZCORP, "in1zcorp", "rw", "@gate-enterprise.example", ".suite-enterprise.example"),
        IN2ZCORP(Region.INZCORP, "in2zcorp", "ro", "@gate-enterprise.example", ".suite-enterprise.example"),
        NRC1(Region.NRC, "nrc1", "rw", "@gate-state.example", ".state-suite.example"),
        NRC2(Region.NRC, "nrc2", "ro", "@gate-state.example", ".state-suite.example"),
        SG1(Region.SG, "sg1", "rw", "@gate-sg.example", ".suite-sg.example"),
        SG2(Region.SG, "sg2", "ro", "@gate-sg.example", ".suite-sg.example"),
        INEC1(Region.INEC, "inec1", "rw", "@gate-head.example", ".suite-head.example"),
        INEC2(Region.INEC, "inec2", "ro", "@gate-head.example", ".suite-head.example");

        private final String dcid;
        private final Region region;
        /**
         * Unlike the other fields this one is mutable, but the RW/RO maps keep the placement made
         * from the declared value.
         */
        private String servingMode;
        private final String accountsDomainName;
        private final String topLevelDomainName;

        DC(Region region, String dcid, String servingMode, String accountsDomainName, String topLevelDomainName) {
            this.dcid = dcid;
            this.region = region;
            this.servingMode = servingMode;
            this.accountsDomainName = accountsDomainName;
            this.topLevelDomainName = topLevelDomainName;
        }

        public String getDCId() {
            return this.dcid;
        }

        public Region getRegion() {
            return this.region;
        }

        public String getServingMode() {
            return this.servingMode;
        }

        public void setServingMode(String servingMode) {
            this.servingMode = servingMode;
        }

        public String getAccountsDomainName() {
            return this.accountsDomainName;
        }

        public String getTopLevelDomainName() {
            return this.topLevelDomainName;
        }

        /**
         * Resolves the name through WMSDC.getDC, so letter case is ignored and "ct1" is accepted.
         * Unknown or empty names give null, while "EU2" gives ".suite-eu.example".
         */
        public static String getTopLevelDomainName(String dcid) {
            DC dc = WMSDC.getDC(dcid);
            if (dc != null) {
                return dc.getTopLevelDomainName();
            }
            return null;
        }

        public static String getAccountsDomainName(String dcid) {
            DC dc = WMSDC.getDC(dcid);
            if (dc != null) {
                return dc.getAccountsDomainName();
            }
            return null;
        }

        /**
         * Any mode other than exactly "ro", including null, goes to the rw map. A later constant
         * with the same region and mode overwrites an earlier one in the HashMap.
         */
        public static void init() {
            for (DC dc : DC.values()) {
                if ("ro".equals(dc.getServingMode())) {
                    RO_DC.put(dc.getRegion(), dc);
                } else {
                    RW_DC.put(dc.getRegion(), dc);
                }
            }
        }

        public static DC getRWDC(Region region) {
            return RW_DC.get(region);
        }

        public static DC getRODC(Region region) {
            return RO_DC.get(region);
        }

    }

    // stores only DCs which are specified to be RW_DC in DC enum
    private static final Map<Region, DC> RW_DC = new HashMap<>();
    /**
     * Both maps must be declared before the static block below, because static initializers run in
     * text order and DC.init would otherwise find them null.
     */
    private static final Map<Region, DC> RO_DC = new HashMap<>();

    static {
        // fills the RW/RO maps when the class is loaded
        DC.init();
    }

    public static DC getDC(String dcName) {
        if(CommonUtil.isEmpty(dcName)) {
            return null;
        }
        // This check is needed because CT1's dcid is "local". The scan below would return LOCAL
        // for "local" and nothing for "ct1".
        if (dcName.equalsIgnoreCase("ct1")) {
            return DC.CT1;
        }
        // values() follows declaration order and the match ignores case, so "US3" gives US3 and
        // "local" gives LOCAL.
        for (DC dc : DC.values()) {
            if (dcName.equalsIgnoreCase(dc.getDCId())) {
                return dc;
            }
        }
        return null;
    }

    /**
     * Region.US gives "us4", and Region.LOCAL gives "local" through CT1.
     */
    public static String getPrimaryDCId(Region region) {
        return region.getRWDC().getDCId();
    }

    /**
     * The region must have an "ro" constant. For CSEZ, ADMINLABS or AWSCRM getRODC returns null,
     * and calling getDCId on it throws NullPointerException. Region.IN gives "in1".
     */
    public static String getDRDCId(Region region) {
        return region.getRODC().getDCId();
    }

    /**
     * Returns true for any name getDC resolves, including "ct1" and any letter case such as "Sg1".
     */
    public static boolean isAllowedDC(String dc) {
        return getDC(dc) != null;
    }

}
