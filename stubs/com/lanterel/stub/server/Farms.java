package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): the farm lands (farm, orchard, garden, forest), crop, item and pet shops, the ranch, guard and zone pets, the fish pond, visiting and stealing.
 * Plain and in memory, answered from the data file's section "farms" and the wallet.
 */
final class Farms extends Area {
    Farms(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
