/*
 * Holds the five login strings that runGame copies from the web page.
 */
package com.obnedex.sdk;

public class LoginResult {
    public String uid = "";
    public String token = "";
    public String time = "";
    public String code = "";
    public String sign = "";
}
