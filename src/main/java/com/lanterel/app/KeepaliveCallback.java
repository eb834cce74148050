/*
 * Handles replies to the in-call keepalive that CallManager.keepaliveLoop sends every 5 s. The
 * counter array is shared by every callback of one loop: any response resets it, and the sixth
 * straight failure ends the call as a network loss. A 200 reply with alive=false ends it as a
 * hang-up. Both endings run on CallManager's main handler and apply only while the call id still
 * matches and the state is 3, talking.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class KeepaliveCallback implements Callback<JsonObject> {
  final CallManager callManager;
  final int[] counter;
  final long callId;

  KeepaliveCallback(CallManager manager, int[] failCounter, long id) {
    callManager = manager;
    counter = failCounter;
    callId = id;
  }

  private void onNetworkLost(long id) {
    if (CallManager.getCallId(callManager) == id && CallManager.getCallState(callManager) == 3) {
      CallManager.endCallFor(callManager, "网络连接已断开");
    }
  }

  private void onPeerHangUp(long id) {
    if (CallManager.getCallId(callManager) == id && CallManager.getCallState(callManager) == 3) {
      CallManager.endCallFor(callManager, "对方已挂断");
    }
  }

  @Override
  public void onFailure(Call<JsonObject> call, Throwable t) {
    if (++counter[0] >= 6)
      CallManager.getMainHandler(callManager).post(() -> onNetworkLost(callId));

  }

  @Override
  public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
    counter[0] = 0;
    JsonObject data = null;
    JsonObject rb = r.body();
    if (rb != null && rb.has("data") && rb.get("data").isJsonObject())
      data = rb.getAsJsonObject("data");

    if (r.code() == 200 && data != null && data.has("alive") && !data.get("alive").getAsBoolean())
      CallManager.getMainHandler(callManager).post(() -> onPeerHangUp(callId));

  }
}
