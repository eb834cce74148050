/*
 * Keeps the bonus hint under the first-adoption breed spinner in step with the choice, writing the
 * bonus text at the selected index into the given TextView.
 */
package com.lanterel.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class BreedHintListener implements AdapterView.OnItemSelectedListener {
    final CatHomeActivity activity; final TextView textView;
    BreedHintListener(CatHomeActivity owner, TextView hint) { activity = owner; textView = hint; }
    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        // pos indexes the bonus array directly, which lines up because the spinner is filled from
        // BREEDS in the same order and length.
        textView.setText(CatHomeActivity.getBreedBonuses()[pos]); }
    @Override public void onNothingSelected(AdapterView<?> p) {}
}
