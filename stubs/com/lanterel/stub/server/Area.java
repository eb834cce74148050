package com.lanterel.stub.server;

import com.google.gson.JsonObject;

/**
 * STAND-IN of the game server (which can't be had): one area of its routes. GameServer's
 * dispatch asks each area in turn; an area answers its own routes with the full envelope and
 * leaves the others (null).
 */
abstract class Area {
    final GameServer server;

    Area(GameServer server) {
        this.server = server;
    }

    /** The reply to one of the area's routes, or null when the route is not the area's. */
    abstract JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status);
}
