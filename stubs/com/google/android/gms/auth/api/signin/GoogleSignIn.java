/*
 * Stand-in for Google Sign-In (play-services-auth, com.google.android.gms.auth.api.signin), written
 * for this project. Only the members the app calls. The account picker is the device's part: the
 * Intent from GoogleSignInClient.getSignInIntent() (action "com.google.android.gms.auth.GOOGLE_SIGN_IN")
 * is answered with a result Intent whose String extras carry the chosen account:
 *   "id"          account id (required; without it the Intent holds no account)
 *   "email"       e-mail address
 *   "givenName", "familyName", "photoUrl"   optional
 * The signed-in account is kept for the process until GoogleSignInClient.signOut().
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED: the picker closed without an account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String photoUrl = data.getStringExtra("photoUrl");
        account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("givenName"), data.getStringExtra("familyName"),
                photoUrl == null ? null : Uri.parse(photoUrl));
        return Tasks.forResult(account);
    }
}
