/*
 * Builds one configured ExoPlayer HTTP factory at construction, and each createDataSource call
 * hands out a fresh source from it, so every source shares the user agent and the transfer
 * listener.
 */
package com.galridex.reader.player;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/** Network sources for the course player: ExoPlayer's HTTP source with the app's user agent. */
public final class GalridexHttpDataSourceFactory implements DataSource.Factory {

    private final DefaultHttpDataSource.Factory factory;

    public GalridexHttpDataSourceFactory(String userAgent, TransferListener listener) {
        // Cross-protocol redirects are followed, such as http to https, instead of failing.
        factory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setTransferListener(listener);
    }

    @Override
    public DataSource createDataSource() {
        return factory.createDataSource();
    }
}
