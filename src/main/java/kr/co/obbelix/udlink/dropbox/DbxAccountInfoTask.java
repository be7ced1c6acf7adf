package kr.co.obbelix.udlink.dropbox;

import android.os.AsyncTask;

import e.b.a.j;

public class DbxAccountInfoTask extends AsyncTask<Void, Void, e.b.a.g0.t.c_2> {

    private final e.b.a.g0.a client;
    private final AccountCallback callback;
    /**
     * Set in the background step and read afterwards in onPostExecute.
     */
    private Exception error;

    public interface AccountCallback {
        void onSuccess(e.b.a.g0.t.c_2 result);
        void onError(Exception e);
    }

    public DbxAccountInfoTask(e.b.a.g0.a client, AccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected e.b.a.g0.t.c_2 doInBackground(Void... params) {
        try {
            return client.e().a();
        } catch (j e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(e.b.a.g0.t.c_2 account) {
        super.onPostExecute(account);

        // Without a callback, the stored user id is left untouched.
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
                // A failed lookup clears the stored user id, so isLinked reports false.
                DbxAuth.saveUserId(null);
            } else {
                // The id is stored before onSuccess, so the callback already sees the account as
                // linked.
                DbxAuth.saveUserId(account.a());
                callback.onSuccess(account);
            }
        }
    }
}
