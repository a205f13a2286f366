/*
 * Declares the application-level contract, extending PBContext, for login state, user id and
 * lifecycle calls.
 */
package com.talbeza.android.sh_naruto;

interface IPBApplication extends PBContext {

    void init();

    boolean isLoggedIn();

    void setUserId(String userId);

    void refresh();

    String getUserId();

    void logout();

    void onResume();
}
