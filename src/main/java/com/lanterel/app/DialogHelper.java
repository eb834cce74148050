package com.lanterel.app;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the dialogs of the visit and steal screens. The caller builds the dialog; this shows it
 * and moves focus to it, so a screen reader starts reading the dialog rather than the screen
 * behind it.
 */
final class DialogHelper {
    private DialogHelper() {}

    static AlertDialog createFocusedDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) dialog.getWindow().getDecorView().requestFocus();
        return dialog;
    }
}
