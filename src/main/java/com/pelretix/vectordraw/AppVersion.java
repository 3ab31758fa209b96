/*
 * Parses a version string once into major and minor numbers and exposes them both through a lazily
 * created instance and as static constants filled in the static initializer.
 */
package com.pelretix.vectordraw;

public class AppVersion {
    public final int major;
    public final int minor;

    public static final  int MAJOR_VERSION;
    public static final int MINOR_VERSION;

    private static AppVersion instance;

    private AppVersion(){
        String version = "1.35";

        // Any text from an opening parenthesis on is cut off before parsing; the part inside is
        // extracted but not used.
        int pos = version.indexOf("(");
        String codeStr;
        if (pos>0){
            codeStr = version.substring(pos+1).replace(")","");
            version = version.substring(0,pos).trim();
        }

        // Splits on the first dot: "1.35" gives major 1 and minor 35, so the minor part is a whole
        // integer, not a decimal fraction.
        int pos2 = version.indexOf(".");
        String str1 = version.substring(0,pos2);
        final String str2 = version.substring(pos2+1);

        major = Integer.parseInt(str1);
        minor = Integer.parseInt(str2);
    }
    public static AppVersion getInstance(){
        if (instance==null) instance = new AppVersion();
        return instance;
    }
    static{
        MAJOR_VERSION = getInstance().major;
        MINOR_VERSION = getInstance().minor;
    }
}
