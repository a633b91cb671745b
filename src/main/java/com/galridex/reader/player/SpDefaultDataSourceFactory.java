/*
 * Builds SpDefaultDataSource instances, each given the application context, the shared transfer
 * listener and a new source from a base factory. The shorter constructors default the listener to
 * null and the base factory to a GalridexHttpDataSourceFactory built with the user agent and the
 * same listener.
 */
package com.galridex.reader.player;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Creates {@link SpDefaultDataSource} instances backed by a {@link GalridexHttpDataSourceFactory}.
 */
public final class SpDefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    public SpDefaultDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    public SpDefaultDataSourceFactory(Context context, String userAgent,
            TransferListener listener) {
        this(context, listener, new GalridexHttpDataSourceFactory(userAgent, listener));
    }

    public SpDefaultDataSourceFactory(Context context,
            TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        // Keeping the application context means created sources do not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public SpDefaultDataSource createDataSource() {
        // Each call asks the base factory for a new source, so no upstream source is shared
        // between instances.
        return new SpDefaultDataSource(context, listener, baseDataSourceFactory.createDataSource());
    }

}
