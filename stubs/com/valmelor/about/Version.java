// Stands in for the "about" plug-in's version constant (read by reflection).
package com.valmelor.about;

public class Version {

    public static String VERSION = "1.0.0";
}
