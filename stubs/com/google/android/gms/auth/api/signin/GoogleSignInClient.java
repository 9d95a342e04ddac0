/*
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth), written for this project.
 * See GoogleSignIn for the sign-in Intent and its result.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** Answered by the device's account picker with the extras listed in GoogleSignIn. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** Forgets the signed-in account. */
    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Tasks.forResult(null);
    }
}
