package com.galridex.reader.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's storage card as the folder picker hands it to the app: it answers the document
 * addresses of a picked tree (a document, a folder's children, a file's contents) from the files
 * under the app's cache folder "card", each document's id its path there ("Courses/sd1").
 */
public class StorageCardProvider extends ContentProvider {

    static final String AUTHORITY = "storagecard.test";

    /** The document whose contents were opened last. */
    static String lastOpened;

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** The file of a document on the card. */
    static File file(Context context, String documentId) {
        return new File(new File(context.getCacheDir(), "card"), documentId);
    }

    /** Installs the provider, as the host's storage card is there for every app. */
    static void register() {
        lastOpened = null;
        Robolectric.setupContentProvider(StorageCardProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        if (!"children".equals(uri.getLastPathSegment())) {
            addRow(cursor, documentId);
            return cursor;
        }
        String[] names = file(getContext(), documentId).list();
        for (int i = 0; names != null && i < names.length; i++) {
            addRow(cursor, documentId + "/" + names[i]);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        lastOpened = DocumentsContract.getDocumentId(uri);
        return ParcelFileDescriptor.open(file(getContext(), lastOpened), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return file(getContext(), DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private void addRow(MatrixCursor cursor, String documentId) {
        File file = file(getContext(), documentId);
        if (file.exists()) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, getType(DocumentsContract.buildDocumentUri(AUTHORITY, documentId)))
                    .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_FLAGS, 0);
        }
    }
}
