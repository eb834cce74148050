/*
 * Reports the result of hiding a chat session on the server, for either a ContactChatActivity or a
 * ChatListFragment, depending on the constructor used. Only a reply that is not a success produces
 * a toast with the server's error message. A successful reply changes nothing on screen, and
 * network failures show nothing on either path.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SessionHideCallback implements Callback<JsonObject> {
    final ContactChatActivity activity;
    private final ChatListFragment fragment;

    SessionHideCallback(ContactChatActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    SessionHideCallback(ChatListFragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
        // The fragment branch returns here, so activity, which is null in this case, is never
        // read.
        if (fragment != null) {
            if (!ChatListFragment.isReadyForUpdate(fragment)) return;
            if (!JsonUtils.isSuccess(resp.body())) {
                ToastUtil.showToast(fragment.requireContext(),
                        JsonUtils.parseErrorMessage(resp.body()));
            }
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!JsonUtils.isSuccess(resp.body())) {
            ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(resp.body()));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (fragment != null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
    }
}
