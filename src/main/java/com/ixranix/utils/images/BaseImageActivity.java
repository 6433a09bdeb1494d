/*
 * Builds the main screen: a toolbar with drawer and menu, a strip with one thumbnail for each
 * frame drawable found by name, and the window space left for the frame. It then loads an
 * interstitial ad and a rewarded ad. currentFrame is 1-based and survives recreation; forward and
 * back move it with wraparound, and refreshFrameSelector shows that frame and highlights its
 * thumbnail. onPostCreate calls the overridable resumeState after the subclass onCreate has run. A
 * rewarded ad stores an unlock flag for the current frame in the default shared preferences and
 * calls resumeState again.
 */
package com.ixranix.utils.images;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.ixranix.frames.kids2.R;
import com.ixranix.utils.ColorUtils;
import com.ixranix.utils.DynamicModuleManager;
import com.ixranix.utils.MenuHandler;
import com.ixranix.utils.NavigationDrawer;
import com.ixranix.utils.OrientationUtils;

/**
 * Base of the frame screen: the main layout, the toolbar with its drawer and menu, the frame
 * selection (drawables prefijo_foto + index, from 1), the room left for the frame and the ads.
 */
public abstract class BaseImageActivity extends AppCompatActivity implements DynamicModuleManager.ModuleListener {

    // Hueco disponible para el marco: la ventana menos la barra de herramientas y la de botones
    protected Point displaySize = new Point();

    /**
     * 1-based: frame n has its thumbnail at child index n - 1 of lFav.
     */
    private int currentFrame = 1;
    /**
     * Set while onCreate builds the thumbnails. forward and back take values modulo this count, so
     * there must be at least one frame drawable.
     */
    private int frameCount;
    /**
     * Orientation seen by the last refreshScreen; orientationCheck compares against it.
     */
    private int displayOrientation;

    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private NavigationDrawer navigationDrawer;
    private MenuHandler menuHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        navigationDrawer = new NavigationDrawer(this, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        menuHandler = new MenuHandler(this);

        // Tira de marcos: una miniatura por marco
        LinearLayout lFav = (LinearLayout) findViewById(R.id.lFav);
        // Thumbnails are three quarters of the button bar high and two thirds of that wide, so a
        // 96 px bar gives 48 x 72 px thumbnails.
        int size = getResources().getDimensionPixelSize(R.dimen.buttonBarSize) * 3 / 4;
        // Probes prefix+1, prefix+2 and so on until no drawable exists. Frames must therefore be
        // numbered without gaps, because a gap ends the count.
        while (getFrameResource(frameCount + 1) != 0) {
            frameCount++;
            ImageView thumbnail = new ImageView(this);
            thumbnail.setImageResource(getFrameResource(frameCount));
            thumbnail.setPadding(4, 4, 4, 4);
            lFav.addView(thumbnail, new LinearLayout.LayoutParams(size * 2 / 3, size));
        }

        // Restores the frame written by onSaveInstanceState and falls back to 1.
        if (savedInstanceState != null)
            currentFrame = savedInstanceState.getInt("currentFrame", 1);

        // Measures the frame area before the subclass onCreate runs, so subclasses can read
        // displaySize.
        refreshScreen();
        adjustButtonRules();
        adjustButtonRulesIfPurchased();

        interstitialAd = new InterstitialAd(this);
        loadInterstitialAd();
        rewardedAd = new RewardedAd(this);
        rewardedAd.loadAd();
    }

