package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.widget.Toast;

final class Audioplayer_1604556071_7e9d30af2f$19 implements Runnable {

    final Audioplayer_1604556071_7e9d30af2f this$0;

    Audioplayer_1604556071_7e9d30af2f$19(Audioplayer_1604556071_7e9d30af2f audioplayer_1604556071_7e9d30af2f) {
        super();
        this$0 = audioplayer_1604556071_7e9d30af2f;
    }

    /**
     * Only dialog 3 is dismissed and a toast shown. The info fields and trackInfoReady are left
     * unchanged.
     */
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
