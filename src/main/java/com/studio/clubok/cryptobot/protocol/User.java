/*
 * Holds account details: the five public fields map by name to the schema's User message, while
 * the @JsonIgnore name, photo URI and bitmap fields are never encoded.
 */
package com.studio.clubok.cryptobot.protocol;

import android.graphics.Bitmap;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class User {
    public String userId;
    public String mail;
    public String did;
    public String country;
    public String fireBaseToken;
    @JsonIgnore
    private String givenName, familyName;
    @JsonIgnore
    private Uri photoUrl;
    @JsonIgnore
    private Bitmap photoBitmap;

    /**
     * Lets Jackson create instances when decoding.
     */
    public User() {
    }

    /**
     * Copies id, email, names and photo URI from a Google Sign-In account; photoBitmap stays null.
     */
    @JsonIgnore
    public User(GoogleSignInAccount gsa, String did, String country, String firebaseToken) {
        this.userId = gsa.getId();
        this.mail = gsa.getEmail();
        this.did = did;
        this.country = country;
        this.fireBaseToken = firebaseToken;
        this.givenName = gsa.getGivenName();
        this.familyName = gsa.getFamilyName();
        this.photoUrl = gsa.getPhotoUrl();
    }
}
