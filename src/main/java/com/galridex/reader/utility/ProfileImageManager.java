/*
 * Loads one image into an ImageView on a background task, checking a disk cache before the
 * network. The constructor picks the cache folder: a folder named by a string resource on external
 * storage when it is mounted, otherwise the app's cache directory. execute() is then called with
 * the image URL. doInBackground looks up the file named by the key's hash and downloads into it on
 * a miss, and onPostExecute sets the result on the view if the view still exists. refreshCache
 * overwrites the same file for a key, so later loads read the new bitmap.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ProfileImageManager extends AsyncTask<String, Integer, Bitmap>
{
    /**
     * Held weakly so the pending task does not keep the view in memory; it may return null by the
     * time the result arrives.
     */
    private final WeakReference<ImageView> viewReference;
    /**
     * The key's hashCode names the cache file, so the URL can change without a new download as
     * long as the key stays the same.
     */
    private String key = "";
    private String ImageFolderName = "";
    private File cacheDir;

    Context context;

    public ProfileImageManager(Context context, ImageView imageView, String key)
    {
        viewReference = new WeakReference<ImageView>(imageView);
        this.context = context;
        this.key = key;
        ImageFolderName = context.getResources().getString(R.string.image_lazy_list_folder);

        //Make a new folder in SD Card.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            this.cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), ImageFolderName);
        else
            this.cacheDir = context.getCacheDir();

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // params[0] is the download URL; calling execute() with no arguments makes this throw
        // ArrayIndexOutOfBoundsException.
        Bitmap bitmap = getBitMap(key, params[0]);
        return bitmap;
    }

    //Cached file lives in the cache folder, named by the hash of the image location.
    private Bitmap getBitMap(String ExerciseImageLocation, String url) {

        // String.hashCode is the same on every run, so a key always maps to the same file; two
        // keys with equal hashes share one file.
        String filename = String.valueOf(ExerciseImageLocation.hashCode());
        File f = new File(cacheDir, filename);

        //Is the bitmap in our cache?
        Bitmap bitmap = decodeFile(f);
        if (bitmap != null)
            return bitmap;

        //Nope, have to download it.
        InputStream imageStream = null;
        OutputStream os = null;
        try {
            imageStream = ApiClient.doGetInputStream(new URL(url));
            os = new FileOutputStream(f);
            CopyStream(imageStream, os);
            os.close();
            // The file is decoded only after the output stream is closed, so it is read back
            // complete. A body that is not an image decodes to null, and that null is returned.
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A partly written file is dropped, so the next load downloads it again.
            f.delete();
            // Any failure, from a malformed URL to a write error, yields the bundled avatar image
            // instead of null.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
        } finally {
            closeQuietly(os);
            closeQuietly(imageStream);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * Returns null when the file is missing or cannot be decoded, which getBitMap treats as a
     * cache miss.
     */
    private Bitmap decodeFile(File f) {
        FileInputStream boundsStream = null;
        FileInputStream imageStream = null;
        try {
            //Decode image size.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            boundsStream = new FileInputStream(f);
            BitmapFactory.decodeStream(boundsStream, null, o);

            //The minimum size to scale down to.
            final int REQUIRED_SIZE = 150;

            //Find the scale by halving the size while it stays above the minimum.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // For example, 1200x800 halves to 600x400 (scale 2) and then 300x200 (scale 4). The
            // next check gives 100, below 150, so the image decodes at 300x200 with inSampleSize
            // 4.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            imageStream = new FileInputStream(f);
            return BitmapFactory.decodeStream(imageStream, null, o2);
        } catch (FileNotFoundException e) {
        } finally {
            closeQuietly(boundsStream);
            closeQuietly(imageStream);
        }
        return null;
    }
    /**
     * Copies in 1024-byte chunks. An error ends the copy and is thrown to the caller.
     */
    public void CopyStream(InputStream is, OutputStream os) throws IOException {

        try {
            int count = -1;
            byte[] bytes = new byte[1024];

            // read returns -1 only at end of stream. A read may fill less than the buffer, so only
            // count bytes are written.
            while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Runs on the UI thread after doInBackground, so the view can be touched here.
     */
    protected void onPostExecute(Bitmap bitmap) {

        // Use the previously created weak reference to get the imageView
        final ImageView imageView = viewReference.get();
        if(imageView != null)
        {
            // Sets the bitmap on the view if it still exists
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Replaces the cached file for this key with the bitmap as PNG, a lossless format whose
     * quality argument is ignored. A null bitmap throws inside the try and leaves an empty file,
     * which the next load decodes to null and downloads again.
     */
    public void refreshCache(String ExerciseImageLocation, Bitmap bitmap)
    {
        String filename = String.valueOf(ExerciseImageLocation.hashCode());
        File f = new File(cacheDir, filename);
        if(f.exists() != true)
        {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // An existing file is removed and recreated, so the PNG below is written into a fresh
            // file.
            f.delete();

            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileOutputStream out = new FileOutputStream(f);
            if(out != null)
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
