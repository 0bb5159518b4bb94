/*
 * Callback that receives a token and a flag saying whether it changed.
 */
package com.galreto.awsclient;

public interface ITokenUpdateObserver {

    void onTokenUpdate(String token, boolean changed);
}
