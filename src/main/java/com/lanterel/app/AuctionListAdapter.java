/*
 * Shows each auction JSON object as a list row, reading fields through JsonUtils and choosing
 * texts and colors by the item's "status" value. Rows are recycled, so every status branch of
 * getView sets the text and color of the status, time and detail views, and both rule branches set
 * the rule line's visibility; this keeps a reused row from showing its previous item.
 * formatRemaining turns an end time string into a countdown measured against the device clock,
 * using one formatter shared by the class, and is public and static so it can be called without an
 * adapter.
 */
package com.lanterel.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AuctionListAdapter extends ArrayAdapter<JsonObject> {
    /**
     * The pattern must match the end_time strings exactly or formatRemaining returns an empty
     * string; parsing uses the device's default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * One listener is shared by all rows and is attached in getView, so rows that are already on
     * screen only receive a new listener when they are bound again.
     */
    private View.OnClickListener itemClickListener;

    public AuctionListAdapter(Context context, List<JsonObject> items) {
        // The resource id is 0 because getView inflates its own layout, so ArrayAdapter's default
        // row creation is never used.
        super(context, 0, items);
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView still holds the texts, colors and visibility of another item,
        // which is why the code below sets each of them again.
        View view = convertView == null ? LayoutInflater.from(getContext()).inflate(R.layout.item_auction, parent, false) : convertView;
        if (itemClickListener != null) view.setOnClickListener(itemClickListener);
        JsonObject item = getItem(position);
        // A null item returns the view as it was inflated or recycled, without binding it.
        if (item == null) return view;

        TextView titleText = view.findViewById(R.id.textTitle);
        TextView statusText = view.findViewById(R.id.textStatus);
        TextView priceText = view.findViewById(R.id.textPrice);
        TextView incrementText = view.findViewById(R.id.textIncrement);
        TextView timeText = view.findViewById(R.id.textTime);
        TextView bidsText = view.findViewById(R.id.textBids);
        TextView detailText = view.findViewById(R.id.textDetail);
        TextView ruleText = view.findViewById(R.id.textRule);

        titleText.setText(JsonUtils.getStringField(item, "title"));
        long currentPrice = JsonUtils.getLong(item, "current_price");
        long startPrice = JsonUtils.getLong(item, "start_price");
        long increment = JsonUtils.getLong(item, "increment");
        int bidCount = JsonUtils.getInt(item, "bid_count");
        String status = JsonUtils.getStringField(item, "status");
        boolean isMyLead = JsonUtils.getBoolean(item, "is_my_lead");

        priceText.setText("当前价 " + currentPrice + " 银两");
        incrementText.setText("加价 +" + increment);
        bidsText.setText(bidCount + " 人出价");
        String participantRule = JsonUtils.getStringField(item, "participant_rule");
        // The rule line is hidden when there is no rule or the rule is "all"; otherwise it shows
        // the rule text, or a fallback when that text is empty.
        if (participantRule.isEmpty() || "all".equals(participantRule)) {
            ruleText.setVisibility(View.GONE);
        } else {
            ruleText.setVisibility(View.VISIBLE);
            String ruleInfo = JsonUtils.getStringField(item, "participant_rule_text");
            StringBuilder ruleDesc = new StringBuilder("参与规则：");
            ruleDesc.append(ruleInfo.isEmpty() ? "仅限特定用户拍卖" : ruleInfo);
            // The default passed here is true, so the can't-bid note is appended only when the
            // field yields false.
            boolean canBid = JsonUtils.getBooleanOrDefault(item, "can_bid", true);
            if (!canBid) ruleDesc.append("（你不可出价）");
            ruleText.setText(ruleDesc.toString());
        }

        // Only "ongoing" and "settled" have their own branches; any other value, including an
        // empty one, falls through to the unsold branch.
        if ("ongoing".equals(status)) {
            statusText.setText("进行中");
            statusText.setTextColor(0xFFFFD54F);
            statusText.setBackgroundResource(0);
            applyBackgroundColor(statusText, "#3A2E12");
            timeText.setTextColor(0xFF8FB4FF);
            // The countdown is computed once, at bind time, and only changes when the row is bound
            // again.
            timeText.setText(formatRemaining(JsonUtils.getStringField(item, "end_time")));
            // Being the leader takes priority over the leader's name; when the user is not leading
            // and there is no leader name, the row asks for a first bid at the start price.
            if (isMyLead) {
                detailText.setText("你当前领先");
                detailText.setTextColor(0xFFFFD54F);
            } else {
                String leader = JsonUtils.getStringField(item, "current_bidder_name");
                if (!leader.isEmpty()) {
                    detailText.setText("领先：" + leader);
                    detailText.setTextColor(0xFFC9C2D6);
                } else {
                    detailText.setText("起拍价 " + startPrice + " 银两，抢首单！");
                    detailText.setTextColor(0xFF9E9E9E);
                }
            }
        } else if ("settled".equals(status)) {
            statusText.setText("已成交");
            statusText.setTextColor(0xFFA5D6A7);
            applyBackgroundColor(statusText, "#1B3A1F");
            // Finished auctions show the raw end_time string, not a countdown.
            timeText.setText("截止 " + JsonUtils.getStringField(item, "end_time"));
            timeText.setTextColor(0xFF9E9E9E);
            String winner = JsonUtils.getStringField(item, "winner_name");
            // For a settled auction, is_my_lead means the user won it, so the winner's name is
            // shown only to other users.
            if (isMyLead) {
                detailText.setText("恭喜，你拍得此商品！");
                detailText.setTextColor(0xFFFFD54F);
            } else {
                detailText.setText("得主：" + (winner.isEmpty() ? "—" : winner));
                detailText.setTextColor(0xFFC9C2D6);
            }
        } else {
            statusText.setText("流拍");
            statusText.setTextColor(0xFFB0A8C0);
            applyBackgroundColor(statusText, "#2A2733");
            timeText.setText("截止 " + JsonUtils.getStringField(item, "end_time"));
            timeText.setTextColor(0xFF9E9E9E);
            detailText.setText("无人出价，流拍");
            detailText.setTextColor(0xFF9E9E9E);
        }

        return view;
    }

    /**
     * If the color string fails to parse, the exception is swallowed and setBackgroundColor is not
     * called, so the view keeps whatever background it had.
     */
    private void applyBackgroundColor(TextView view, String color) {
        try {
            view.setBackgroundColor(Color.parseColor(color));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Null, empty or unparseable input gives "", and an end time at or before now gives the
     * "ended" text. Division truncates: a difference of 3,725,000 ms gives 3725 s, which is 1 h
     * and 2 min and shows as "剩余 1 时 2 分" with the seconds dropped; 65,400 ms gives 65 s and shows
     * as "剩余 1 分 5 秒"; 999 ms gives "剩余 0 秒".
     */
    public static String formatRemaining(String endTime) {
        if (endTime == null || endTime.isEmpty()) return "";
        try {
            Date end = dateFormat.parse(endTime);
            long diff = end.getTime() - System.currentTimeMillis();
            if (diff <= 0) return "已截止";
            long seconds = diff / 1000;
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long secs = seconds % 60;
            if (hours > 0) return "剩余 " + hours + " 时 " + minutes + " 分";
            if (minutes > 0) return "剩余 " + minutes + " 分 " + secs + " 秒";
            return "剩余 " + secs + " 秒";
        } catch (Exception e) {
            return "";
        }
    }
}
