package com.newstand.model;

/**
 * The signed-in user as the app's database holds it. An empty user id means no one is signed in.
 */
public class UserDetails {
    private final String userID;
    private final String usrEmail;
    private final String storeID;

    public UserDetails(String userID, String usrEmail, String storeID) {
        this.userID = userID;
        this.usrEmail = usrEmail;
        this.storeID = storeID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public String getStoreID() {
        return storeID;
    }
}
