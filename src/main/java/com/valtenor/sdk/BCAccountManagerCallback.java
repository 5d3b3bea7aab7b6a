package com.valtenor.sdk;

/**
 * Results of the account manager: the verified app, the logged-in person, log-off and errors.
 */
public interface BCAccountManagerCallback {
    void onDidVerifyApp(BCApp app);

    void onDidLogInPerson(BCPerson person);

    void onDidLogOff();

    void onDidFailWithError(BCError error);
}
