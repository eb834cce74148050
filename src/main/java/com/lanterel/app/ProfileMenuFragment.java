/*
 * Builds the profile settings menu as a RecyclerView list and routes each tapped entry by its key
 * to an activity, a dialog or an account action. onCreateView creates the fixed list and hands one
 * shared list and adapter to three asynchronous server checks, which insert or remove the
 * recharge-management, purchase and redeem entries. Those insertions locate their place by key on
 * every call, so they stay correct whatever order the responses arrive in. onResume repeats the
 * checks; the visibility setters do nothing when the state is unchanged, so repeated resumes never
 * duplicate entries. Account switching and logout share one teardown sequence before handing
 * control to LoginActivity.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileMenuFragment extends Fragment {

    /**
     * Position of the last tapped entry, kept so onResume can return accessibility focus there; -1
     * means nothing has been tapped since the fragment was created.
     */
    private int selectedPosition = -1;
    /**
     * Once true, loadWorldAdminInfo returns early, so the management entry is inserted at most
     * once per built list; onCreateView resets it because each new view gets a fresh list without
     * that entry.
     */
    private boolean rechargeAuthorized = false; // 防重复插入充值授权管理菜单
    private TextItemAdapter adapter = null;
    /**
     * Refers to the same list object as items after onCreateView, so an insertion here also shifts
     * the positions that indexOfKey and findRewardAuthorIndex see.
     */
    private List<LotteryItem> baseItems = null;   // 菜单项列表，授权后在此插入"用户充值授权管理"
    /**
     * Always 0 as set in onCreateView, so the management entry goes to the top of the list.
     */
    private int rechargeIndex = 0;                // "用户充值授权管理"项在 baseItems 中的插入位置

    // ── 动态菜单项（购买宝箱/授权会员、兑换中心）──────────────────────
    private TextItemAdapter itemAdapter = null;
    /**
     * The list the adapter displays; a null value makes the visibility setters and indexOfKey
     * treat the menu as not built yet.
     */
    private List<LotteryItem> items = null;

    /**
     * 按 enabled 状态 动态添加/移除"购买宝箱盲盒"和"购买授权会员"菜单项
     * 加到"打赏作者"的前面
     */
    private void setBuyItemsVisible(boolean enabled) {
        // Called from network callbacks, so it bails out when no list has been built.
        if (items == null || itemAdapter == null) return;
        // Only the member key is checked because the two purchase entries are always added and
        // removed together. Example: enabled=true with no buy_member present gives hasBuy=false,
        // so the entries are inserted.
        boolean hasBuy = indexOfKey("buy_member") >= 0;  // 会员和宝箱是成对出现/消失的
        if (enabled == hasBuy) return; // 状态没变
        if (enabled) {
            // With the base list, reward_author sits at index 12, so the chest entry goes to 12,
            // the member entry to 13, and reward_author moves to 14; after the top management
            // entry is added, every one of these shifts up by one.
            int insertAt = findRewardAuthorIndex(); // 插到"打赏作者"的前面
            items.add(insertAt, new LotteryItem("购买宝箱盲盒", "buy_chest"));
            items.add(insertAt + 1, new LotteryItem("购买授权会员", "buy_member"));
            itemAdapter.notifyItemRangeInserted(insertAt, 2);
        } else {
            // Each key is looked up again after the previous removal, so the second index is still
            // valid even though the first removal shifted the list.
            for (String k : new String[]{"buy_member", "buy_chest"}) {
                int idx = indexOfKey(k);
                if (idx >= 0) { items.remove(idx); itemAdapter.notifyItemRemoved(idx); }
            }
        }
    }

    /** 请求 payProducts，按返回的 enabled 开关显示/隐藏购买菜单项 */
    private void loadPayProducts() {
        // An empty auth header means no login; the request is skipped and the purchase entries
        // stay in whatever state they already had.
        if (itemAdapter == null || items == null || !isAdded()) return;
        android.content.Context ctx = requireContext();
        String auth = JsonUtils.buildAuthHeader(ctx);
        if (auth.isEmpty()) return;
        ApiClient.get().create(ApiService.class).payProducts(auth).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // The response can arrive after the fragment is detached or the view is rebuilt,
                // so the adapter state is checked again before the list is touched.
                if (!isAdded() || itemAdapter == null || items == null) return;
                // Any non-success body, missing data object or missing flag leaves enabled false,
                // which hides the purchase entries.
                boolean enabled = false;
                JsonObject body = resp.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    enabled = JsonUtils.getBooleanOrDefault(JsonUtils.getDataObject(body), "enabled", false);
                }
                setBuyItemsVisible(enabled);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) return;
                // A network failure hides the purchase entries rather than leaving stale ones
                // visible.
                setBuyItemsVisible(false);
            }
        });
    }

    /**
     * 查询充值授权状态，授权用户菜单顶部插入"用户充值授权管理"（只插一次）。
     * 判定：recharge_auth == 1 || package_auth == 1 || chest_grant == 1
     */
    private void loadWorldAdminInfo() {
        // Skips the request once the entry has been inserted, before the adapter exists, or when
        // the fragment is detached.
        if (rechargeAuthorized || adapter == null || !isAdded()) return;
        android.content.Context ctx = requireContext();
        String auth = JsonUtils.buildAuthHeader(ctx);
        if (auth.isEmpty()) return;
        ApiClient.get().create(ApiService.class).worldAdminInfo().enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // rechargeAuthorized is checked again here because two requests (from onCreateView
                // and onResume) can both be in flight, and only the first to answer may insert.
                if (!isAdded() || rechargeAuthorized) return;
                JsonObject body = resp.body();
                // A body without a JSON object under "data" is ignored, which leaves the menu
                // unchanged.
                if (body == null || !body.has("data") || !body.get("data").isJsonObject()) return;
                JsonObject d = body.getAsJsonObject("data");
                // Any one of the three flags equal to 1 is enough; for example recharge_auth=0,
                // package_auth=1 grants the entry.
                boolean authorized = JsonUtils.getInt(d, "recharge_auth") == 1
                        || JsonUtils.getInt(d, "package_auth") == 1
                        || JsonUtils.getInt(d, "chest_grant") == 1;
                if (authorized) {
                    // The flag is set before the insertion so a later callback cannot add a second
                    // copy.
                    rechargeAuthorized = true;
                    // "用户充值授权管理"只在充值授权用户的菜单中出现
                    baseItems.add(rechargeIndex,
                            new LotteryItem("用户充值授权管理", "recharge_confirm"));
                    adapter.notifyItemInserted(rechargeIndex);
                }
            }
            // Failures are ignored, so the entry simply does not appear and the next onResume
            // retries.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { /* 静默 */ }
        });
    }

    /**
     * 查询兑换中心开关，enabled 可在顶层或 data 中返回。
     */
    private void loadRedeemSwitch() {
        // Same guards as loadPayProducts; the redeem entry stays hidden until a response turns it
        // on.
        if (itemAdapter == null || items == null || !isAdded()) return;
        android.content.Context ctx = requireContext();
        String auth = JsonUtils.buildAuthHeader(ctx);
        if (auth.isEmpty()) return;
        ApiClient.get().create(ApiService.class).redeemSwitch().enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (!isAdded() || itemAdapter == null || items == null) return;
                boolean enabled = false;
                JsonObject body = resp.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    // The flag is accepted at the top level of the body or inside its data object,
                    // whichever is true.
                    enabled = JsonUtils.getBooleanOrDefault(body, "enabled", false)
                            || JsonUtils.getBooleanOrDefault(JsonUtils.getDataObject(body), "enabled", false);
                }
                setRedeemVisible(enabled);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) return;
                // A failed request hides the redeem entry.
                setRedeemVisible(false);
            }
        });
    }

    /** 兑换中心放在"打赏作者"的后面 */
    private void setRedeemVisible(boolean enabled) {
        // Shares the no-op rule of setBuyItemsVisible: nothing changes when the requested state
        // matches the current one.
        if (items == null || itemAdapter == null) return;
        boolean has = indexOfKey("redeem") >= 0;
        if (enabled == has) return;
        if (enabled) {
            // Goes directly after reward_author; with the purchase entries shown, reward_author is
            // at 14, so redeem lands at 15.
            int insertAt = findRewardAuthorIndex() + 1;
            items.add(insertAt, new LotteryItem("兑换中心", "redeem"));
            itemAdapter.notifyItemInserted(insertAt);
        } else {
            // The index is looked up fresh because entries above it may have been inserted since
            // it was added.
            int idx = indexOfKey("redeem");
            if (idx >= 0) { items.remove(idx); itemAdapter.notifyItemRemoved(idx); }
        }
    }

    /**
     * Builds a new list for every view, so any entries inserted into a previous view's list are
     * gone and the dynamic state is reset to match.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_menu, container, false);

        RecyclerView rv = v.findViewById(R.id.rv);
        // The result text view from the shared layout is not used by this menu and is hidden.
        v.findViewById(R.id.tvResult).setVisibility(View.GONE);

        // Resetting here lets loadWorldAdminInfo insert the management entry into the new list.
        rechargeAuthorized = false;           // 防重复
        items = null;                         // 重置动态菜单引用
        itemAdapter = null;

        // This local list shadows the items field; the field is pointed at it further down.
        List<LotteryItem> items = new ArrayList<>();
        items.add(new LotteryItem("每日签到", "checkin"));
        items.add(new LotteryItem("个人资料", "profile"));
        items.add(new LotteryItem("朗读设置", "narrate"));
        items.add(new LotteryItem("语音设置", "voice"));
        items.add(new LotteryItem("系统广播语音通知设置", "broadcast_voice"));
        items.add(new LotteryItem("音效设置", "sound"));
        items.add(new LotteryItem("震动设置", "vibrate"));
        items.add(new LotteryItem("背景音乐设置", "bgm"));
        items.add(new LotteryItem("棋牌桌面选择", "card_desktop"));
        items.add(new LotteryItem("流水查询", "bill"));
        items.add(new LotteryItem("礼物收支查询", "gift_log"));
        // The management entry is inserted at this index once authorization is confirmed.
        rechargeIndex = 0;            // 授权后插入到列表顶部
        baseItems = items;            // 保存引用，授权后插入"用户充值授权管理"项

        // The entries from here down follow the management insert point; reward_author is the
        // anchor the purchase and redeem entries are placed around.
        items.add(new LotteryItem("联系在线客服", "contact_admin"));
        items.add(new LotteryItem("打赏作者给作者付款", "reward_author"));
        items.add(new LotteryItem("绑定推荐人", "bind_referrer"));
        items.add(new LotteryItem("推荐朋友一起来玩", "share_invite"));
        items.add(new LotteryItem("点击加入QQ群（123456789）", "qqgroup"));
        items.add(new LotteryItem("检查更新", "check_update"));
        items.add(new LotteryItem("免责声明", "disclaimer"));
        items.add(new LotteryItem("注销账户", "cancel_account"));
        items.add(new LotteryItem("切换账户", "switch_account"));
        items.add(new LotteryItem("退出登录", "logout"));

        // The click lambda captures this same list object, so dynamically inserted entries are
        // reachable by position in onItemClick.
        adapter = TextItemAdapter.attach(rv, items, (pos, item) -> onItemClick(items, pos, item));

        // 探测是否有充值授权，有则插入充值授权管理菜单
        loadWorldAdminInfo();

        // 动态构建 "购买宝箱盲盒" / "购买授权会员" —— 依据 payProducts 开关（关则隐藏）
        this.items = items;
        // The fields must be set before loadPayProducts and loadRedeemSwitch, whose guards return
        // early while items or itemAdapter is null; loadWorldAdminInfo only needs adapter, which
        // is already set.
        this.itemAdapter = adapter;
        loadPayProducts();

        // 动态构建 "兑换中心" —— 依据 redeemSwitch 开关（默认隐藏）
        loadRedeemSwitch();

        return v;
    }

    /**
     * Restores screen-reader focus to the last tapped entry, then refreshes all three
     * server-driven menu sections.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (selectedPosition >= 0) {
            // Any failure while finding the view or moving focus is swallowed so it cannot stop
            // the refresh calls below.
            try {
                RecyclerView rv = requireView().findViewById(R.id.rv);
                AccessibilityFocusHelper.focusRecyclerItem(rv, selectedPosition);
            } catch (Exception __) {}
        }
        // 回到此页时重新探测充值授权
        loadWorldAdminInfo();
        // 刷新宝箱/会员入口开关
        loadPayProducts();
        // 重新探测兑换中心开关
        loadRedeemSwitch();
    }

    /**
     * Positions outside the list are ignored; otherwise the position is recorded for onResume and
     * the entry's key alone picks the action.
     */
    private void onItemClick(List<LotteryItem> items, int position, LotteryItem item) {
        if (position < 0 || position >= items.size()) return;
        selectedPosition = position;
        String key = item.key;

        if ("checkin".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), DailyCheckinActivity.class));
        } else if ("profile".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), ProfileDetailActivity.class));
        } else if ("buy_member".equals(key)) {
            // The same payment activity serves both purchases; the "mode" extra tells it which
            // one.
            Intent it = new Intent(requireContext(), PayActivity.class);
            it.putExtra("mode", "member");
            startActivity(it);
        } else if ("buy_chest".equals(key)) {
            Intent it = new Intent(requireContext(), PayActivity.class);
            it.putExtra("mode", "chest");
            startActivity(it);
        } else if ("recharge_confirm".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), RechargeConfirmActivity.class));
        } else if ("bind_referrer".equals(key)) {
            showBindReferrerDialog();
        } else if ("share_invite".equals(key)) {
            shareInvite();
        } else if ("bill".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), BillQueryActivity.class));
        } else if ("gift_log".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), GiftLogActivity.class));
        } else if ("contact_admin".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), ContactAdminActivity.class));
        } else if ("reward_author".equals(key)) {
            showRewardAuthorDialog();
        } else if ("redeem".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), RedeemActivity.class));
        } else if ("voice".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), VoiceSettingsActivity.class));
        } else if ("broadcast_voice".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), BroadcastVoiceSettingsActivity.class));
        } else if ("narrate".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), NarrateSettingsActivity.class));
        } else if ("sound".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), SoundSettingsActivity.class));
        } else if ("vibrate".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), VibrateSettingsActivity.class));
        } else if ("bgm".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), BgmSettingsActivity.class));
        } else if ("card_desktop".equals(key)) {
            showCardDesktopDialog();
        } else if ("qqgroup".equals(key)) {
            ForgetPasswordActivity.joinQqGroup(requireContext());
        } else if ("check_update".equals(key)) {
            StatusBarHelper.checkForUpdate(requireActivity());
        } else if ("cancel_account".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), CancelAccountActivity.class));
        } else if ("logout".equals(key)) {
            showLogoutDialog();
        } else if ("switch_account".equals(key)) {
            showSwitchAccountDialog();
        } else if ("disclaimer".equals(key)) {
            startActivity(new android.content.Intent(requireContext(), DisclaimerActivity.class));
        }
    }

    /**
     * Offers saved accounts other than the current one, plus a last choice for manual login.
     */
    private void showSwitchAccountDialog() {
        android.content.Context ctx = requireContext();
        String currentUser = Prefs.getUsername(ctx);

        // 取切换列表（当前账号除外）
        java.util.List<String[]> others = new java.util.ArrayList<>();
        // Each saved account is a pair of username at index 0 and password at index 1; any
        // exception while reading them leaves the list empty or partial.
        try {
            for (String[] a : Prefs.getSwitchAccounts(ctx)) {
                if (!a[0].equals(currentUser)) others.add(a);
            }
        } catch (Exception __) {}

        // With no other saved account there is nothing to pick, so the user is logged out straight
        // to the login screen.
        if (others.isEmpty()) {
            // 没有其他保存密码的账号，直接退出让用户登录新账号
            logoutToNewAccount(ctx);
            return;
        }

        // One extra slot holds the manual-login choice. Example: two saved accounts give a
        // three-item array, with the manual choice at index 2.
        String[] items = new String[others.size() + 1];
        for (int i = 0; i < others.size(); i++) items[i] = others.get(i)[0];
        items[others.size()] = "其他账号（手动输入登录）";

        new AlertDialog.Builder(ctx)
                .setTitle("切换账户")
                .setItems(items, (d, w) -> switchToAccount(others, ctx, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Index w comes from the dialog's item list; anything outside the saved accounts, such as the
     * trailing manual-login choice, falls through to logoutToNewAccount.
     */
    private void switchToAccount(java.util.List<String[]> others, android.content.Context ctx,
                                 DialogInterface d, int w) {
        if (w < 0 || w >= others.size()) { logoutToNewAccount(ctx); return; }

        String targetUser = others.get(w)[0];
        String targetPwd  = others.get(w)[1];

        // 清除当前会话，不清除密码
        Prefs.clearSessionKeepPassword(ctx);
        BroadcastSoundClient.getInstance(ctx).stop();
        try { WorldWebSocket.getInstance(ctx).disconnect(); } catch (Throwable __) {}
        try { ChatSocketManager.getInstance(ctx).disconnect(); } catch (Throwable __) {}
        try { ctx.stopService(new android.content.Intent(ctx, ChatPushService.class)); } catch (Throwable __) {}

        // 预填目标账号密码
        Prefs.saveUsername(ctx, targetUser);
        // The target account's credentials and both login flags are stored before LoginActivity
        // starts, so it finds them ready for a direct login.
        Prefs.savePassword(ctx, targetPwd);
        Prefs.setBoolean(ctx, "remember_pwd", true);
        Prefs.setBoolean(ctx, "auto_login", true);

        ToastUtil.showToast(ctx, "正在切换到 " + targetUser + "…");

        Intent it = new Intent(ctx, LoginActivity.class);
        it.putExtra("switch_direct_login", true);
        ctx.startActivity(it);
        // The hosting activity is finished so going back does not return to the menu of the old
        // account.
        requireActivity().finish();
    }

    /**
     * Same teardown as a switch, but the password is cleared too and LoginActivity is told not to
     * log in automatically.
     */
    private void logoutToNewAccount(android.content.Context ctx) {
        Prefs.clearSessionKeepPassword(ctx);
        Prefs.clearPassword(ctx);
        BroadcastSoundClient.getInstance(ctx).stop();
        try { WorldWebSocket.getInstance(ctx).disconnect(); } catch (Throwable __) {}
        try { ChatSocketManager.getInstance(ctx).disconnect(); } catch (Throwable __) {}
        try { ctx.stopService(new android.content.Intent(ctx, ChatPushService.class)); } catch (Throwable __) {}

        ToastUtil.showToast(ctx, "已退出当前账号，请登录新账号");

        Intent it = new Intent(ctx, LoginActivity.class);
        it.putExtra("no_autologin", true);
        it.putExtra("switch_account", true);
        ctx.startActivity(it);
        requireActivity().finish();
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setPositiveButton("退出", this::logout)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Unlike logoutToNewAccount, this keeps stored passwords out of the picture by calling
     * clearSession and then turns auto login off, so the login screen waits for the user.
     */
    private void logout(DialogInterface d, int w) {
        Prefs.clearSession(requireContext());
        // 退出后关闭自动登录
        Prefs.setBoolean(requireContext(), "auto_login", false);
        // 退出时停播广播语音/音效
        BroadcastSoundClient.getInstance(requireContext()).stop();
        // 断开WS连接
        try { WorldWebSocket.getInstance(requireContext()).disconnect(); } catch (Throwable t) {}
        // 断开聊天连接并停止聊天推送服务
        try { ChatSocketManager.getInstance(requireContext()).disconnect(); } catch (Throwable t) {}
        try { requireContext().stopService(new android.content.Intent(requireContext(), com.lanterel.app.ChatPushService.class)); } catch (Throwable t) {}
        ToastUtil.showToast(requireContext(), "已退出登录");
        // The no_autologin extra stops LoginActivity from signing straight back in.
        startActivity(new Intent(requireContext(), LoginActivity.class).putExtra("no_autologin", true));
        requireActivity().finish();
    }

    /**
     * The login check happens before the dialog opens, so an unauthenticated user never sees the
     * input.
     */
    private void showBindReferrerDialog() {
        android.content.Context ctx = requireContext();
        String auth = JsonUtils.buildAuthHeader(ctx);
        if (auth.isEmpty()) { ToastUtil.showToast(ctx, "未登录"); return; }

        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle("绑定推荐人");
        b.setMessage("绑定后不可更改。请填写推荐人的用户名 / 手机号 / 邮箱 / ID。");
        final EditText et = new EditText(ctx);
        et.setHint("用户名 / 手机号 / 邮箱 / ID");
        et.setSingleLine(true);
        b.setView(et);
        b.setPositiveButton("绑定", (d, w) -> {
            String val = et.getText().toString().trim();
            // Blank input after trimming only shows a toast; no request is sent.
            if (val.isEmpty()) { ToastUtil.showToast(ctx, "请输入推荐人"); return; }
            sendBindReferrer(auth, val);
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    /**
     * The context is captured before the request, so the callbacks show their toasts with it
     * rather than calling requireContext later.
     */
    private void sendBindReferrer(String auth, String val) {
        android.content.Context ctx = requireContext();
        com.google.gson.JsonObject req = new com.google.gson.JsonObject();
        req.addProperty("referrer", val);
        ApiClient.get().create(ApiService.class).bindReferrer(auth, req).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                JsonObject body = resp.body();
                // Success needs an HTTP success code, a body and a success flag inside that body;
                // anything else shows the server's error message.
                if (resp.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                    String nick = JsonUtils.getFirstString(body, "referrer_username");
                    // If the response has no referrer username, the toast omits the referrer part.
                    ToastUtil.showToast(ctx, "绑定成功" + (nick.isEmpty() ? "" : "，推荐人：" + nick));
                } else {
                    ToastUtil.showToast(ctx, JsonUtils.getResponseErrorMessage(resp));
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(ctx, "网络错误：" + t.getMessage());
            }
        });
    }

    // ── 邀请好友 ──────────────────────────────────────────────────
    private void shareInvite() {
        android.content.Context ctx = requireContext();
        String myUsername = Prefs.getUsername(ctx);
        // 优先用当前 token 解出的 uid，缺失再回落 Prefs
        int myId = AuthManager.getUserIdFromToken(Prefs.getToken(ctx));
        if (myId <= 0) myId = Prefs.getUserId(ctx);
        if (myUsername == null) myUsername = "";

        // 下载地址带 ?f=用户名[&u=UID]；用 encode 防特殊字符
        String link = "https://invite.example/?f=" + android.net.Uri.encode(myUsername) + (myId > 0 ? "&u=" + myId : "");
        String who = myUsername.isEmpty() ? "推荐你来玩开心乐园" : (myUsername + " 推荐你来玩开心乐园");
        // The invite-code sentence appears only when a positive id is known.
        String idLine = myId > 0
                ? ("用我的邀请码（账号ID）" + myId + " 注册，你和 TA 都能领新人奖励。") : "";
        String text = who
                + "开心乐园是专为视障朋友打造的无障碍游戏乐园，手机和电脑都能玩、进度互通："
                + "棋牌竞技（四人斗地主、跑得快、麻将）、休闲养成（农场牧场花园果园渔场，机器猫帮你照看）、"
                + "社交情侣（世界聊天、情侣乐园一起种树养猫）、才艺舞台、九州商贸跑商、红包广场与风云榜天天有活动。"
                + idLine
                + "下载地址：" + link;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "开心乐园 - 邀请好友");
        i.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser throws when no app can receive the share, which shows the fallback toast
        // instead of crashing.
        try {
            startActivity(Intent.createChooser(i, "推荐朋友一起来玩"));
        } catch (Exception e) {
            ToastUtil.showToast(ctx, "没有可用的分享方式，请检查是否安装了微信或QQ");
        }
    }

    // ── 打赏作者 ──────────────────────────────────────────────────
    private void showRewardAuthorDialog() {
        android.content.Context ctx = requireContext();

        // 用数组持有dialog引用，防止lambda中使用非final变量
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        // ── 标题栏：有返回按钮 ──
        LinearLayout titleBar = new LinearLayout(ctx);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(dpToPx(ctx, 16), dpToPx(ctx, 10), dpToPx(ctx, 16), dpToPx(ctx, 10));

        Button backBtn = new Button(ctx);
        backBtn.setText("返回");
        backBtn.setTextSize(14f);
        backBtn.setTextColor(0xFFFFFFFF);
        backBtn.setBackgroundColor(0xFF2E2940);
        backBtn.setContentDescription("返回，关闭打赏作者页面");
        backBtn.setOnClickListener(v -> {
            if (dialogHolder[0] != null) dialogHolder[0].dismiss();
        });
        titleBar.addView(backBtn);

        TextView titleTv = new TextView(ctx);
        titleTv.setText("打赏作者");
        titleTv.setTextSize(20f);
        titleTv.setTypeface(null, Typeface.BOLD);
        titleTv.setTextColor(0xFFFFFFFF);
        titleTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The right margin roughly matches the space of the back button on the left, so the title
        // sits near the visual center of the bar.
        titleLp.setMargins(0, 0, dpToPx(ctx, 48), 0);
        titleTv.setLayoutParams(titleLp);
        titleTv.setContentDescription("打赏作者页面");
        titleBar.addView(titleTv);

        // ── 内容区 ──
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(ctx, 20), dpToPx(ctx, 14), dpToPx(ctx, 20), dpToPx(ctx, 14));
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView tip = new TextView(ctx);
        tip.setText("感谢支持！可任选以下方式打赏作者，付款后请及时联系在线管理员。");
        tip.setTextSize(15f);
        tip.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(tip);

        // 支付宝直接打开
        Button alipayBtn = new Button(ctx);
        alipayBtn.setText("打开支付宝打赏");
        // The dialog is dismissed before the payment app is opened.
        alipayBtn.setOnClickListener(v -> {
            if (dialogHolder[0] != null) dialogHolder[0].dismiss();
            openAlipayReward();
        });
        content.addView(alipayBtn);

        // 微信（分享收款码给用户自己扫）
        TextView wxTip = new TextView(ctx);
        wxTip.setText("微信打赏：点「分享到微信」后，长按图片即可识别，或者用另外一台手机打开微信直接扫描屏幕即可付款。");
        wxTip.setTextSize(14f);
        wxTip.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(wxTip);

        Button shareWxBtn = new Button(ctx);
        shareWxBtn.setText("分享到微信");
        shareWxBtn.setOnClickListener(v -> shareQrToWechat());
        content.addView(shareWxBtn);

        ImageView qrImg = new ImageView(ctx);
        qrImg.setImageResource(R.drawable.wechat_reward_qrcode);
        qrImg.setAdjustViewBounds(true);
        // The QR image is a 240dp square; at density 3.0 that is 720 pixels per side.
        int qrSizePx = (int) (240 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(qrSizePx, qrSizePx);
        qrLp.gravity = Gravity.CENTER_HORIZONTAL;
        qrImg.setLayoutParams(qrLp);
        // Tapping the image opens it fullscreen for easier scanning.
        qrImg.setOnClickListener(v -> showRewardQrFullscreen());
        content.addView(qrImg);

        Button saveBtn = new Button(ctx);
        saveBtn.setText("保存收款码");
        saveBtn.setOnClickListener(v -> saveRewardQr());
        content.addView(saveBtn);

        // 用 ScrollView 包裹，确保内容在任意屏幕上都能完整查看
        android.widget.ScrollView scrollView = new android.widget.ScrollView(ctx);
        scrollView.addView(content);

        dialogHolder[0] = new AlertDialog.Builder(ctx)
                .setCustomTitle(titleBar)
                .setView(scrollView)
                .show();
    }

    /** 分享收款码图片到微信 */
    private void shareQrToWechat() {
        try {
            // Decodes the bundled QR image; a null bitmap means the resource could not be decoded
            // and nothing else is attempted.
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeResource(
                    getResources(), R.drawable.wechat_reward_qrcode);
            if (bmp == null) { ToastUtil.showToast(requireContext(), "二维码资源缺失"); return; }

            // Writes the bitmap into the shared media image collection and gets back a content URI
            // string, or null on failure, which is checked below.
            String path = android.provider.MediaStore.Images.Media.insertImage(
                    requireContext().getContentResolver(), bmp, "wechat_reward_qrcode", "微信收款码-打赏作者");
            // 回收bitmap，避免内存浪费
            if (!bmp.isRecycled()) bmp.recycle();

            if (path == null || path.isEmpty()) {
                ToastUtil.showToast(requireContext(), "保存失败，请截图后在微信中识别");
                return;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(path));
            // Restricting the package makes the share go to one messaging app only; when it is not
            // installed, startActivity throws and the catch shows the install prompt.
            share.setPackage("com.tencent.mm");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            requireContext().startActivity(share);
            ToastUtil.showToast(requireContext(),
                    "微信中选「文件传输助手」或自己→发送→长按图片即可识别打赏");
        } catch (Exception e) {
            // Every exception in this method, including a failed media write, ends in this same
            // message.
            ToastUtil.showToast(requireContext(), "请先安装微信");
        }
    }

    /** 全屏显示二维码，方便扫码 */
    private void showRewardQrFullscreen() {
        android.content.Context ctx = requireContext();
        ImageView img = new ImageView(ctx);
        img.setImageResource(R.drawable.wechat_reward_qrcode);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setBackgroundColor(0xFFFFFFFF);

        TextView tip = new TextView(ctx);
        tip.setText("或点「分享到微信」：选文件传输助手/自己→发送→长按图片识别");
        tip.setTextSize(16f);
        tip.setTextColor(0xFF333333);
        tip.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setBackgroundColor(0xFFFFFFFF);
        wrap.setPadding(0, dpToPx(ctx, 48), 0, dpToPx(ctx, 24));
        wrap.addView(img);
        wrap.addView(tip);

        // A fullscreen theme without a title bar gives the QR code the whole screen.
        android.app.Dialog dlg = new android.app.Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.setContentView(wrap);
        dlg.show();
    }

    /** 直接打开支付宝打赏（通过二维码链接跳转） */
    private void openAlipayReward() {
        try {
            String payUrl = "intent://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FREWARD_CODE#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end";
            // Parses an intent URI; a parse failure or a missing target app falls to the web-link
            // fallback below.
            Intent intent = android.content.Intent.parseUri(payUrl, android.content.Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            // The category is added and the component cleared so that resolution goes through the
            // intent's package and filters, not an explicit class named in the URI.
            intent.setComponent(null);
            requireContext().startActivity(intent);
        } catch (Exception e) {
            try {
                // 降级：直接用原始URL
                String url = "https://qr.alipay.com/REWARD_CODE";
                // The fallback opens the plain web link in whatever app handles it; if that also
                // fails, only a toast remains.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                requireContext().startActivity(intent);
            } catch (Exception e2) {
                ToastUtil.showToast(requireContext(), "请安装支付宝后重试");
            }
        }
    }

    /** 保存收款码到手机相册，方便用户截图或后续使用 */
    private void saveRewardQr() {
        try {
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeResource(
                    getResources(), R.drawable.wechat_reward_qrcode);
            if (bmp == null) { ToastUtil.showToast(requireContext(), "二维码资源缺失"); return; }
            // Uses the same media insert as shareQrToWechat; a null or empty path counts as
            // failure.
            String path = android.provider.MediaStore.Images.Media.insertImage(
                    requireContext().getContentResolver(), bmp, "wechat_reward_qrcode", "微信收款码-打赏作者");
            if (!bmp.isRecycled()) bmp.recycle();
            if (path != null && !path.isEmpty()) {
                ToastUtil.showToast(requireContext(), "收款码已保存到本地相册");
            } else {
                ToastUtil.showToast(requireContext(), "保存失败，请截图保存");
            }
        } catch (Exception e) {
            ToastUtil.showToast(requireContext(), "保存失败，请截图保存");
        }
    }

    /**
     * Truncates toward zero; for example 16dp at density 2.75 gives 44 pixels.
     */
    private int dpToPx(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** 在 items 中查找指定 key 的索引，未找到返回 -1 */
    private int indexOfKey(String key) {
        // Linear scan that returns the first matching entry, or -1 before any list is built.
        if (items == null) return -1;
        for (int i = 0; i < items.size(); i++) if (key.equals(items.get(i).key)) return i;
        return -1;
    }

    /** 找到"打赏作者"菜单项的索引，找不到就返回列表末尾 */
    private int findRewardAuthorIndex() {
        // Returns 0 when no list exists and the list size when reward_author is absent, so callers
        // insert at the end in that case.
        if (items == null) return 0;
        for (int i = 0; i < items.size(); i++) {
            if ("reward_author".equals(items.get(i).key)) return i;
        }
        return items.size();
    }

    private void showCardDesktopDialog() {
        // values and labels are parallel arrays; the chosen index picks both.
        String[] values = {"touch", "list"};
        String[] labels = {"摸牌桌面（手势操作，默认）", "列表桌面（多级菜单出牌，全项朗读）"};
        String cur = CardDesktopPrefs.getDesktopStyle(requireContext());
        // Any stored style other than "list", including an unset one, preselects the first option.
        int checked = "list".equals(cur) ? 1 : 0;
        new AlertDialog.Builder(requireContext())
                .setTitle("棋牌桌面选择")
                .setSingleChoiceItems(labels, checked, (d, w) -> {
                    // The choice is saved as soon as it is tapped and the dialog closes; there is
                    // no separate confirm button.
                    CardDesktopPrefs.setDesktopStyle(requireContext(), values[w]);
                    ToastUtil.showToast(requireContext(), "已选择：" + labels[w]);
                    d.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
