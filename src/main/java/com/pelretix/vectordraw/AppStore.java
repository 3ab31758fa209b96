/*
 * Fixes at build time which app store this build targets and answers store checks against that
 * constant; the package name comes from the application context.
 */
package com.pelretix.vectordraw;

public class AppStore {
    public static final Store currentStore = Store.GooglePlayStore;

    public enum Store {
        GooglePlayStore, AmazonAppStore
    }

    public static boolean isStore(Store s){
        return (currentStore == s);
    }

    public static String getAppPackage(){
        return App.getContext().getPackageName();
    }
}
