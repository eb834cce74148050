/*
 * Runs a list-based mahjong table screen for the one room whose id arrives in the intent.
 * MahjongTable owns the game state and calls back onStateChanged and onMessage. Each state change
 * rebuilds a flat list of labelled rows from the current phase, skips the rebuild when the labels
 * are unchanged, and shows the rows in a ListMenuView. Clicking a row runs its action or echoes
 * its text. While a discard awaits this player's response, a compact claim menu
 * (chow/peng/gang/hu/pass) is laid over the main list. A GameClient carries room voice: it is
 * re-synced to the seat state on every rebuild and driven by hold gestures on one row.
 */
package com.lanterel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * 麻将列表桌面：使用 {@link ListMenuView} 呈现牌局状态与操作。
 */
public class MahjongListActivity extends Activity implements MahjongTable.TableListener {

    /**
     * Shows the room header plus either the last table message or the summary built by
     * updateStatus.
     */
    private TextView statusView;
    /**
     * Created lazily by showMenuLayer and kept for the activity's life; it is only updated
     * afterwards, not recreated.
     */
    private ListMenuView menuView;
    /**
     * Source of all game state read here (phase, turn, hand, seats, pending actions) and the
     * target of every game command.
     */
    private MahjongTable room;

    /** 房内语音客户端 */
    private GameClient voice;
    /** 长按说话行在菜单中的索引，-1 表示无此行 */
    private int voiceRow = -1;

    /** 当前菜单条目（含 action） */
    private final List<Object> menuItems = new ArrayList<>();
    /**
     * Shown labels, kept index-aligned with menuItems. Click and focus handlers read the text to
     * speak from here.
     */
    private final List<String> menuLabels = new ArrayList<>();
    /** 最近一次菜单内容指纹，用于跳过无变化刷新 */
    private String lastMenuKey = "";
    private String defaultTab = "main";
    /** 对局期间临时弹出的操作请求菜单（轻量列表）；null 表示未在操作请求中。 */
    private ListMenuView compactMenu = null;
    /** 操作请求轻菜单的条目文案 */
    private final List<String> actionLabels = new ArrayList<>();
    /** 与 {@link #actionLabels} 一一对应的操作值（String 或 List<Integer> 吃组合） */
    private final List<Object> actionValues = new ArrayList<>();
    /** 轻菜单关闭的时间戳；关闭后短时间内不再自动弹出操作菜单。 */
    private long menuClosedAt = 0;
    /** Activity 已销毁 */
    private boolean destroyed;
    /** 待响应的弃牌，用于判断轻菜单是否已过期 */
    private int pendingDiscard = -1;

    //life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing or non-positive room_id closes the screen before any view, table or voice
        // client is created. Every other method assumes room is non-null.
        super.onCreate(savedInstanceState);

        // 查询 intent 是否有 room_id 参数，没有则关闭
        int roomId = getIntent().getIntExtra("room_id", -1);
        if (roomId <= 0) {
            finish();
            return;
        }

