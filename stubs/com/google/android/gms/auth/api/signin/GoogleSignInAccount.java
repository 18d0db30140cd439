/*
 * Stand-in for Google sign-in's account (play-services-auth): the account that the sign-in
 * service answers with. See GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email, displayName, givenName;

    GoogleSignInAccount(String email, String displayName, String givenName) {
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }
}
