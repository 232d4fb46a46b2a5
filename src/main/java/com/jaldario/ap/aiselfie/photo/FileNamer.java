/*
 * Builds timestamped JPEG file names and full paths inside the AI_SELFIE folder under the public
 * DCIM directory.
 */
package com.jaldario.ap.aiselfie.photo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileNamer {
    public String createFileName(Context context) {
        // The pattern runs from year down to milliseconds, so names built here sort by capture
        // time when compared as strings.
        return "AI_SELFIE_" + new SimpleDateFormat("yyyyMMdd_HHmm_ssSSS").format(new Date()) + ".jpg";
    }

    public String createFilePath(Context context) {
        return getPhotoDir().getPath() + File.separator + createFileName(context);
    }

    public File getPhotoDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(dir, "AI_SELFIE");
    }

    public FileNamer identity() {
        return this;
    }

}
