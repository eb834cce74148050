package com.lanterel.app;

import android.content.Context;

public final class ContextTask implements Runnable {
    public final Context context;

    /**
     * The callback is not stored. run() always passes null.
     */
    public ContextTask(Context context, KeyAttestation.AttestationCallback callback) {
        this.context = context;
    }

    @Override
    public final void run() {
        KeyAttestation.requestAttestation(this.context, null);
    }
}
