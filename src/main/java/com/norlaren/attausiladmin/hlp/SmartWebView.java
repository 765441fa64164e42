package com.norlaren.attausiladmin.hlp;

/**
 * Settings of the app's web views.
 */
public class SmartWebView {
    /**
     * Fields are static and not final, so a value set at run time is what every later reader in
     * the app sees.
     */
    public static boolean ASWP_JSCRIPT     = true;     // enable JavaScript
    public static boolean ASWP_MULFILE     = false;    // upload of several files at once
    public static boolean ASWP_LOCATION    = false;    // share the device location with pages
    public static boolean ASWP_RATINGS     = false;    // ask for app ratings
    public static boolean ASWP_PBAR        = true;     // show the progress bar
    public static boolean ASWP_ZOOM        = false;    // zoom control in pages
    public static boolean ASWP_SFORM       = false;    // save form data
    public static boolean ASWP_OFFLINE     = false;    // pages are offline files
    public static boolean ASWP_EXTURL      = true;     // open external links outside the app
}
