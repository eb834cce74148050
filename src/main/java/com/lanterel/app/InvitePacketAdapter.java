/*
 * Binds invite packet JSON objects to list rows and turns a server response into the list of
 * packet objects the adapter shows. getView reuses or inflates a row, then reads packet type,
 * mode, sender, blessing, minimum level, remaining seconds and the grabbed flag through JsonUtils
 * with fallback values. From those values it sets each row's texts, visibility and colours.
 * parsePacketList builds the input list that the adapter is constructed with.
 */
package com.lanterel.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class InvitePacketAdapter extends ArrayAdapter<JsonObject> {

    public InvitePacketAdapter(Context ctx, List<JsonObject> list) {
        // Passes 0 as the layout resource because getView inflates its own row layout instead of
        // relying on the base adapter's default view.
        super(ctx, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_invite_packet, parent, false);
        }

        JsonObject item = getItem(position);
        // A null item returns the row as it is, without rebinding any field.
        if (item == null) return convertView;

        TextView tvTypeTag = convertView.findViewById(R.id.tvTypeTag);
        TextView tvSenderName = convertView.findViewById(R.id.tvSenderName);
        TextView tvModeTag = convertView.findViewById(R.id.tvModeTag);
        TextView tvBlessing = convertView.findViewById(R.id.tvBlessing);
        TextView tvMinLevel = convertView.findViewById(R.id.tvMinLevel);
        TextView tvCountdown = convertView.findViewById(R.id.tvCountdown);

        // Packet type and mode fall back to 1; type 1 hides the type tag and picks the first
        // fallback sender label, while any other value shows the tag.
        int packetType = JsonUtils.getIntOrDefault(item, "packet_type", 1);
        int mode = JsonUtils.getIntOrDefault(item, "mode", 1);
        String senderName = JsonUtils.getStringField(item, "sender_name");
        if (senderName.isEmpty()) {
            senderName = packetType == 1 ? "系统" : "玩家";
        }

        if (packetType == 1) {
            tvTypeTag.setVisibility(View.GONE);
        } else {
            tvTypeTag.setVisibility(View.VISIBLE);
            tvTypeTag.setText("玩家");
        }

        tvSenderName.setText(senderName);
        tvModeTag.setText(mode == 2 ? "均分" : "拼手气");
        tvBlessing.setText(JsonUtils.getStringField(item, "blessing"));

        int minLevel = JsonUtils.getIntOrDefault(item, "min_level", 1);
        // A level of 1 or less, including the fallback of 1, hides the requirement line.
        if (minLevel > 1) {
            tvMinLevel.setVisibility(View.VISIBLE);
            tvMinLevel.setText("需Lv." + minLevel);
        } else {
            tvMinLevel.setVisibility(View.GONE);
        }

        int secondsLeft = JsonUtils.getIntOrDefault(item, "seconds_left", 0);
        boolean grabbed = JsonUtils.getBooleanOrDefault(item, "grabbed", false);

        // Grabbed packets show time only while seconds remain: 125 seconds gives m=2, s=5 and the
        // text ends in 2分5秒, while 45 seconds drops the minutes part.
        if (grabbed) {
            if (secondsLeft > 0) {
                int m = secondsLeft / 60;
                int s = secondsLeft % 60;
                tvCountdown.setText("已拆 ✓ · 剩" + (m > 0 ? m + "分" : "") + s + "秒");
            } else {
                tvCountdown.setText("已拆 ✓");
            }
            tvCountdown.setTextColor(0xFF66BB6A);
        } else if (secondsLeft > 0) {
            int m = secondsLeft / 60;
            int s = secondsLeft % 60;
            tvCountdown.setText("剩余 " + (m > 0 ? m + "分" + s + "秒" : s + "秒"));
            tvCountdown.setTextColor(0xFFFFB74D);
        } else {
            tvCountdown.setText("已过期");
            tvCountdown.setTextColor(0xFF9E9E9E);
        }

        return convertView;
    }

    public static List<JsonObject> parsePacketList(JsonObject response) {
        List<JsonObject> list = new ArrayList<>();
        // A null response yields an empty list, never null.
        if (response == null) return list;

        JsonArray arr = null;
        if (response.has("list") && response.get("list").isJsonArray()) {
            arr = response.getAsJsonArray("list");
        } else if (response.isJsonArray()) {
            arr = response.getAsJsonArray();
        }

        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                // Elements that are not JSON objects are skipped, so every entry handed to getView
                // is an object.
                if (arr.get(i).isJsonObject()) {
                    list.add(arr.get(i).getAsJsonObject());
                }
            }
        }
        return list;
    }
}
