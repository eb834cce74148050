package com.lanterel.app;

import android.content.Context;

public final class ContextTask implements Runnable {
    public final Context context;
    private final KeyAttestation.AttestationCallback callback;

    /**
     * The callback is stored and passed on by run().
     */
    public ContextTask(Context context, KeyAttestation.AttestationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        KeyAttestation.requestAttestation(this.context, this.callback);
    }
}
