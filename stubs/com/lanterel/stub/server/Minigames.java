package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): mini-games, daily tasks, the tower, quiz, chests, explorations, scene games, xiuxian and ranks.
 * Plain and in memory, answered from the data file's section "minigames" and the wallet.
 */
final class Minigames extends Area {
    Minigames(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
