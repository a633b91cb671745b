/*
 * Serves ExoPlayer reads from local files through a RandomAccessFile. open picks the source from
 * the URI: paths containing key.dat come from CourseDecryptManager, or from BookDecryptManager
 * when no course instance exists, and any other path is opened directly. open then seeks to the
 * requested position, works out how many bytes the range allows and reports the transfer start.
 * read draws at most that many bytes and reports each chunk, and close releases the file and
 * reports the end. All of this is per-open state, so calls must go open, read, close.
 */
package com.galridex.reader.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.CourseDecryptManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class GalridexFileDataSource implements DataSource {

    /**
     * Thrown when IOException is encountered when reading a file.
     */
    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }

    }

    /**
     * Replaced by addTransferListener, so only one listener is kept.
     */
    private TransferListener listener;
    /**
     * Kept from open so the read and close callbacks can report the same spec.
     */
    private DataSpec dataSpec;

    private Context context;
    private RandomAccessFile file;
    private Uri uri;
    /**
     * Bytes still allowed by the open range; read never asks for more than this.
     */
    private long bytesRemaining;
    private boolean opened;

    public GalridexFileDataSource() {
        this(null, null);
    }

    public GalridexFileDataSource(Context context,TransferListener listener) {
        this.listener = listener;
        this.context = context;
    }

    private String uriString = null;

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        // Key files are decrypted into a temporary file that is removed once opened
        boolean needDelete = false;
        try {
            this.uri = dataSpec.uri;
            this.dataSpec = dataSpec;
            uriString = dataSpec.uri.toString();
            // Any URI with key.dat anywhere in it takes the decrypt path, not only an exact file
            // name.
            if (uriString.contains("key.dat")) {
                needDelete = true;
                if(CourseDecryptManager.sInstance != null)
                file = CourseDecryptManager.sInstance.getKey(context, dataSpec.uri.getPath());
                else
                    file = BookDecryptManager.sInstance.getKey(context, dataSpec.uri.getPath());
            } else {
                file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            }
            file.seek(dataSpec.position);
            // With no length given, the range runs to the end of the file: a 1000-byte file opened
            // at position 200 yields 800.
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ?
                    file.length() - dataSpec.position : dataSpec.length;
            // A position past the end gives a negative count, for example position 1200 in 1000
            // bytes gives -200, which surfaces as an EOFException wrapped in
            // FileDataSourceException.
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec, false);
        }
        // Runs only after the key file has been opened, seeked and sized, and after transfer start
        // is reported.
        if (needDelete) {
            if(CourseDecryptManager.sInstance != null)
            CourseDecryptManager.sInstance.deleteTempFile(context,dataSpec.uri.getPath());
            else
                BookDecryptManager.sInstance.deleteTempFile(context);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        // A zero-length request returns 0 even when the range is already used up.
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesRead;
        try {
            // The request is clamped to what remains: with 100 bytes left and readLength 4096, at
            // most 100 are read.
            bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }

        // A negative result from the file is not subtracted and is returned as it stands.
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
            if (listener != null) {
                listener.onBytesTransferred(this, dataSpec, false, bytesRead);
            }
        }

        return bytesRead;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listener = transferListener;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            // The finally block clears the file and reports the transfer end even when closing
            // throws, and opened makes that report happen at most once per successful open.
            file = null;
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd(this, dataSpec, false);
                }
            }
        }
    }

}
