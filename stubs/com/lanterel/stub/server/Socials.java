package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): the social routes: red packets, room chat and the online service staff.
 * Plain and in memory, answered from the data file's section "socials" and the wallet.
 */
final class Socials extends Area {
    Socials(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
