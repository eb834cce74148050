package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only a failure reply shows a toast. The Prefs hide stays either way, and network failures are
 * silent.
 */
class SessionHideCallback implements Callback<JsonObject> {
    private final ChatListFragment fragment;

    SessionHideCallback(ChatListFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (!ChatListFragment.isReadyForUpdate(fragment)) return;
        if (!JsonUtils.isSuccess(response.body())) {
            ToastUtil.showToast(fragment.requireContext(),
                    JsonUtils.parseErrorMessage(response.body()));
        }
    }

    @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
}
