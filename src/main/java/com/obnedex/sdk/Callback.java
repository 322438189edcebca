/*
 * Interface through which ObneDexMain hands login, payment and check-time results to the host app.
 */
package com.obnedex.sdk;

public interface Callback {
    void success(LoginResult result);
    void success(PayResult msg);
    void failed();
}
