/*
 * Drives the breed hint in the re-adoption dialog: each breed selection shows the bonus text at
 * the same index, since that spinner is also filled from BREEDS.
 */
package com.lanterel.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ReadoptBreedHintListener implements AdapterView.OnItemSelectedListener {
    final CatHomeActivity activity; final TextView textView;
    ReadoptBreedHintListener(CatHomeActivity owner, TextView hint) { activity = owner; textView = hint; }
    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        textView.setText(CatHomeActivity.getBreedBonuses()[pos]); }
    @Override public void onNothingSelected(AdapterView<?> p) {}
}
