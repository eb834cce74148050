package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN of the game server (which can't be had): the social routes: red packets, room chat and
 * invites, the referrer, and the online service staff.
 * Plain and in memory, answered from the data file's section "socials" and the wallet.
 * <ul>
 * <li>Red packets (api/redpacket/*): shared by every account. Sending takes the amount from the
 * sender's silver and splits it into the shares at once (mode 1 at random above the floor, mode 2
 * evenly) and announces it to every other player on the broadcast channel (broadcast_tts, action
 * {kind redpacket}); each grab pays the next share into the grabber's wallet; at its time a packet expires
 * and what is left goes back to the sender.</li>
 * <li>Room chat (api/roomchat/&lt;channel&gt;/send and history): one list per channel, shared by
 * everyone in it, with ids rising across all channels. recall takes one's own line within 2 minutes
 * (a manager's: anyone's) away for everyone, moving the history's rev; a manager (the data file's
 * staff, and a 压大小 room's banker in its own room) may mute and unmute a player there and close
 * the room to all but bet and system lines (set_open).</li>
 * <li>绑定推荐人 (api/bind/referrer): the account found by username, phone, e-mail or id, bound once
 * (Account.referrerId), never oneself.</li>
 * <li>Room invites (api/room/invite_*): the inviter's friends with the chat connection open and not
 * in the room yet (CardTables); an invite is pushed to them as game_invite.</li>
 * <li>Service staff (api/chat/online_admins, admin_session): the data file's admins are accounts
 * (they log in with the data file's password); a session with one is a plain chat session.</li>
 * </ul>
 */
final class Socials extends Area {
    private final JsonObject config = data("socials");
    private final Random random = new Random();
    private final List<Packet> packets = new ArrayList<>();
    private final Map<String, List<JsonObject>> rooms = new HashMap<>();
    private int roomMessageId;
    /** Room chat per channel: the history's revision (moved by a recall), the closed rooms, and mutes (channel:user id -> end). */
    private final Map<String, Integer> revs = new HashMap<>();
    private final java.util.Set<String> closedRooms = new java.util.HashSet<>();
    private final Map<String, Long> roomMutes = new HashMap<>();

    /** One red packet: the shares not yet grabbed, and the grabs in order. */
    private static final class Packet {
        int id;
        GameServer.Account sender;
        int mode;
        long total;
        int count;
        String blessing;
        String createTime = now();
        long expireAt;
        final List<Long> shares = new ArrayList<>();
        final List<JsonObject> grabs = new ArrayList<>();
        long returned;
        /** 1 open, 2 all grabbed, 3 expired. */
        int status = 1;
    }

    Socials(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        if (path.startsWith("api/redpacket/")) return redPacket(me, path.substring("api/redpacket/".length()), in);
        if (path.matches("api/roomchat/.+/(send|history|recall|mute|unmute|set_open)")) return roomChat(me, path, in);
        if (path.equals("api/bind/referrer")) return bindReferrer(me, str(in, "referrer").trim());
        if (path.equals("api/room/invite_candidates") || path.equals("api/room/invite_friends")) return invite(me, in);
        if (path.equals("api/room/invite_reply")) return ok(new JsonObject(), "accept".equals(str(in, "action")) ? "已接受邀请" : "已拒绝邀请");
        if (path.equals("api/chat/online_admins")) {
            JsonArray all = new JsonArray();
            for (JsonElement e : config.getAsJsonArray("admins")) {
                GameServer.Account a = admin(e.getAsJsonObject());
                JsonObject o = new JsonObject();
                o.addProperty("id", a.id);
                o.addProperty("username", a.username);
                all.add(o);
            }
            return ok(all, "在线客服");
        }
        if (path.equals("api/chat/admin_session")) {
            for (JsonElement e : config.getAsJsonArray("admins")) {
                GameServer.Account a = admin(e.getAsJsonObject());
                if (a.id == intOf(in, "admin_id")) return ok(server.session(me.id, a.id), "已接通客服 " + a.username);
            }
            return refuse("客服不存在");
        }
        return null;
    }

    /** 绑定推荐人: the account named by username, phone, e-mail or id, once, never oneself. */
    private JsonObject bindReferrer(GameServer.Account me, String key) {
        if (key.isEmpty()) return refuse("请输入推荐人");
        GameServer.Account to = server.find(key);
        if (to == null) return refuse("推荐人不存在");
        if (to == me) return refuse("不能绑定自己为推荐人");
        if (me.referrerId != 0) return refuse("已绑定过推荐人，不可更改");
        me.referrerId = to.id;
        JsonObject d = new JsonObject();
        d.addProperty("referrer_id", to.id);
        d.addProperty("referrer_username", to.username);
        return ok(d, "绑定成功，推荐人：" + to.username);
    }

    private GameServer.Account admin(JsonObject o) {
        return server.staff(str(o, "username"), str(o, "password"));
    }

    /** The online friends to invite into a card room; with friend_ids, the invite pushed to those of them. */
    private JsonObject invite(GameServer.Account me, JsonObject in) {
        JsonArray candidates = new JsonArray();
        int sent = 0;
        CardTables.Room room = server.tables.room(intOf(in, "room_id"));
        for (GameServer.Account f : server.onlineFriends(me.id)) {
            if (room != null && room.members.containsKey(f.id)) continue; // already in the room
            if (!in.has("friend_ids")) {
                JsonObject o = new JsonObject();
                o.addProperty("user_id", f.id);
                o.addProperty("name", f.username);
                candidates.add(o);
            } else if (in.getAsJsonArray("friend_ids").contains(new com.google.gson.JsonPrimitive(f.id))) {
                JsonObject push = new JsonObject();
                for (String k : new String[]{"game_type", "room_id"}) push.add(k, in.get(k));
                JsonObject games = config.getAsJsonObject("games");
                push.addProperty("game_name", games.has(str(in, "game_type")) ? str(games, str(in, "game_type")) : str(in, "game_type"));
                push.addProperty("from_id", me.id);
                push.addProperty("from_name", me.username);
                push.addProperty("has_password", room != null && !room.password.isEmpty());
                push.addProperty("invite_time", System.currentTimeMillis() / 1000);
                server.pushTo(f.id, "game_invite", push);
                sent++;
            }
        }
        if (!in.has("friend_ids")) return ok(candidates, "可邀请的好友");
        return sent == 0 ? refuse("好友不在线，邀请未发出") : ok(new JsonObject(), "已向 " + sent + " 位好友发出邀请");
    }

    // ------------------------------------------------------------------ red packets

    private JsonObject redPacket(GameServer.Account me, String action, JsonObject in) {
        expire();
        JsonObject rules = config.getAsJsonObject("redpacket");
        switch (action) {
            case "settings": {
                JsonObject d = rules.deepCopy();
                d.addProperty("daily_used_total", sentToday(me));
                return ok(d, "红包设置");
            }
            case "send": return send(me, in, rules);
            case "square": {
                JsonArray list = new JsonArray();
                for (Packet p : packets) list.add(view(p, me));
                return ok(listOf(list), "红包广场");
            }
            case "grab": return grab(me, find(intOf(in, "packet_id")));
            case "grabs": {
                Packet p = find(intOf(in, "packet_id"));
                return p == null ? refuse("红包不存在") : ok(listOf(grabList(p, me)), "领取记录");
            }
            case "my_sent": {
                JsonArray list = new JsonArray();
                for (Packet p : packets) {
                    if (p.sender != me) continue;
                    JsonObject o = view(p, me);
                    o.addProperty("total_amount", p.total);
                    o.addProperty("total_count", p.count);
                    o.addProperty("grabbed_amount", p.total - p.returned - remaining(p));
                    o.addProperty("returned_amount", p.returned);
                    o.addProperty("status", p.status);
                    list.add(o);
                }
                return ok(listOf(list), "我发的红包");
            }
            case "my_grabbed": {
                JsonArray list = new JsonArray();
                for (Packet p : packets) {
                    for (JsonObject g : p.grabs) {
                        if (intOf(g, "user_id") != me.id) continue;
                        JsonObject o = view(p, me);
                        o.add("amount", g.get("amount"));
                        o.add("create_time", g.get("create_time"));
                        list.add(o);
                    }
                }
                return ok(listOf(list), "我抢的红包");
            }
            default: return null;
        }
    }

    private JsonObject send(GameServer.Account me, JsonObject in, JsonObject rules) {
        long amount = intOf(in, "total_amount");
        int count = intOf(in, "total_count");
        int mode = intOf(in, "mode") == 2 ? 2 : 1;
        long floor = mode == 1 ? Math.max(1, intOf(in, "min_per_share")) : 1;
        int minutes = intOr(in, "duration_min", 5);
        if (amount < intOf(rules, "per_packet_min")) return refuse("红包金额不能少于 " + intOf(rules, "per_packet_min") + " 银两");
        if (intOf(rules, "per_packet_max") > 0 && amount > intOf(rules, "per_packet_max")) return refuse("红包金额不能超过 " + intOf(rules, "per_packet_max") + " 银两");
        if (count < Math.max(1, intOf(rules, "min_count"))) return refuse("红包份数不能少于 " + Math.max(1, intOf(rules, "min_count")) + " 份");
        if (floor * count > amount) return refuse("每份至少 " + floor + " 银两，请提高金额或降低份数");
        if (minutes < 1 || minutes > 30) return refuse("红包有效时间为 1 到 30 分钟");
        if (intOf(rules, "daily_total_limit") > 0 && sentToday(me) + amount > intOf(rules, "daily_total_limit")) return refuse("今日发红包额度已用完");
        if (!spend(me, "silver", amount, "发红包")) return refuse("银两不足");
        Packet p = new Packet();
        p.id = packets.size() + 1;
        p.sender = me;
        p.mode = mode;
        p.total = amount;
        p.count = count;
        p.blessing = str(in, "blessing");
        p.expireAt = System.currentTimeMillis() + minutes * 60_000L;
        long left = amount - floor * count;
        for (int i = count; i > 0; i--) {
            // mode 2 splits evenly; mode 1 gives each share the floor and a random part of the rest
            // (at most twice the average of what is left), the last share the remainder.
            long extra = mode == 2 ? left / i : i == 1 ? left : (long) (random.nextDouble() * 2 * left / i);
            p.shares.add(floor + extra);
            left -= extra;
        }
        packets.add(0, p);
        server.announce(me.id, "红包广场有" + me.username + "发的" + amount + "银两红包，共" + count + "份，快去抢！",
            Minigames.obj("kind", "redpacket"));
        return ok(view(p, me), "红包已发布");
    }

    private JsonObject grab(GameServer.Account me, Packet p) {
        if (p == null) return refuse("红包不存在");
        for (JsonObject g : p.grabs) if (intOf(g, "user_id") == me.id) return refuse("你已经抢过这个红包了");
        if (p.status == 3) return refuse("红包已过期");
        if (p.shares.isEmpty()) return refuse("红包已被抢完");
        long amount = p.shares.remove(0);
        earn(me, "silver", amount, "抢红包（来自 " + p.sender.username + "）");
        JsonObject g = new JsonObject();
        g.addProperty("user_id", me.id);
        g.addProperty("username", me.username);
        g.addProperty("amount", amount);
        g.addProperty("create_time", now());
        p.grabs.add(g);
        if (p.shares.isEmpty()) p.status = 2;
        JsonObject d = new JsonObject();
        d.addProperty("amount", amount);
        d.addProperty("blessing", p.blessing);
        d.add("grabs", listOf(grabList(p, me)));
        return ok(d, "抢到 " + amount + " 银两");
    }

    /** Packets past their time return what is left to the sender. */
    private void expire() {
        for (Packet p : packets) {
            if (p.status != 1 || System.currentTimeMillis() < p.expireAt) continue;
            p.returned = remaining(p);
            p.shares.clear();
            p.status = 3;
            if (p.returned > 0) earn(p.sender, "silver", p.returned, "红包过期退回");
        }
    }

    private JsonObject view(Packet p, GameServer.Account me) {
        JsonObject o = new JsonObject();
        o.addProperty("packet_id", p.id);
        o.addProperty("packet_type", 2);
        o.addProperty("sender_name", p.sender.username);
        o.addProperty("mode", p.mode);
        o.addProperty("blessing", p.blessing);
        o.addProperty("seconds_left", p.status == 3 ? 0 : Math.max(0, (p.expireAt - System.currentTimeMillis()) / 1000));
        boolean grabbed = false;
        for (JsonObject g : p.grabs) grabbed |= intOf(g, "user_id") == me.id;
        o.addProperty("grabbed", grabbed);
        o.addProperty("create_time", p.createTime);
        return o;
    }

    private static JsonArray grabList(Packet p, GameServer.Account me) {
        long best = 0;
        for (JsonObject g : p.grabs) best = Math.max(best, g.get("amount").getAsLong());
        JsonArray a = new JsonArray();
        for (JsonObject g : p.grabs) {
            JsonObject o = g.deepCopy();
            o.addProperty("is_self", intOf(g, "user_id") == me.id);
            o.addProperty("is_best", p.grabs.size() > 1 && g.get("amount").getAsLong() == best);
            a.add(o);
        }
        return a;
    }

    private static long remaining(Packet p) {
        long sum = 0;
        for (long s : p.shares) sum += s;
        return sum;
    }

    private long sentToday(GameServer.Account me) {
        long sum = 0;
        for (Packet p : packets) if (p.sender == me && p.createTime.startsWith(now().substring(0, 10))) sum += p.total;
        return sum;
    }

    private Packet find(int id) {
        for (Packet p : packets) if (p.id == id) return p;
        return null;
    }

    private static JsonObject listOf(JsonArray list) {
        JsonObject d = new JsonObject();
        d.add("list", list);
        return d;
    }

    // ------------------------------------------------------------------ room chat

    private JsonObject roomChat(GameServer.Account me, String path, JsonObject in) {
        String channel = path.substring("api/roomchat/".length(), path.lastIndexOf('/'));
        String action = path.substring(path.lastIndexOf('/') + 1);
        List<JsonObject> room = rooms.computeIfAbsent(channel, k -> new ArrayList<>());
        boolean manager = manages(me, channel);
        if (action.equals("send")) {
            String type = str(in, "message_type").isEmpty() ? "text" : str(in, "message_type");
            if (type.equals("text") && str(in, "content").isEmpty()) return refuse("消息不能为空");
            long muted = roomMutes.getOrDefault(channel + ":" + me.id, 0L) - System.currentTimeMillis();
            if (muted > 0) return refuse("你已被禁言，还剩 " + (muted / 60_000 + 1) + " 分钟");
            if (closedRooms.contains(channel) && !type.equals("bet") && !type.equals("sys")) return refuse("房间聊天已关闭，仅保留播报");
            JsonObject m = new JsonObject();
            m.addProperty("id", ++roomMessageId);
            m.addProperty("user_id", me.id);
            m.addProperty("username", me.username);
            m.addProperty("content", str(in, "content"));
            m.addProperty("msg_type", type);
            if (in.has("extra")) m.add("extra", in.get("extra"));
            m.addProperty("create_time", now());
            room.add(m);
            return ok(m, "发送成功");
        }
        if (action.equals("recall")) {
            for (JsonObject m : room) {
                if (intOf(m, "id") != intOf(in, "message_id")) continue;
                if (!manager && intOf(m, "user_id") != me.id) return refuse("只能撤回自己的消息");
                if (!manager && java.time.LocalDateTime.parse(str(m, "create_time").replace(' ', 'T')).plusMinutes(2)
                        .isBefore(java.time.LocalDateTime.now())) return refuse("超过 2 分钟的消息不能撤回");
                room.remove(m);
                revs.merge(channel, 1, Integer::sum); // the history was rewritten: every screen reloads it
                return ok(new JsonObject(), "已撤回");
            }
            return refuse("消息不存在");
        }
        if (!action.equals("history")) {
            if (!manager) return refuse("你不是本房间的管理员");
            GameServer.Account to = server.account(intOf(in, "user_id"));
            if (action.equals("set_open")) {
                if (!in.has("open") || in.get("open").getAsBoolean()) closedRooms.remove(channel);
                else closedRooms.add(channel);
                return ok(new JsonObject(), closedRooms.contains(channel) ? "房间聊天已关闭，仅保留播报" : "房间聊天已开启");
            }
            if (to == null) return refuse("用户不存在");
            if (to == me) return refuse("不能对自己操作");
            if (action.equals("unmute")) {
                roomMutes.remove(channel + ":" + to.id);
                return ok(new JsonObject(), "已解除 " + to.username + " 的禁言");
            }
            roomMutes.put(channel + ":" + to.id, System.currentTimeMillis() + Math.max(1, intOf(in, "minutes")) * 60_000L);
            return ok(new JsonObject(), "已禁言 " + to.username + " " + Math.max(1, intOf(in, "minutes")) + " 分钟");
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : room) if (intOf(m, "id") > intOf(in, "after_id")) list.add(m);
        JsonObject d = listOf(list);
        d.addProperty("rev", revs.getOrDefault(channel, 0));
        d.addProperty("chat_open", !closedRooms.contains(channel));
        JsonObject manage = new JsonObject();
        manage.addProperty("can_manage", manager);
        d.add("manage", manage);
        return ok(d, "聊天记录");
    }

    /** A room's chat is managed by the banker of a 压大小 room (monkey_room_&lt;id&gt;), and everywhere by the data file's staff. */
    private boolean manages(GameServer.Account me, String channel) {
        if (chatAdmin(me)) return true;
        if (!channel.matches("monkey_room_\\d+")) return false;
        for (Area area : server.areas) {
            JsonObject in = new JsonObject();
            in.addProperty("room_id", channel.substring("monkey_room_".length()));
            JsonObject r = area.handle(me, "GET", "api/game/monkey/members", in, new int[]{200});
            if (r == null) continue;
            for (JsonElement e : r.getAsJsonObject("data").getAsJsonArray("list")) {
                if (intOf(e.getAsJsonObject(), "is_banker") == 1) return me.username.equals(str(e.getAsJsonObject(), "name"));
            }
            return false;
        }
        return false;
    }
}
