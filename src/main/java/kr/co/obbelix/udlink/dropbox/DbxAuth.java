/*
 * Keeps the Dropbox link state in private shared preferences: the account id under DROPBOX_USERID
 * and the serialized credential under DROPBOX_CREDENTIAL. startLogin begins a PKCE OAuth flow and
 * sets authInProgress. restoreSession then picks up the resulting credential or parses the stored
 * one, and saveCredentialAndFetch builds the user client, the thumbnail loader and an account
 * lookup, in that order. isLinked and getUserId depend on the id that the account lookup saves,
 * not on the credential. signOut clears both keys and revokes the token in the background.
 */
package kr.co.obbelix.udlink.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.android.Auth;

import com.dropbox.core.DbxException;

import java.util.Arrays;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.util.ObjectCallback;
import kr.co.obbelix.udlink.util.Utils;

/**
 * Handle the session for the Dropbox account.
 */
public class DbxAuth {

    /**
     * Set by startLogin and cleared by restoreSession; authRequested is not changed here.
     */
    public static boolean authInProgress = false;
    public static boolean authRequested = false;

    public static SharedPreferences getPreferences() {
        return HLDS.getAppContext().getSharedPreferences("UDLink_dropbox", Context.MODE_PRIVATE);
    }

    public static boolean isLinked() {
        // Linked means an account id is saved; a stored credential alone does not count.
        String value = getPreferences().getString("DROPBOX_USERID", null);
        return (value != null);
    }

    public static String getUserId() {
        return getPreferences().getString("DROPBOX_USERID", null);
    }

    public static void saveUserId(String userId) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("DROPBOX_USERID", userId);
        edit.apply();
    }

    private static void saveCredentialAndFetch(com.dropbox.core.oauth.DbxCredential credential, boolean reset, DbxAccountInfoTask.AccountCallback callback) {
        // Order matters: DbxUserClient.getClient throws until initClient has run, and both later
        // steps use it.
        DbxUserClient.initClient(credential, reset);
        DbxPicassoHolder.init(HLDS.getAppContext(), DbxUserClient.getClient());
        new DbxAccountInfoTask(DbxUserClient.getClient(), callback).execute();
    }

    public static void startLogin() {

        String appKey = Utils.getDropboxAppKey();
        // Permissions the user is asked to grant at login.
        String[] scopes = {
                "account_info.read",
                "files.content.write",
                "files.content.read",
                "sharing.write",
                "sharing.read",
                "file_requests.write",
                "file_requests.read",
                "files.metadata.write",
                "files.metadata.read",
        };


        Auth.startOAuth2PKCE(HLDS.getAppContext(), appKey, DbxClientProvider.getClient(), Arrays.asList(scopes));

        authInProgress = true;
    }

    public static void signOut() {
        SharedPreferences prefs = getPreferences();
        // Putting null removes the key, so isLinked turns false at once.
        prefs.edit().putString("DROPBOX_USERID", null).apply();

        prefs.edit().putString("DROPBOX_CREDENTIAL", null).apply();

        // The revoke request runs on its own thread, and the preferences are already cleared
        // before it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    DbxUserClient.getClient().auth().tokenRevoke();

                } catch (DbxException e) {
                    HLDS.onError(e);
                }
            }
        }).start();
    }

    public static void restoreSession(DbxAccountInfoTask.AccountCallback callback) {
        authInProgress = false;
        SharedPreferences prefs = getPreferences();
        String credData = prefs.getString("DROPBOX_CREDENTIAL", null);

        // Without stored credential data, take the credential of a finished login, if any
        if (credData == null) {
            com.dropbox.core.oauth.DbxCredential credential = Auth.getDbxCredential();
            if (credential != null) {
                prefs.edit().putString("DROPBOX_CREDENTIAL", credential.toString()).apply();
                // reset true replaces any existing client with one built for the new credential.
                saveCredentialAndFetch(credential, true, callback);
            }
        } else {
            try {
                com.dropbox.core.oauth.DbxCredential credential = com.dropbox.core.oauth.DbxCredential.Reader.readFully(credData);
                // reset false keeps a client that was already built.
                saveCredentialAndFetch(credential, false, callback);
            } catch (com.dropbox.core.json.JsonReadException e) {
                // A parse failure is rethrown unchecked and reaches the caller.
                throw new IllegalStateException("Credential data corrupted: " + e.getMessage());
            }
        }
    }

    public static void requestFreeSpace(ObjectCallback callback) {
        fetchQuota(callback);
    }

    // Reports the remaining space of the linked account
    public static void fetchQuota(ObjectCallback callback) {
        // The quota request blocks the calling thread.
        long quota = 0;

        try {

            com.dropbox.core.v2.users.SpaceUsage spaceUsage = DbxUserClient.getClient().users().getSpaceUsage();
            com.dropbox.core.v2.users.SpaceAllocation allocation = spaceUsage.getAllocation();
            if (allocation.isTeam()) {
                quota = allocation.getTeamValue().getAllocated();
            } else {
                quota = allocation.getIndividualValue().getAllocated();
            }
            // Example: 2000 allocated and 500 used reports 1500; any error reports 0.
            quota = quota - spaceUsage.getUsed();
        } catch (Exception e) {
            HLDS.onError(e);
            quota = 0;
        }

        callback.onResult(quota);
    }

}
