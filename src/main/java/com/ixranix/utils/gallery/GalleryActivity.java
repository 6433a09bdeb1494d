/*
 * Lists the .jpg files in the Pictures folder named by tRoute, sorts them by modification time and
 * shows them as square thumbnails in a three-column grid sized to the screen width.
 */
package com.ixranix.utils.gallery;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.kids2.R;
import com.ixranix.utils.PhotoFiles;

import java.io.File;
import java.util.Arrays;

/**
 * The pictures saved in the tRoute folder, newest first, in a grid. There is one page, so the
 * extra "com.ixranix.gallery.FRAGMENT_INDEX" has nothing to choose.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File[] pictures = PhotoFiles.getImageFolder(getString(R.string.tRoute)).listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles gives null when the folder is missing or can't be read; the empty array then
        // shows an empty grid.
        if (pictures == null)
            pictures = new File[0];
        // Comparing b before a gives descending order, so the latest file comes first.
        Arrays.sort(pictures, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        // Each cell is a third of the screen width, e.g. 360 px on a screen 1080 px wide.
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        // Resource id 0 is never inflated, because getView builds its views itself.
        grid.setAdapter(new ArrayAdapter<File>(this, 0, pictures) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of each side, a sixteenth of the pixels; a recycled view is
                // reused, but its file is decoded again on every bind.
                options.inSampleSize = 4;
                view.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getPath(), options));
                return view;
            }
        });
        setContentView(grid);
    }
}
