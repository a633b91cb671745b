package com.galridex.reader.utility;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/** Keeps the fonts that question pages ask for in the app's files, downloading each once. */
public class FontsUtil {

    private final File fontsDir;

    public FontsUtil(Context context) {
        fontsDir = new File(context.getFilesDir(), "fonts");
    }

    /** The local path of the font; it is fetched from url first when not there yet. */
    public String getFontPath(String name, String url) {
        File font = new File(fontsDir, name + ".ttf");
        if (!font.isFile()) {
            File tmp = new File(fontsDir, name + ".ttf.tmp");
            try (InputStream in = new URL(url).openStream()) {
                FileUtils.copyInputStreamToFile(in, tmp);
                if (!tmp.renameTo(font)) {
                    FileUtils.deleteQuietly(tmp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileUtils.deleteQuietly(tmp);
            }
        }
        return font.getAbsolutePath();
    }
}
