package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.galridex.learn.reader.R;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

/**
 * Loads images on one background thread from a LIFO stack. Results are cached in memory by URL and
 * on disk by URL hash.
 */
public class ImageLoaderUtility {

    /*
     * HashMap for storing the bitmap cached in memory.
     */
    private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    private static final String TAG = "ImageLoaderUtility";

    private File cacheDir;


    private String ImageFolderName = "";

    /**
     * flag picks whose activity UI thread receives finished bitmaps. Any value other than the four
     * names checked in PhotosLoader means images are downloaded and cached but never posted.
     */
    private String flag = "";

    private Bitmap defaultBitmap;

    Context context;
    /*
     * Call for loading the image into cached memory and disk..
	 */
    public ImageLoaderUtility(Context context, String flag) {

        this.flag = flag;
        this.context = context;
        ImageFolderName = context.getResources().getString(R.string.image_lazy_list_folder);
        // The loader runs one step below normal priority so the UI thread is favoured.
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);

        //Make a new folder in SD Card.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), ImageFolderName);
        else
            cacheDir = context.getCacheDir();

        // A new instance always has a null defaultBitmap here, so the cover placeholder is always
        // loaded. getBitmap returns it when a download fails.
        if (defaultBitmap == null)
            defaultBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.bg_course_cover)).getBitmap();

        // The mkdirs result is ignored. If the folder cannot be made, writes in getBitmap fail and
        // return the placeholder.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /*
     * Call for display the image.
	 */
    public void showImage(String imageUrl, ImageView imageView) {
        //Check whether or not image is available in cached memory.
        Bitmap cached;
        synchronized (cache) {
            cached = cache.get(imageUrl.trim());
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            // Queueing failures are ignored, and the view keeps whatever it showed before.
            try {
                queuePhoto(imageUrl, imageView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Before this call, the view's tag must be set to this URL string, because the loader posts
     * the bitmap only when the tag still equals it.
     */
    private void queuePhoto(String url, ImageView imageView) {
        //This ImageView might have been used for other images, so we clear
        //the queue of old tasks before starting.
        photosQueue.clean(imageView);

        PhotoToLoad p = new PhotoToLoad(url, imageView);
        // Push and notify happen under the stack's lock, which is the lock the loader waits on.
        synchronized (photosQueue.photosToLoad) {
            //Add image url to process in queue.
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        //Start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW)
            photoLoaderThread.start();
    }


    /** Ends the loader thread; the owner calls it when its screen is destroyed. */
    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    public Bitmap getBitmap(String url) {
        // The disk file name is the decimal hashCode of the URL; for example, a hash of -12345
        // gives the file "-12345". URLs with equal hashes share one file.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);

        //Is the bitmap in our cache?
        Bitmap bitmap = decodeFile(f);
        if (bitmap != null)
            return bitmap;

        //Nope, have to download it.
        try {
            // The download is written to disk first and then decoded from the file, so new images
            // get the same downsampling as cached ones.
            InputStream imageStream = ApiClient.doGetInputStream(new URL(url));
            try {
                OutputStream os = new FileOutputStream(f);
                try {
                    Utility.CopyStream(imageStream, os);
                } finally {
                    os.close();
                }
            } finally {
                imageStream.close();
            }
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the placeholder is returned, and the loader then caches it in memory
            // under this URL.
            return defaultBitmap;
        }
    }

    //Thread for downloading and storing image using queue..
    private class PhotosLoader extends Thread {
        /**
         * Because the queue is a stack, the most recently requested view loads first.
         */
        public void run() {
            try {
                //Run this thread until it is interrupted.
                while (true) {
                    // The thread waits only when the stack is empty, and the size is rechecked
                    // after waking before popping.
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0)
                            // Put thread in wait state when no image to download can be found.
                            photosQueue.photosToLoad.wait();
                    }
                    if (photosQueue.photosToLoad.size() != 0) {
                        // photo to load.
                        PhotoToLoad photoToLoad;

                        //Pop image url from PhotosQueue.
                        synchronized (photosQueue.photosToLoad) {
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        //Retrieve image from URL.
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        //Put downloaded bitmap in memory cache.
                        synchronized (cache) {
                            cache.put(photoToLoad.url.trim(), bmp);
                        }

                        // Display is skipped when the view has since been reused for another URL.
                        if (( (String) photoToLoad.imageView.getTag()).equals(photoToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);
                            //Post bitmap on UI.
                            if (flag.equals("MyBookListAdapter")) {
                                MyBooksFragment.mActivity.runOnUiThread(bmpDisplayer);
                            } else if (flag.equals("MyCourseListAdapter")) {
                                MyCoursesFragment.mActivity.runOnUiThread(bmpDisplayer);
                            } else if (flag.equals("HomeScreenActivity")) {
                                HomeActivity.mActivity.runOnUiThread(bmpDisplayer);
                            } else if (flag.equals("ProfileActivity")) {
                                HomeActivity.mActivity.runOnUiThread(bmpDisplayer);
                            }
                        }
                    }
                    // An interrupt ends the loop either here or through InterruptedException from
                    // wait.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {

            }
        }
    }

    //Stores image url and the ImageView to which image needs to be set.
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    //Creating stack of images to download and store in memory cache.
    private PhotosQueue photosQueue = new PhotosQueue();

    //Creating Thread of type loader...
    private PhotosLoader photoLoaderThread = new PhotosLoader();

    //Stack of PhotoToLoad objects for keeping url of image and ImageView..
    private class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        //Removes all instances of this ImageView.
        public void clean(ImageView view) {
            // Pending entries for a reused view are dropped so its old URL is not loaded into it.
            if (photosToLoad.size() > 0) {
                for (int j = 0; j < photosToLoad.size(); ++j) {
                    PhotoToLoad p = photosToLoad.get(j);
                    if (p != null && p.imageView != null && p.imageView == view)
                        photosToLoad.remove(j);
                }
            }
        }
    }

    //Used to display bitmap in the UI thread.
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            imageView = i;
        }

        public void run() {
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
        }
    }
    //END Used to display bitmap in the UI thread.


    private Bitmap decodeFile(File f) {
        try {
            //Decode image size.
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions. A missing file returns null, which
            // getBitmap treats as a cache miss.
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(boundsStream, null, o);
            } finally {
                boundsStream.close();
            }

            //The minimum size to scale down to.
            final int REQUIRED_SIZE = 70;

            //Find the scale by halving the size while it stays above the minimum.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // scale doubles per halving while both halves stay at least 70. For example,
            // 300x300 goes to 150 and then 75, giving scale 4. An undecodable file reports -1
            // sizes, keeps scale 1, and decodes to null.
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
            FileInputStream imageStream = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(imageStream, null, o2);
            } finally {
                imageStream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return null;
    }


}
