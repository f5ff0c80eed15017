/*
 * Names request codes whose constants each override the abstract getCode to return a fixed
 * integer: 0 for OK, 105 to 120 for picking, capture and scanning, 201, 301 and 302, and 310.
 */
package com.veldatia.tsridiopen.data;

public enum RequestCode {
    OK {
        @Override
        public int getCode() {
            return 0;
        }
    },
    PickPhoto {
        @Override
        public int getCode() {
            return 105;
        }
    },
    PickVideo {
        @Override
        public int getCode() {
            return 110;
        }
    },
    PickFile {
        @Override
        public int getCode() {
            return 111;
        }
    },
    PickH5File {
        @Override
        public int getCode() {
            return 112;
        }
    },
    takeVideo {
        @Override
        public int getCode() {
            return 113;
        }
    },
    PickHwos {
        @Override
        public int getCode() {
            return 114;
        }
    },
    PickAlioss {
        @Override
        public int getCode() {
            return 115;
        }
    },
    PickDocumentFile {
        @Override
        public int getCode() {
            return 116;
        }
    },
    Scan_qrcode {
        @Override
        public int getCode() {
            return 120;
        }
    },
    google_login {
        @Override
        public int getCode() {
            return 201;
        }
    },
    permissions {
        @Override
        public int getCode() {
            return 301;
        }
    },
    installApkPermission {
        @Override
        public int getCode(){
            return 302;
        }
    },
    googlePay {
        @Override
        public int getCode(){
            return 310;
        }
    };



    /**
     * The codes do not depend on ordinal(), so reordering constants keeps each number; nothing
     * checks that values are unique, so a new constant needs an unused code.
     */
    public abstract int getCode();
}
