package com.torlato.dvmmobile;

/**
 * App-wide values shared by the activities and plugins.
 */
public class BasicInfo {
    // Language code chosen on the page; "5" is Korean.
    public static String Language = "";
    // Version of the installed database; "0" while none is installed.
    public static String Local_DB_Version = "0";
    // Page data of the launch, handed on once by Echo's pageChange.
    public static String type;
    public static String category_idx;
    public static String idx;
    // Base addresses of the version API (DBUpdate) and of the download server (DBUpdateActivity).
    public static String Api_Server = "https://api.example";
    public static String Download_Server = "http://dvmtest.example";
}
