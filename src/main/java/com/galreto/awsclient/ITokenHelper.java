/*
 * Contract for refreshing a token, reading it and registering update observers.
 */
package com.galreto.awsclient;

public interface ITokenHelper {

    void updateToken();

    void addTokenUpdateObserver(ITokenUpdateObserver updateObserver);

    String getToken();
}
