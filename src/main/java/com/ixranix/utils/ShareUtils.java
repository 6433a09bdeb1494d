/*
 * Sends a saved image through the system chooser, and opens a web share page for the app's store
 * link, showing a toast when no app can open it.
 */
package com.ixranix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixranix.frames.kids2.R;

import java.io.File;

public class ShareUtils {

    // Envía la imagen a otra aplicación a través del FileProvider
    public static void shareImage(Context context, String path) {
        // The authority is the package name plus ".provider", which must match the FileProvider
        // the manifest declares, and the file must lie under one of its paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without needing storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.tEnviar)));
    }

    // Abre la página de Facebook para compartir el enlace de la aplicación en la tienda
    public static void publishFacebook(Activity activity) {
        String link = activity.getString(R.string.storeUrl) + activity.getPackageName();
        // The store link is encoded so that it travels as one query value.
        Uri uri = Uri.parse(activity.getString(R.string.facebookShareUrl) + Uri.encode(link));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getString(R.string.eFacebook), Toast.LENGTH_SHORT).show();
        }
    }
}
