package com.britevel.appupgrade;

import java.util.List;

/**
 * Gson model of the update server's LatestOTAByProduct answer:
 * {"product":{"name"}, "firmware":{"name"},
 *  "softwares":[{"packageName","name","version","packageSize","checksum","uri"}]}.
 * Field names must match the JSON keys.
 */
public class OtaGsonPrimitives {

    /**
     * Gson leaves any object or list field null when its key is missing from the answer, and
     * packageSize stays 0, so callers check each getter before use.
     */
    private ProductObj product;
    private FirmwareObj firmware;
    private List<SoftwareObj> softwares;

    public ProductObj getProduct() {
        return product;
    }

    public FirmwareObj getFirmware() {
        return firmware;
    }

    public List<SoftwareObj> getSoftwares() {
        return softwares;
    }

    public static class ProductObj {
        private String name;

        public String getName() {
            return name;
        }
    }

    public static class FirmwareObj {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * One downloadable package: version compared by Utilities.isNeedUpgrade, checksum is the
     * APK's MD5 (hex), uri the download address.
     */
    public static class SoftwareObj {
        private String packageName;
        private String name;
        private String version;
        /**
         * A long, so sizes past the int limit of about 2 GiB still parse.
         */
        private long packageSize;
        private String checksum;
        private String uri;

        public String getPackageName() {
            return packageName;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public long getPackageSize() {
            return packageSize;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getUri() {
            return uri;
        }
    }
}
