package com.ixveno.berbeza_kasta.kalia_siska;

final class Audioplayer_1599741887_65f3dc1529$17 implements TrackInfoListener {
    final Audioplayer_1599741887_65f3dc1529 outer;
    final AudioItem item;

    Audioplayer_1599741887_65f3dc1529$17(Audioplayer_1599741887_65f3dc1529 player, AudioItem audioItem) {
        super();
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1599741887_65f3dc1529.removeTrackInfoFallback(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null info blanks album, artist and year, so the dialog shows empty text rather than
        // null.
        if(info == null) {
            this.outer.infoAlbum = "";
            this.outer.infoArtist = "";
            this.outer.infoYear = "";
        }
        else {
            this.outer.infoAlbum = info.album;
            this.outer.infoArtist = info.artist;
            this.outer.infoYear = info.year;
        }
        // Genre is always cleared. Title and description always come from the item, not from info.
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1599741887_65f3dc1529.removeTrackInfoDialog(this.outer);
        // Here the flag is set before cancelMetadataLoader runs, unlike the fallback path.
        this.outer.trackInfoRequested = true;
        Audioplayer_1599741887_65f3dc1529.cancelMetadataLoader(this.outer);
        this.outer.showDialog(2);
    }
}
