package com.ixveno.berbeza_kasta.kalia_siska;

/**
 * Receives metadata for one item and hands it to the player together with that item.
 */
final class Audioplayer_1599741887_65f3dc1529$16 implements AudioMetadataLoader.Listener {
    final Audioplayer_1599741887_65f3dc1529 outer;
    final AudioItem item;

    Audioplayer_1599741887_65f3dc1529$16(Audioplayer_1599741887_65f3dc1529 player, AudioItem audioItem) {
        super();
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(AudioMetadata metadata) {
        Audioplayer_1599741887_65f3dc1529.showTrackInfo(this.outer, this.item, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message in lastStatusMessage. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.outer.lastStatusMessage = message;
        }
    }
}
