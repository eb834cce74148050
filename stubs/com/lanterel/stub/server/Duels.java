package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): PK challenges between players (api/game/pk_*, api/game/records) and the heroes' duels (api/duel/*).
 * Plain and in memory, answered from the data file's section "cards" and the wallet.
 */
final class Duels extends Area {
    Duels(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
