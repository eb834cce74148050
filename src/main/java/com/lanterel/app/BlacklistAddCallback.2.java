package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * On success it toasts and reloads the friend list; a failure reply shows the server's error
 * message.
 */
class BlacklistAddCallback implements Callback<JsonObject> {
    private final ChatListFragment fragment;

    BlacklistAddCallback(ChatListFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Skips UI work once the fragment is detached.
        if (!ChatListFragment.isReadyForUpdate(fragment)) return;
        if (JsonUtils.isSuccess(response.body())) {
            ToastUtil.showToast(fragment.requireContext(), "已加入黑名单");
            ChatListFragment.refreshFriends(fragment);
        } else {
            ToastUtil.showToast(fragment.requireContext(),
                    JsonUtils.parseErrorMessage(response.body()));
        }
    }

    @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        ToastUtil.showToast(fragment.requireContext(), "操作失败：" + t.getMessage());
    }
}
