/*
 * Reads four tags once in the constructor into final strings, so the values stay usable after
 * AudioMetadataLoader releases the retriever; the player wraps an instance in a TrackInfo.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio source as MediaMetadataRetriever reads them. A tag the source lacks is null.
 */
public class AudioMetadata {

    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    /**
     * The retriever must already have its data source set.
     */
    AudioMetadata(final MediaMetadataRetriever retriever) {
        this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
