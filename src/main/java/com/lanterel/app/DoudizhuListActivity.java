/*
 * Turns GameRoomController table state into a screen-reader friendly list menu for a Dou Dizhu
 * table and turns menu taps into moves. Every onRefresh callback rebuilds the main menu: status
 * lines, one row per rank group in the hand, seat rows and function rows. Tapping a rank group
 * lists every legal play containing that rank, sorted and with split hints. A play that needs
 * kickers opens a kicker menu that collects singles or pairs one at a time before playing. The
 * fields level, items, menuTexts and lastKey are shared by all three menu levels. items and
 * menuTexts must stay index-aligned with the rows shown. A separate bid menu overlays the main
 * menu and hides it from the screen reader while open.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 斗地主列表版桌面：主菜单列出局面、手牌分组和功能项；
 * 选中一组手牌后进入出法菜单，需要带牌的出法再进入带牌菜单，选齐后出牌。
 */
public class DoudizhuListActivity extends AppCompatActivity
        implements GameRoomController.RoomListener {

    /**
     * Source of all phase, hand, seat and turn data. It is created in onCreate, and its listener
     * callbacks (onRefresh, onNotice) drive every redraw here.
     */
    private GameRoomController game;
    /**
     * Voice chat client. Every use is null-checked because onCreate can finish before it is
     * created. The hold-to-talk row and the receive toggle both go through it.
     */
    private GameClient voice;
    /**
     * Main list menu, created lazily on the first showMenuLayer call and reused for the main,
     * combos and kickers levels.
     */
    private ListMenuView menu;
    // 当前菜单中「按住说话」所在行，-1 表示没有
    private int holdRow = -1;
    private TextView statusView;

    // ===== 叫分菜单 =====
    private ListMenuView bidMenu = null;
    private String lastBidKey = "";       // 已弹过叫分菜单的局面标识，同一局面只自动弹一次
    private long bidMenuDismissTime = 0;  // 上次收起叫分菜单的时间，2.5 秒内不再自动弹出
    private boolean destroyed = false;


    // ===== 菜单状态 =====
    private String level = "main";
    private String lastLevel = "";        // 上次显示的菜单级别，用于判断是否换了一层
    /**
     * Actions for the rows currently shown. Entry i belongs to row i, and onItemTapped dispatches
     * on the runtime type of each entry.
     */
    private final List<Object> items = new ArrayList<>();
    // 主菜单内容签名：内容没变的纯刷新不重建菜单
    private String lastKey = "";
    private int handCountAtOpen = -1;     // 打开出法/带牌菜单时的手牌数，手牌变化则返回主菜单
    private long openTime = 0;            // 打开出法/带牌菜单的时刻，1.2 秒内刷新不返回主菜单
    // 当前菜单各项文字，焦点移到哪项就读哪项
    private final List<String> menuTexts = new ArrayList<>();

    // 当前选中牌组的可选出法
    private final List<Combo> combos = new ArrayList<>();
    /**
     * Rank-group description shown after "出法：" in the combos menu title. It is set by
     * playSelected.
     */
    private String comboSummary = "";

    // ===== 带牌菜单状态(先定主牌,再逐项选带牌,选齐再出) =====
    private List<String> basePlay = null;   // 主牌
    private int baseCount = 0;              // 还需带的单牌数
    private int kickerCount = 0;            // 还需带的对子数
    private final List<String> kickers = new ArrayList<>(); // 已选带牌

    // 菜单项:null=返回;MenuRow=信息或功能行;Combo=出法;List<String>=一份带牌
    private static class MenuRow {
        final String text; final List<String> details; final Runnable action;
        MenuRow(String t, List<String> d, Runnable a) { text=t; details=d; action=a; }
    }
    /**
     * One candidate play. For plays with kickers, cards holds only the main part, and the kickers
     * are chosen later in the kicker menu.
     */
    private static class Combo {
        final List<String> cards;
        /**
         * type codes used across this class: 0 joker rocket, 1 bomb, 2 four with two, 3 triple, 4
         * triple with singles, 5 triple with pair, 6 pair, 7 single, 8 straight, 9 double
         * straight, 10 plane, 11 plane with singles, 12 plane with pairs. kickerCount is the
         * number of singles still to add and pairCount the number of pairs.
         */
        final int type, rank, count, kickerCount, pairCount;
        /**
         * Not final because playSelected appends a split hint to it after building.
         */
        String label;
        Combo(List<String> c, int t, int r, int ct, int k, int p, String l) {
            cards=c; type=t; rank=r; count=ct; kickerCount=k; pairCount=p; label=l;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A room id of zero or less aborts with a toast and finish(), leaving game and voice null.
        // The later lifecycle methods null-check them for this reason.
        Intent it = getIntent(); int rid = it.getIntExtra("room_id", -1);
        if (rid <= 0) { ToastUtil.showToast(this,"房间参数错误"); finish(); return; }

        // The layout is built in code and holds only the status bar. The list menus attach
        // themselves to the content via attachToContent.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        statusView=new TextView(this); statusView.setTextColor(Color.WHITE); statusView.setTextSize(16);
        statusView.setPadding(dp(14),dp(10),dp(14),dp(10)); statusView.setBackgroundColor(0xFF1B3A5C);
        root.addView(statusView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        // A missing game_type falls back to "doudizhu". The value selects the controller's game
        // and the voice channel key.
        String gt = it.getStringExtra("game_type"); if (gt==null) gt="doudizhu";
        game = new GameRoomController(this, rid, gt);
        // The voice channel key is "<type>_room_<id>", for example "doudizhu_room_12". Prompts
        // from the client are spoken through speakLine.
        voice = new GameClient(this, ApiClient.get().create(ApiService.class),
                JsonUtils.buildAuthHeader(this), gt+"_room_"+rid, -1, this::speakLine);
        // A missing player_count passes 0 to the controller.
        game.updateMaxPlayers(it.getIntExtra("player_count", 0));
        // The listener is registered before connect, so any callback that refresh produces
        // reaches onRefresh. The "connecting" status is overwritten by the first updateStatus or
        // onNotice.
        game.setListener(this);
        game.connect();
        setStatusText("列表桌面 · "+rid+"号房间\n连接中…");
    }

    @Override protected void onResume(){ super.onResume();
        BackgroundMusicManager.get(this).setScene("card_lobby");
        // Resuming also resumes table polling and voice. Both are guarded because an early
        // finish() leaves them null.
        if (game!=null) game.refreshRoom(); if (voice!=null) voice.resume(); }
    @Override protected void onPause(){ super.onPause(); if (voice!=null) voice.pause(); }
    // 录音权限结果转给语音客户端
    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] gr) {
        super.onRequestPermissionsResult(rc, p, gr);
        // Only the first grant result is forwarded, which matches a single-permission request such
        // as recording.
        if (voice!=null && gr!=null && gr.length>0) voice.onPermissionResult(rc, gr[0]==PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Routes each table update. In the main level it redraws the main menu. In the combos or
     * kickers level it stays put unless the phase or hand changed.
     */
    @Override public void onRefresh() {
        Log.d("DdzList","onFrame phase="+game.phase+" seated="+game.isSeatedInOrder()+" level="+level);
        // Any phase other than bidding closes a bid menu left open.
        if (!"bidding".equals(game.phase)) dismissBidMenu();
        if (!"combos".equals(level) && !"kickers".equals(level)) {
            // refreshMenu(false) skips the redraw when the content signature is unchanged, so
            // frequent refreshes do not reset focus.
            refreshMenu(false); updateStatus();
            if ("bidding".equals(game.phase)) maybeShowBidMenu();
            return;
        }
        // 刚打开出法/带牌菜单的 1.2 秒内不自动返回主菜单
        if (System.currentTimeMillis() - openTime < 1200) { updateStatus(); return; }
        // 牌局阶段或手牌变了 → 回主菜单
        boolean phaseChanged = !"playing".equals(game.phase);
        // Playing cards or receiving cards changes the hand size, which invalidates the combos
        // listed for the old hand.
        boolean handChanged = game.myHand.size() != handCountAtOpen;
        if (phaseChanged || handChanged) {
            // lastKey is cleared and rebuild is forced so the main menu is redrawn even if its
            // content matches the last one.
            level="main"; lastKey=""; refreshMenu(true);
            speakQueued(phaseChanged ? "牌局已变化，返回牌面列表。" : "手牌已变化，返回牌面列表。");
        }
        updateStatus();
        // A bid prompt may pop up even while a sub-menu stays open, subject to the guards in
        // maybeShowBidMenu.
        if ("bidding".equals(game.phase)) maybeShowBidMenu();
    }

    /**
     * Replaces the whole status text with the notice. The next updateStatus overwrites it again.
     */
    @Override public void onNotice(String msg){ setStatusText("列表桌面 · "+game.getRoomId()+"号房\n"+msg); }

    // 返回键只在出法/带牌菜单中逐层返回
    @Deprecated @Override public void onBackPressed(){
        if ("kickers".equals(level)) { showCombos(false); showTip("返回出法列表。"); return; }
        if ("combos".equals(level)) { resetToMain(); showTip("返回牌面列表。"); return; }
    }
    @Override protected void onDestroy() {
        // Leaves the room first, then removes both overlay menus, then releases voice before the
        // activity is torn down.
        destroyed=true; if (game!=null) game.leaveRoom(); dismissBidMenu();
        if (menu!=null){ menu.dismiss(); menu=null; }
        if (voice!=null) voice.release(); super.onDestroy();
    }

    // ===== 主菜单 =====

    private void refreshMenu(boolean rebuild) {
        // entries and labels grow in lockstep through add(), so row i's text and action always
        // share an index.
        List<Object> entries=new ArrayList<>(); List<String> labels=new ArrayList<>();
        String headLine;
        int focusStart;
        if ("waiting".equals(game.phase)) {
            // Precedence is start countdown, then intermission countdown, then player count. With
            // 3 seated and no countdowns the line reads "等待玩家加入，当前" plus the count in Chinese plus
            // "人在座".
            String waitLine = game.getStartCountdown()>0 ? "距离开局还有"+game.getStartCountdown()+"秒"
                    : game.getIntermissionLeft()>0 ? "距离下一局还有"+game.getIntermissionLeft()+"秒"
                    : game.getSeatLabels().isEmpty() ? "等待玩家加入，暂无人上桌" : "等待玩家加入，当前"+DoudizhuTouchLogic.cnCount(game.getSeatLabels().size())+"人在座"; add(entries,labels,waitLine,null,null);
            // 已上桌显示「下桌」，否则「上桌」
            if (!game.isSeatedInOrder()) add(entries,labels,"上桌",null,this::sitDown);
            else                          add(entries,labels,"下桌",null,this::confirmStandUp);

            List<String> seats = game.getSeatLabels();
            if (seats.isEmpty()) { add(entries,labels,"暂无人上桌",null,null); }
            else for (String s : seats) add(entries,labels,s,null,null);
            // 房主在等待中可呼叫机器人、邀请好友
            if (game.isOwner()) {
                add(entries,labels,"呼叫机器人",null,game::inviteRobot);
                add(entries,labels,"邀请好友",null,this::inviteFriends);
            }
            // The voice client is told the current user id and is only enabled while seated, so
            // the hold-to-talk row appears only for seated players.
            if (voice != null) {
                voice.setUserIdValue(game.myUserId);
                voice.setEnabled(game.isSeated());
            }
            // holdRow is reset on every rebuild and set to the row index where the voice row
            // lands. The hold listener compares the pressed row with it.
            holdRow = -1;
            if (voice != null && voice.isEnabled()) {
                String tip = voice.isRecording() ? "松开发送（录音中）" : "按住说话";
                holdRow = entries.size();
                add(entries,labels,tip,null,this::toggleVoiceSend);
            }
            add(entries,labels,"接收语音消息："+(voice!=null && voice.isReceiveEnabled()?"开":"关"),null,this::toggleVoiceReceive);
            if (game.isOwner()) {
                add(entries,labels,"房间管理",null,this::openRoomManage);
                add(entries,labels,"黑名单管理",null,this::openBlacklist);
            }
            add(entries,labels,"退出房间",null,this::confirmExit);
            headLine = "等待中";
            // Initial focus skips row 0, the waiting line, and lands on the sit or stand row.
            focusStart = 1;
        } else {
            // During bidding no play line is added before the bid row. With wantBid, focusStart 0
            // therefore lands directly on the bid entry.
            boolean wantBid = "bidding".equals(game.phase) && game.myTurnToBid;
            headLine = stateLabel();
            focusStart = wantBid ? 0 : 1;
            if ("playing".equals(game.phase) && game.lastPlayedCards!=null) {
                String who;
                // The last player is named "你" when it is the user. Otherwise the controller's
                // role label is used, plus the seat name when the id is positive and a name
                // exists.
                if (game.lastPlayUserId==game.myUserId) who = "你";
                else {
                    String name = game.lastPlayUserId>0 ? game.getSeatName(game.lastPlayUserId) : null;
                    who = game.roleLabel(game.roleOf(game.lastPlayUserId)).trim()+(name==null || name.isEmpty() ? "" : name);
                }
                String lastLine = who+"出的"+describeCards(game.lastPlayedCards);
                // The play countdown is appended only on the user's own turn and only while it is
                // above zero.
                if (game.myTurnToPlay) {
                    int sec = game.getPlayCountdownSeconds();
                    if (sec > 0) lastLine += "，出牌时间还有"+sec+"秒";
                }
                add(entries,labels,lastLine,null,null);
            } else if ("playing".equals(game.phase)) {
                if (game.myTurnToPlay) {
                    int sec = game.getPlayCountdownSeconds();
                    String leadLine = sec > 0 ? "你领出，出牌时间还有"+sec+"秒" : "你领出";
                    add(entries,labels,leadLine,null,null);
                } else add(entries,labels,"等待出牌",null,null);
            }
            // 轮到自己叫分时只放一行入口，点击打开叫分菜单
            if (wantBid) add(entries,labels,"该你叫地主了（双击打开叫分菜单）",null,this::showBidMenu);
            else if ("bidding".equals(game.phase)) add(entries,labels,"等待其他玩家叫分",null,null);
            // 手牌按点数分组，点击打开该组的出法
            for (List<String> g : DoudizhuTouchLogic.groupByRank(game.myHand)) {
                String lab = DoudizhuTouchLogic.groupCountCn(g);
                add(entries,labels, lab, null, () -> playGroup(g));
            }
            // The pass row exists only in the playing phase. passTurn still checks turn and
            // canPass before acting.
            if ("playing".equals(game.phase)) add(entries,labels,"不要",null,this::passTurn);
            // 其他座位与剩余牌数
            for (String s : buildSeatLabels()) add(entries,labels,s,null,null);
            // The hosting row label reflects the current trustee state. toggleHosting forces a
            // rebuild so the label flips at once.
            String hostingLabel = game.isTrusteeActive() ? "取消托管" : "托管";
            add(entries,labels,hostingLabel,null,this::toggleHosting);
            if (voice != null) {
                voice.setUserIdValue(game.myUserId);
                voice.setEnabled(game.isSeated());
            }
            holdRow = -1;
            if (voice != null && voice.isEnabled()) {
                String tip = voice.isRecording() ? "松开发送（录音中）" : "按住说话";
                holdRow = entries.size();
                add(entries,labels,tip,null,this::toggleVoiceSend);
            }
            add(entries,labels,"接收语音消息："+(voice!=null && voice.isReceiveEnabled()?"开":"关"),null,this::toggleVoiceReceive);
            if (game.isOwner()) {
                add(entries,labels,"房间管理",null,this::openRoomManage);
                add(entries,labels,"黑名单管理",null,this::openBlacklist);
            }
            add(entries,labels,"退出房间",null,this::confirmExit);
        }
        // 标题加各项文字作签名;内容没变且不要求重建时不刷新菜单
        StringBuilder sigBuf=new StringBuilder(headLine);
        for (String g:labels) sigBuf.append(g).append('|');
        String sig=sigBuf.toString();
        // A match only counts while already in the main level, so returning from combos or kickers
        // always redraws.
        boolean samePlainSignature=sig.equals(lastKey) && "main".equals(level); lastKey=sig;
        if (samePlainSignature && !rebuild) { level="main"; return; }
        // items is replaced only when the menu is actually redrawn, which keeps it aligned with
        // the rows on screen.
        level="main"; items.clear(); items.addAll(entries);
        showMenuLayer(headLine,labels,false,focusStart);
    }

    private void add(List<Object> e,List<String> l,String txt,List<String> det,Runnable a){
        e.add(new MenuRow(txt,det,a)); l.add(txt);
    }

    private void updateStatus() {
        StringBuilder s=new StringBuilder();
        // The status header shows the room id as the room number and getBaseScore after "底分".
        s.append("列表桌面 · ").append(game.getRoomId()).append("号房 · 底分 ").append(game.getBaseScore());
        if ("waiting".equals(game.phase)) {
            s.append("\n等待开局 · ").append(game.isSeatedInOrder()?"已上桌":"未上桌（菜单可上桌）");
        } else if ("bidding".equals(game.phase)) { s.append("\n叫分中"); if (game.myTurnToBid) s.append(" · 该你叫地主"); }
        else if ("playing".equals(game.phase)) {
            // The landlord is named "你" when it is the user, otherwise the seat name. The
            // remaining hand size follows.
            s.append("\n出牌中 · 地主 ").append(game.landlordUserId==game.myUserId?"你":game.getSeatName(game.landlordUserId))
             .append(" · 你剩 ").append(game.myHand.size()).append(" 张");
            if (game.myTurnToPlay){ s.append(" · 该你出牌");
                // The last play is shown on a second line only when it is the user's turn and
                // cards are on the table.
                if (game.lastPlayedCards!=null) s.append("\n上家出牌：").append(describeCards(game.lastPlayedCards)); }
            else s.append("\n该 ").append(game.getSeatName(game.turnUserId)).append(" 出牌");
        } else s.append("\n本局结束");
        setStatusText(s);
    }

    private void maybeShowBidMenu() {
        // No auto-popup unless it is the user's turn to bid and no bid is pending with the
        // controller.
        if (!game.myTurnToBid || game.isBidPending()) return;
        // 叫分菜单已打开
        if (bidMenu!=null && bidMenu.isAttached()) return;
        // 刚收起叫分菜单的 2.5 秒内不重弹
        if (bidMenuDismissTime > 0 && System.currentTimeMillis() - bidMenuDismissTime < 2500) return;
        // 同一局面只自动弹一次
        String sig=(game.gameState!=null? JsonUtils.getStringField(game.gameState,"game_id") : "")+":"+game.getLastRoundTs();
        // The key is "game_id:lastRoundTs", with an empty game_id when gameState is null. A bid
        // menu the user closed is not reopened for the same round, but a new round timestamp or
        // game id allows one popup.
        if (sig.equals(lastBidKey)) return; lastBidKey=sig;
        showBidMenu();
    }
    /**
     * Restores the main menu for the screen reader and stamps the dismiss time for the 2.5-second
     * guard. Nothing happens when no bid menu exists, so the stamp marks only real closes.
     */
    private void dismissBidMenu() {
        if (bidMenu!=null){
            bidMenu.dismiss(); bidMenu=null;
            if (menu!=null && menu.isAttached()) menu.setA11yHidden(false);
            bidMenuDismissTime=System.currentTimeMillis();
        }
    }
    /** 叫分菜单：打开时对读屏隐藏主菜单，选定后收起并叫分。 */
    private void showBidMenu() {
        if (bidMenu!=null && bidMenu.isAttached()) return;
        bidMenu=new ListMenuView(this); bidMenu.setCompact(true);
        bidMenu.setListener(new ListMenuView.MenuListener(){
            @Override public void onFocusChanged(int idx, boolean spoken){ showTip(getBidLabel(idx));
                try { SoundManager sm=SoundManager.getInstance(DoudizhuListActivity.this); if (spoken) sm.playBetSuccess(); else sm.playSpin(); } catch (Throwable ignored) {}
                Haptics.vibrateGameFocus(DoudizhuListActivity.this); }
            @Override public void onItemClick(int idx){
                // The index is clamped to 0..3 before the lookup, so any out-of-range click maps
                // to 0 or 3. The bid value equals the row index.
                int b = bidLevels[Math.max(0,Math.min(3,idx))];
                // The menu is dismissed before bidding so the main menu is visible to the screen
                // reader again when the result arrives.
                dismissBidMenu(); game.bid(b); } });
        bidMenu.setItems("叫地主",Arrays.asList("不叫","叫一分","叫两分","叫三分"));
        // The main menu is hidden from accessibility so swipe navigation stays inside the bid
        // menu.
        if (menu!=null && menu.isAttached()) menu.setA11yHidden(true);
        bidMenu.attachToContent();
        Haptics.vibrateGameTurn(this);
        showTip("轮到你叫地主。请选择：不叫、叫一分、叫两分、叫三分。");
    }
    /**
     * Bid value for each bid menu row, in the same order as the labels passed to setItems.
     */
    private static final int[] bidLevels={0,1,2,3};
    /**
     * Any index other than 0 to 2 reads as "叫三分", matching the clamp in onItemClick.
     */
    private String getBidLabel(int i){ switch(i){case 0:return"不叫";case 1:return"叫一分";case 2:return"叫两分";default:return"叫三分";} }

    // ===== 菜单渲染 =====

    /** 播报语音客户端传来的提示，后接「说」。 */
    private void speakLine(String text) { speakQueued(text+"说"); }

    /**
     * Shortcut for menus whose focus starts at row 0. The kicker menu uses it, so focus starts on
     * its back row.
     */
    private void showMenu(String title, List<String> labels, boolean showTitle) { showMenuLayer(title,labels,showTitle,0); }
    /**
     * Draws the given rows into the shared menu, creates it and its listeners on first use, and
     * decides what to announce.
     */
    private void showMenuLayer(String title, List<String> labels, boolean showTitle, int focusStart) {
        if (menu==null) {
            menu=new ListMenuView(this);
            menu.setListener(new ListMenuView.MenuListener(){
                @Override public void onFocusChanged(int idx, boolean spoken){ onMenuFocus(idx);
                try { SoundManager sm=SoundManager.getInstance(DoudizhuListActivity.this); if (spoken) sm.playBetSuccess(); else sm.playSpin(); } catch (Throwable ignored) {}
                Haptics.vibrateGameFocus(DoudizhuListActivity.this); }
                @Override public void onItemClick(int idx){ onItemTapped(idx); }
            });
            // 按住「按住说话」行录音，取消或松开结束
            menu.setHoldListener(new ListMenuView.MenuHoldListener(){
                @Override public void onHoldStart(int rel){
                    // Recording starts only when the held row is the current holdRow. lastKey is
                    // cleared so the next refresh redraws the label as "松开发送（录音中）".
                    if (rel==holdRow && voice!=null && !voice.isRecording()){ voice.startHoldRecording(); lastKey=""; } }
                @Override public void onHoldCancel(int rel){
                    // Cancel and release act whenever recording is active, regardless of which row
                    // is reported.
                    if (voice!=null && voice.isRecording()){ voice.cancelRecording(); lastKey=""; } }
                @Override public void onHoldRelease(int rel){
                    if (voice!=null && voice.isRecording()){ voice.finishRecording(); showTip("已发送"); lastKey=""; } }
            });
        }
        boolean wasShown = menu.isAttached();
        // 首次显示或换了一层菜单时整体重建
        boolean firstLayer = !wasShown || !level.equals(lastLevel);
        lastLevel = level;
        menu.setFocusStart(focusStart);
        // holdRow is passed after the items are updated, so the menu knows the voice row for the
        // new row list.
        menu.updateItems(title,labels,firstLayer); menu.setHoldRow(holdRow);
        // Kept in step with the rows shown so onMenuFocus can speak the focused text by index.
        menuTexts.clear(); menuTexts.addAll(labels);
        if (!wasShown) { Log.d("DdzList","showMenuLayer showing items="+labels.size()+" title="+title); menu.attachToContent(); }
        // Pending speech is taken once here. It is then either spoken alone or folded into the
        // opening announcement, never both.
        String speech = game.takePendingSpeech();
        // 菜单已显示且不要求读标题时，待播内容单独播报
        if (!speech.isEmpty() && !showTitle && wasShown) { speakQueued(speech); speech = ""; }
        // With modern UI only the pending speech is queued. Otherwise a full announcement is made
        // when the menu first appears or the caller asks for the title.
        if (ListMenuView.modernUiEnabled) {
            if (!speech.isEmpty()) speakQueued(speech);
        } else if (showTitle || !wasShown) {
            StringBuilder open=new StringBuilder();
            if (!speech.isEmpty()) open.append(speech);
            open.append(title).append("，共").append(DoudizhuTouchLogic.cnCount(labels.size())).append("项。");
            // Up to six rows are read out in full. For example, a menu of 8 rows with focusStart 1
            // speaks "title，共八项。" followed only by row 1's text.
            if (labels.size()<=6) {
                for (String s:labels) open.append(s).append("。");
                speakQueued(open.toString());
            } else {
                // 项数多时只读标题和焦点项
                speakQueued(open.toString());
                // Clamped into 0..size-1 so a focusStart past the end never reads out of range.
                int go = Math.min(focusStart, Math.max(0,menuTexts.size()-1));
                speakQueued(menuTexts.isEmpty() ? "" : menuTexts.get(go));
            }
        }
    }
    private void onMenuFocus(int index) {
        // The parameter is the focused row index. Out-of-range indexes and modern UI mode are
        // ignored.
        if (ListMenuView.modernUiEnabled || index<0 || index>=menuTexts.size()) return;
        showTip(menuTexts.get(index));
    }

    /** 出法中各点数的拆牌提示里取最严重的一条：拆王炸 > 拆炸弹 > 拆三个 > 拆一对。 */
    private String severestSplitHint(List<String> cards){
        // Counts cards per value in the combo. Each value is then checked with splitHint using the
        // number of cards of that value the combo uses.
        java.util.Map<Integer,Integer> c=new java.util.HashMap<>();
        for (String s:cards){ int v=DoudizhuTouchLogic.cardValue(s); if (v>0) c.merge(v,1,Integer::sum); }
        String best=""; int bs=-1;
        for (java.util.Map.Entry<Integer,Integer> e:c.entrySet()){
            String h=splitHint(e.getKey(),e.getValue()); if (h.isEmpty()) continue;
            // Severity: any joker split is 4, any named or plain bomb split 3, a triple split 2,
            // and a pair split 1.
            int s = h.contains("拆王炸")?4
                    : (h.contains("拆枪毙")||h.contains("拆炮轰")||h.contains("拆火箭")||h.contains("拆导弹")
                       ||h.contains("拆天炸")||h.contains("拆炸弹"))?3
                    : h.contains("拆三个")?2 : 1;
            // A strict greater-than keeps the first hint of a given severity in HashMap iteration
            // order.
            if (s>bs){ bs=s; best=h; }
        }
        return best;
    }
    /**
     * Sorted distinct positive values joined with commas, for example [5,5,3] gives "3,5,". It is
     * used in the duplicate-play signature.
     */
    private String ranksKey(List<String> cs){
        java.util.TreeSet<Integer> s=new java.util.TreeSet<>();
        for (String c:cs){ int v=DoudizhuTouchLogic.cardValue(c); if (v>0) s.add(v); }
        StringBuilder sb=new StringBuilder(); for (int v:s) sb.append(v).append(',');
        return sb.toString();
    }
    private int minRank(List<String> cs){
        // Returns the smallest positive card value, or 0 when the list has none.
        int v=Integer.MAX_VALUE; for (String c:cs){ int x=DoudizhuTouchLogic.cardValue(c); if (x>0&&x<v) v=x; }
        return v==Integer.MAX_VALUE?0:v;
    }
    /** 拆牌提示：用掉点数 v 的 j 张后，若手中该点多于 j 张，提示拆了炸弹/三个/对子；
     *  用掉一张王而另一张王还在时提示拆王炸。 */
    private String splitHint(int v, int j){
        if (v==16||v==17){   // 两王都在，用掉这张后不再成对 → 拆王炸
            // Counts small and big jokers in the whole hand.
            int sr=0,bg=0; for (String s:game.myHand){ int x=DoudizhuTouchLogic.cardValue(s); if (x==16)sr++; else if (x==17)bg++; }
            // The joker pair counts as split only if using card v leaves no small or no big joker.
            // With one of each, using the small one leaves ka=0, so the hint is shown. With two
            // small and one big, ka=1 and kb=1, so no hint.
            boolean both=sr>=1&&bg>=1; if (both){ int ka=(v==16?sr-1:sr), kb=(v==17?bg-1:bg); if (ka>=1&&kb>=1) both=false; }
            if (both) return "，拆王炸";
            return "";
        }
        int h=0; for (String s:game.myHand){ if (DoudizhuTouchLogic.cardValue(s)==v) h++; }
        // Using every card of that value, or more than the hand holds, splits nothing.
        if (h<=j) return "";
        // On a full four-player table outside run mode, a split of four or more is named by its
        // size with the count capped at 8. Elsewhere it is just "炸弹".
        if (h>=4){ if (game.isFullTable() && !game.isPdkMode()) return "，拆"+bombName(Math.min(h,8)); return "，拆炸弹"; }
        return h==3?"，拆三个"+rankLabel(v):"，拆一对"+rankLabel(v);
    }

    /**
     * Values 3 to 15 map to "3" through "2", 16 and 17 to the jokers, and any other value to its
     * number.
     */
    private static String rankLabel(int v){
        if (v==16) return "小王";
        if (v==17) return "大王";
        String[] n={"3","4","5","6","7","8","9","10","J","Q","K","A","2"};
        if (v>=3 && v<=15) return n[v-3];
        return String.valueOf(v);
    }

    // 按炸弹张数取名称
    private static String bombName(int n){
        // Counts 4 to 8 have their own names. Any other count falls back to "炸弹".
        switch (n) {
            case 4: return "枪毙";
            case 5: return "炮轰";
            case 6: return "火箭";
            case 7: return "导弹";
            case 8: return "天炸";
            default: return "炸弹";
        }
    }

    // ===== 出法识别 =====

    private List<String> cardsWithCount(List<String> hand, int cnt) {
        java.util.Map<Integer,Integer> m=new java.util.HashMap<>();
        for (String c:hand){ int v=DoudizhuTouchLogic.cardValue(c); if(v>0) m.put(v,m.getOrDefault(v,0)+1);}
        List<String> rs=new ArrayList<>();
        for (String c:hand){ int v=DoudizhuTouchLogic.cardValue(c); Integer k=m.get(v); if(v>0&&k!=null&&k==cnt) rs.add(c);}
        return rs.isEmpty()?null:rs;
    }
    private int countRanksWithCount(List<String> hand, int cnt) {
        java.util.Map<Integer,Integer> m=new java.util.HashMap<>();
        for (String c:hand){ int v=DoudizhuTouchLogic.cardValue(c); if(v>0) m.put(v,m.getOrDefault(v,0)+1);}
        // Counts how many distinct values occur exactly cnt times. For example, [5,5,5,9,J] with
        // cnt 1 gives 2.
        int s=0; for (Integer k:m.values()) if(k==cnt) s++; return s;
    }

    /**
     * Converts one enumerated play into a Combo. full selects FourCardDescriber patterns,
     * otherwise DoudizhuTouchLogic is used with the run flag. Unrecognised plays return null and
     * are skipped by playSelected.
     */
    private Combo buildCombo(List<String> cards, boolean full, boolean pdk){
        if (full){
            CardRules.Combo pat=CardRules.analyzePattern(cards); if (pat==null) return null;
            String t=pat.type;
            if ("king_tianzun".equals(t)) return makeCombo(cards,0,pat.level,1);
            if ("king_fire".equals(t)) return makeCombo(cards,0,pat.level,1);
            // A bomb keeps all its cards, with count set to the bomb size, so the sort in
            // playSelected can put larger bombs first.
            if ("bomb".equals(t)) return new Combo(new ArrayList<>(cards),1,pat.level,pat.length,0,0,describeCards(cards)+"，"+bombName(pat.length));
            if ("triple".equals(t)) return makeCombo(cards,3,pat.level,1);
            if ("triple_pair".equals(t)) {
                // Only the triples of the main ranks are kept. The pairs become pairCount for the
                // user to choose in the kicker menu.
                List<String> s=pickCardsByRank(cards,pat.mainRanks,3); if (s==null) return null;
                return new Combo(s,5,pat.mainRanks.get(0),1,0,pat.kickers.size(),describeCards(s)+"，带一对");
            }
            if ("pair".equals(t)) return makeCombo(cards,6,pat.level,1);
            if ("single".equals(t)) return makeCombo(cards,7,pat.level,1);
            // Straights take their lowest main rank as rank and pat.length as length, so straights
            // of different lengths stay distinct.
            if ("straight".equals(t)) return makeCombo(cards,8,pat.mainRanks.get(0),pat.length);
            if ("double_straight".equals(t)) return makeCombo(cards,9,pat.mainRanks.get(0),pat.length);
            if ("triple_straight".equals(t)) return makeCombo(cards,10,pat.mainRanks.get(0),pat.length);
            if ("plane_wing".equals(t)) {
                List<String> s=pickCardsByRank(cards,pat.mainRanks,3); if (s==null) return null;
                // For a plane with wings, count and pairCount both equal the number of wing pairs.
                return new Combo(s,12,pat.mainRanks.get(0),pat.kickers.size(),0,pat.kickers.size(),describeCards(s)+"，带"+DoudizhuTouchLogic.cnNum(pat.kickers.size())+"对");
            }
            return null;
        }
        DoudizhuTouchLogic.Play p=DoudizhuTouchLogic.analyze(cards,pdk); if (p==null) return null;
        String t=p.type;
        if ("rocket".equals(t)) return makeCombo(cards,0,p.rank,1);
        if ("bomb".equals(t)) return makeCombo(cards,1,p.rank,1);
        if ("four_two_single".equals(t) || "four_two_pair".equals(t)) {
            // Only the four-of-a-kind is kept. Two singles or two pairs are left for the kicker
            // menu.
            List<String> fc=cardsWithCount(cards,4); if (fc==null) return null;
            boolean single="four_two_single".equals(t);
            return new Combo(fc,2,minRank(fc),1,single?2:0,single?0:2,
                    describeCards(fc)+(single?"，带两张单牌":"，带两对"));
        }
        if ("triple".equals(t)) return makeCombo(cards,3,p.rank,1);
        if ("triple_single".equals(t)) {
            List<String> fc=cardsWithCount(cards,3); if (fc==null) return null;
            // The number of singles to choose equals the number of values that appear once in the
            // enumerated play.
            int kk=countRanksWithCount(cards,1);
            return new Combo(fc,4,minRank(fc),1,kk,0,
                    describeCards(fc)+(kk==1?"，带一张":"，带"+DoudizhuTouchLogic.cnNum(kk)+"张单牌"));
        }
        if ("triple_pair".equals(t)) {
            List<String> fc=cardsWithCount(cards,3); if (fc==null) return null;
            // In run mode, a five-card triple with two distinct singles is relabelled as triple
            // with two singles (type 4) instead of triple with a pair.
            if (pdk && cards.size()==5 && countRanksWithCount(cards,1)==2)
                return new Combo(fc,4,minRank(fc),1,2,0, describeCards(fc)+"，带两张单牌");
            return new Combo(fc,5,minRank(fc),1,0,1,
                    describeCards(fc)+"，带一对");
        }
        if ("pair".equals(t)) return makeCombo(cards,6,p.rank,1);
        if ("single".equals(t)) return makeCombo(cards,7,p.rank,1);
        if ("straight".equals(t)) return makeCombo(cards,8,minRank(cards),cards.size());
        // A double straight's count is its number of pairs, for example 6 cards give 3.
        if ("double_straight".equals(t)) return makeCombo(cards,9,minRank(cards),cards.size()/2);
        if ("plane".equals(t)) {
            List<String> fc=new ArrayList<>(cards);
            // A bare plane keeps all cards and counts its triple values.
            return makeCombo(fc,10,minRank(fc),countRanksWithCount(cards,3));
        }
        if ("plane_single".equals(t) || "plane_pair".equals(t)) {
            List<String> fc=cardsWithCount(cards,3); if (fc==null) return null;
            boolean s="plane_single".equals(t);
            int kk=countRanksWithCount(cards,s?1:2);
            // The main part is all triples, and count is the number of triples. kk values
            // appearing once (or twice) become the singles (or pairs) to choose.
            return new Combo(fc,s?11:12,minRank(fc),fc.size()/3,s?kk:0,s?0:kk,
                    describeCards(fc)+(s?"，带"+DoudizhuTouchLogic.cnNum(kk)+"张单牌":"，带"+DoudizhuTouchLogic.cnNum(kk)+"对"));
        }
        return null;
    }

    private Combo makeCombo(List<String> cards,int t,int r,int c){
        // Kicker-free plays keep a copy of their cards, and the label adds the card total.
        return new Combo(new ArrayList<>(cards),t,r,c,0,0,describeCards(cards)+"，共"+DoudizhuTouchLogic.cnCount(cards.size())+"张");
    }

    private void showCombos(boolean rebuild){
        List<String> labels=new ArrayList<>(); List<Object> e=new ArrayList<>();
        // Row 0 is always the back row, stored as a null item.
        labels.add("返回"); e.add(null);
        for (Combo c:combos){ labels.add(c.label); e.add(c); }
        // Records the hand size and time on opening, so onRefresh can bounce back to main when the
        // hand changes, but not within 1.2 seconds.
        level="combos"; handCountAtOpen=game.myHand.size(); openTime=System.currentTimeMillis(); items.clear(); items.addAll(e);
        // Focus starts at row 1, the first play. rebuild doubles as showTitle, so a fresh list
        // announces its title.
        showMenuLayer("出法："+comboSummary,labels,rebuild,1);
    }

    /** 选中需要带牌的出法：记下主牌和要带的单牌/对子数，打开带牌菜单。 */
    private void startKickers(Combo c){
        // Singles still needed come from kickerCount and pairs still needed from pairCount. Picks
        // from any previous kicker session are cleared.
        basePlay=new ArrayList<>(c.cards); baseCount=c.kickerCount; kickerCount=c.pairCount; kickers.clear();
        showKickerMenu(true);
    }

    private void onItemTapped(int idx) {
        if (idx<0 || idx>=items.size()) return;
        Object it=items.get(idx);
        // The back row returns one level: from kickers to the combo list, otherwise to the main
        // menu.
        if (it==null) { if ("kickers".equals(level)) { showCombos(false); showTip("返回出法列表。"); } else { resetToMain(); showTip("返回牌面列表。"); } return; }
        // Info rows without an action just speak their text.
        if (it instanceof MenuRow) { MenuRow mi=(MenuRow)it; if (mi.action!=null) mi.action.run(); else showTip(mi.text); return; }
        // Plays with no kickers are sent at once. The rest open the kicker menu.
        if (it instanceof Combo) { Combo c=(Combo)it; if (c.kickerCount==0 && c.pairCount==0) playCards(c.cards); else startKickers(c); return; }
        // 选中一份带牌：记下并扣减所需数量，带齐就出牌
        if (it instanceof List && !((List<?>)it).isEmpty()){
            kickers.addAll((List<String>)it);
            // A two-card option is a pair and lowers the pair count. A one-card option lowers the
            // single count.
            if (((List<?>)it).size()>=2) kickerCount--; else baseCount--;
            if (baseCount<=0 && kickerCount<=0){
                // The main cards go first, then kickers in pick order. For example, three 7s
                // needing one single, after picking a 9, play [7,7,7,9].
                List<String> p=new ArrayList<>(basePlay); p.addAll(kickers); playCards(p);
            } else showKickerMenu(false);
        }
    }
    private void resetToMain(){ lastKey=""; level="main"; refreshMenu(true); }

    // 按给定点数依次各取 k 张；任一点数不足则返回 null
    private List<String> pickCardsByRank(List<String> hand, List<Integer> ranks, int k){
        if (ranks==null || ranks.isEmpty()) return null;
        List<String> s=new ArrayList<>();
        // For each rank, in order, it takes the first k cards in hand order whose
        // FourCardDescriber rank matches.
        for (int r:ranks){ int f=0; for (String c:hand){ if (f>=k) break; if (CardRules.rankOf(c)==r){ s.add(c); f++; } } if (f<k) return null; }
        return s;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private int dp(int v) { return (int)(v* getResources().getDisplayMetrics().density+0.5f); }

    private void setStatusText(CharSequence t) { statusView.setText(t); }
    /**
     * Both speech helpers do nothing when game is null, as after an early finish in onCreate.
     */
    private void showTip(String m) { if (game!=null) game.showSpeech(m); }
    private void speakQueued(String m) { if (game!=null) game.showMessage(m); }

    // ===== 带牌菜单 =====

    /** 带牌菜单：列出可带的单牌或对子，每次选一份。 */
    private void showKickerMenu(boolean rebuild){
        // 与主牌同点的牌不能带；还需带单牌时，已带的点数也不再列出(四张主牌且不带对子时除外)
        java.util.Set<Integer> banned=new java.util.HashSet<>();
        // Cards sharing a value with the main part are never offered as kickers.
        for (String c:basePlay) banned.add(DoudizhuTouchLogic.cardValue(c));
        boolean noKickPlanned = basePlay.size()==4 && !game.isPdkMode() && kickerCount==0;
        // While singles are still needed, values already picked are banned, so each single has a
        // different value. A four-card main part outside run mode with no pairs planned is exempt.
        if (baseCount>0 && !noKickPlanned) for (String c:kickers) banned.add(DoudizhuTouchLogic.cardValue(c));
        List<String> avail=new ArrayList<>();
        for (String c:game.myHand) {
            if (banned.contains(DoudizhuTouchLogic.cardValue(c))) continue;
            // Cards already picked are skipped by equality, so the same card is never offered
            // twice.
            if (kickers.contains(c)) continue;   // 已选的带牌
            avail.add(c);
        }
        List<String> chips=new ArrayList<>(); List<List<String>> opts=new ArrayList<>();
        chips.add("返回"); opts.add(null);
        if (baseCount>0) {
            // 带单牌：每个点数一项，按拆牌代价(散单 < 对子/三张/炸弹 < 拆王炸)再按点数升序
            java.util.List<String[]> ords = new java.util.ArrayList<>();
            java.util.Set<Integer> done=new java.util.HashSet<>();
            for (String c : avail) {
                int r=DoudizhuTouchLogic.cardValue(c); if (r<=0||!done.add(r)) continue;
                // The split cost for a joker is 99 only when it breaks the joker pair, otherwise
                // 0. For other cards it is how many of that value the hand holds.
                int g = (r==16||r==17) ? (splitHint(r,1).contains("拆王炸")?99:0) :
                    (int)game.myHand.stream().filter(x->DoudizhuTouchLogic.cardValue(x)==r).count();
                // A lone card costs 0. Ordering is by cost, then by value. For example, a single 4
                // (cost 0) comes before a 9 from three 9s (cost 3).
                if (g<=1) g=0;   // 散单不算拆
                ords.add(new String[]{String.valueOf(r), String.valueOf(g), c});
            }
            ords.sort((a,b)->(a[1].equals(b[1])?Integer.parseInt(a[0])-Integer.parseInt(b[0]):Integer.parseInt(a[1])-Integer.parseInt(b[1])));
            for (String[] k : ords) {
                int kr=Integer.parseInt(k[0]);
                chips.add("带 "+rankLabel(kr)+splitHint(kr,1));
                // Each single option holds the first available card of that value.
                opts.add(new ArrayList<>(java.util.Collections.singletonList(k[2])));
            }
        } else if (kickerCount>0) {   // 带对子：可用牌中至少两张的点数各一项
            java.util.List<String[]> ords = new java.util.ArrayList<>();
            java.util.Set<Integer> done=new java.util.HashSet<>();
            for (String c : avail) {
                int r=DoudizhuTouchLogic.cardValue(c); if (r<=0||!done.add(r)) continue;
                // A pair option needs at least two available cards of the value.
                int ms=0; for (String w:avail) if (DoudizhuTouchLogic.cardValue(w)==r) ms++;
                if (ms<2) continue;
                int sp=0; for (String w:game.myHand) if (DoudizhuTouchLogic.cardValue(w)==r) sp++;
                // An exact pair in hand costs 0. Three or more cost the full count, so those pairs
                // sort after clean pairs.
                if (sp<=2) sp=0;
                ords.add(new String[]{String.valueOf(r), String.valueOf(sp), c});
            }
            ords.sort((a,b)->(a[1].equals(b[1])?Integer.parseInt(a[0])-Integer.parseInt(b[0]):Integer.parseInt(a[1])-Integer.parseInt(b[1])));
            for (String[] k : ords) {
                java.util.List<String> pr = new java.util.ArrayList<>();
                // The pair option takes the first two available cards of the value.
                for (String w:avail) { if (DoudizhuTouchLogic.cardValue(w)==Integer.parseInt(k[0])) { pr.add(w); if (pr.size()>=2) break; } }
                int kr=Integer.parseInt(k[0]);
                chips.add("带一对"+rankLabel(kr)+splitHint(kr,2));
                opts.add(pr);
            }
        }
        // 没有可带的牌：回到出法列表
        if (opts.size()<=1) { showTip("没有能搭配的牌"); showCombos(false); return; }
        level="kickers"; handCountAtOpen=game.myHand.size(); openTime=System.currentTimeMillis(); items.clear(); items.addAll(opts);
        // rebuild is true only on the first kicker step. Later steps redraw without re-announcing
        // the title.
        showMenu("带牌："+describeCards(basePlay),chips,rebuild);
    }

    private String describeCards(List<String> cs) {
        // Null describes as an empty string.
        if (cs == null) return "";
        // Full four-player tables outside run mode use FourCardDescriber wording, all others
        // DoudizhuTouchLogic.
        if (game.isFullTable() && !game.isPdkMode())
            return CardRules.describeCards(cs);
        return DoudizhuTouchLogic.describeCards(cs);
    }

    private String stateLabel() {
        if ("bidding".equals(game.phase)) return "叫分中";
        if ("playing".equals(game.phase)) return game.myTurnToPlay?"该你出牌":"该 "+game.getSeatName(game.turnUserId)+" 出牌";
        // Phases other than bidding and playing show the raw phase string as the menu title.
        return game.phase;
    }

    // ===== 座位信息 =====

    /** 其他座位(上家/对家/下家/地主)及剩余牌数；非地主时地主行附带底牌。 */
    private List<String> buildSeatLabels() {
        List<String> result=new ArrayList<>();
        int landlord=game.landlordUserId;
        // There is no landlord while landlordUserId is zero or less.
        boolean iAmLandlord = landlord>0 && landlord==game.myUserId;
        List<String> bottom=game.getBottomCards();
        String bottomText;
        // The bottom cards are shown only to non-landlords during play, appended to the landlord's
        // row by rank only and joined with "、".
        if (!iAmLandlord && landlord>0 && "playing".equals(game.phase) && !bottom.isEmpty()) {
            StringBuilder sb=new StringBuilder("，底牌:");
            for (int k=0;k<bottom.size();k++){ if (k>0) sb.append("、"); sb.append(DoudizhuTouchLogic.cardRankOnly(bottom.get(k))); }
            bottomText=sb.toString();
        } else bottomText="";
        boolean fourSeats = game.getSeatedCount()>=4;
        // With two players the only other seat is relative seat 1. It is labelled landlord when it
        // holds that role, otherwise opposite.
        if (game.getSeatedCount()<=2) {
            int other=game.getSeatAt(1);
            if (!iAmLandlord && landlord>0 && other>0) result.add(seatLine(landlord,"地主")+bottomText);
            else if (other>0) result.add(seatLine(other,"对家"));
        } else if (landlord<=0 || iAmLandlord) {
            // Relative seat count-1 is the previous player, seat 1 the next, and seat 2 the
            // opposite one only with four seats. The order is previous, opposite, next.
            int prev=game.getSeatAt(game.getSeatedCount()-1);
            int across = fourSeats ? game.getSeatAt(2) : -1;
            int next=game.getSeatAt(1);
            if (prev>0) result.add(seatLine(prev,"上家"));
            if (across>0) result.add(seatLine(across,"对家"));
            if (next>0) result.add(seatLine(next,"下家"));
        } else {
            // Each branch below lists the landlord under "地主" and skips the seat it occupies, so
            // no player appears twice.
            int pos=game.seatDistanceTo(landlord);
            int prev=game.getSeatAt(game.getSeatedCount()-1);
            int across = fourSeats ? game.getSeatAt(2) : -1;
            int next=game.getSeatAt(1);
            // The landlord is the next player: previous, landlord, opposite.
            if (pos==1) {
                if (prev>0) result.add(seatLine(prev,"上家"));
                result.add(seatLine(landlord,"地主")+bottomText);
                if (across>0) result.add(seatLine(across,"对家"));
            } else if (fourSeats && pos==2) {
                result.add(seatLine(landlord,"地主")+bottomText);
                if (prev>0) result.add(seatLine(prev,"上家"));
                if (next>0) result.add(seatLine(next,"下家"));
            } else {
                result.add(seatLine(landlord,"地主")+bottomText);
                if (across>0) result.add(seatLine(across,"对家"));
                if (next>0) result.add(seatLine(next,"下家"));
            }
        }
        return result;
    }

    private String seatLine(int userId, String role) {
        int left=game.cardCountFor(userId);
        // A negative card count is shown as "?".
        String n = left>=0 ? String.valueOf(left) : "?";
        return role+game.getSeatName(userId)+"，还有"+n+"张牌";
    }


    // ===== 托管 / 语音 =====

    private void toggleHosting() {
        // The menu is rebuilt so the hosting row label flips straight away.
        game.setTrustee(!game.isTrusteeActive());
        refreshMenu(true);
    }

    // 点击「按住说话」行：未录音则开始录音，录音中则发送
    private void toggleVoiceSend() {
        if (voice==null) return;
        if (!voice.isRecording()) voice.startHoldRecording();
        else { voice.finishRecording(); showTip("已发送"); }
        // lastKey is cleared so the next refresh redraws the row with its new recording label.
        lastKey="";
    }

    private void toggleVoiceReceive() {
        if (voice==null) return;
        boolean on=voice.toggleReceive();
        // Turning receiving off also stops any message already playing.
        if (!on) voice.reset();
        showTip("接收语音消息已"+(on?"开启":"关闭"));
        lastKey="";
    }

    /**
     * Runs only for the cancel button. Dismissing with the back key or outside tap shows no tip.
     */
    private void onCancelClick(DialogInterface d,int w){ showTip("已取消。"); }

    private void playGroup(List<String> group) { playSelected(group); }

    // 列出包含所选点数、且能出(跟牌时能大过桌牌)的全部出法
    private void playSelected(List<String> selCards) {
        // The empty-hand and phase guards run before selCards.get(0), which requires a non-empty
        // group.
        if (game.myHand.isEmpty()) { showTip("你没有手牌"); return; }
        if (!"playing".equals(game.phase)) { showTip("现在不能出牌"); return; }
        boolean full = game.isFullTable() && !game.isPdkMode();
        // Enumerates every legal play in the hand with the analyzer matching the table mode. The
        // selection only filters these.
        List<List<String>> all = full
                ? CardRules.enumerateAllPlays(game.myHand)
                : DoudizhuTouchLogic.generateAllCombos(game.myHand, game.isPdkMode());
        int selVal = DoudizhuTouchLogic.cardValue(selCards.get(0));
        int selRank = CardRules.rankOf(selCards.get(0));
        // cardValue is preferred, falling back to CardRules.rankOf when it gives zero or
        // less.
        int selV = selVal>0 ? selVal : selRank;
        Log.d("DdzList","openCombos four="+full+" pdk="+game.isPdkMode()+" group0="+selCards.get(0)+" selVal="+selV+" hand="+game.myHand.size()+" combos="+all.size());
        List<Combo> opts = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (List<String> g : all) {
            Combo c = buildCombo(g, full, game.isPdkMode());
            if (c == null) continue;
            // Only plays using at least one card of the selected value are kept.
            if (!optionHasValue(c, selV)) continue;
            if (game.lastPlayedCards != null && !game.lastPlayedCards.isEmpty()) {
                boolean canBeat;
                if (full) {
                    CardRules.Combo oa = CardRules.analyzePattern(game.lastPlayedCards);
                    if (oa != null) { CardRules.Combo na = CardRules.analyzePattern(g); canBeat = CardRules.isBetter(oa, na); }
                    else { Log.d("DdzList","4Logic.analyze(桌牌)=null! 桌牌="+game.lastPlayedCards); canBeat=true; }
                } else {
                    DoudizhuTouchLogic.Play op = DoudizhuTouchLogic.analyze(game.lastPlayedCards, game.isPdkMode());
                    if (op != null) { DoudizhuTouchLogic.Play np = DoudizhuTouchLogic.analyze(g, game.isPdkMode());
                    canBeat = DoudizhuTouchLogic.canBeat(op, np); }
                    else { Log.d("DdzList","TouchLogic.analyze(桌牌)=null! pdk="+game.isPdkMode()+" 桌牌="+game.lastPlayedCards); canBeat=true; }
                }
                if (!canBeat) continue;
            }
            // 牌型、点数、张数、带牌数和所用点数都相同的出法只保留一个
            String sig = c.type+"|"+c.rank+"|"+c.count+"|"+c.kickerCount+"/"+c.pairCount+"|"+ranksKey(c.cards);
            if (!seen.add(sig)) continue;
            // 出法名称后附拆牌提示
           String hint = severestSplitHint(c.cards); if (!hint.isEmpty()) c.label = c.label + hint;
            opts.add(c);
        }
        if (opts.isEmpty()) {
            // When following, it checks whether any play at all beats the table. This separates
            // "this rank can't beat it" from "nothing beats it, pass".
            if (game.lastPlayedCards != null && !game.lastPlayedCards.isEmpty()) {
                boolean canBeatAll = false;
                for (List<String> gc : all) {
                    if (full) { CardRules.Combo oa = CardRules.analyzePattern(game.lastPlayedCards);
                        CardRules.Combo na = CardRules.analyzePattern(gc); if (oa==null||na==null) continue;
                        if (CardRules.isBetter(oa, na)) { canBeatAll=true; break; } }
                    else { DoudizhuTouchLogic.Play op = DoudizhuTouchLogic.analyze(game.lastPlayedCards, game.isPdkMode());
                        DoudizhuTouchLogic.Play np = DoudizhuTouchLogic.analyze(gc, game.isPdkMode());
                        if (op==null||np==null) continue;
                        if (DoudizhuTouchLogic.canBeat(op, np)) { canBeatAll=true; break; } } }
                showTip(canBeatAll?"你选的这个牌面没有大过上家出的牌":"你没有大过上家出的牌，请选择不要"); return;
            }
            showTip("这个牌面没有可出的出法"); return;
        }
        // 按出法顺序、点数、张数(炸弹张数多的在前)、带单牌数(多的在前)排序
        java.util.Collections.sort(opts, new java.util.Comparator<Combo>() { @Override public int compare(Combo a, Combo b) {
            int oa = orderValue(a), ob = orderValue(b);
            if (oa != ob) return oa - ob;
            if (a.rank != b.rank) return a.rank - b.rank;
            // Bombs put larger counts first, and every other type puts shorter counts first.
            if (a.count != b.count) return (a.type == 1) ? (b.count - a.count) : (a.count - b.count);
            // More singles sort first.
            if (a.kickerCount != b.kickerCount) return b.kickerCount - a.kickerCount;
            return 0;
        } });
        combos.clear(); combos.addAll(opts); comboSummary = DoudizhuTouchLogic.groupCountCn(selCards);
        Log.d("DdzList","opts="+opts.size());
        // A single option skips the list: it is played at once, or goes straight to the kicker
        // menu.
        if (opts.size() == 1) {
            // 唯一出法：不带牌直接出，带牌则进带牌菜单
            Combo only = opts.get(0);
            if (only.kickerCount == 0 && only.pairCount == 0) playCards(only.cards); else startKickers(only);
        } else showCombos(true);
    }

    // 出法排序值，越小越靠前
    private int orderValue(Combo c) {
        // Leading means no cards are on the table.
        boolean leading = game.lastPlayedCards==null || game.lastPlayedCards.isEmpty();
        // 王炸：领出时排在其他牌型之后，跟牌时排在最后
        if (c.type==0) return leading ? 90 : 99;
        if (!leading) {
            int tableType = currentPatternCode();
            if (c.type==tableType) return 0;          // 与桌牌同牌型
            // A bomb gets -1 ahead of same-type plays, except against a single, straight or double
            // straight, where it gets 1 and follows them.
            if (c.type==1) return (tableType==7||tableType==8||tableType==9) ? 1 : -1;   // 炸弹：桌牌为单张/顺子/连对时排在同牌型之后，否则最前
            // All other types get 50 when following. playSelected has already filtered to plays
            // that beat the table.
            return 50;
        }
        // Leading order: bombs, four-with-two (singles before pairs), straights, double straights,
        // planes, triples, triple with singles, triple with pair, pairs, then singles.
        // Plane-with-kicker types get 20.
        switch (c.type) {
            case 1:  return 0;
            case 2:  return c.kickerCount>0?1:2;
            case 8:  return 3;
            case 9:  return 4;
            case 10: return 5;
            case 7:  return 10; case 6: return 9;
            case 3:  return 6;
            case 4:  return 7;
            case 5:  return 8;
            default: return 20;
        }
    }
    // 桌面上家出牌的牌型代码，与 Combo.type 相同；无桌牌或无法识别时为 -1
    private int currentPatternCode(){
        List<String> m=game.lastPlayedCards; if (m==null||m.isEmpty()) return -1;
        if (game.isFullTable() && !game.isPdkMode()) {
            CardRules.Combo pat=CardRules.analyzePattern(game.lastPlayedCards); if (pat==null) return -1;
            String t=pat.type;
            // The codes match those buildCombo gives for the same pattern, so orderValue can
            // compare table and option types.
            if ("king_tianzun".equals(t)||"king_fire".equals(t)) return 0;
            if ("bomb".equals(t)) return 1;
            if ("triple".equals(t)) return 3;
            if ("triple_pair".equals(t)) return 5;
            if ("pair".equals(t)) return 6;
            if ("single".equals(t)) return 7;
            if ("straight".equals(t)) return 8;
            if ("double_straight".equals(t)) return 9;
            if ("triple_straight".equals(t)) return 10;
            if ("plane_wing".equals(t)) return 12;
            return -1;
        }
        DoudizhuTouchLogic.Play p=DoudizhuTouchLogic.analyze(game.lastPlayedCards,game.isPdkMode()); if (p==null) return -1;
        String t=p.type;
        if ("rocket".equals(t)) return 0;
        if ("bomb".equals(t)) return 1;
        if ("four_two_single".equals(t)||"four_two_pair".equals(t)) return 2;
        if ("triple".equals(t)) return 3;
        if ("triple_single".equals(t)) return 4;
        if ("triple_pair".equals(t)) {
            if (!game.isPdkMode()) return 5;
            // 跑得快里三张带两张单牌也按此识别：有对子才算带一对
            java.util.Map<Integer,Integer> cnt=new java.util.HashMap<>();
            for (String s:game.lastPlayedCards){ int v=DoudizhuTouchLogic.cardValue(s); if (v>0) cnt.put(v,cnt.getOrDefault(v,0)+1); }
            // A value occurring exactly twice marks triple with pair (5). Otherwise the play
            // counts as triple with singles (4).
            boolean hasPair=false; for (Integer k:cnt.values()) if (k==2) hasPair=true;
            return hasPair?5:4;
        }
        if ("pair".equals(t)) return 6;
        if ("single".equals(t)) return 7;
        if ("straight".equals(t)) return 8;
        if ("double_straight".equals(t)) return 9;
        if ("plane".equals(t)) return 10;
        if ("plane_single".equals(t)) return 11;
        if ("plane_pair".equals(t)) return 12;
        return -1;
    }
    // 出法是否包含指定点数
    private boolean optionHasValue(Combo c, int v){
        // Matches by cardValue only, so any card of the selected value qualifies.
        for (String s:c.cards) if (DoudizhuTouchLogic.cardValue(s)==v) return true;
        return false;
    }

    /**
     * The play is sent and the main menu redrawn straight away. The next refresh then reflects the
     * new hand.
     */
    private void playCards(List<String> cards) { game.playCards(cards); resetToMain(); }

    private void openRoomManage() {
        // Opens the member list built from the controller's current roomMembers.
        RoomMenuHelper.showRoomUserListQuietly(this, game.getModeCode(), game.getRoomId(), RoomMenuHelper.buildPlayerList(game.roomState));
    }

    private void openBlacklist() {
        RoomMenuHelper.openBlacklistManagerQuietly(this, game.getModeCode(), game.getRoomId());
    }

    private void inviteFriends() {
        FriendInviteHelper.inviteOnlineFriends(this, game.getModeCode(), game.getRoomId(), false, false);
    }

    private void passTurn() {
        // The checks run in order: phase, then turn, then whether passing is allowed, each with
        // its own tip.
        if (!"playing".equals(game.phase)) { showTip("牌局还没开始"); return; }
        if (!game.myTurnToPlay) { showTip("还没轮到你出牌"); return; }
        if (!game.canPass) { showTip("现在必须出牌，不能不要"); return; }
        game.passTurn();
    }

    private void confirmExit() { confirmDialog("退出房间", "确定要退出房间吗？", this::exitTable); }
    /**
     * finish runs only after the controller's leave completes through leaveThen.
     */
    private void exitTable() { showTip("您已退出牌桌。"); game.leaveRoomThen(this::finish); }

    private void sitDown() { game.sitDown(); }
    private void confirmStandUp() { confirmDialog("下桌", "确定要下桌吗？", this::standUp); }
    private void standUp() { game.standUp(); }

    // 通用确认框
    private void confirmDialog(String title, String msg, Runnable onYes) {
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(msg)
                .setPositiveButton("确定", (d,w)->onYes.run())
                .setNegativeButton("取消", (d,w)->onCancelClick(d,w))
                .setCancelable(true).show();
    }
}
