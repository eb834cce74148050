package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * On success it reloads the list of the tab that shows; otherwise it shows the server's error
 * message.
 */
class RemarkSaveCallback implements Callback<JsonObject> {
    private final ChatListFragment fragment;

    RemarkSaveCallback(ChatListFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Skips UI work once the fragment is detached.
        if (!ChatListFragment.isReadyForUpdate(fragment)) return;
        JsonObject body = response.body();
        if (JsonUtils.isSuccess(body)) {
            ToastUtil.showToast(fragment.requireContext(), "备注已保存");
            // Reloads the tab that shows (the friends), so its adapter stays in place.
            fragment.refresh();
        } else {
            ToastUtil.showToast(fragment.requireContext(), JsonUtils.parseErrorMessage(body));
        }
    }

    @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!ChatListFragment.isReadyForUpdate(fragment)) return;
        ToastUtil.showToast(fragment.requireContext(), "网络错误：" + t.getMessage());
    }
}
