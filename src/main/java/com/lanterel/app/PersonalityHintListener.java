/*
 * Updates the personality hint under the re-adoption dialog's spinner with the description at the
 * selected position, which lines up with the four PERSONALITIES entries.
 */
package com.lanterel.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class PersonalityHintListener implements AdapterView.OnItemSelectedListener {
    final CatHomeActivity activity; final TextView textView;
    PersonalityHintListener(CatHomeActivity owner, TextView hint) { activity = owner; textView = hint; }
    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        textView.setText(CatHomeActivity.getPersonalityDescs()[pos]); }
    @Override public void onNothingSelected(AdapterView<?> p) {}
}