    // La pantalla ya está construida (también el onCreate de la subclase)
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        resumeState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentFrame", currentFrame);
        super.onSaveInstanceState(outState);
    }

    // Muestra el marco actual
    protected void resumeState() {
        refreshFrameSelector();
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public void forward(View v) {
        // Wraps from the last frame to 1. With 4 frames, 4 % 4 + 1 = 1 and 2 % 4 + 1 = 3.
        currentFrame = currentFrame % frameCount + 1;
        refreshFrameSelector();
    }

    public void back(View v) {
        // Adding frameCount keeps the dividend non-negative. With 4 frames, frame 1 gives (1 + 4 -
        // 2) % 4 + 1 = 4, and frame 3 gives 2.
        currentFrame = (currentFrame + frameCount - 2) % frameCount + 1;
        refreshFrameSelector();
    }

    // Pone el marco actual en R.id.imagen (girado en horizontal, como su hueco) y lo marca en la tira de marcos
    protected void refreshFrameSelector() {
        ImageView imagen = (ImageView) findViewById(R.id.imagen);
        // In orientation 1 the frame is decoded and turned 90 degrees to fit the sideways space.
        // Otherwise the resource is set directly.
        if (OrientationUtils.getOrientation(this) == 1) {
            Bitmap frame = BitmapFactory.decodeResource(getResources(), getFrameResource(currentFrame));
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            imagen.setImageBitmap(Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true));
        } else
            imagen.setImageResource(getFrameResource(currentFrame));
        LinearLayout lFav = (LinearLayout) findViewById(R.id.lFav);
        // Child i stands for frame i + 1; only that child gets the accent background, and the rest
        // are cleared.
        for (int i = 0; i < lFav.getChildCount(); i++)
            lFav.getChildAt(i).setBackgroundColor(i + 1 == currentFrame ?
                    ColorUtils.getThemeColor(this, R.attr.colorAccent) : Color.TRANSPARENT);
    }

    private int getFrameResource(int frame) {
        // getIdentifier returns 0 when no drawable has that name, which is what the probing loop
        // in onCreate stops on.
        return getResources().getIdentifier(getString(R.string.prefijo_foto) + frame, "drawable", getPackageName());
    }

    // Recalcula el hueco del marco: la ventana menos la barra de herramientas y la de botones
    protected void refreshScreen() {
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        // Uses the toolbar's layout height, so the toolbar needs a fixed pixel height here.
        displaySize.y -= findViewById(R.id.toolbar).getLayoutParams().height;
        displayOrientation = OrientationUtils.getOrientation(this);
        int buttonBar = getResources().getDimensionPixelSize(R.dimen.buttonBarSize);
        // In portrait the bar below takes height; otherwise the bar on the side takes width. A
        // 1080 x 1920 window with a 168 px toolbar and a 144 px bar leaves 1080 x 1608.
        if (displayOrientation == 0)
            displaySize.y -= buttonBar;
        else
            displaySize.x -= buttonBar;
    }

    protected void orientationCheck() {
        // Re-measures only when the orientation differs from the last measurement.
        if (OrientationUtils.getOrientation(this) != displayOrientation)
            refreshScreen();
    }

    // En horizontal la barra de botones pasa a la derecha, en columna
    protected void adjustButtonRules() {
        if (OrientationUtils.getOrientation(this) == 1) {
            View buttons = findViewById(R.id.buttons);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.buttonBarSize), RelativeLayout.LayoutParams.MATCH_PARENT);
            // A bar one buttonBarSize wide, full height, pinned to the end edge.
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            buttons.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) findViewById(R.id.frame_area).getLayoutParams();
            // The frame area stops sitting above the bar and sits beside it instead.
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.START_OF, R.id.buttons);

            for (int id : new int[]{R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4})
                ((LinearLayout) findViewById(id)).setOrientation(LinearLayout.VERTICAL);
        }
    }

    // Nada de la disposición base depende de la compra; las subclases lo amplían
    protected void adjustButtonRulesIfPurchased() {
    }

    protected NavigationDrawer getNavigationDrawer() {
        return navigationDrawer;
    }

    protected MenuHandler getMenuHandler() {
        return menuHandler;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The MenuHandler gets the item first; the superclass sees it only when the handler does
        // not consume it.
        return menuHandler.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    protected void setInterstitialAdListener(AdListener listener) {
        interstitialAd.setAdListener(listener);
    }

    protected void loadInterstitialAd() {
        interstitialAd.loadAd();
    }

    // false si no hay anuncio preparado
    protected boolean showInterstitialAd() {
        // Returns false when nothing is loaded, so the caller can tell the user.
        if (!interstitialAd.isLoaded())
            return false;
        interstitialAd.show();
        return true;
    }

    // false si no hay anuncio preparado; la recompensa desbloquea el marco actual
    protected boolean showRewardedAd() {
        if (!rewardedAd.isLoaded())
            return false;
        rewardedAd.show(this, new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BaseImageActivity.this).edit();
                // The flag key is "unlockImagen" plus the frame number, read when the frame is
                // chosen after the reward. resumeState redraws the frame so an override can drop
                // the lock.
                editor.putBoolean("unlockImagen" + getCurrentFrame(), true);
                editor.apply();
                resumeState();
            }
        });
        return true;
    }
}
