package com.ixveno.berbeza_kasta.kalia_siska;

final class Audioplayer_1599741887_65f3dc1529$18 implements Runnable {
    final Audioplayer_1599741887_65f3dc1529 outer;
    final AudioItem item;

    Audioplayer_1599741887_65f3dc1529$18(Audioplayer_1599741887_65f3dc1529 player, AudioItem audioItem) {
        super();
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description.
        this.outer.removeDialog(3);
        Audioplayer_1599741887_65f3dc1529.removeTrackInfoFallback(this.outer);
        // Here cancelMetadataLoader runs before any field is set, unlike the track info listener.
        Audioplayer_1599741887_65f3dc1529.cancelMetadataLoader(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoAlbum = "";
        this.outer.infoArtist = "";
        this.outer.infoYear = "";
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1599741887_65f3dc1529.removeTrackInfoDialog(this.outer);
        this.outer.trackInfoRequested = true;
        this.outer.showDialog(2);
    }
}
