/*
 * Has a single method, so a lambda or method reference can implement it.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

/**
 * Receives a track's info once it is known.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
