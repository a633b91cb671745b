package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a downloaded course package. The package is the course folder (base/userId/courseId, or a
 * folder picked through the storage access framework); every resource in it is stored encrypted
 * for the user who downloaded it:
 * <ul>
 * <li>{@code <id>.dat}: the JSON of the course or of one item (also looked up as
 * {@code <id>/<id>.dat}, where a per-item download unpacks);</li>
 * <li>{@code <id>/book.pdf} (or {@code <id>.pdf}): a PDF item;</li>
 * <li>{@code <id>/index.m3u8} with its segments and an encrypted {@code key.dat}: a video or audio
 * item, played through GalridexFileDataSource, which asks {@link #getKey} for the key;</li>
 * <li>{@code <id>/index.html}: an article, activity, form or scorm item's page.</li>
 * </ul>
 * An encrypted file is a 16-byte IV followed by AES/CBC/PKCS5 data; the key is the first 16 bytes
 * of SHA-256("userId:courseId"). A Vimeo HLS token from the server is encrypted the same way under
 * "userId:vimeo".
 */
public class CourseDecryptManager {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    /** The package opened last; the player's data source reads keys through it. */
    public static CourseDecryptManager sInstance;

    private String courseId;
    private File courseFolder;
    private DocumentFile courseDocument;
    private Context context;

    public CourseDecryptManager() {
    }

    /** The package in a plain folder. */
    public static synchronized CourseDecryptManager getInstance(String courseId, String path) {
        CourseDecryptManager manager = new CourseDecryptManager();
        manager.courseId = courseId;
        manager.courseFolder = new File(path);
        sInstance = manager;
        return manager;
    }

    /** The package in a folder picked through the storage access framework. */
    public static synchronized CourseDecryptManager getInstance(Context context, String courseId, DocumentFile folder) {
        CourseDecryptManager manager = new CourseDecryptManager();
        manager.courseId = courseId;
        manager.courseDocument = folder;
        manager.context = context.getApplicationContext();
        sInstance = manager;
        return manager;
    }

    /** The decrypted JSON of the course or item with this id, "" when the package lacks it. */
    public String getJsonById(String id) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] data = readResource(id + ".dat", id + File.separator + id + ".dat");
        if (data == null) {
            return "";
        }
        return new String(decrypt(data, packageKey()), StandardCharsets.UTF_8);
    }

    public String getPdfPasswordById(String id) {
        return itemJson(id).optString("p", "");
    }

    public boolean isAllowDownLoad(String id) {
        return itemJson(id).optBoolean("allowDownload", false);
    }

    /** The PDF's path in the package, or "" when it is not there. */
    public String getPdfFilePathById(String id) {
        if (courseFolder == null) {
            DocumentFile item = courseDocument == null ? null : courseDocument.findFile(id);
            DocumentFile pdf = item == null ? null : item.findFile("book.pdf");
            return pdf == null ? "" : pdf.getUri().toString();
        }
        File pdf = new File(new File(courseFolder, id), "book.pdf");
        if (!pdf.exists()) {
            pdf = new File(courseFolder, id + ".pdf");
        }
        return pdf.exists() ? pdf.getAbsolutePath() : "";
    }

    /** The local HLS index of a video or audio item. */
    public Uri getVideoIndexFilePath(String id) {
        return itemFile(id, "index.m3u8");
    }

    /** The page of an article, activity, form or scorm item. */
    public Uri getItemPagePath(String id) {
        return itemFile(id, "index.html");
    }

    private Uri itemFile(String id, String name) {
        if (courseFolder == null) {
            DocumentFile item = courseDocument == null ? null : courseDocument.findFile(id);
            DocumentFile file = item == null ? null : item.findFile(name);
            return file == null ? Uri.EMPTY : file.getUri();
        }
        return Uri.fromFile(new File(new File(courseFolder, id), name));
    }

    /** The stream URL hidden in a Vimeo HLS token from the server, "" when it cannot be read. */
    public String getVimeoTocken(String token) {
        try {
            byte[] data = android.util.Base64.decode(token, android.util.Base64.NO_WRAP);
            return new String(decrypt(data, key(userId() + ":vimeo")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decrypts an HLS key file of the package into a temporary file and opens it; the caller
     * deletes the copy with {@link #deleteTempFile} once it is open.
     */
    public RandomAccessFile getKey(Context context, String path) throws IOException {
        byte[] data = readFile(new File(path));
        byte[] key;
        try {
            key = decrypt(data, packageKey());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt " + path, e);
        }
        File temp = tempFile(context, path);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(key);
        }
        return new RandomAccessFile(temp, "r");
    }

    public void deleteTempFile(Context context, String path) {
        File temp = tempFile(context, path);
        if (temp.exists()) {
            temp.delete();
        }
    }

    private static File tempFile(Context context, String path) {
        return new File(context.getCacheDir(), "key_" + Integer.toHexString(path.hashCode()) + ".tmp");
    }

    private JSONObject itemJson(String id) {
        try {
            String json = getJsonById(id);
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (IOException | GeneralSecurityException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private byte[] readResource(String... names) throws IOException {
        for (String name : names) {
            if (courseFolder != null) {
                File file = new File(courseFolder, name);
                if (file.isFile()) {
                    return readFile(file);
                }
            } else if (courseDocument != null) {
                DocumentFile document = courseDocument;
                for (String part : name.split(File.separator)) {
                    document = document == null ? null : document.findFile(part);
                }
                if (document != null && document.isFile()) {
                    try (InputStream in = context.getContentResolver().openInputStream(document.getUri())) {
                        return readAll(in);
                    }
                }
            }
        }
        return null;
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private byte[] packageKey() throws NoSuchAlgorithmException {
        return key(userId() + ":" + courseId);
    }

    private static String userId() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        return app == null ? "" : app.getUserId_2();
    }

    static byte[] key(String seed) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, 16);
    }

    static byte[] decrypt(byte[] data, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        if (data.length < 16) {
            throw new IOException("Not an encrypted package file");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        try {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidKeyException("Package not readable for this user", e);
        }
    }
}
