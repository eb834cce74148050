package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): the betting halls (ssc, match guessing, lotteries, the bet halls, monkey, number plate, car and horse races, eggs, the arena, the talent stage).
 * Plain and in memory, answered from the data file's section "halls" and the wallet.
 */
final class Halls extends Area {
    Halls(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
