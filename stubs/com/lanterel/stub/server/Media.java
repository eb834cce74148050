package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): profile edits, book sources, guess the song and the novel listening rewards.
 * Plain and in memory, answered from the data file's section "media" and the wallet.
 */
final class Media extends Area {
    Media(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
