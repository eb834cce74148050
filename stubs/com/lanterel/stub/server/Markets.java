package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): the markets: silver bank, gold bank, bills, stocks, trade and auctions.
 * Plain and in memory, answered from the data file's section "markets" and the wallet.
 */
final class Markets extends Area {
    Markets(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        return null;
    }
}
