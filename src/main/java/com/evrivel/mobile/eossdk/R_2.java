/*
 * Re-exposes selected resource IDs from the generated R class as mutable static ints, in nested
 * holder classes named after resource types.
 */
package com.evrivel.mobile.eossdk;

public final class R_2 {
    public static final class color {
        public static int eos_customTabToolbarColor = R.color.eos_customTabToolbarColor;
    }
    public static final class drawable {
        public static int close_24px = R.drawable.close_24px;
    }
    public static final class string {
        public static int eos_login_protocol_scheme = R.string.eos_login_protocol_scheme;
    }
    public static final class xml {
        public static int eossdk_backup_rules = R.xml.eossdk_backup_rules;
    }
}
