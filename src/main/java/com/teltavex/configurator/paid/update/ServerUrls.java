/*
 * Holds the server addresses that other classes read as public static strings; none are final, so
 * any code can replace them at run time.
 */
package com.teltavex.configurator.paid.update;

/**
 * @ Usage 指定用于存放服务端的所有地址信息的变量
 */


public class ServerUrls {

    public static String apiBuildUrl = "https://config-api.example/kodiconfigAPI/build.php";

    /**
     * CouponFragment posts both its generate and apply requests here, telling them apart by the
     * "tag" parameter.
     */
    public static String apiBaseUrl = "https://config-api.example/kodiconfigAPI/";

    public static String buildName = "";

    public static String sourcesXmlUrl = "https://www.dropbox.com/s/4lf67ntc13u3e2r/sources.xml?dl=1";
    public static String advancedSettingsUrl = "https://www.dropbox.com/s/1m53jfgka02tdtk/advancedsettings.xml?dl=1";


    public static String advancedSettingsBackupUrl = "https://www.dropbox.com/s/osl2nhkfddfflgb/advancedsettings.xml?dl=1";


    public static String advancedSettingsAltUrl = "https://www.dropbox.com/s/il73doyxo2lge2r/advancedsettings.xml?dl=1";

}
