/*
 * Three static boolean flags, all starting false, readable and settable by code in this package.
 */
package com.valmelor.center.ui;

class GlobalVar {
    public static boolean restart = false;
    public static boolean finish = false;
    public static boolean password = false;
}
