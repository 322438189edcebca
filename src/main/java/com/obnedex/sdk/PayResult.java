/*
 * Carries the order number and amount that paySuccess sends to callbacks.
 */
package com.obnedex.sdk;

public class PayResult {
    public String order_no = "";
    public Number money = 1;
}
