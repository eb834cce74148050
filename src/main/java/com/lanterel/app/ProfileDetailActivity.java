/*
 * Shows the signed-in user's profile and lets the user flip two chat settings: asset visibility
 * and online status mode. onCreate binds the views, builds the auth header and API service, then
 * fires independent asynchronous requests: two reads of the user's chat settings and the profile
 * fetch, which in turn starts the outfit-state fetch. Every reply is dropped if the activity is
 * finishing or destroyed. The fields showAssets and statusMode mirror server state: they change
 * only when a load or save reply reports success, and the buttons are redrawn from them.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileDetailActivity extends AppCompatActivity {
    /**
     * 1 lets others see balances and 0 hides them. The load collapses any non-zero server value to
     * 1, and saveShowAssets sends the opposite of this value.
     */
    private int showAssets = 1;
    /**
     * Also indexes the dialog's four items, so it must stay within 0..3; the load clamps anything
     * else to 0.
     */
    private int statusMode = 0; // 0=真实,1=隐身,2=离开,3=在线

    private TextView tvUsername,tvEmail,tvPhone,tvGender,tvAge,tvAuth,tvSilver,tvGold,tvId,tvVipExpire;
    private TextView tvPat,tvOutfit,tvRemain,tvOnline;
    private ApiService api;
    /**
     * Holds the auth header. An empty string means not signed in, and it blocks every settings
     * read and save.
     */
    private String token;

    /**
     * These static hooks let ChatSettingCallback commit a saved mode into the private field and
     * redraw the button.
     */
    static void setStatusMode(ProfileDetailActivity activity, int mode) {
        activity.statusMode = mode;
    }

    static void refreshStatusModeView(ProfileDetailActivity activity) {
        activity.updateStatusModeText();
    }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.activity_profile_detail);
        tvUsername=findViewById(R.id.tv_username);
        tvEmail=findViewById(R.id.tv_email);
        tvPhone=findViewById(R.id.tv_phone);
        tvGender=findViewById(R.id.tv_gender);
        tvAge=findViewById(R.id.tv_age);
        tvAuth=findViewById(R.id.tv_has_auth);
        tvVipExpire=findViewById(R.id.tv_vip_expire);
        tvSilver=findViewById(R.id.tv_balance_silver);
        tvGold=findViewById(R.id.tv_balance_gold);
        tvId=findViewById(R.id.tv_user_id);
        tvRemain=findViewById(R.id.tv_remain_text);
        tvPat=findViewById(R.id.tv_pat_text);
        tvOutfit=findViewById(R.id.tv_outfit);
        tvOnline=findViewById(R.id.tv_online_today);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_edit_profile).setOnClickListener(this::onEditProfileClicked);
        findViewById(R.id.btn_bind_phone).setOnClickListener(v->startActivity(new Intent(this,BindPhoneActivity.class)));
        findViewById(R.id.btn_change_password).setOnClickListener(this::onChangePasswordClicked);
        // token and api must be assigned before the two settings loads below, which read token and
        // call api.
        token=JsonUtils.buildAuthHeader(this);
        api= ApiClient.get().create(ApiService.class);
        findViewById(R.id.btn_show_assets).setOnClickListener(v->saveShowAssets());
        // Both loads send the same settings request, each reading only its own field, so they may
        // finish in either order.
        loadShowAssetsSetting();
        findViewById(R.id.btn_status_mode).setOnClickListener(this::onStatusClicked);
        loadStatusModeSetting();

        // Runs last; with no auth header it toasts and closes the screen.
        loadProfile();
    }
    private void onBackClicked(View view) {
        finish();
    }

    private void onEditProfileClicked(View view) {
        startActivity(new Intent(this,EditProfileActivity.class));
    }

    private void onChangePasswordClicked(View view) {
        startActivity(new Intent(this,ChangePasswordActivity.class));
    }

    private void onStatusClicked(View view) {
        showStatusDialog();
    }

    /**
     * which is the tapped row index, 0..3. Re-picking the current mode sends nothing. Otherwise
     * only status_mode is posted, and statusMode stays unchanged until ChatSettingCallback sees a
     * successful reply.
     */
    private void onStatusModeSelected(int uid, String[] items, DialogInterface dialog, int which) {
        dialog.dismiss();
        if(which==statusMode) return;
        JsonObject req=new JsonObject();
        req.addProperty("status_mode",which);
        api.setUserChatSettings(uid,"user",req).enqueue(new ChatSettingCallback(this, which, items));
    }
    private void loadShowAssetsSetting(){
        if(token.isEmpty()) return;
        int uid=Prefs.getUserId(this);
        api.getUserChatSettings(uid,"user").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if(isFinishing()||isDestroyed()) return;
                JsonObject body=r.body();
                // A missing body, failure flag or data leaves showAssets at its current value and
                // the button at its layout text.
                if(body==null||!JsonUtils.isSuccess(body)||!body.has("data")) return;
                JsonObject d=body.getAsJsonObject("data");
                int sa=JsonUtils.getIntOrDefault(d,"show_assets",1);
                // For example, show_assets 0 gives 0, while 1, 2 or a missing key (default 1) all
                // give 1.
                showAssets=(sa==0)?0:1;
                updateShowAssetsButton();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if(isFinishing()||isDestroyed()) return;
            }
        });
    }
    private void loadStatusModeSetting(){
        if(token.isEmpty()) return;
        int uid=Prefs.getUserId(this);
        api.getUserChatSettings(uid,"user").enqueue(new Callback<JsonObject>(){
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r){
                if(isFinishing()||isDestroyed()) return;
                JsonObject body=r.body();
                if(body==null||!JsonUtils.isSuccess(body)||!body.has("data")) return;
                JsonObject d=body.getAsJsonObject("data");
                int sm=JsonUtils.getIntOrDefault(d,"status_mode",0);
                // For example, 2 is kept while 7 or -1 become 0, so items[statusMode] in the
                // dialog title stays in range.
                statusMode=(sm>=0&&sm<=3)?sm:0;
                updateStatusModeText();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t){
                if(isFinishing()||isDestroyed()) return;
            }
        });
    }
    /**
     * Refreshes the outfit line with live state, overwriting the name loadProfile wrote first. It
     * builds its own header and service rather than using token and api.
     */
    private void loadOutfitState(){
        String auth = JsonUtils.buildAuthHeader(this);
        if (auth.isEmpty()) return;
        ApiClient.get().create(ApiService.class)
                .outfitState(auth)
                .enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                        if (isFinishing()||isDestroyed()) return;
                        try {
                            // A non-2xx reply, missing data or any exception leaves both views as
                            // they were.
                            if (!r.isSuccessful()||r.body()==null) return;
                            JsonObject j=JsonUtils.getDataObject(r.body());
                            if (j==null) return;
                            boolean wearing=JsonUtils.getBoolean(j,"wearing");
                            String label=JsonUtils.getStringField(j,"label");
                            // The label shows only while wearing and non-empty, otherwise the
                            // default text; the remaining time follows the same rule with "--" as
                            // its fallback.
                            if(tvOutfit!=null) tvOutfit.setText(wearing&&label!=null&&!label.isEmpty()?label:"裸奔");
                            if(tvRemain!=null) {
                                String remain=JsonUtils.getStringField(j,"remain_text");
                                tvRemain.setText(wearing&&remain!=null&&!remain.isEmpty()?remain:"--");
                            }
                        } catch (Exception e) { }
                    }
                    @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing()||isDestroyed()) return;
                    }
                });
    }
    private void loadProfile(){
        String auth= JsonUtils.buildAuthHeader(this);
        if(auth.isEmpty()){ ToastUtil.showToast(this,"未登录"); finish(); return; }
        ApiClient.get().create(ApiService.class).me(auth).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if(isFinishing()||isDestroyed()) return;
                try{
                    // A non-2xx reply or empty body toasts the server's error and leaves every
                    // view at its layout text.
                    if(!r.isSuccessful()||r.body()==null){ ToastUtil.showToast(ProfileDetailActivity.this, JsonUtils.getResponseErrorMessage(r)); return; }
                    JsonObject root=r.body();
                    // Uses a top-level user key when it holds an object, else the data object. If
                    // u ends up null, u.has("age") below throws at the latest, and the catch
                    // reports a parse failure while keeping any fields already set.
                    JsonObject u= root.has("user")&&root.get("user").isJsonObject() ? root.getAsJsonObject("user") : JsonUtils.getDataObject(root);
                    setTextFromJson(tvUsername, u, "username");
                    {
                        String oName = JsonUtils.getStringField(u, "outfit");
                        // The profile's outfit name shows at once; loadOutfitState replaces it
                        // when its own reply arrives.
                        if (tvOutfit != null) tvOutfit.setText(oName != null && !oName.isEmpty() ? oName : "裸奔");
                        loadOutfitState();
                    }
                    setTextFromJson(tvEmail,  u, "email");
                    setTextFromJson(tvPhone,  u, "phone");
                    setTextFromJson(tvGender, u, "gender");
                    // A missing age, a null age or a value of 0 or less all show "--".
                    if(u.has("age") && !u.get("age").isJsonNull()){
                        int age = JsonUtils.getIntOrDefault(u,"age",0);
                        tvAge.setText(age>0? String.valueOf(age) : "--");
                    } else {
                        tvAge.setText("--");
                    }

                    int hasAuth = JsonUtils.getIntOrDefault(u,"has_auth",0);
                    String pkg  = JsonUtils.getStringField(u,"auth_package_name");
                    // A non-empty package name takes precedence over the has_auth flag.
                    if(pkg!=null && !pkg.isEmpty()) tvAuth.setText(pkg);
                    else tvAuth.setText(hasAuth>0?"已开通授权":"未开通授权");
                    String expire = JsonUtils.getStringField(u,"vip_expire_time");
                    // Only the first 10 characters are shown: a 19-character timestamp is cut to
                    // 10, while a 7-character value stays whole.
                    if(expire!=null&&!expire.isEmpty()) tvVipExpire.setText(expire.length()>=10?expire.substring(0,10):expire);
                    else tvVipExpire.setText("—");
                    // -1 marks silver_balance as missing; it, or any negative value, falls back to
                    // the root balance, which defaults to 0.
                    long st=JsonUtils.getLongOrDefault(u,"silver_balance",-1);
                    if(st<0) st=JsonUtils.getLongOrDefault(root,"balance",0);
                    tvSilver.setText(String.valueOf(st));
                    long gd=JsonUtils.getLongOrDefault(u,"gold_balance",0);
                    tvGold.setText(String.valueOf(gd));
                    int uid=JsonUtils.getIntOrDefault(u,"user_id",0);
                    tvId.setText(String.valueOf(uid));

                    if(tvPat!=null) {
                        String pt=JsonUtils.getStringField(u,"pat_text");
                        tvPat.setText(pt!=null&&!pt.isEmpty()?pt:"肩膀（默认）");
                    }
                    long onSilver=JsonUtils.getLongOrDefault(u,"online_today_silver",0);
                    long onSec=JsonUtils.getLongOrDefault(u,"online_today_seconds",0);
                    // For example, 120 silver and 3725 seconds show "120 银两（在线 1小时2分）".
                    if(tvOnline!=null) tvOnline.setText(onSilver+" 银两（在线 "+formatDuration(onSec)+"）");
                }catch(Exception e){
                    ToastUtil.showToast(ProfileDetailActivity.this,"解析资料失败："+e.getMessage());
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if(isFinishing()||isDestroyed()) return;
                ToastUtil.showToast(ProfileDetailActivity.this,"网络错误："+t.getMessage());
            }
        });
    }
    /**
     * Writes the first key whose value is non-null and non-empty. Primitives use their string
     * form, and objects or arrays use their JSON text. A null object or no usable key shows "--".
     */
    private void setTextFromJson(TextView tv, JsonObject j, String... keys){
        String v="";
        if(j!=null){
            for(String k:keys){
                if(j.has(k) && j.get(k)!=null && !j.get(k).isJsonNull()){
                    JsonElement el=j.get(k);
                    if(el.isJsonPrimitive()) v=el.getAsString();
                    else v=el.toString();
                    if(!v.isEmpty()) break;
                }
            }
        }
        tv.setText(v.isEmpty()? "--" : v);
    }

    private static String formatDuration(long sec) { return formatDurationParts(sec); }
    /**
     * The current mode is preselected and named in the title. Tapping a row acts at once, with no
     * confirm step; only Cancel is offered.
     */
    private void showStatusDialog() {
        if(token.isEmpty()){ ToastUtil.showToast(this,"未登录"); return; }
        final int uid=Prefs.getUserId(this);
        final String[] items={"显示真实状态（默认）","隐身（他人看到离线）","离开（他人看到离开）","在线（他人看到在线）"};
        new AlertDialog.Builder(this)
            .setTitle("在线状态设置（当前："+items[statusMode]+"）")
            .setSingleChoiceItems(items,statusMode, (DialogInterface.OnClickListener) (d,w)->onStatusModeSelected(uid,items,d,w)).setNegativeButton("取消",null).show();
    }

    /**
     * The request carries the opposite of showAssets, but showAssets itself changes only after a
     * successful reply.
     */
    private void saveShowAssets() {
        if (token.isEmpty()) { ToastUtil.showToast(this, "未登录"); return; }
        int uid=Prefs.getUserId(this);
        final int newVal=(showAssets==1)?0:1;
        JsonObject req=new JsonObject();
        req.addProperty("show_assets",newVal);
        Button btn=findViewById(R.id.btn_show_assets);
        // Keeping the button disabled until a reply prevents a second tap from sending another
        // request built from the same unchanged showAssets.
        btn.setEnabled(false); btn.setText("银两/银行存款展示：保存中…");
        api.setUserChatSettings(uid,"user",req).enqueue(new Callback<JsonObject>(){
            @Override public void onResponse(Call<JsonObject> c,Response<JsonObject> r){
                if(isFinishing()||isDestroyed()) return;
                JsonObject b=r.body();
                if(b==null||!JsonUtils.isSuccess(b)){
                    // Re-enables the button and restores the text for the unchanged value, as the
                    // network-failure path below also does.
                    updateShowAssetsButton(); ToastUtil.showToast(ProfileDetailActivity.this,"保存失败："+JsonUtils.parseErrorMessage(b));
                    return;
                }
                // Only here does the local value follow the server, so the button text flips after
                // the save rather than before.
                showAssets=newVal; updateShowAssetsButton();
                ToastUtil.showToast(ProfileDetailActivity.this, newVal==1?"已开启：他人可查看我的银两/银行存款":"已关闭：他人查看我的资料时资产显示已隐藏");
            }
            @Override public void onFailure(Call<JsonObject> c,Throwable t){
                if(isFinishing()||isDestroyed()) return;
                updateShowAssetsButton(); ToastUtil.showToast(ProfileDetailActivity.this,"网络错误，保存失败");
            }
        });
    }

    private void updateShowAssetsButton() {
        Button btn=findViewById(R.id.btn_show_assets);
        btn.setEnabled(true);
        btn.setText(showAssets==1?"银两/银行存款展示：开启（点击关闭）":"银两/银行存款展示：关闭（点击开启）");
    }
    /**
     * Leftover seconds are dropped, and hours appear only when non-zero: 3725 gives 1小时2分, and 59
     * gives 0分.
     */
    private static String formatDurationParts(long sec) { long h=sec/3600, m=(sec%3600)/60; return (h>0)?(h+"小时"+m+"分"):(m+"分"); }
    private void updateStatusModeText() {
        Button btn=findViewById(R.id.btn_status_mode);
        String t;
        // The default branch covers 0 and any value outside 1..3.
        switch(statusMode){
            case 1: t="隐身（他人看到离线）"; break;
            case 2: t="离开"; break;
            case 3: t="在线"; break;
            default: t="真实状态"; break;
        }
        btn.setText("在线状态："+t);
    }
}
