/*
 * Binds JSON bet objects into list rows that show the name, win rate, description and odds, and
 * passes a tap on the row's button to a listener given at construction. getView reuses or inflates
 * the row, reads the fields through JsonUtils, and formats numbers so that whole values print
 * without decimals.
 */
package com.lanterel.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

/**
 * 盘口投注列表适配器。
 *
 * 每行展示：标题、胜率、描述、赔率、【下注】按钮。
 */
public class BetAdapter extends ArrayAdapter<JsonObject> {

    /**
     * May be null, in which case taps are ignored in dispatchClick.
     */
    private final BetClickListener listener;

    public interface BetClickListener {
        void onBetClick(JsonObject bet);
    }

    public BetAdapter(Context context, List<JsonObject> bets, BetClickListener listener) {
        // The resource argument is 0 because getView inflates bet_item_row itself and never uses
        // ArrayAdapter's default row.
        super(context, 0, bets);
        this.listener = listener;
    }

    private void dispatchClick(JsonObject bet, View v) {
        if (listener != null) {
            listener.onBetClick(bet);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bet_item_row, parent, false);
        }
        JsonObject bet = getItem(position);
        // For a null item the row is returned as it is, so a recycled row keeps the texts and
        // listener of the bet it showed last.
        if (bet == null) return convertView;

        TextView name = convertView.findViewById(R.id.card_bet_item_name);
        TextView winRate = convertView.findViewById(R.id.card_bet_item_win_rate);
        TextView constraint = convertView.findViewById(R.id.bet_item_constraint);
        TextView odds = convertView.findViewById(R.id.bet_item_odds);
        TextView freeBet = convertView.findViewById(R.id.bet_item_free_bet);
        Button betBtn = convertView.findViewById(R.id.bet_item_bet_btn);

        name.setText(JsonUtils.getStringField(bet, "name"));

        double rate = JsonUtils.getDouble(bet, "win_rate");
        // A whole number prints without decimals, so 60.0 gives "60". Other values keep one
        // decimal, so 33.33 gives "33.3".
        String rateText = (rate == (long) rate)
                ? String.valueOf((long) rate)
                : String.format(Locale.CHINA, "%.1f", rate);
        winRate.setText("胜率 " + rateText + "%");

        constraint.setText(JsonUtils.getStringField(bet, "description"));

        double oddsV = JsonUtils.getDouble(bet, "odds");
        // Odds keep two decimals: 3.0 gives "3" and 2.5 gives "2.50". Locale.CHINA keeps '.' as
        // the decimal separator.
        String oddsText = (oddsV == (long) oddsV)
                ? String.valueOf((long) oddsV)
                : String.format(Locale.CHINA, "%.2f", oddsV);
        odds.setText("赔率 " + oddsText + " 倍");
        // This reuses oddsText, so the odds line and the payout line always show the same figure.
        freeBet.setText("自由下注 · 赢了拿回 下注×" + oddsText + "（含本金），输了不退还");

        JsonUtils.getLong(bet, "id");
        // The listener is set on every bind because convertView is recycled, and the lambda
        // captures the bet for this position.
        betBtn.setOnClickListener(v -> dispatchClick(bet, v));

        return convertView;
    }
}
