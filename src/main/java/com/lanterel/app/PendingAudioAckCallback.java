/*
 * Receives the reply to the pending-audio acknowledgement and ignores both success and failure;
 * the owner reference is only stored.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PendingAudioAckCallback implements Callback<JsonObject> {
    final PendingAudioCallback owner;

    PendingAudioAckCallback(PendingAudioCallback owner) {
        this.owner = owner;
    }

    public void onResponse(Call<JsonObject> c, Response<JsonObject> r) { }
    public void onFailure(Call<JsonObject> c, Throwable t) { }
}
