package com.galridex.reader.utility;

import android.content.Context;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/**
 * The book counterpart of CourseDecryptManager for media inside a downloaded book: its HLS key
 * files are encrypted like a course package's, under "userId:bookId".
 */
public class BookDecryptManager {

    /** The book opened last; the player's data source reads keys through it. */
    public static BookDecryptManager sInstance;

    private final String bookId;

    public BookDecryptManager(String bookId) {
        this.bookId = bookId;
        sInstance = this;
    }

    /** Decrypts a key file into a temporary file and opens it; deleteTempFile removes the copy. */
    public RandomAccessFile getKey(Context context, String path) throws IOException {
        byte[] key;
        try {
            ApplicationLevel app = ApplicationLevel.getInstance();
            key = CourseDecryptManager.decrypt(Files.readAllBytes(new File(path).toPath()),
                    CourseDecryptManager.key((app == null ? "" : app.getUserId_2()) + ":" + bookId));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt " + path, e);
        }
        File temp = tempFile(context);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(key);
        }
        return new RandomAccessFile(temp, "r");
    }

    public void deleteTempFile(Context context) {
        File temp = tempFile(context);
        if (temp.exists()) {
            temp.delete();
        }
    }

    private File tempFile(Context context) {
        return new File(context.getCacheDir(), "book_key_" + Integer.toHexString(bookId.hashCode()) + ".tmp");
    }
}
