/*
 * Fetches the current Dropbox account off the main thread and passes it to a callback. On success
 * the account id is saved as the user id; on failure the saved id is cleared.
 */
package kr.co.obbelix.udlink.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;

public class DbxAccountInfoTask extends AsyncTask<Void, Void, com.dropbox.core.v2.users.FullAccount> {

    private final com.dropbox.core.v2.DbxClientV2 client;
    private final AccountCallback callback;
    /**
     * Set by doInBackground on the background thread and read in onPostExecute on the main thread.
     */
    private Exception error;

    public interface AccountCallback {
        void onSuccess(com.dropbox.core.v2.users.FullAccount result);
        void onError(Exception e);
    }

    public DbxAccountInfoTask(com.dropbox.core.v2.DbxClientV2 client, AccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected com.dropbox.core.v2.users.FullAccount doInBackground(Void... params) {
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(com.dropbox.core.v2.users.FullAccount account) {
        super.onPostExecute(account);

        // With no callback, nothing is saved or cleared either.
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
                // Clearing the id makes DbxAuth.isLinked return false.
                DbxAuth.saveUserId(null);
            } else {
                DbxAuth.saveUserId(account.getAccountId());
                callback.onSuccess(account);
            }
        }
    }
}
