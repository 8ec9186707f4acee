// Stands in for the SDK's bean of a plain answer of the platform's server (result 0 = done, else error).
package com.valmelor.realsdk.http.bean;

public class BeanCode {
    public int result;
    public String error;
}
