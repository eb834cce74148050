package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): the home: house, the shop street, outfits, the money tree, the mine, crafting, the warehouse, redeem, robot and couple cats, the palace.
 * Plain and in memory, answered from the data file's section "homes" and the wallet.
 */
final class Homes extends Area {
    Homes(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
