package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

final class Audioplayer_1604556071_7e9d30af2f$16 implements TrackDataFetcher.PlaybackListener {

    final Audioplayer_1604556071_7e9d30af2f this$0;

    final AudioItem val$audioItem;

    Audioplayer_1604556071_7e9d30af2f$16(Audioplayer_1604556071_7e9d30af2f audioplayer_1604556071_7e9d30af2f, AudioItem audioitem) {
        this$0 = audioplayer_1604556071_7e9d30af2f;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackDataLoaded(TrackData trackData) {
        Audioplayer_1604556071_7e9d30af2f.access$3300(this$0, val$audioItem, trackData);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in trackDataError. Every other code is ignored.
        if (i == -3 || i == -1) {
            this$0.trackDataError = s;
        }
    }
}
