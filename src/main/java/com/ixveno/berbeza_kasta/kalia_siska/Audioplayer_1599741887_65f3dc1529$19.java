package com.ixveno.berbeza_kasta.kalia_siska;

import android.widget.Toast;

final class Audioplayer_1599741887_65f3dc1529$19 implements Runnable {
    final Audioplayer_1599741887_65f3dc1529 outer;

    Audioplayer_1599741887_65f3dc1529$19(Audioplayer_1599741887_65f3dc1529 player) {
        super();
        this.outer = player;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
        // behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
