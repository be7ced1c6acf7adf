/*
 * Adapts a four-argument function to ContainerActivity's activity-result listener, so each
 * received result (request code, result code, intent data and the activity) is passed straight to
 * that function in the same order.
 */
package kr.co.obbelix.udlink.settings.callback;

import android.content.Intent;

import kotlin.jvm.functions.Function4;

import kr.co.obbelix.udlink.activity.container.ContainerActivity;

public final class ResultCallback implements ContainerActivity.ActivityResultListener {
    private final Function4 action;

    public ResultCallback(Function4 action) {
        this.action = action;
    }

    @Override
    public final void onActivityResultReceived(int requestCode, int resultCode, Intent data,
                                               kr.co.obbelix.udlink.activity.container.ContainerActivity controller) {
        this.action.invoke(requestCode, resultCode, data, controller);
    }
}
