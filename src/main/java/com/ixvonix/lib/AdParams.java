/*
 * Bundles the inputs of one ad load into an immutable object that callers pass through AdManager
 * to the loaders.
 */
package com.ixvonix.lib;

/**
 * What an ad load asks for.
 */
public class AdParams {

    /**
     * One ad request: the oid keys the per-oid settings in AdConfig; the network ids are used when
     * AdConfig has none for the oid.
     */
    public static class AdRequestSetting {
        private final String oid;
        private final String adMobUnitId;
        private final String facebookPlacementId;
        private final String appToken;
        private final String zoneId;
        /**
         * The number of ads a list load asks for; AdManager.getAdByGpKeyword passes its own
         * adCount here.
         */
        private final int adCount;

        /**
         * Any id may be null. getAdByGpKeyword passes null for all four network ids and sets only
         * the oid and the count.
         */
        public AdRequestSetting(String oid, String adMobUnitId, String facebookPlacementId, String appToken,
                          String zoneId, int adCount) {
            this.oid = oid;
            this.adMobUnitId = adMobUnitId;
            this.facebookPlacementId = facebookPlacementId;
            this.appToken = appToken;
            this.zoneId = zoneId;
            this.adCount = adCount;
        }

        public String getOid() {
            return oid;
        }

        public String getAdMobUnitId() {
            return adMobUnitId;
        }

        public String getFacebookPlacementId() {
            return facebookPlacementId;
        }

        public String getAppToken() {
            return appToken;
        }

        public String getZoneId() {
            return zoneId;
        }

        public int getAdCount() {
            return adCount;
        }
    }
}
