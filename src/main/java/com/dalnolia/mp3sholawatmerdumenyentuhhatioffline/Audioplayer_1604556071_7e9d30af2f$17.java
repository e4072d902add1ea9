package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

final class Audioplayer_1604556071_7e9d30af2f$17
    implements TrackInfoCallback
{

    final Audioplayer_1604556071_7e9d30af2f this$0;

    final AudioItem val$audioItem;

    Audioplayer_1604556071_7e9d30af2f$17(Audioplayer_1604556071_7e9d30af2f audioplayer_1604556071_7e9d30af2f, AudioItem audioitem)
    {
        this$0 = audioplayer_1604556071_7e9d30af2f;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and the info fields are filled first so
        // that dialog 2 reads them.
        this$0.removeDialog(3);
        Audioplayer_1604556071_7e9d30af2f.access$5300(this$0);
        this$0.infoTitle = val$audioItem.title;
        // A null trackinfo gives empty strings rather than nulls for artist, album and genre.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared, and the source always comes from the audio item, not from
        // trackinfo.
        this$0.infoComment = "";
        this$0.infoSource = val$audioItem.source;
        Audioplayer_1604556071_7e9d30af2f.access$5100(this$0);
        // trackInfoReady is set before showDialog(2). Unlike the Runnable fallback, access$5500
        // runs after the fields are filled.
        this$0.trackInfoReady = true;
        Audioplayer_1604556071_7e9d30af2f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
