package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

final class Audioplayer_1604556071_7e9d30af2f$18
    implements Runnable
{

    final Audioplayer_1604556071_7e9d30af2f this$0;

    final AudioItem val$audioItem;

    Audioplayer_1604556071_7e9d30af2f$18(Audioplayer_1604556071_7e9d30af2f audioplayer_1604556071_7e9d30af2f, AudioItem audioitem)
    {
        this$0 = audioplayer_1604556071_7e9d30af2f;
        val$audioItem = audioitem;
    }

    /**
     * This sets the same fields as the null-trackinfo case of the callback. Title and source come
     * from the audio item, and artist, album, genre and comment are emptied.
     */
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1604556071_7e9d30af2f.access$5300(this$0);
        Audioplayer_1604556071_7e9d30af2f.access$5500(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoSource = val$audioItem.source;
        Audioplayer_1604556071_7e9d30af2f.access$5100(this$0);
        // trackInfoReady must be true before showDialog(2), which expects the fields to be filled.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
