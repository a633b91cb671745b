/*
 * Picks a backing source on each open from the URI's scheme, then forwards read, getUri,
 * getResponseHeaders and close to that source. The picked source is the only state: open must run
 * before read, and close clears it so the next open picks again.
 */
package com.galridex.reader.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The course player's data source: local files (a downloaded course's HLS index, segments and
 * encrypted key) through GalridexFileDataSource, everything else through the given network source.
 */
public final class SpDefaultDataSource implements DataSource {

    private final DataSource fileDataSource;
    private final DataSource baseDataSource;
    private DataSource current;

    public SpDefaultDataSource(Context context, TransferListener listener, DataSource baseDataSource) {
        this.fileDataSource = new GalridexFileDataSource(context, listener);
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Both sources get the listener, since which one will serve the next open is not known
        // yet.
        fileDataSource.addTransferListener(transferListener);
        baseDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        current = scheme == null || "file".equals(scheme) ? fileDataSource : baseDataSource;
        return current.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return current.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return current == null ? null : current.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return current == null ? Collections.emptyMap() : current.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            try {
                current.close();
            } finally {
                // Cleared in finally, so even a failing close leaves no source picked, and getUri
                // and getResponseHeaders then return null and an empty map.
                current = null;
            }
        }
    }
}
