/*
 * Handles the server reply to a friend-delete request for either a ContactChatActivity or a
 * ChatListFragment. The constructor used decides which one is set; the other stays null. Success
 * shows a confirmation toast and reloads that screen's friend list. An error body or a network
 * failure shows a toast with the server message or exception text. Each path first checks that its
 * screen is still alive, so a reply that arrives after the screen closes is dropped.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FriendDeleteCallback implements Callback<JsonObject> {
    final ContactChatActivity activity;
    private final ChatListFragment fragment;

    FriendDeleteCallback(ContactChatActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    FriendDeleteCallback(ChatListFragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
        // The fragment branch must come first, since activity is null whenever fragment is set.
        if (fragment != null) { onFragmentResponse(resp); return; }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (JsonUtils.isSuccess(resp.body())) {
            ToastUtil.showToast(activity, "已删除好友");
            activity.loadFriends();
        } else {
            ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(resp.body()));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (fragment != null) {
            if (ChatListFragment.isReadyForUpdate(fragment)) {
                ToastUtil.showToast(fragment.requireContext(), "操作失败：" + t.getMessage());
            }
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "操作失败：" + t.getMessage());
    }

    /**
     * Does nothing unless isReadyForUpdate approves, because requireContext below throws on a
     * fragment that is no longer attached.
     */
    private void onFragmentResponse(Response<JsonObject> response) {
        if (!ChatListFragment.isReadyForUpdate(fragment)) return;
        if (JsonUtils.isSuccess(response.body())) {
            ToastUtil.showToast(fragment.requireContext(), "已删除好友");
            ChatListFragment.refreshFriends(fragment);
        } else {
            ToastUtil.showToast(fragment.requireContext(),
                    JsonUtils.parseErrorMessage(response.body()));
        }
    }
}
