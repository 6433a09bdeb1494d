package com.ixranix.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoFiles {

    // La carpeta de ese nombre dentro de Pictures, que sirve el FileProvider
    public static File getImageFolder(String folder) {
        // Not created here; the folder may not exist.
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), folder);
    }

    // Crea un fichero .jpg vacío y con nombre único en Pictures/folder; sin fileName se usa la fecha
    public static File createImageFile(String folder, String fileName) throws IOException {
        File dir = getImageFolder(folder);
        // An existing directory is accepted; otherwise mkdirs must succeed or the call throws.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        if (fileName == null)
            fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds unique digits after the underscore and needs a prefix of three
        // characters, so a fileName under two characters throws.
        return File.createTempFile(fileName + "_", ".jpg", dir);
    }
}