        // 设置简单的内容视图
        LinearLayout layout = new LinearLayout(this);
        // The status bar is the only static child; the list menu attaches itself to the content
        // later.
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(16);
        statusView.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        statusView.setBackgroundColor(0xFF1B3A5C);
        layout.addView(statusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The listener is attached before loadHand, so any state callback that loading triggers
        // reaches this activity.
        room = new MahjongTable(this, roomId);
        // The voice channel is named per room, e.g. room 12 gives "mahjong_room_12". Recognised
        // speech has "说" appended and is echoed into the table chat through onRecognized.
        voice = new GameClient(this, ApiClient.get().create(ApiService.class),
                JsonUtils.buildAuthHeader(this),
                "mahjong_room_" + roomId, -1,
                voiceText -> onRecognized(voiceText + "说"));
        room.setListener(this);
        room.loadHand();

        // A placeholder header shown until the first onMessage or onStateChanged replaces it.
        setStatus("麻将列表桌面 · " + roomId + "号房间\n连接中…");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null checks cover the early-finish path in onCreate, where voice was never built.
        if (voice != null) voice.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (voice != null) voice.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (voice != null && grantResults != null && grantResults.length > 0) {
            // Only the first grant result is forwarded, so a request covering several permissions
            // is judged by its first entry.
            voice.onPermissionResult(requestCode, grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order matters: the table stops first, then the compact menu is hidden while
        // menuView still exists, since hiding it un-hides menuView for accessibility. The main
        // menu is dismissed last, then voice is released.
        destroyed = true;
        if (room != null) room.destroy();
        hideCompactMenu();
        if (menuView != null) {
            menuView.dismiss();
            menuView = null;
        }
        if (voice != null) voice.release();
    }

    // ======================== 菜单构造 ========================

    /** 通用游戏菜单项条目：label + 可选 action */
    private static class MenuEntry {
        /**
         * Text spoken when a row without an action is clicked.
         */
        final String label;
        final List<Integer> payload;
        /**
         * Null marks an informational row: clicking it speaks the label instead of doing anything.
         */
        final Runnable action;

        MenuEntry(String label, List<Integer> payload, Runnable action) {
            this.label = label;
            this.payload = payload;
            this.action = action;
        }
    }

    /** 排序后按牌值分组 */
    private static List<List<String>> groupTiles(List<String> tiles) {
        // Groups are consecutive runs of equal parseTile values, so equal tiles land in one group
        // only if sorting makes them adjacent. The input list is copied and left untouched. An
        // empty input yields no groups.
        List<List<String>> groups = new ArrayList<>();
        List<String> sorted = new ArrayList<>(tiles);
        TileUtils.sortTiles(sorted);
        int idx = 0;
        while (idx < sorted.size()) {
            int tile = TileUtils.parseTile(sorted.get(idx));
            List<String> group = new ArrayList<>();
            while (idx < sorted.size() && TileUtils.parseTile(sorted.get(idx)) == tile) {
                group.add(sorted.get(idx));
                idx++;
            }
            groups.add(group);
        }
        return groups;
    }

    /** 对局中的简短状态，非对局时返回阶段名 */
    private String statusText() {
        // statusText serves as the menu title for every phase other than waiting/finished/over.
        // Only "playing" gets turn wording; any other phase string is returned as-is.
        if ("playing".equals(room.phase)) {
            if (room.awaitingResponse) {
                return "等待响应";
            }
            if (room.myTurn) {
                return "该你出牌";
            }
            return "该 " + room.nameOf(room.turnUserId) + " 出牌";
        }
        return room.phase;
    }

    /**
     * Rebuilds the rows from the phase, fingerprints them, and returns early when nothing visible
     * changed. Callers force a rebuild by clearing lastMenuKey first. Rows with countdown text
     * change every second, so those states rebuild on each tick.
     */
    private void refreshMenu() {
        List<MenuEntry> items = new ArrayList<>();
        List<String> contentLabels = new ArrayList<>();
        String title;

        if ("waiting".equals(room.phase)) {
            String waitText;
            // A running countdown replaces the seat count. Once it reaches zero, the text reports
            // how many players are seated.
            if (room.getCountdownSeconds() > 0) {
                waitText = "距离开局还有" + room.getCountdownSeconds() + "秒";
            } else {
                List<String> players = room.getSeatLabels();
                if (players.isEmpty()) {
                    waitText = "等待玩家加入，暂无人上桌";
                } else {
                    waitText = "等待玩家加入，当前"
                            + TileUtils.formatNumber(players.size()) + "人在座";
                }
            }
            items.add(new MenuEntry(waitText, null, null));
            contentLabels.add(waitText);
            // Exactly one of sit-down or stand-up is offered, chosen by the current seat state.
            if (!room.isSeated()) {
                items.add(new MenuEntry("上桌", null, this::sitDown));
                contentLabels.add("上桌");
            } else {
                items.add(new MenuEntry("下桌", null, this::standUp));
                contentLabels.add("下桌");
            }
            for (String name : room.getSeatLabels()) {
                items.add(new MenuEntry(name, null, null));
                contentLabels.add(name);
            }
            if (room.isOwner()) {
                items.add(new MenuEntry("呼叫机器人", null, room::addRobot));
                contentLabels.add("呼叫机器人");
                items.add(new MenuEntry("邀请好友", null, this::inviteFriends));
                contentLabels.add("邀请好友");
            }
            // 语音：同步用户与在座状态
            if (voice != null) {
                // The voice client is re-synced on every rebuild in all three phase branches, so
                // being seated at the table is what enables talking.
                voice.setUserIdValue(room.selfUserId);
                voice.setEnabled(room.isSeatedAtTable());
            }
            voiceRow = -1;
            if (voice != null && voice.isEnabled()) {
                String txt = voice.isRecording() ? "松开发送（录音中）" : "按住说话";
                // voiceRow is taken before the add, so it equals the index of the talk row.
                // showMenuLayer hands it to the hold listener. It stays -1 when voice is disabled,
                // so no row accepts hold gestures.
                voiceRow = items.size();
                items.add(new MenuEntry(txt, null, this::toggleVoiceSend));
                contentLabels.add(txt);
            }
            // The receive toggle row is shown even when voice is null; it then reads "关" and its
            // action returns immediately.
            String recvText = "接收语音消息：" + (voice != null && voice.isReceiveEnabled() ? "开" : "关");
            items.add(new MenuEntry(recvText, null, this::toggleVoiceReceive));
            contentLabels.add(recvText);
            if (room.isOwner()) {
                items.add(new MenuEntry("房间管理", null, this::openRoomManagement));
                contentLabels.add("房间管理");
                items.add(new MenuEntry("黑名单管理", null, this::openBlacklist));
                contentLabels.add("黑名单管理");
            }
            items.add(new MenuEntry("退出房间", null, this::confirmLeaveRoom));
            contentLabels.add("退出房间");
            title = "等待中";
        } else if ("finished".equals(room.phase) || "over".equals(room.phase)) {
            items.add(new MenuEntry("本局结束，等待下一局", null, null));
            contentLabels.add("本局结束，等待下一局");
            if (voice != null) {
                voice.setUserIdValue(room.selfUserId);
                voice.setEnabled(room.isSeatedAtTable());
            }
            voiceRow = -1;
            if (voice != null && voice.isEnabled()) {
                String txt = voice.isRecording() ? "松开发送（录音中）" : "按住说话";
                voiceRow = items.size();
                items.add(new MenuEntry(txt, null, this::toggleVoiceSend));
                contentLabels.add(txt);
            }
            String recvText = "接收语音消息：" + (voice != null && voice.isReceiveEnabled() ? "开" : "关");
            items.add(new MenuEntry(recvText, null, this::toggleVoiceReceive));
            contentLabels.add(recvText);
            if (room.isOwner()) {
                items.add(new MenuEntry("房间管理", null, this::openRoomManagement));
                contentLabels.add("房间管理");
                items.add(new MenuEntry("黑名单管理", null, this::openBlacklist));
                contentLabels.add("黑名单管理");
            }
            items.add(new MenuEntry("退出房间", null, this::confirmLeaveRoom));
            contentLabels.add("退出房间");
            title = "本局结束";
        } else {
            // 对局中
            boolean awaiting = room.awaitingResponse;
            title = statusText();
            if (awaiting) {
                // disp stays empty when lastDiscardUserId is not positive, so the header then
                // reads just "上家打出…".
                String disp = "";
                if (room.lastDiscardUserId > 0) disp = room.nameOf(room.lastDiscardUserId);
                // A missing or empty name leaves just "上家". A negative lastDiscardTile falls back to the
                // generic "牌".
                String turnMsg = "上家" + (disp == null || disp.isEmpty() ? "" : disp)
                        + "打出" + (room.lastDiscardTile >= 0 ? TileUtils.tileToString(room.lastDiscardTile) : "牌")
                        + "，等待你响应";
                int remaining = room.remainingSeconds();
                if (remaining > 0) {
                    turnMsg += "，响应时间还有" + remaining + "秒";
                }
                items.add(new MenuEntry(turnMsg, null, null));
                contentLabels.add(turnMsg);
            } else if (room.myTurn) {
                // Shows the hand size, the drawn tile if any, the time left when positive, and the
                // player's own meld count, e.g. "…，已吃碰二组"-style text from formatNumber.
                String turnMsg = "该你出牌，手牌" + TileUtils.formatCountWithUnit(room.handTiles.size());
                // lastDrawnTile is read as the tile just drawn. A negative value means there is no
                // such tile, and no extra row is added.
                if (room.lastDrawnTile >= 0) {
                    turnMsg += "，你刚拿到" + TileUtils.tileToString(room.lastDrawnTile);
                }
                int remaining = room.remainingSeconds();
                if (remaining > 0) {
                    turnMsg += "，出牌时间还有" + remaining + "秒";
                }
                turnMsg += "，已吃碰" + TileUtils.formatNumber(room.getSelfMeldCount()) + "组";
                items.add(new MenuEntry(turnMsg, null, null));
                contentLabels.add(turnMsg);
            } else {
                String turnMsg = "该 " + room.nameOf(room.turnUserId) + " 出牌";
                items.add(new MenuEntry(turnMsg, null, null));
                contentLabels.add(turnMsg);
            }
            // 刚拿到的牌单独一行，点击即打出
            boolean drawnAsCard = !awaiting && room.myTurn && room.lastDrawnTile >= 0;
            if (drawnAsCard) {
                final int tileId = room.lastDrawnTile;
                final String drawLabel = "刚拿到 " + TileUtils.tileToString(tileId);
                items.add(new MenuEntry(drawLabel, null, () -> discardLastDrawn(tileId)));
                contentLabels.add(drawLabel);
            }
            // Self-draw win and concealed kongs are offered only while actionState is "turn". Each
            // quad tile gets its own kong row capturing that tile id.
            if (room.myTurn && "turn".equals(room.actionState)) {
                if (room.canWinWithHand()) {
                    items.add(new MenuEntry("自摸", null, room::drawTile));
                    contentLabels.add("自摸");
                }
                for (Integer tid : room.getHandQuads()) {
                    final int t = tid;
                    String kAction = "暗杠 " + TileUtils.tileToString(t);
                    items.add(new MenuEntry(kAction, null, () -> concealedKong(t)));
                    contentLabels.add(kAction);
                }
            }
            // 手牌分组（已单列的刚拿到的牌除外）
            List<String> myGroup = new ArrayList<>(room.handTiles);
            if (drawnAsCard) {
                int drawnId = room.lastDrawnTile;
                // Only the first copy of the drawn tile is removed. With two copies of the same
                // tile, one shows in the drawn row and the other stays in its group.
                for (int i = 0; i < myGroup.size(); i++) {
                    if (TileUtils.parseTile(myGroup.get(i)) == drawnId) {
                        myGroup.remove(i);
                        break;
                    }
                }
            }
            for (List<String> group : groupTiles(myGroup)) {
                String label = TileUtils.describeGroup(group);
                // A group row discards the group's first tile. All tiles in a group share this id,
                // so which copy is used does not matter.
                final int tid = TileUtils.parseTile(group.get(0));
                Runnable action = null;
                // Outside this player's discard window the action stays null, so clicking a hand
                // group just speaks its description.
                if (room.myTurn && "turn".equals(room.actionState) && !awaiting) {
                    action = () -> playTileFromMenu(tid);
                }
                items.add(new MenuEntry(label, null, action));
                contentLabels.add(label);
            }
            // 其他座位信息
            if (room.selfSeat >= 0 && room.seats.size() >= 2) {
                int n = room.seats.size();
                // 从上家往下家倒序列出：上家=selfSeat+n-1，下家=selfSeat+1
                for (int d = n - 1; d >= 1; d--) {
                    // With n = 4 and selfSeat = 2: d = 3 gives seat 1 (上家), d = 2 gives seat 0
                    // (对家), d = 1 gives seat 3 (下家). With n = 2 the single other seat matches d ==
                    // n - 1 first and is labelled 上家.
                    int idx = (room.selfSeat + d) % n;
                    MahjongTable.SeatInfo seat = room.seats.get(idx);
                    String pos;
                    if (d == n - 1) pos = "上家";
                    else if (d == 1) pos = "下家";
                    else pos = "对家";
                    int remain = seat.cardCount;
                    // A negative cardCount is shown as "?" instead of a number.
                    String meld = pos + "剩余" + (remain >= 0 ? remain : "?") + "张牌，吃碰"
                            + TileUtils.formatNumber(seat.meldCount) + "组";
                    items.add(new MenuEntry(meld, null, null));
                    contentLabels.add(meld);
                }
            }
            // The label shows the action the click will take, not the current state.
            String trusteeLabel = room.isTrusteeship() ? "取消托管" : "托管";
            items.add(new MenuEntry(trusteeLabel, null, this::toggleTrusteeship));
            contentLabels.add(trusteeLabel);
            if (voice != null) {
                voice.setUserIdValue(room.selfUserId);
                voice.setEnabled(room.isSeatedAtTable());
            }
            voiceRow = -1;
            if (voice != null && voice.isEnabled()) {
                String txt = voice.isRecording() ? "松开发送（录音中）" : "按住说话";
                voiceRow = items.size();
                items.add(new MenuEntry(txt, null, this::toggleVoiceSend));
                contentLabels.add(txt);
            }
            String recvText = "接收语音消息：" + (voice != null && voice.isReceiveEnabled() ? "开" : "关");
            items.add(new MenuEntry(recvText, null, this::toggleVoiceReceive));
            contentLabels.add(recvText);
            if (room.isOwner()) {
                items.add(new MenuEntry("房间管理", null, this::openRoomManagement));
                contentLabels.add("房间管理");
                items.add(new MenuEntry("黑名单管理", null, this::openBlacklist));
                contentLabels.add("黑名单管理");
            }
            items.add(new MenuEntry("退出房间", null, this::confirmLeaveRoom));
            contentLabels.add("退出房间");
        }

        // 菜单指纹只看标题+条目标签
        StringBuilder csb = new StringBuilder();
        // The title is appended without a separator, and each label is followed by '|'. Any change
        // in title or label text changes the fingerprint.
        csb.append(title);
        for (String l : contentLabels) csb.append(l).append('|');
        String fp = csb.toString();
        // The new fingerprint is stored even when unchanged. Clearing lastMenuKey elsewhere is
        // therefore the only way to redraw identical content.
        boolean softKeep = fp.equals(lastMenuKey);
        lastMenuKey = fp;
        if (softKeep) {
            return;
        }

        // On an early return menuItems keeps the previous entries and their captured actions; they
        // are replaced only here, together with the shown labels.
        menuItems.clear();
        menuItems.addAll(items);
        // Focus starts on index 1, the first row after the status or wait line in each branch.
        showMenu(title, contentLabels, 1);
    }

    private void showMenu(String title, List<String> labels, int preferredIndex) {
        // Ordinary refreshes never force an announcement; only the first display is read out.
        showMenuLayer(title, labels, preferredIndex, false);
    }

    private void showMenuLayer(String title, List<String> labels, int preferredIndex, boolean forceAnnounce) {
        // The menu and its listeners are built once. Later calls reuse it and only swap the items.
        if (menuView == null) {
            menuView = new ListMenuView(this);
            menuView.setListener(new ListMenuView.MenuListener() {
                @Override
                public void onFocusChanged(int index, boolean bySwipe) {
                    // The focused label is spoken first; sound and vibration follow.
                    onMenuSelected(index);
                    try {
                        SoundManager sound = SoundManager.getInstance(MahjongListActivity.this);
                        if (bySwipe) {
                            sound.playBetSuccess();
                        } else {
                            sound.playSpin();
                        }
                    } catch (Throwable ignore) {}
                    Haptics.vibrateGameFocus(MahjongListActivity.this);
                }

                @Override
                public void onItemClick(int index) {
                    onMenuItemClick(index);
                }
            });
            // 说话行：长按录音，松开发送，取消不发送
            menuView.setHoldListener(new ListMenuView.MenuHoldListener() {
                @Override
                public void onHoldStart(int index) {
                    // Recording starts only from the talk row and only if not already recording.
                    if (index == voiceRow && voice != null && !voice.isRecording()) {
                        voice.startHoldRecording();
                        lastMenuKey = ""; // 刷新行标签
                    }
                }

                @Override
                public void onHoldRelease(int index) {
                    // Release is not checked against voiceRow: any release while recording sends
                    // the clip.
                    if (voice != null && voice.isRecording()) {
                        voice.finishRecording(); // 松开即发送
                        speakNow("已发送");
                        lastMenuKey = ""; // 刷新行标签
                    }
                }

                @Override
                public void onHoldCancel(int index) {
                    // 不发送，只收起录音状态
                    if (voice != null && voice.isRecording()) {
                        voice.cancelRecording();
                        // Clearing the fingerprint lets the next refresh restore the "按住说话" label.
                        lastMenuKey = "";
                    }
                }
            });
        }
        // isAttached is read before attachToContent, so only the first call counts as first; that
        // flag goes to updateItems and gates the spoken summary.
        boolean isFirst = !menuView.isAttached();
        menuView.setFocusStart(preferredIndex);
        menuView.updateItems(title, labels, isFirst);
        // Re-sent on every call because voiceRow moves when rows above it appear or disappear.
        menuView.setHoldRow(voiceRow);
        menuLabels.clear();
        menuLabels.addAll(labels);
        if (isFirst) {
            Log.d("MjList", "showMenuLayer showing items=" + labels.size() + " title=" + title);
            menuView.attachToContent();
        }
        // 首次显示或强制播报时读出菜单
        if (!ListMenuView.modernUiEnabled && (isFirst || forceAnnounce)) {
            StringBuilder announceText = new StringBuilder();
            announceText.append(title).append("，共").append(TileUtils.formatNumber(labels.size())).append("项。");
            // Up to six items are read in full. Longer lists read the title and count, then only
            // the focused item. For 10 items with preferredIndex 1 the prompt is labels[min(1, 9)]
            // = labels[1]. The clamp keeps a large index inside the list.
            if (labels.size() <= 6) {
                for (String label : labels) {
                    announceText.append(label).append("。");
                }
                announce(announceText.toString());
            } else {
                announce(announceText.toString());
                String prompt = labels.get(Math.min(preferredIndex, Math.max(0, labels.size() - 1)));
                announce(prompt);
            }
        }
    }

    /** 点击菜单项：有 action 则执行，否则发送该项文案 */
    private void onMenuItemClick(int index) {
        // Stale or negative indexes are ignored before any sound or vibration.
        if (index < 0 || index >= menuItems.size()) return;
        Object o = menuItems.get(index);

        // 用户选择音效
        try {
            SoundManager.getInstance(MahjongListActivity.this).playDraw();
        } catch (Throwable ignore) {}
        Haptics.vibrateGameAction(this);

        if (o instanceof MenuEntry) {
            MenuEntry me = (MenuEntry) o;
            if (me.action != null) {
                me.action.run();
            } else {
                // Speaks the shown label when the index is within menuLabels; otherwise it falls
                // back to the entry's own label.
                speakNow(index < menuLabels.size() ? menuLabels.get(index) : me.label);
            }
        }
    }

    /** 焦点变化时读出当前项 */
    private void onMenuSelected(int index) {
        // In modern UI mode focus changes are not spoken here; empty or null labels are also
        // skipped.
        if (!ListMenuView.modernUiEnabled && index >= 0 && index < menuLabels.size()) {
            String t = menuLabels.get(index);
            if (t != null && !t.isEmpty()) {
                speakNow(t);
            }
        }
    }

    /** 收起操作轻菜单 */
    private void hideCompactMenu() {
        // Does nothing when no compact menu exists, so menuClosedAt only moves when a menu was
        // actually closed.
        if (compactMenu != null) {
            compactMenu.dismiss();
            compactMenu = null;
            // 底层菜单恢复无障碍可见，并记录关闭时刻
            if (menuView != null && menuView.isAttached()) {
                menuView.setA11yHidden(false);
            }
            // This timestamp drives the 2.5-second cooldown in autoShowActionMenu.
            menuClosedAt = System.currentTimeMillis();
        }
    }

    private void confirmLeaveRoom() {
        new AlertDialog.Builder(this)
                .setTitle("退出房间")
                .setMessage("确定要退出房间吗？")
                .setPositiveButton("确定退出", this::onConfirmLeave)
                .setNegativeButton("继续游戏", this::onCancelLeave)
                .setCancelable(true)
                .show();
    }

    private void onConfirmLeave(DialogInterface dialog, int which) {
        speakNow("您已退出牌桌。");
        // finish is passed as the callback, so the activity closes only when refreshTable invokes
        // it.
        room.refreshTable(MahjongListActivity.this::finish);
    }

    private void onCancelLeave(DialogInterface dialog, int which) {
        speakNow("已取消，继续游戏。");
    }

    private void openBlacklist() {
        RoomMenuHelper.openBlacklistManagerQuietly(this, "mahjong", room.getRoomId());
    }

    private void openRoomManagement() {
        // The player list is built from the table's current roomInfo at click time.
        RoomMenuHelper.showRoomUserListQuietly(this, "mahjong", room.getRoomId(),
                RoomMenuHelper.buildPlayerList(room.roomInfo));
    }

    /** 邀请好友到房间。 */
    private void inviteFriends() {
        FriendInviteHelper.inviteOnlineFriends(this, "mahjong", room.getRoomId(),
                false, false);
    }

    private void sitDown() {
        room.sitDown();
    }

    private void standUp() {
        room.standUp();
    }

    private void toggleTrusteeship() {
        // Clears the fingerprint and rebuilds at once, so the toggle label flips without waiting
        // for a state change.
        room.setTrusteeship(!room.isTrusteeship());
        lastMenuKey = "";
        refreshMenu();
    }

    private void discardLastDrawn(int tileId) {
        room.discardTile(tileId);
    }

    private void concealedKong(int tileId) {
        room.concealedKong(tileId);
    }

    /** 手牌分组点击出牌。 */
    private void playTileFromMenu(int tileId) {
        // Uses the same discard call as the drawn-tile row; only the source of the tile id
        // differs.
        room.discardTile(tileId);
    }

    /**
     * 自动弹出操作菜单；轻菜单正在显示或刚关闭 2.5 秒内跳过。
     */
    private void autoShowActionMenu() {
        if (compactMenu != null && compactMenu.isAttached()) return;
        // With a menu closed at time t, a state change at t + 1000 ms is skipped; one at t + 2500
        // ms or later shows the menu.
        if (System.currentTimeMillis() - menuClosedAt < 2500) return;
        showActionMenu();
    }

    /**
     * Tap alternative to the hold gesture: the first click starts recording, the second sends it.
     */
    private void toggleVoiceSend() {
        if (voice == null) return;
        if (!voice.isRecording()) {
            voice.startHoldRecording();
        } else {
            voice.finishRecording();
            speakNow("已发送");
        }
        // Only clears the fingerprint. The label changes on the next refreshMenu, which comes from
        // a state change.
        lastMenuKey = ""; // 刷新说话行文案
    }

    private void toggleVoiceReceive() {
        if (voice == null) return;
        // toggleReceive returns the new state; turning receive off also resets the voice client.
        boolean opened = voice.toggleReceive();
        if (!opened) {
            voice.reset();
        }
        speakNow("接收语音消息已" + (opened ? "开启" : "关闭"));
        lastMenuKey = "";
    }

    // ======================== 语音回调 ========================

    /** 语音客户端的文本回调 */
    private void onRecognized(String text) {
        // Recognised speech goes into the table chat, not the status bar.
        speakNow(text);
    }

    // ======================== 交互 ========================

    /** 通过牌桌播报文本 */
    private void announce(String text) {
        // Routed through the table's message channel, unlike speakNow, which uses
        // showOtherMessage.
        if (room != null) room.showMessage(text);
    }

    private void updateStatus() {
        StringBuilder sb = new StringBuilder();
        // The header always carries the room id and base score; the second line depends on the
        // phase.
        sb.append("麻将列表桌面 · ").append(room.getRoomId()).append("号房 · 底分 ").append(room.getBaseScore());
        if ("waiting".equals(room.phase)) {
            sb.append("\n等待开局 · ").append(room.isSeated() ? "已上桌" : "未上桌（菜单可上桌）");
        } else if ("playing".equals(room.phase)) {
            sb.append("\n对局中 · 你剩 ").append(room.handTiles.size()).append(" 张");
            if (room.awaitingResponse) {
                sb.append(" · 等待响应");
            } else if (room.myTurn) {
                sb.append(" · 该你出牌");
                // A negative lastDrawnTile means there is nothing drawn to show.
                if (room.lastDrawnTile >= 0) {
                    sb.append("\n你刚拿到：").append(TileUtils.tileToString(room.lastDrawnTile));
                }
            } else {
                sb.append("\n该 ").append(room.nameOf(room.turnUserId)).append(" 出牌");
            }
        } else {
            sb.append("\n本局结束");
        }
        setStatus(sb);
    }

    // ======================== MahjongTable.TableListener 回调 ========================

    @Override
    public void onMessage(String text) {
        // The header is rebuilt from the room id, and the message replaces the previous status
        // text.
        setStatus("麻将列表桌面 · " + room.getRoomId() + "号房\n" + text);
    }

    @Override
    public void onStateChanged() {
        Log.d("MjList", "onFrame phase=" + room.phase + " state=" + room.actionState
                + " myTurn=" + room.myTurn);
        // 已不在等待响应或待响应的牌已变化时收起轻菜单
        if (compactMenu != null && compactMenu.isAttached()
                && (!room.awaitingResponse || room.lastDiscardTile != pendingDiscard)) {
            hideCompactMenu();
        }
        // 等待响应且有可选操作时自动弹出操作菜单
        if (room.awaitingResponse && !room.pendingActions.isEmpty()) {
            autoShowActionMenu();
        }
        // Menu and status are refreshed after the compact-menu handling, on every state change.
        refreshMenu();
        updateStatus();
    }

    /** 动作列表中是否含有该动作 */
    private static boolean containsAction(List<String> actions, String action) {
        // Matching is exact and case-sensitive, as String.equals.
        for (String a : actions) {
            if (a.equals(action)) return true;
        }
        return false;
    }

    /** 弹出吃/碰/杠/胡/过的操作轻菜单 */
    private void showActionMenu() {
        // A new compact menu is built on every call. The previous one is released only through
        // hideCompactMenu.
        ListMenuView menu = new ListMenuView(this);
        menu.setCompact(true);
        List<String> titles = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        // 按动作分组：吃（可多组）碰/杠/胡单项各一，末项过。
        if (containsAction(room.pendingActions, "chow")) {
            // 吃：每种组合单独一条
            List<List<Integer>> groups = room.getClaimOptions();
            // When chow is allowed but no combinations are listed, one generic "chow" string is
            // sent instead of a tile list.
            if (groups.isEmpty()) {
                titles.add("吃");
                ids.add("chow");
            } else {
                for (List<Integer> g : groups) {
                    String label = "吃 " + TileUtils.formatTiles(g, room.lastDiscardTile);
                    titles.add(label);
                    // Chow rows carry the tile list itself, and onItemClick tells them apart from
                    // action strings by type.
                    ids.add(g);
                }
            }
        }
        if (containsAction(room.pendingActions, "peng")) {
            titles.add("碰");
            ids.add("peng");
        }
        if (containsAction(room.pendingActions, "gang")) {
            titles.add("杠");
            ids.add("gang");
        }
        if (containsAction(room.pendingActions, "hu")) {
            titles.add("胡");
            ids.add("hu");
        }
        // Pass is always last and always present, so the menu never lacks a way to decline.
        titles.add("过");
        ids.add("pass");
        menu.setListener(new ListMenuView.MenuListener() {
            @Override
            public void onFocusChanged(int index, boolean bySwipe) {
                // The listener reads the activity fields filled just below, so the labels match
                // this menu once it is attached.
                if (index >= 0 && index < actionLabels.size()) {
                    speakNow(actionLabels.get(index));
                }
                try {
                    SoundManager sound = SoundManager.getInstance(MahjongListActivity.this);
                    if (bySwipe) {
                        sound.playBetSuccess();
                    } else {
                        sound.playSpin();
                    }
                } catch (Throwable ignore) {}
                Haptics.vibrateGameFocus(MahjongListActivity.this);
            }

            @Override
            public void onItemClick(int index) {
                Object action = (index >= 0 && index < actionValues.size()) ? actionValues.get(index) : null;
                // The menu is hidden before the action is sent, which also starts the auto-show
                // cooldown.
                hideCompactMenu(); // 动作提交后收起轻菜单
                if (action instanceof List) {
                    lastMenuKey = ""; // 强制刷新菜单
                    // The unchecked cast holds because only chow combinations are stored as lists
                    // in actionValues.
                    room.claimChow((List<Integer>) action);
                } else if (action instanceof String) {
                    // 点过时不强制刷新菜单
                    if (!"pass".equals(action)) {
                        lastMenuKey = "";
                    }
                    room.performAction((String) action);
                }
            }
        });
        // Filled after setListener but before attachToContent, so no focus or click can read the
        // old values.
        actionLabels.clear();
        actionLabels.addAll(titles);
        actionValues.clear();
        actionValues.addAll(ids);
        // 标题为上家打出的牌
        String who = "";
        // Same header rule as the awaiting row in refreshMenu: an unknown discarder or an empty
        // name leaves just "上家".
        if (room.lastDiscardUserId > 0) who = room.nameOf(room.lastDiscardUserId);
        String title = "上家" + (who == null || who.isEmpty() ? "" : who)
                + "打出" + (room.lastDiscardTile >= 0 ? TileUtils.tileToString(room.lastDiscardTile) : "牌");
        menu.setItems(title, titles);
        compactMenu = menu;
        // 记录待响应的牌，供状态变化时判断轻菜单是否过期
        pendingDiscard = room.lastDiscardTile;
        // 露出轻菜单时对无障碍隐藏底层菜单
        if (menuView != null && menuView.isAttached()) {
            // Hidden from accessibility while the overlay is up; hideCompactMenu undoes this.
            menuView.setA11yHidden(true);
        }
        menu.attachToContent();
        Haptics.vibrateGameTurn(this);
    }

    // ======================== 发送消息 ========================

    /** 通过牌桌输出聊天文本 */
    private void speakNow(String text) {
        // Null-guarded because voice callbacks and dialog buttons can run without a table.
        if (room != null) room.showOtherMessage(text);
    }

    private void setStatus(CharSequence text) {
        // Accepts a CharSequence so updateStatus can pass its StringBuilder directly.
        statusView.setText(text);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 14 dp at density 2.625 gives 36.75 + 0.5,
        // truncated to 37.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
