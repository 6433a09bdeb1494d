package com.ixranix.frames;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SerialBitmap;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.collage.CollageFingerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.ixranix.camera.CameraPreview;
import com.ixranix.frames.kids2.R;
import com.ixranix.utils.AboutActivity;
import com.ixranix.utils.Analytics;
import com.ixranix.utils.CameraUtils;
import com.ixranix.utils.ColorUtils;
import com.ixranix.utils.DynamicModuleManager;
import com.ixranix.utils.ImageUtils;
import com.ixranix.utils.OrientationUtils;
import com.ixranix.utils.PhotoFiles;
import com.ixranix.utils.PurchaseChecker;
import com.ixranix.utils.ShareNavigation;
import com.ixranix.utils.ShareUtils;
import com.ixranix.utils.ThemeUtils;
import com.ixranix.utils.chroma.ChromaActivity;
import com.ixranix.utils.gallery.GalleryActivity;
import com.ixranix.utils.imageeffect.ImageEffectActivity;
import com.ixranix.utils.images.BaseImageActivity;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.google.android.gms.ads.AdListener;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Single screen that drives the whole framing flow: choose a frame, load a photo, add accessories,
 * rotate, then save and share. Each step is a state of a stateless4j machine. Each state shows one
 * of the button groups b0 to b4. The class also acts as the listener for dialog buttons and for
 * the legacy Camera focus, shutter and JPEG callbacks.
 */
public class FrameActivity extends
        BaseImageActivity
        implements
            DialogInterface.OnClickListener,
            Camera.AutoFocusCallback,
            Camera.PictureCallback,
            Camera.ShutterCallback,
            ShareNavigation {

    /**
     * Used as the log tag for every Crashlytics breadcrumb in this class.
     */
    private static final String TAG = "com.ixranix.frames.kids2";

    // Máquina de estados
    private StateMachine<FrameState, FrameEvent> stateMachine;
    // Estados de la máquina de estados
    private enum FrameState {
        /**
         * Frame is the initial state and the only one that shows b0, the favourites strip and the
         * toolbar.
         */
        Frame,
        Photo,
        Accessories,
        Rotate,
        Share
    }
    // Eventos de la máquina de estados
    private enum FrameEvent {
        /**
         * Each "Ready" event only moves one step forward. Reset is the only way back, and every
         * state except Frame accepts it.
         */
        FrameReady,
        PhotoReady,
        AccessoriesReady,
        RotateReady,
        Reset
    }

    // Acciones de entrada a cada estado
    // These actions run each time a state is entered, including when Reset re-enters Frame. They
    // are not run for the initial state given to the machine, which is why resumeState calls the
    // enable methods directly.
    private Action frameEntry = () -> enableFrame();
    private Action photoEntry = () -> enablePhoto();
    private Action accessoriesEntry = () -> enableAccessories();
    private Action rotateEntry = () -> enableRotate();
    private Action shareEntry = () -> enableShare();

    // Cámara seleccionada
    private int selectedCamera = 0;

    // Origen actual de la foto a cargar: 1 galería o cámara externa, 2 cámara interna
    private int photoSource = 1;

    // Elementos de la cámara
    private Camera camera;
    /**
     * preview and camera are set and cleared together. releaseCamera relies on preview being
     * non-null whenever camera is.
     */
    private CameraPreview preview;
    private FrameLayout cameraContainer;
    /**
     * Set once the first onAutoFocus callback arrives, so a repeated callback cannot call
     * takePicture twice. photo() clears it before each focus request.
     */
    private boolean focusSolicitado = false;
    // Indica si hay pendiente una petición de apertura de imagen de otra aplicación (mediante Compartir)
    private Uri initUri = null;

    // Los ficheros de las imagenes fuente y final
    private File externalPhotoFile;
    /**
     * pictureFile is the saved JPEG used by the Share state. It is written to the Bundle and read
     * back on recreation, and the Share actions dereference it directly.
     */
    private File pictureFile;

    // Bitmap actual de la imagen
    private Bitmap bitmapfoto = null;

    // Indica si los botones están habilitados o no
    private boolean botonesHabilitados = true;

    // Indica si se ha cargado una imagen durante la sesión actual
    private boolean fotoCargada = false;

    // Orientación y grados de rotación del dispositivo al calcular el layout del marco
    // These two values are recorded by getFrameImageLayout. preparePictureBitmap and
    // onSaveInstanceState reuse them, so they reflect the last layout pass, not the current device
    // orientation.
    private int orientacion = 0;
    private int grados = 0;

    // Gestión de módulos dinámicos, para editar textos o seleccionar stickers
    private DynamicModuleManager moduleManager;



    // Configura la máquina de estados, definiendo cada estado con sus posibles transiciones
    private void configureFsm(FrameState initialState) {
        // The stateless4j machine throws IllegalStateException when an event is fired that the
        // current state does not permit. Every fire() call in this class catches it and re-enables
        // navigation.
        Crashlytics.log(Log.DEBUG, TAG, "configureFSM");

        StateMachineConfig<FrameState, FrameEvent> config = new StateMachineConfig<>();

        // Estado Frame
        config.configure(FrameState.Frame)
                .onEntry(frameEntry)
                .permit(FrameEvent.FrameReady, FrameState.Photo);

        // Estado Photo
        config.configure(FrameState.Photo)
                .onEntry(photoEntry)
                .permit(FrameEvent.PhotoReady, FrameState.Accessories)
                .permit(FrameEvent.Reset, FrameState.Frame);

        // Estado Accessories
        config.configure(FrameState.Accessories)
                .onEntry(accessoriesEntry)
                .permit(FrameEvent.AccessoriesReady, FrameState.Rotate)
                .permit(FrameEvent.Reset, FrameState.Frame);

        // Estado Rotate
        config.configure(FrameState.Rotate)
                .onEntry(rotateEntry)
                .permit(FrameEvent.RotateReady, FrameState.Share)
                .permit(FrameEvent.Reset, FrameState.Frame);

        // Estado Share
        config.configure(FrameState.Share)
                .onEntry(shareEntry)
                .permit(FrameEvent.Reset, FrameState.Frame);

        // The initial state is passed in so a recreated activity resumes in the state saved in the
        // Bundle instead of starting over at Frame.
        stateMachine = new StateMachine<>(initialState, config);
    }



    // Habilita los botones del estado Frame
    private void enableFrame(){
        // Shows the gallery shortcut only once at least one image has been saved; savePicture sets
        // this preference.
        Crashlytics.log(Log.DEBUG, TAG, "enableFrame");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        ImageView bGallery = (ImageView) findViewById(R.id.bShowGallery);
        if (pref.getBoolean("bImageSaved",false))
            bGallery.setVisibility(View.VISIBLE);
        else
            bGallery.setVisibility(View.INVISIBLE);

        // Si todavía estamos en otro estado, se oculta el grupo visible con animación
        LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
        // If b0 is hidden, another state was active before this one. The nested checks pick the
        // first of b1 to b3 that is not INVISIBLE, and fall back to b4. The result is the group to
        // animate out.
        if (b0.getVisibility() == View.INVISIBLE) {
            // Comprobamos cuál está visible
            LinearLayout currentbGroup = (LinearLayout) findViewById(R.id.b1);
            if (currentbGroup.getVisibility() == View.INVISIBLE) {
                currentbGroup = (LinearLayout) findViewById(R.id.b2);
                if (currentbGroup.getVisibility() == View.INVISIBLE) {
                    currentbGroup = (LinearLayout) findViewById(R.id.b3);
                    if (currentbGroup.getVisibility() == View.INVISIBLE) {
                        currentbGroup = (LinearLayout) findViewById(R.id.b4);
                    }
                }
            }

            // Orientation 0 animates horizontally and any other value animates vertically. This
            // mirrors the forward transitions in the other enable methods.
            if (OrientationUtils.getOrientation(this) == 0)
                OrientationUtils.animateTransition(this,currentbGroup, b0, OrientationUtils.Transition.RightLeft);
            else
                OrientationUtils.animateTransition(this,currentbGroup, b0, OrientationUtils.Transition.DownUp);
        }

        // Mostramos el grupo b0 y ocultamos los demás
        LinearLayout lFav = (LinearLayout) findViewById(R.id.lFav);
        // After the animation, the visibilities are forced so that exactly b0 is shown, whatever
        // state was left.
        lFav.setVisibility(View.VISIBLE);
        b0.setVisibility(View.VISIBLE);

        LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
        b1.setVisibility(View.INVISIBLE);
        LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
        b2.setVisibility(View.INVISIBLE);
        LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
        b3.setVisibility(View.INVISIBLE);
        LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
        b4.setVisibility(View.INVISIBLE);

        // Clears all preview images and collage views, so a Reset drops any photo or accessories
        // from the previous round.
        cleanPreviews();

        // Muestra la barra de herramientas
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        // Cargamos los iconos en función de si la imagen actual está bloqueada o no
        updateUnlockButtons();

        // Desactivamos el pinch
        ImageView pinch = (ImageView)findViewById(R.id.iPinch);
        pinch.setVisibility(View.INVISIBLE);

        // Leaving Photo through Reset would otherwise keep the internal camera open.
        releaseCamera();
        refreshScreen();
        refreshFrameSelector();

        // Ajustamos el layout de la imagen al tamaño del marco
        RelativeLayout pl = (RelativeLayout)findViewById(R.id.gallery_layout);
        // The image area is resized to the current frame's aspect ratio on every entry, because
        // the selected frame may have changed.
        pl.setLayoutParams(getFrameImageLayout());
        if (getResources().getBoolean(R.bool.transparentBackground))
            pl.setBackgroundResource(R.drawable.background_transparent);

        // Fondo transparente del gallery_layout_2
        pl = (RelativeLayout)findViewById(R.id.gallery_layout_2);
        pl.setBackgroundColor(Color.TRANSPARENT);

        enableNavigation();
    }



    // Habilita los botones del estado Photo
    private void enablePhoto() {
        // Entered from Frame via FrameReady, or called directly on resume and after camera errors.
        // Calling it repeatedly only resets button visibility and photoSource.
        Crashlytics.log(Log.DEBUG, TAG, "enablePhoto");

        LinearLayout lFav = (LinearLayout) findViewById(R.id.lFav);
        lFav.setVisibility(View.GONE);

        // Ocultamos el b0 y mostramos el b1 con animación
        LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
        LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
        if (OrientationUtils.getOrientation(this) == 0)
            OrientationUtils.animateTransition(this,b0, b1, OrientationUtils.Transition.LeftRight);
        else
            OrientationUtils.animateTransition(this,b0, b1, OrientationUtils.Transition.UpDown);

        // Ocultamos todos los demás (por si nos movemos atrás y adelante)
        LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
        b2.setVisibility(View.INVISIBLE);
        LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
        b3.setVisibility(View.INVISIBLE);
        LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
        b4.setVisibility(View.INVISIBLE);

        // Habilitamos las opciones de cámara
        ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
        bSelectCamera.setVisibility(View.VISIBLE);
        ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
        bRotateCamera.setVisibility(View.GONE);
        ImageButton bOK2 = (ImageButton) findViewById(R.id.bOK2);
        bOK2.setVisibility(View.VISIBLE);
        ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
        // bPhoto (the shutter) stays hidden until selectCamera opens the internal camera. bOK2
        // accepts a gallery or external photo.
        bPhoto.setVisibility(View.GONE);

        // Inicializa el photoSource a galería (por defecto)
        photoSource = 1;

        // Oculta la barra de herramientas
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        // Ajustamos el layout de la imagen al tamaño del marco
        RelativeLayout pl = (RelativeLayout)findViewById(R.id.gallery_layout);

        // refreshScreen and orientationCheck run before getFrameImageLayout to update displaySize,
        // which the layout calculation reads.
        refreshScreen();
        orientationCheck();

        pl.setLayoutParams(getFrameImageLayout());
        pl.setBackgroundColor(ColorUtils.getThemeColor(this,R.attr.colorPrimaryMedium));
        pl = (RelativeLayout)findViewById(R.id.gallery_layout_2);
        pl.setBackgroundColor(ColorUtils.getThemeColor(this,R.attr.colorPrimaryMedium));


        // An image shared into the app from another app skips the source buttons and goes straight
        // to cropping. initUri is cleared so this happens only once. Navigation is left disabled
        // until the crop result arrives in onActivityResult.
        if (initUri != null){
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            // Shared images and gallery or external-camera photos are limited to 4000x4000 by the
            // cropper. The Crop.REQUEST_PICK path uses 1000x1000 instead.
            Crop.of(initUri, destination).withMaxSize(4000,4000)
                    .start(this);
            initUri = null;
        } else {
            enableNavigation();
        }
    }



    // Habilita los botones del estado Accessories
    private void enableAccessories() {
        // On entering Accessories, the composed photo preview is flattened into a static bitmap.
        // The collage view is then emptied so accessories are added on top of that bitmap.
        Crashlytics.log(Log.DEBUG, TAG, "enableAccessories");

        LinearLayout lFav = (LinearLayout) findViewById(R.id.lFav);
        lFav.setVisibility(View.GONE);

        // Ocultamos el b0 y pasamos del b1 al b2 con animación
        LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
        b0.setVisibility(View.INVISIBLE);
        LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
        LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
        if (OrientationUtils.getOrientation(this) == 0)
            OrientationUtils.animateTransition(this,b1, b2, OrientationUtils.Transition.LeftRight);
        else
            OrientationUtils.animateTransition(this,b1, b2, OrientationUtils.Transition.UpDown);

        // Ocultamos todos los demás (por si nos movemos atrás y adelante)
        LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
        b3.setVisibility(View.INVISIBLE);
        LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
        b4.setVisibility(View.INVISIBLE);

        // Cargamos la imagen elegida para aplicarle los accesorios
        try {

            // The alpha is reset from the 0.5 set in loadGalleryPreview. The drawing-cache
            // snapshot must capture the image at full opacity.
            CollageFingerView v = (CollageFingerView) findViewById(R.id.gallery_preview);

            // Establecemos la transparencia de la imagen de base
            v.setAlpha(1f);

            // Capturamos el contenido del gallery_preview como base
            v.setDrawingCacheEnabled(true);
            // getDrawingCache can return null, for example when the view has no size. In that case
            // the base image is left untouched and only the collage is cleared.
            Bitmap bitmapPhoto = v.getDrawingCache();
            if (bitmapPhoto != null) {

                ImageView iGalleries = (ImageView) findViewById(R.id.imagenGalleries);
                ImageUtils.releaseImage(iGalleries);
                // Si está en landscape, rotar el bitmap
                if (OrientationUtils.getOrientation(this) == 1) {
                    // In landscape, the snapshot is counter-rotated by the device rotation so the
                    // stored bitmap keeps the frame's orientation. For example, a rotation of 90
                    // applies postRotate(-90).
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-OrientationUtils.getRotation(this));
                    bitmapPhoto = Bitmap.createBitmap(bitmapPhoto, 0, 0,
                            bitmapPhoto.getWidth(), bitmapPhoto.getHeight(), matrix, true);
                }
                // Copia del bitmap de la caché antes de desactivarla
                Bitmap bitmapPhotoClone = Bitmap.createBitmap(bitmapPhoto);
                iGalleries.setImageBitmap(bitmapPhotoClone);
            }
            // Disabling the cache here releases the cached bitmap. Because of this, the copy above
            // must be made first.
            v.setDrawingCacheEnabled(false);

            // Vaciamos el CollageView para añadir los accesorios sobre la nueva imagen
            v.clear();
        } catch (Exception ex) {

            // Typically an out-of-memory condition while snapshotting. The user sees the memory
            // error toast and the state change still completes.
            Crashlytics.log(Log.DEBUG, TAG, "enableAccessories: exception: " + ex.getMessage());
            Crashlytics.logException(ex);

            Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
        }

        // Desactivamos el pinch
        ImageView pinch = (ImageView)findViewById(R.id.iPinch);
        pinch.setVisibility(View.INVISIBLE);

        // Oculta la barra de herramientas
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);


        enableNavigation();
    }



    // Habilita los botones del estado Rotate
    private void enableRotate() {
        // The Rotate state reuses bitmapfoto, which ok3 prepared from gallery_layout before firing
        // AccessoriesReady.
        Crashlytics.log(Log.DEBUG, TAG, "enableRotate");

        LinearLayout lFav = (LinearLayout) findViewById(R.id.lFav);
        lFav.setVisibility(View.GONE);

        // Ocultamos b0 y b1 y pasamos del b2 al b3 con animación
        LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
        b0.setVisibility(View.INVISIBLE);
        LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
        b1.setVisibility(View.INVISIBLE);
        LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
        LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
        if (OrientationUtils.getOrientation(this) == 0)
            OrientationUtils.animateTransition(this,b2, b3, OrientationUtils.Transition.LeftRight);
        else
            OrientationUtils.animateTransition(this,b2, b3, OrientationUtils.Transition.UpDown);

        // Ocultamos todos los demás (por si nos movemos atrás y adelante)
        LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
        b4.setVisibility(View.INVISIBLE);

        // Desactivamos el pinch
        ImageView pinch = (ImageView)findViewById(R.id.iPinch);
        pinch.setVisibility(View.INVISIBLE);

        // Oculta la barra de herramientas
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);


        enableNavigation();
    }



    // Habilita los botones del estado Share
    private void enableShare() {
        // Entered only after savePicture has succeeded, so pictureFile points to the written JPEG.
        Crashlytics.log(Log.DEBUG, TAG, "enableShare");

        LinearLayout lFav = (LinearLayout) findViewById(R.id.lFav);
        lFav.setVisibility(View.GONE);

        // Ocultamos b0, b1 y b2 y pasamos del b3 al b4 con animación
        LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
        b0.setVisibility(View.INVISIBLE);
        LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
        b1.setVisibility(View.INVISIBLE);
        LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
        b2.setVisibility(View.INVISIBLE);
        LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
        LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
        if (OrientationUtils.getOrientation(this) == 0)
            OrientationUtils.animateTransition(this,b3, b4, OrientationUtils.Transition.LeftRight);
        else
            OrientationUtils.animateTransition(this,b3, b4, OrientationUtils.Transition.UpDown);

        // Desactivamos el pinch
        ImageView pinch = (ImageView)findViewById(R.id.iPinch);
        pinch.setVisibility(View.INVISIBLE);

        // Oculta la barra de herramientas
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);


        enableNavigation();
    }



    // Obtiene los parámetros de anchura y altura necesarios para posicionar correctamente
    // el marco dentro del hueco disponible en la pantalla del dispositivo.
    private RelativeLayout.LayoutParams getFrameImageLayout() {

        // Computes the largest size with the frame's aspect ratio that fits inside displaySize. It
        // also records orientacion and grados for later use.
        Crashlytics.log(Log.DEBUG, TAG, "getFrameImageLayout");

        // Leemos los tamaños de la imagen de marco
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded. The frame drawable's pixel size is read without allocating
        // its bitmap.
        options.inJustDecodeBounds = true;
        // Frame drawables are looked up by name as prefix plus frame index. An unknown name gives
        // resID 0, and the decode then leaves the out sizes unset.
        String archivo = getResources().getString(R.string.prefijo_foto) + getCurrentFrame();
        int resID = getResources().getIdentifier(archivo, "drawable", getPackageName());
        BitmapFactory.decodeResource(getResources(), resID, options);

        int anchoImagen;
        int altoImagen;
        int anchoHueco;
        int altoHueco;

        orientacion = OrientationUtils.getOrientation(this);
        grados = OrientationUtils.getRotation(this);

        // In landscape, the frame's width and height are swapped, so the frame is laid out rotated
        // relative to the screen.
        if (orientacion == 1) {
            anchoImagen = options.outHeight;
            altoImagen = options.outWidth;
        } else {
            anchoImagen = options.outWidth;
            altoImagen = options.outHeight;
        }

        // Escalamos por el ancho o por el alto según cuál limite antes
        if ((float) displaySize.y / altoImagen > (float) displaySize.x / anchoImagen) {
            // Vamos a escalar por el ancho
            anchoHueco = displaySize.x;
            // Integer arithmetic multiplies before dividing, so the rounding error stays below one
            // pixel.
            altoHueco = displaySize.x * altoImagen / anchoImagen;
        } else {
            // Vamos a escalar por el alto
            altoHueco = displaySize.y;
            // The height limits here, so the width that keeps the frame's ratio fits in
            // displaySize.x.
            anchoHueco = displaySize.y * anchoImagen / altoImagen;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(anchoHueco, altoHueco);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        Crashlytics.log(Log.DEBUG, TAG, "getFrameImageLayout: width: " + anchoHueco);
        Crashlytics.log(Log.DEBUG, TAG, "getFrameImageLayout: height: " + altoHueco);

        return layoutParams;
    }



    // Restaura la pantalla según el estado actual
    @Override
    protected void resumeState(){
        // Called by the base class when the screen is rebuilt. The enable method for the current
        // state is called here explicitly, because the machine does not run entry actions for its
        // initial state.
        Crashlytics.log(Log.DEBUG, TAG, "start");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The tutorial opens on every resume until the "tutorialEnabled" preference is false, and
        // only in builds where bInitTutorial is set.
        if (pref.getBoolean("tutorialEnabled",true) &&
                getResources().getBoolean(R.bool.bInitTutorial))
            startActivity(new Intent(this,TutorialActivity.class));

        super.resumeState();

        if (stateMachine.getState() == FrameState.Frame) {
            Crashlytics.log(Log.DEBUG, TAG, "start: State.Frame");
            Analytics.getInstance().logCustom(new CustomEvent("AppInit").putCustomAttribute("State", "Frame"));
            enableFrame();
        } else if (stateMachine.getState() == FrameState.Photo) {
            Crashlytics.log(Log.DEBUG, TAG, "start: State.Photo");
            Analytics.getInstance().logCustom(new CustomEvent("AppInit").putCustomAttribute("State", "Photo"));
            enablePhoto();

            // bitmapfoto was decoded from the cache "tmpfile" in onCreate. It is only valid when
            // an image was saved before recreation.
            if (fotoCargada) {
                // Localizamos la imagen donde se almacenó la foto seleccionada por el usuario
                ImageView img = (ImageView) findViewById(R.id.imagenGalleries);
                ImageUtils.releaseImage(img);

                // Rotamos el bitmap si estamos en landscape
                if (OrientationUtils.getOrientation(this) == 1) {
                    // The restored bitmap was rotated by +grados when saved in landscape, so it is
                    // counter-rotated here by the current rotation.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-OrientationUtils.getRotation(this));
                    bitmapfoto = Bitmap.createBitmap(bitmapfoto, 0, 0,
                            bitmapfoto.getWidth(), bitmapfoto.getHeight(), matrix, true);
                }

                img.setImageBitmap(bitmapfoto);
            }
        } else if (stateMachine.getState() == FrameState.Accessories) {
            Crashlytics.log(Log.DEBUG, TAG, "start: State.Accessories");
            Analytics.getInstance().logCustom(new CustomEvent("AppInit").putCustomAttribute("State", "Accessories"));
            enableAccessories();

            if (fotoCargada){
                // Ocultamos el fondo del marco
                ImageView img = (ImageView) findViewById(R.id.imagen);
                ImageUtils.releaseImage(img);
                img.setImageResource(R.drawable.custom_background_transparent);

                // Localizamos la imagen donde se almacenó la foto seleccionada por el usuario
                img = (ImageView) findViewById(R.id.imagenAccesories);
                ImageUtils.releaseImage(img);
                img.setImageBitmap(bitmapfoto);
            }

        } else if (stateMachine.getState() == FrameState.Rotate) {
            Crashlytics.log(Log.DEBUG, TAG, "start: State.Rotate");
            Analytics.getInstance().logCustom(new CustomEvent("AppInit").putCustomAttribute("State", "Rotate"));
            enableRotate();

            if (fotoCargada) {
                // Ocultamos el fondo del marco
                ImageView img = (ImageView) findViewById(R.id.imagen);
                ImageUtils.releaseImage(img);
                img.setImageResource(R.drawable.custom_background_transparent);

                // Localizamos la imagen donde se almacenó la foto seleccionada por el usuario
                img = (ImageView) findViewById(R.id.imagenAccesories);
                ImageUtils.releaseImage(img);
                img.setImageBitmap(bitmapfoto);
            }

        } else if (stateMachine.getState() == FrameState.Share) {
            Crashlytics.log(Log.DEBUG, TAG, "start: State.Share");
            Analytics.getInstance().logCustom(new CustomEvent("AppInit").putCustomAttribute("State", "Share"));
            enableShare();

            // Ocultamos el fondo del marco
            ImageView img = (ImageView) findViewById(R.id.imagen);
            ImageUtils.releaseImage(img);
            img.setImageResource(R.drawable.custom_background_transparent);

            // Localizamos la imagen donde se almacenó la foto seleccionada por el usuario
            img = (ImageView) findViewById(R.id.imagenAccesories);
            ImageUtils.releaseImage(img);
            img.setImageBitmap(bitmapfoto);
        }

        // Actividades de "Acerca de" y tutorial de los menús
        getNavigationDrawer().setAboutActivity(AboutActivity.class);
        getMenuHandler().setAboutActivity(AboutActivity.class);
        getMenuHandler().setTutorialActivity(TutorialActivity.class);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate");

        // Analiza el intent para obtener datos de compartir
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                initUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }

        // The listener's onAdClosed fires Reset, which completes start(View) when an interstitial
        // was shown.
        setInterstitialAdListener(new InterstitialListener());

        // Resetea o establece el estado inicial de la máquina de estados
        if (savedInstanceState == null) {
            // A fresh launch always starts in Frame. Recreation reads the state saved under
            // "photoStatus".
            configureFsm(FrameState.Frame);
        } else {
            // Tras un cambio de orientación el estado inicial debe ser el mismo
            configureFsm((FrameState)savedInstanceState.getSerializable("photoStatus"));
            externalPhotoFile = (File) savedInstanceState.getSerializable("externalPhotoFile");
            pictureFile = (File) savedInstanceState.getSerializable("pictureFile");
            fotoCargada = savedInstanceState.getBoolean("imageLoaded");

            // Si previamente se cargó una imagen y se almacenó, la volvemos a cargar
            if (stateMachine.getState() == FrameState.Photo ||
                    stateMachine.getState() == FrameState.Accessories ||
                    stateMachine.getState() == FrameState.Rotate){
                // The "tmpfile" in the cache holds the bitmap written by onSaveInstanceState. If
                // decoding fails, bitmapfoto stays null.
                if (fotoCargada) {
                    Crashlytics.log(Log.DEBUG, TAG, "onCreate: loading Image");

                    File file = new File(getCacheDir(), "tmpfile");
                    bitmapfoto = BitmapFactory.decodeFile(file.getPath());
                }
            } else if (stateMachine.getState() == FrameState.Share){
                // Share restores from the saved JPEG, not from the cache file. This relies on
                // pictureFile having been saved in the Bundle.
                bitmapfoto = BitmapFactory.decodeFile(pictureFile.getPath());
            }
        }

        // Valor inicial del bloqueo de imágenes
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The lock flag is decided only once, on the first launch without the preference. Later
        // launches keep the stored value.
        if (!pref.contains("lockedImages")){
            SharedPreferences.Editor editor = pref.edit();
            if (PurchaseChecker.shouldLockImages(this))
                editor.putBoolean("lockedImages",true);
            else
                editor.putBoolean("lockedImages",false);
            editor.apply();
        }
    }



    // Muestra la galería de fotos
    public void showGallery(View v) {
        Crashlytics.log(Log.DEBUG, TAG, "showGallery");

        // Sólo disponible en el estado Frame
        if (!stateMachine.isInState( FrameState.Frame)) {
            Crashlytics.log(Log.DEBUG, TAG, "showGallery: estado incorrecto");
            return;
        }

        Analytics.getInstance().logCustom(new CustomEvent("Show Gallery"));

        Intent intent = new Intent(this,GalleryActivity.class);
        // Determina el fragmento inicial de la galería
        intent.putExtra("com.ixranix.gallery.FRAGMENT_INDEX",1);
        startActivity(intent);
    }

    // Decide qué botón mostrar según si la imagen actual está bloqueada
    private void updateUnlockButtons(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A frame is locked when its index is a multiple of iUnlockInterval, locking is enabled,
        // and that frame has no "unlockImagen<index>" flag. For example, with an interval of 3,
        // frames 0, 3, 6 and so on can be locked.
        if ((getCurrentFrame() % getResources().getInteger(R.integer.iUnlockInterval) == 0) &&
                pref.getBoolean("lockedImages",false) &&
                !pref.getBoolean("unlockImagen" + getCurrentFrame(),false)){

            ImageButton bOK1 = (ImageButton) findViewById(R.id.bOK1);
            bOK1.setVisibility(View.GONE);
            ImageButton bUnlock = (ImageButton) findViewById(R.id.bUnlock);
            bUnlock.setVisibility(View.VISIBLE);
        } else {
            ImageButton bOK1 = (ImageButton) findViewById(R.id.bOK1);
            bOK1.setVisibility(View.VISIBLE);
            ImageButton bUnlock = (ImageButton) findViewById(R.id.bUnlock);
            bUnlock.setVisibility(View.GONE);
        }
    }



    @Override
    public void forward(View v) {
        Crashlytics.log(Log.DEBUG, TAG, "forward");
        super.forward(v);
        // The selected frame changed, so the OK or unlock button must be re-evaluated for the new
        // index.
        updateUnlockButtons();
    }



    @Override
    public void back(View v) {
        Crashlytics.log(Log.DEBUG, TAG, "forward");

        super.back(v);
        // Same re-evaluation as forward after the frame index moves back.
        updateUnlockButtons();
    }



    // Transiciona al estado de Photo
    public void ok1(View v){
        // Entry point for moving from Frame to Photo. The state check and the botonesHabilitados
        // check both return silently.
        Crashlytics.log(Log.DEBUG, TAG, "ok1");

        // Para pasar al siguiente estado (Photo) el estado actual debe ser Frame
        if (!stateMachine.isInState( FrameState.Frame)) {
            Crashlytics.log(Log.DEBUG, TAG, "ok1: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        try {
            stateMachine.fire(FrameEvent.FrameReady);
        } catch (IllegalStateException ex) {
            Crashlytics.log(Log.DEBUG, TAG, "ok1: exception: " + ex.getMessage());
            Crashlytics.logException(ex);
        }
    }



    // Muestra el diálogo para desbloquear la imagen mediante un rewarded ad
    public void unlock(View v){
        Crashlytics.log(Log.DEBUG, TAG, "unlock");

        // Sólo disponible en el estado Frame
        if (!stateMachine.isInState( FrameState.Frame)) {
            Crashlytics.log(Log.DEBUG, TAG, "ok1: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        // The dialog reuses the review dialog layout with rewarded-ad texts. This activity handles
        // its button clicks in onClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeUtils.getDialogTheme(this));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.review_dialog, null);
        String text = getResources().getString(R.string.tRewardedAdText);
        ((TextView)view.findViewById(R.id.text_content)).setText(text);

        String title = getResources().getString(R.string.tRewardedAdTitle);
        String yesText = getResources().getString(R.string.tReviewYesBNeu);
        String noText = getResources().getString(R.string.tReviewBYes);
        rewardedDialog = builder.setView(view)
                .setTitle(title)
                .setIcon(R.drawable.ic_lock_open_white_24dp)
                .setPositiveButton(yesText,this)
                .setNegativeButton(noText,this).create();

        rewardedDialog.show();
    }
    private AlertDialog rewardedDialog;



    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive tries to show a rewarded ad and shows a toast if none is available. Negative is
        // only logged. Either way the dialog is hidden afterwards.
        if (which == DialogInterface.BUTTON_POSITIVE){
            Analytics.getInstance().logCustom(new CustomEvent("RewardedAd").putCustomAttribute("Accept","Yes"));
            if (!showRewardedAd()){
                String message = getResources().getString(R.string.eRewardedAd);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            Analytics.getInstance().logCustom(new CustomEvent("RewardedAd").putCustomAttribute("Accept","No"));
        }

        // Dismissed, so its window goes; unlock() builds a new one each time.
        rewardedDialog.dismiss();
    }



    // Adquiere una foto a través de la cámara
    public void selectCamera(View v){
        Crashlytics.log(Log.DEBUG, TAG, "selectCamera");

        if (!stateMachine.isInState( FrameState.Photo)) {
            Crashlytics.log(Log.DEBUG, TAG, "selectCamera: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        // Request code 1 is handled in onRequestPermissionsResult, which calls this method again
        // once permission is granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                !=  PackageManager.PERMISSION_GRANTED)
        {
            // Si no tenemos permiso solicitarlo
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},1);
            enableNavigation();
        } else {
            // photoSource 2 marks the internal camera as active. onPause and onResume use it to
            // release and reopen the camera.
            photoSource = 2;
            Analytics.getInstance().logCustom(new CustomEvent("Load Image").putCustomAttribute("Source", "Internal Camera"));

            // Navigation is disabled while the camera opens, so a second tap cannot start another
            // initCamera.
            disableNavigation();

            ImageButton bOK2 = (ImageButton) findViewById(R.id.bOK2);
            bOK2.setVisibility(View.GONE);
            ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
            bPhoto.setVisibility(View.VISIBLE);

            // Si hay cámara frontal activamos el botón que permite cambiar de cámara
            if (CameraUtils.hasFrontCamera()){
                ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
                bSelectCamera.setVisibility(View.GONE);
                ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
                bRotateCamera.setVisibility(View.VISIBLE);
            }

            cleanPreviews();

            // Apagamos el pinch
            ImageView pinch = (ImageView)findViewById(R.id.iPinch);
            pinch.setVisibility(View.INVISIBLE);

            // Inicializamos la cámara
            selectedCamera = 0;
            releaseCamera();
            initCamera();

            // Al final de todo para permitir navegar
            enableNavigation();
        }
    }



    // Cambia la cámara utilizada
    public void rotateCamera(View v){
        Crashlytics.log(Log.DEBUG, TAG, "rotateCamera");

        if (!stateMachine.isInState( FrameState.Photo)) {
            Crashlytics.log(Log.DEBUG, TAG, "rotateCamera: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        // rotateCamera only ever switches to camera 1. After that, the select-camera button is
        // shown again to get back to camera 0.
        disableNavigation();

        ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
        bSelectCamera.setVisibility(View.VISIBLE);
        ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
        bRotateCamera.setVisibility(View.GONE);

        selectedCamera = 1;
        releaseCamera();
        initCamera();

        enableNavigation();
    }



    // Selecciona una foto de la galería
    public void selectGallery(View v) {
        Crashlytics.log(Log.DEBUG, TAG, "selectGallery");

        // El estado actual debe ser Photo
        if (!stateMachine.isInState( FrameState.Photo)) {
            Crashlytics.log(Log.DEBUG, TAG, "selectGallery: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        // Request code 4 triggers selectGallery again after permission is granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                !=  PackageManager.PERMISSION_GRANTED)
        {
            // Si no tenemos permiso solicitarlo
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},4);
            enableNavigation();
        } else {
            Analytics.getInstance().logCustom(new CustomEvent("Load Image").putCustomAttribute("Source", "Gallery"));

            // Navigation stays disabled until onActivityResult re-enables it after the picker
            // returns.
            disableNavigation();

            ImageButton bOK2 = (ImageButton) findViewById(R.id.bOK2);
            bOK2.setVisibility(View.VISIBLE);
            ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
            bPhoto.setVisibility(View.GONE);
            ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
            bSelectCamera.setVisibility(View.VISIBLE);
            ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
            bRotateCamera.setVisibility(View.GONE);

            photoSource = 1;
            // A gallery pick is incompatible with an open internal camera.
            releaseCamera();

            // Selecciona como fuente una foto de la galería (SELECT_GALLERY)
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 101 is handled as SELECT_GALLERY in onActivityResult, which starts the
            // cropper.
            startActivityForResult(intent, 101);
        }
    }



    // Gestiona la adquisición de una foto tomada a través de una aplicación de cámara externa
    public void selectExternalCamera(View v){
        Crashlytics.log(Log.DEBUG, TAG, "selectExternalCamera");

        if (!stateMachine.isInState( FrameState.Photo)) {
            Crashlytics.log(Log.DEBUG, TAG, "selectGallery: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        // Hay que solicitar también privilegios para acceder a la cámara.
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED))
        {
            // Si no tenemos permiso solicitarlo
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},3);
            enableNavigation();
        } else {
            Analytics.getInstance().logCustom(new CustomEvent("Load Image").putCustomAttribute("Source", "External Camera"));

            disableNavigation();

            ImageButton bOK2 = (ImageButton) findViewById(R.id.bOK2);
            bOK2.setVisibility(View.VISIBLE);
            ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
            bPhoto.setVisibility(View.GONE);
            ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
            bSelectCamera.setVisibility(View.VISIBLE);
            ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
            bRotateCamera.setVisibility(View.GONE);

            photoSource = 1;
            // Soltamos la cámara para que la use la aplicación externa
            releaseCamera();


            // La foto tomada con la aplicación externa se guarda en externalPhotoFile
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Cleared first, so that a failed creation below deletes no earlier photo
            externalPhotoFile = null;
            try {
                // The external app writes its photo into this file. onActivityResult for request
                // 100 then crops it from externalPhotoFile.
                externalPhotoFile = PhotoFiles.createImageFile(
                        "Original",
                        null);
                Crashlytics.log(Log.DEBUG, TAG, "selectExternalCamera: externalPhotoFile: " + externalPhotoFile.getPath());
            } catch (Exception ex){

                Crashlytics.log(Log.DEBUG, TAG, "selectExternalCamera: exception: " + ex.getMessage());
                Crashlytics.logException(ex);


                // On failure, navigation is restored and any partially created file is removed, so
                // no empty image is left behind.
                Toast.makeText(this, getResources().getString(R.string.eSDCard), Toast.LENGTH_SHORT).show();
                // Para permitir navegar de nuevo
                enableNavigation();
                try {
                    if (externalPhotoFile != null)
                        externalPhotoFile.delete();
                }
                catch (Throwable ignored){}
                return;
            }

            try {
                Uri finalUri;
                try {
                    finalUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", externalPhotoFile);
                } catch (Exception ex){
                    // Si el FileProvider falla usamos la Uri del fichero
                    Crashlytics.log(Log.DEBUG, TAG, "selectExternalCamera: exception: " + ex.getMessage());
                    Crashlytics.logException(ex);

                    finalUri = Uri.fromFile(externalPhotoFile);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, finalUri);

                // On API 21 and below, the receiving camera app is given read and write access to
                // the output Uri through ClipData plus grant flags.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    // Concede permisos de lectura y escritura sobre la Uri
                    ClipData clip =
                            ClipData.newRawUri("", finalUri);
                    intent.setClipData(clip);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // SELECT_PHOTO
                startActivityForResult(intent, 100);
            } catch (Exception ex) {

                Crashlytics.log(Log.DEBUG, TAG, "selectExternalCamera: exception: " + ex.getMessage());
                Crashlytics.logException(ex);

                // Si no hay una aplicación de cámara en el dispositivo se captura el error
                Toast.makeText(this, getResources().getString(R.string.eExtCamara), Toast.LENGTH_SHORT).show();

                // Para permitir navegar de nuevo
                enableNavigation();
                // Borramos el fichero que ha quedado vacío
                try {
                    if (externalPhotoFile != null)
                        externalPhotoFile.delete();
                }
                catch (Throwable ignored){}
            }
        }
    }



    // Enfoca la cámara para tomar la foto
    public void photo(View v) {
        Crashlytics.log(Log.DEBUG, TAG, "photo");

        if (!stateMachine.isInState( FrameState.Photo)) {
            Crashlytics.log(Log.DEBUG, TAG, "photo: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        // Desactivamos la navegación para esperar al foco y a la toma de la foto
        disableNavigation();


        // Cleared before each focus request so that onAutoFocus accepts exactly one callback for
        // this press.
        focusSolicitado = false;
        try {
            // camera is null if initCamera failed or the camera was released. The resulting
            // exception is caught and shown as a camera error.
            camera.autoFocus(this);
        } catch (Exception ex){
            Crashlytics.log(Log.DEBUG, TAG, "photo: exception" + ex.getMessage());
            Crashlytics.logException(ex);

            Toast.makeText(this, getResources().getString(R.string.eCamara2), Toast.LENGTH_SHORT).show();
            Analytics.getInstance().logCustom(new CustomEvent("Take photo").putCustomAttribute("Result", "Init error"));
            // Al final de todo para permitir navegar
            enableNavigation();
        }
    }



    // Activa la herramienta de recorte cromático para eliminar el fondo
    private void applyChroma(Uri imageUri){
        Crashlytics.log(Log.DEBUG, TAG, "applyChroma");

        Intent intent = new Intent(this, ChromaActivity.class);
        // ChromaActivity receives the file path of the cropped image. It writes its result to the
        // cache file "chroma", which is returned as the "output" extra.
        intent.putExtra("image", imageUri.getPath());
        intent.putExtra("output", Uri.fromFile(new File(getCacheDir(), "chroma")));
        // APPLY_CHROMA
        startActivityForResult(intent, 300);
    }



    /**
     * Decodes an image downscaled by a power of two until half of each side fits within
     * displaySize. The bitmap uses RGB_565 to halve memory.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        Crashlytics.log(Log.DEBUG, TAG, "decodeUri");
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // First pass: bounds only. The stream is opened twice, once per decode.
        try (InputStream input = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(input, null, o);
        }
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        orientationCheck();
        // Example: 4000x3000 on 1080x1920. 2000 > 1080, so halve to 2000x1500 with scale 2. Then
        // 1000 <= 1080 and 750 <= 1920, so stop. The result is inSampleSize 2, giving a 2000x1500
        // bitmap.
        while (true) {
            if (width_tmp / 2 <= displaySize.x &&
                    height_tmp / 2 <= displaySize.y)  {
                break;
            } else {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
        }

        Crashlytics.log(Log.DEBUG, TAG, "decodeUri: scale: " + scale);
        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        // RGB_565 drops alpha, so a transparent chroma result must not go through this path.
        // Chroma output is loaded through MediaStore in case 300 instead.
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(input, null, o);
        }
    }



    // Recibe la foto tomada, la gestiona y pasa al siguiente paso una vez cargada o recortada
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Crashlytics.log(Log.DEBUG, TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as the user cancelling, falls through to enableNavigation at the
        // end.
        if (resultCode == Activity.RESULT_OK) {
            Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: RESULT_OK");
            switch (requestCode) {
                case Crop.REQUEST_PICK:

                    Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: REQUEST_PICK");

                    Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    // Crop.REQUEST_PICK comes from the cropper's own picker and is limited to
                    // 1000x1000.
                    Crop.of(data.getData(), destination).withMaxSize(1000,1000)
                            .start(this);

                    break;

                case Crop.REQUEST_CROP:

                    Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: REQUEST_CROP");
                    try {
                        // With bChroma enabled, the cropped image goes through ChromaActivity
                        // first. The preview is then loaded in case 300.
                        if (getResources().getBoolean(R.bool.bChroma))
                            applyChroma(Crop.getOutput(data));
                        else {
                            Bitmap result = decodeUri(Crop.getOutput(data));
                            loadGalleryPreview(result);
                        }
                    } catch (Throwable ex) {

                        Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: exception: " + ex.getMessage());
                        Crashlytics.logException(ex);

                        Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 100: // SELECT_PHOTO

                    Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: SELECT_PHOTO");

                    try {
                        Uri dest = Uri.fromFile(new File(getCacheDir(), "cropped"));
                        // The external camera photo is read back from externalPhotoFile, not from
                        // data. Some camera apps return a null Intent when EXTRA_OUTPUT is set.
                        Crop.of(Uri.fromFile(externalPhotoFile), dest).withMaxSize(4000,4000)
                                .start(this);
                    } catch (Throwable ex) {

                        Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: exception: " + ex.getMessage());
                        Crashlytics.logException(ex);

                        Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 101: // SELECT_GALLERY

                    Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: SELECT_GALLERY");

                    try {
                        Uri dest = Uri.fromFile(new File(getCacheDir(), "cropped"));
                        Crop.of(data.getData(), dest).withMaxSize(4000,4000)
                                .start(this);
                    } catch (Throwable ex) {

                        Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: exception: " + ex.getMessage());
                        Crashlytics.logException(ex);

                        Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 200: // INSERT_TEXT

                    Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: INSERT_TEXT");

                    try {
                        // The text editor returns its rendered text as a SerialBitmap under this
                        // key.
                        SerialBitmap bitmap = (SerialBitmap) data.getSerializableExtra("com.ixranix.editor.SER_KEY");

                        // Volcamos el resultado sobre el CollageFingerView
                        loadAccessoryPreview(bitmap.bitmap,1f);

                    } catch (Throwable ex) {

                        Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: exception: " + ex.getMessage());
                        Crashlytics.logException(ex);

                        Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 201: // INSERT_ACCESSORY

                    Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: INSERT_ACCESSORY");

                    // Recogemos el accesorio elegido en AccessoriesActivity
                    try{
                        // The sticker module returns a drawable resource id. It is decoded at
                        // about 256x256 to limit memory.
                        int key = data.getIntExtra("com.ixranix.accessories.SER_KEY", 0);
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(getResources(), key, 256, 256);

                        // Volcamos el resultado sobre el CollageFingerView
                        loadAccessoryPreview(bitmap,0.25f);

                    } catch (Throwable ex) {

                        Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: exception: " + ex.getMessage());
                        Crashlytics.logException(ex);

                        Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 300: // APPLY_CHROMA: el resultado se vuelca directamente en la Uri indicada
                    Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: APPLY_CHROMA");

                    try {
                        // Recogemos el bitmap generado en ChromaActivity
                        Uri uri = data.getParcelableExtra("output");
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

                        // Volcamos el resultado sobre el CollageFingerView
                        loadGalleryPreview(bitmap);

                    } catch (Throwable ex) {

                        Crashlytics.log(Log.DEBUG, TAG, "onActivityResult: exception: " + ex.getMessage());
                        Crashlytics.logException(ex);

                        Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
                    }

                    break;

                // Request 1001 returns immediately without re-enabling navigation.
                case 1001:
                    return;
            }
        }

        // Activamos los botones
        enableNavigation();
    }



    // Inicializa la cámara
    private void initCamera() {
        Crashlytics.log(Log.DEBUG, TAG, "initCamera");

        // Falls back to camera 0 when there is no front camera, whatever rotateCamera set.
        if (!CameraUtils.hasFrontCamera())
            selectedCamera = 0;

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Crashlytics.log(Log.DEBUG, TAG, "initCamera: Rotation: " + rotation);
        Crashlytics.log(Log.DEBUG, TAG, "initCamera: selectedCamera: " + selectedCamera);

        try {
            // The display rotation is passed so CameraUtils can set the preview orientation.
            camera = CameraUtils.openCamera(selectedCamera, rotation);

            // Ajustamos los tamaños de previsualización y de la imagen resultante
            Camera.Parameters param = camera.getParameters();

            // Enfoque y flash automáticos si están soportados
            List<String> supportedFocusModes = param.getSupportedFocusModes();
            if(supportedFocusModes!=null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<String> supportedFlashModes = param.getSupportedFlashModes();
            if(supportedFlashModes!=null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)){
                param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }


            // Extraemos la relación de aspecto del marco
            RelativeLayout.LayoutParams llp = getFrameImageLayout();

            // Escogemos un tamaño de imagen adaptado a la relación de aspecto
            Camera.Size picSize;
            // In portrait, height and width are passed swapped, because camera sizes are reported
            // in landscape.
            if (OrientationUtils.getOrientation(this) == 0)
                picSize = CameraUtils.getBestPictureSize(llp.height, llp.width, param);
            else
                picSize = CameraUtils.getBestPictureSize(llp.width, llp.height, param);

            if (picSize != null) {
                param.setPictureSize(picSize.width, picSize.height);
            } else {
                // If no size matches the frame ratio, the camera's current picture size is kept,
                // so picSize is never null below.
                picSize = param.getPictureSize();
            }

            float escalaAncho;
            float escalaAlto;
            // Camera sizes are landscape, so in portrait the picture height is set against the
            // screen width.
            if (orientacion == 0) {
                escalaAncho = (float) displaySize.x / picSize.height;
                escalaAlto = (float) displaySize.y / picSize.width;
            } else {
                escalaAncho = (float) displaySize.x / picSize.width;
                escalaAlto = (float) displaySize.y / picSize.height;
            }

            float escalaMin = Math.min(escalaAncho, escalaAlto);
            // Example in portrait on 1080x1920 with a 4000x3000 picture. escalaAncho = 1080/3000 =
            // 0.36 and escalaAlto = 1920/4000 = 0.48, so the minimum is 0.36. The preview is 1080
            // x (1920*0.36/0.48) = 1080x1440, which keeps the picture's 3:4 ratio inside the
            // screen.
            int anchoPreview = (int) ((displaySize.x * escalaMin) / escalaAncho);
            int altoPreview = (int) ((displaySize.y * escalaMin) / escalaAlto);

            // Ajustamos el contenedor de la previsualización
            cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
            RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(anchoPreview, altoPreview);
            parameters.addRule(RelativeLayout.CENTER_IN_PARENT);
            cameraContainer.setLayoutParams(parameters);

            Camera.Size previewSize;
            if (OrientationUtils.getOrientation(this) == 0)
                previewSize = CameraUtils.getOptimalPreviewSize(altoPreview, anchoPreview, param);
            else
                previewSize = CameraUtils.getOptimalPreviewSize(anchoPreview, altoPreview, param);

            if (previewSize != null) {
                param.setPreviewSize(previewSize.width, previewSize.height);
            }

            // Finalmente actualizamos los nuevos parámetros en la cámara
            try {
                // Some devices reject parameter combinations. The camera then keeps running with
                // its defaults instead of failing outright.
                camera.setParameters(param);
            } catch (Exception ex) {

                Crashlytics.log(Log.DEBUG, TAG, "initCamera: exception: " + ex.getMessage());
                Crashlytics.logException(ex);
            }

            // The preview surface is added last, after the container has been sized. releaseCamera
            // removes it again.
            preview = new CameraPreview(this, camera);
            cameraContainer.addView(preview);
        } catch (Exception ex){
            Crashlytics.log(Log.DEBUG, TAG, "initCamera: exception: " + ex.getMessage());
            Crashlytics.logException(ex);


            Toast.makeText(this, getResources().getString(R.string.eCamara), Toast.LENGTH_SHORT).show();

            // Si no podemos conectar liberamos la cámara y volvemos al estado Photo
            releaseCamera();
            // Returns to the Photo layout with the shutter hidden, so the user can choose another
            // source.
            enablePhoto();
        }
    }



    // Captura la foto una vez enfocada
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Crashlytics.log(Log.DEBUG, TAG, "onAutoFocus");
        // En algunos terminales se llama dos veces a la función; ignoramos la segunda llamada

        if (focusSolicitado) {
            Crashlytics.log(Log.DEBUG, TAG, "onAutoFocus. Segunda llamada. Saliendo para evitar error");
            return;
        }

        focusSolicitado = true;

        try {
            // A failed focus does not take a picture. The user can press the shutter again.
            if (success) {
                // Parámetros: shutter, raw, jpeg
                camera.takePicture(this, null, this);

            } else {
                // Sin foco restauramos la navegación
                enableNavigation();

                Analytics.getInstance().logCustom(new CustomEvent("Take photo").putCustomAttribute("Result", "No focus"));
            }
        } catch (RuntimeException ex){

            Crashlytics.log(Log.DEBUG, TAG, "onAutoFocus: exception: " + ex.getMessage());

            enableNavigation();

            Crashlytics.logException(ex);

            Analytics.getInstance().logCustom(new CustomEvent("Take photo").putCustomAttribute("Result","Focus error"));
            Toast.makeText(this, getResources().getString(R.string.eCamara2), Toast.LENGTH_SHORT).show();
        }
    }



    // Recibe la foto tomada, la muestra y pasa al siguiente estado
    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        // Decodes the JPEG at a reduced sample size based on the frame size, mirrors it for the
        // front camera, rotates it upright, and then advances to Accessories.
        Crashlytics.log(Log.DEBUG, TAG, "onPictureTaken");

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // inPurgeable and inInputShareable are legacy decode flags. Newer platform versions
            // ignore them.
            options.inPurgeable = true;
            options.inInputShareable = true;

            String archivo = getResources().getString(R.string.prefijo_foto) + getCurrentFrame();
            int resID = getResources().getIdentifier(archivo, "drawable", getPackageName());

            Matrix matrix = new Matrix();

            // Obtenemos los tamaños de la imagen del marco actual
            BitmapFactory.decodeResource(getResources(), resID, options);
            int requestedWidth = options.outWidth;
            int requestedHeight = options.outHeight;

            // Obtenemos los tamaños de la imagen recogida de la cámara
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int receivedWidth = options.outWidth;
            int receivedHeight = options.outHeight;

            // Calculamos el factor de reducción de la imagen de la cámara
            int scale = 1;
            if (receivedWidth > requestedHeight ||
                    receivedHeight > requestedWidth) {
                // Example: frame 1000x1500 and camera 8000x6000. The ratio is 1500/8000 = 0.1875,
                // log base 0.5 is about 2.415, rounded to 2, giving 2^2 = 4 and a scale of 4/2 =
                // 2. With a 4000x3000 camera image the same steps give 1.
                double halfScaleRatio = (double) Math.max(requestedWidth,requestedHeight) / Math.max(receivedHeight,receivedWidth);
                double log = Math.log(halfScaleRatio)/Math.log(0.5);
                double inverseScale = Math.pow(2,(int)Math.round(log));
                scale = (int) inverseScale / 2;
                // A ratio of 1 or more, or a small round-off, can produce 0. The clamp keeps
                // inSampleSize at least 1.
                if (scale < 1)
                    scale = 1;
            }

            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // The front camera image is mirrored horizontally before rotating, so the saved photo
            // matches what the user saw.
            if (CameraUtils.isFrontCamera(selectedCamera))
                matrix.postScale(-1,1);

            // La cámara devuelve la imagen en landscape; se compensa con la rotación del dispositivo
            matrix.postRotate(90 - OrientationUtils.getRotation(this));
            bitmap = Bitmap.createBitmap(
                    bitmap,0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);


            // Released before changing state, so Accessories and the external apps never see an
            // open camera.
            releaseCamera();

            // Mostramos este mismo bitmap por defecto
            ImageView iCamera = (ImageView) findViewById(R.id.imagenCamera);
            ImageUtils.releaseImage(iCamera);
            iCamera.setImageBitmap(bitmap);

            // Pasamos al siguiente estado
            stateMachine.fire(FrameEvent.PhotoReady);

            // Por defecto si hacemos foto volvemos al origen galería
            photoSource = 1;

            Analytics.getInstance().logCustom(new CustomEvent("Take photo").putCustomAttribute("Result","OK"));
            // Al final de todo para permitir navegar
            enableNavigation();

        } catch (Throwable ex) {

            Crashlytics.log(Log.DEBUG, TAG, "onPictureTaken: exception: " + ex.getMessage());
            Crashlytics.logException(ex);

            Toast.makeText(this, getResources().getString(R.string.eCamara2), Toast.LENGTH_SHORT).show();

            // Liberamos recursos de la cámara
            releaseCamera();

            Analytics.getInstance().logCustom(new CustomEvent("Take photo").putCustomAttribute("Result","Final error"));
            // enablePhoto shows the shutter hidden again, so the user must reselect the camera.
            enablePhoto();
            enableNavigation();
        }
    }



    // Muestra el bitmap de la galería o selección externa en el content view
    private void loadGalleryPreview(Bitmap bitmap){
        Crashlytics.log(Log.DEBUG, TAG, "cargaGaleria");
        try {
            CollageFingerView v = (CollageFingerView) findViewById(R.id.gallery_preview);
            // The view's state and append mode are set the same way here and in
            // loadAccessoryPreview.
            v.setAppendMode(false);
            v.addImage(bitmap);
            // Half opacity lets the frame show through while the photo is positioned.
            // enableAccessories restores full opacity before taking the snapshot.
            v.setAlpha(0.5f);
            v.setState(CollageFingerView.STATE_MOVE_SCALE);

        } catch (Throwable ex ){

            Crashlytics.log(Log.DEBUG, TAG, "cargaAccesorio: exception: " + ex.getMessage());
            Crashlytics.logException(ex);

            Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
        }
    }



    // Muestra el bitmap del accesorio o texto en el collage view de accesorios
    private void loadAccessoryPreview(Bitmap bitmap, float alpha){
        Crashlytics.log(Log.DEBUG, TAG, "cargaAccesorio");
        try {
            CollageFingerView v = (CollageFingerView) findViewById(R.id.accessory_preview);
            v.setAppendMode(false);
            v.addImage(bitmap);
            v.setState(CollageFingerView.STATE_MOVE_SCALE);

        } catch (Throwable ex ){

            Crashlytics.log(Log.DEBUG, TAG, "cargaAccesorio: exception: " + ex.getMessage());
            Crashlytics.logException(ex);

            Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
        }
    }



    // Pasa al siguiente estado con el bitmap seleccionado
    public void ok2(View v){
        Crashlytics.log(Log.DEBUG, TAG, "ok2");

        if (!stateMachine.isInState( FrameState.Photo)) {
            Crashlytics.log(Log.DEBUG, TAG, "ok2: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        // Disabled before firing, and re-enabled by enableAccessories on success or below on
        // failure.
        disableNavigation();

        // Damos el foco a la imagen
        ImageView imagen = (ImageView)findViewById(R.id.imagen);
        imagen.requestFocus();

        try {
            stateMachine.fire(FrameEvent.PhotoReady);
        } catch (IllegalStateException ex) {
            Crashlytics.log(Log.DEBUG, TAG, "ok2: exception: " + ex.getMessage());
            Crashlytics.logException(ex);
            enableNavigation();
        }
    }



    // Muestra el editor de textos para añadir uno al bitmap del CollageView
    public void textEditor(View v) {

        Crashlytics.log(Log.DEBUG, TAG, "textEditor");

        if (!stateMachine.isInState( FrameState.Accessories)) {
            Crashlytics.log(Log.DEBUG, TAG, "textEditor: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        disableNavigation();


        Analytics.getInstance().logCustom(new CustomEvent("TextEditor"));

        // The text editor is an on-demand module. If it is missing it is installed first, and
        // onModuleInstalled with code 2 opens the editor afterwards. Navigation stays disabled
        // until then, or until onModuleInstallError.
        if (moduleManager.getInstalledModules().contains("dyn_editor")) {
            Intent intent = new Intent();
            // The module's activity is addressed by class name inside this app's package, because
            // it is not compiled into the base module.
            intent.setClassName("com.ixranix.frames.kids2",
                    "com.ixranix.dynamic.editor.EditorActivity");
            // INSERT_TEXT
            startActivityForResult(intent,200);

        } else {
            // Instala el módulo del editor
            moduleManager.installModule("dyn_editor", 2);
        }
    }



    // Muestra el panel para selección de stickers y otros accesorios
    public void accessories(View v) {

        Crashlytics.log(Log.DEBUG, TAG, "accessories");

        if (!stateMachine.isInState( FrameState.Accessories)) {
            Crashlytics.log(Log.DEBUG, TAG, "accessories: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        disableNavigation();



        // Same on-demand pattern as the text editor, using module code 1 for stickers.
        if (moduleManager.getInstalledModules().contains("dyn_stickers")){
            Intent intent = new Intent();
            intent.setClassName("com.ixranix.frames.kids2",
                    "com.ixranix.dynamic.stickers.AccessoriesActivity");
            // INSERT_ACCESSORY
            startActivityForResult(intent,201);

        } else {
            // Instala el módulo de stickers
            moduleManager.installModule("dyn_stickers", 1);
        }
    }



    // Pasa al siguiente estado con el bitmap generado en el CollageView
    public void ok3(View v){
        Crashlytics.log(Log.DEBUG, TAG, "ok3");

        if (!stateMachine.isInState( FrameState.Accessories)) {
            Crashlytics.log(Log.DEBUG, TAG, "ok3: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        disableNavigation();

        // Damos el foco a la imagen
        ImageView imagen = (ImageView)findViewById(R.id.imagen);
        imagen.requestFocus();

        try {
            // The whole gallery_layout (frame, photo and accessories) is flattened into
            // bitmapfoto. If the snapshot fails, the state does not change.
            if (preparePictureBitmap(R.id.gallery_layout))
                stateMachine.fire(FrameEvent.AccessoriesReady);
            else {
                Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
                Crashlytics.log(Log.DEBUG, TAG, "ok3: bitmap no preparado");
                enableNavigation();
            }
        } catch (IllegalStateException ex) {
            Crashlytics.log(Log.DEBUG, TAG, "ok3: exception: " + ex.getMessage());
            Crashlytics.logException(ex);
            enableNavigation();
        }
    }



    // Gira la imagen hacia la izquierda
    public void rotateLeft(View v) {
        Crashlytics.log(Log.DEBUG, TAG, "rotateLeft");

        if (!stateMachine.isInState( FrameState.Rotate)) {
            Crashlytics.log(Log.DEBUG, TAG, "rotateLeft: estado incorrecto");
            return;
        }

        // Rotating creates a new bitmap each time. Four rotations in one direction bring the image
        // back to its starting orientation.
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        bitmapfoto = Bitmap.createBitmap(bitmapfoto, 0, 0,
                bitmapfoto.getWidth(), bitmapfoto.getHeight(), matrix, true);


        // Clears every preview so that only the rotated final image remains visible.
        cleanPreviews();

        // Mostramos estado final pero rotado
        ImageView imagen = (ImageView) findViewById(R.id.imagen);
        ImageUtils.releaseImage(imagen);
        imagen.setImageBitmap(bitmapfoto);
    }



    // Gira la imagen hacia la derecha
    public void rotateRight(View v) {
        Crashlytics.log(Log.DEBUG, TAG, "rotateRight");

        if (!stateMachine.isInState( FrameState.Rotate)) {
            Crashlytics.log(Log.DEBUG, TAG, "rotateRight: estado incorrecto");
            return;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bitmapfoto = Bitmap.createBitmap(bitmapfoto, 0, 0,
                bitmapfoto.getWidth(), bitmapfoto.getHeight(), matrix, true);


        cleanPreviews();

        // Mostramos estado final pero rotado
        ImageView imagen = (ImageView) findViewById(R.id.imagen);
        ImageUtils.releaseImage(imagen);
        imagen.setImageBitmap(bitmapfoto);
    }




    // Captura el layout indicado y recorta el bitmap para adaptarlo al tamaño del marco
    private boolean preparePictureBitmap(int id){
        Crashlytics.log(Log.DEBUG, TAG, "preparePictureBitmap");

        try {
            RelativeLayout pl = (RelativeLayout) findViewById(id);
            pl.setDrawingCacheEnabled(true);
            // bitmapfoto briefly points at the view's cached bitmap. It is replaced below by a new
            // bitmap from createBitmap before the cache is disabled.
            bitmapfoto = pl.getDrawingCache();

            if (bitmapfoto == null) {
                Crashlytics.log(Log.DEBUG, TAG, "preparePictureBitmap: bitmap is null");
                pl.setDrawingCacheEnabled(false);
                return false;
            }

            // Leemos los tamaños de la imagen del marco
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String archivo = getResources().getString(R.string.prefijo_foto) + getCurrentFrame();
            int resID = getResources().getIdentifier(archivo, "drawable", getPackageName());
            BitmapFactory.decodeResource(getResources(), resID, options);
            int anchuraImagen;
            int alturaImagen;

            // In landscape the frame is laid out turned, as in getFrameImageLayout
            if (orientacion == 1) {
                anchuraImagen = options.outHeight;
                alturaImagen = options.outWidth;
            } else {
                alturaImagen = options.outHeight;
                anchuraImagen = options.outWidth;
            }

            // Calculamos los tamaños finales del bitmap
            float verticalRatio = (float) bitmapfoto.getHeight() / alturaImagen;
            float horizontalRatio = (float) bitmapfoto.getWidth() / anchuraImagen;
            int anchoFinal;
            int altoFinal;
            // The side with the larger ratio is the one trimmed. For example, a 1080x1620 snapshot
            // with a frame 1200 wide and 800 high gives ratios of 2.025 and 0.9, so the width stays
            // 1080 and the height becomes 800*0.9 = 720.
            if (verticalRatio > horizontalRatio) {
                anchoFinal = bitmapfoto.getWidth();
                altoFinal = (int) (alturaImagen * horizontalRatio);
            } else {
                altoFinal = bitmapfoto.getHeight();
                anchoFinal = (int) (anchuraImagen * verticalRatio);
            }

            // Calculados los nuevos tamaños se recorta centrado
            Matrix matrix = new Matrix();
            // The offsets centre the crop. For example, trimming 1620 to 720 starts at
            // (1620-720)/2 = 450.
            bitmapfoto = Bitmap.createBitmap(bitmapfoto, (bitmapfoto.getWidth() - anchoFinal) / 2, (bitmapfoto.getHeight() - altoFinal) / 2, anchoFinal, altoFinal,
                    matrix, true);

            pl.setDrawingCacheEnabled(false);
        } catch (Throwable ex) {

            Crashlytics.log(Log.DEBUG, TAG, "preparePictureBitmap: exception: " + ex.getMessage());
            Crashlytics.logException(ex);

            // This error toast is shown here, and ok3 shows a second one when this returns false.
            Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }



    // Guarda la foto final
    public void save( View v){
        // Saving is the Rotate-to-Share transition. RotateReady is fired only after the file is
        // written.
        Crashlytics.log(Log.DEBUG, TAG, "save");

        if (!stateMachine.isInState( FrameState.Rotate)) {
            Crashlytics.log(Log.DEBUG, TAG, "save: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        disableNavigation();


        try {
            // Hay que validar previamente permisos de storage
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    !=  PackageManager.PERMISSION_GRANTED)
            {
                // Si no tenemos permiso solicitarlo
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
                enableNavigation();
            } else if (savePicture()) {
                stateMachine.fire(FrameEvent.RotateReady);
            } else {
                enableNavigation();
            }
        } catch (IllegalStateException ex) {
            Crashlytics.log(Log.DEBUG, TAG, "save: exception: " + ex.getMessage());
            Crashlytics.logException(ex);
            enableNavigation();
        }
    }



    // Comprime bitmapfoto a un fichero JPG
    private boolean savePicture() {
        Crashlytics.log(Log.DEBUG, TAG, "savePicture");
        try {

            // Obtenemos el fichero de la nueva foto
            pictureFile = null;
            // A new file is created on every save, so saving twice in one session never overwrites
            // an earlier image.
            pictureFile = PhotoFiles.createImageFile(getResources().getString(R.string.tRoute), null);


            // JPEG quality 90. The same setting is used for the temporary cache file in
            // onSaveInstanceState.
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                bitmapfoto.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            }

            // Force media store update
            Uri contentUri = Uri.fromFile(pictureFile);
            // The broadcast asks the media scanner to index the file so it appears in other
            // gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

            // Ponemos a disposición las imágenes guardadas en el menú de galerías
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("bImageSaved",true);
            editor.apply();

            Toast.makeText(this, getResources().getString(R.string.tGuardar), Toast.LENGTH_SHORT).show();

            Analytics.getInstance().logCustom(new CustomEvent("Save photo")
                    .putCustomAttribute("Frame", "Frame " + getCurrentFrame())
                    .putCustomAttribute("Result", "OK"));

            return true;

        } catch (Throwable ex) {

            Crashlytics.log(Log.DEBUG, TAG, "savePicture: exception: " + ex.getMessage());
            Crashlytics.logException(ex);

            Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
            Analytics.getInstance().logCustom(new CustomEvent("Save photo").putCustomAttribute("Result", "Failed"));

            try {
                // A failed save deletes the partial file. pictureFile may then refer to a file
                // that does not exist.
                if (pictureFile != null)
                    pictureFile.delete();
            } catch (Throwable e){

                Crashlytics.log(Log.DEBUG, TAG, "savePicture: exception: " + e.getMessage());
                Crashlytics.logException(e);
            }

            return false;
        }
    }



    //Abre el panel para seleccionar los efectos
    public void imageEffect(View v){
        Crashlytics.log(Log.DEBUG, TAG, "imageEffect");
        if (!stateMachine.isInState( FrameState.Share)) {
            Crashlytics.log(Log.DEBUG, TAG, "imageEffect: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        disableNavigation();
        Intent intent = new Intent(this, ImageEffectActivity.class);
        // The effects screen receives the saved file's path. Navigation is re-enabled by onResume
        // when the user returns.
        intent.putExtra("image", pictureFile.getPath());
        startActivity(intent);
    }



    // Establece un wallpaper
    @Override
    public void wallpaper(View v){
        Crashlytics.log(Log.DEBUG, TAG, "wallpaper");

        if (!stateMachine.isInState( FrameState.Share)) {
            Crashlytics.log(Log.DEBUG, TAG, "wallpaper: estado incorrecto");
            return;
        }

        // Wallpaper and send both act on the saved file, not on bitmapfoto.
        ImageUtils.setWallpaper(this, pictureFile.getPath());
    }



    // Envía imagen
    @Override
    public void send(View v){
        Crashlytics.log(Log.DEBUG, TAG, "send");
        if (!stateMachine.isInState( FrameState.Share)) {
            Crashlytics.log(Log.DEBUG, TAG, "send: estado incorrecto");

            return;
        }

        ShareUtils.shareImage(this, pictureFile.getPath());
    }



    // Publica en Facebook
    public void publishFacebook(View v){
        Crashlytics.log(Log.DEBUG, TAG, "publishFacebook");

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        disableNavigation();

        // Navigation is enabled again as soon as the share call returns, so this only guards
        // against rapid double taps.
        ShareUtils.publishFacebook(this);

        enableNavigation();
    }



    // Vuelve al estado Frame o primero
    public void start(View v){
        Crashlytics.log(Log.DEBUG, TAG, "start(View)");

        if (!botonesHabilitados)
            return;

        disableNavigation();

        // Si no se muestra un anuncio reiniciamos directamente; si no, al cerrarse el anuncio
        if (!showInterstitialAd()) {
            try {
                stateMachine.fire(FrameEvent.Reset);
            } catch (IllegalStateException ex) {
                Crashlytics.log(Log.DEBUG, TAG, "start(View): exception: " + ex.getMessage());
                Crashlytics.logException(ex);
                enableNavigation();
            }
        }
    }



    // Oculta la indicación de pellizco
    public void hidePinch(View v){
        Crashlytics.log(Log.DEBUG, TAG, "hidePinch");
        ImageView pinch = (ImageView)findViewById(R.id.iPinch);
        pinch.setVisibility(View.INVISIBLE);
    }



    // Libera la cámara interna al pasar a segundo plano
    @Override
    protected void onPause() {
        Crashlytics.log(Log.DEBUG, TAG, "onPause");

        // The module manager pauses before the base class and resumes before it in onResume.
        moduleManager.pause();
        super.onPause();
        // Only the internal camera is held across the pause. The other sources release it before
        // leaving the screen.
        if (stateMachine.isInState( FrameState.Photo) && photoSource == 2)
            releaseCamera();

    }



    // Al volver se reinicia la cámara interna si estaba en uso
    @Override
    protected void onResume() {
        Crashlytics.log(Log.DEBUG, TAG, "onResume");

        moduleManager.resume();

        super.onResume();

        // The camera is reopened on return because another app may have taken it while paused.
        if (stateMachine.isInState( FrameState.Photo) && photoSource == 2) {
            releaseCamera();
            initCamera();
        }

        // Every resume clears the busy flag, including returns from activities that never
        // re-enable navigation themselves.
        enableNavigation();
    }



    // Habilita los botones frontales de navegación
    private void enableNavigation(){
        // Only the photo-source buttons are toggled. Other buttons rely on the botonesHabilitados
        // flag to ignore taps.
        Crashlytics.log(Log.DEBUG, TAG, "habilitaNavegacion");

        ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
        bPhoto.setEnabled(true);
        ImageButton bSelectGallery = (ImageButton) findViewById(R.id.bSelectGallery);
        bSelectGallery.setEnabled(true);
        ImageButton bSelectExternalCamera = (ImageButton) findViewById(R.id.bSelectExternalCamera);
        bSelectExternalCamera.setEnabled(true);
        ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
        bSelectCamera.setEnabled(true);
        ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
        bRotateCamera.setEnabled(true);

        botonesHabilitados = true;
    }



    // Deshabilita los botones frontales de navegación
    private void disableNavigation(){
        Crashlytics.log(Log.DEBUG, TAG, "deshabilitaNavegacion");
        // Evita que se lancen dos acciones a la vez
        botonesHabilitados = false;

        ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
        bPhoto.setEnabled(false);
        ImageButton bSelectGallery = (ImageButton) findViewById(R.id.bSelectGallery);
        bSelectGallery.setEnabled(false);
        ImageButton bSelectExternalCamera = (ImageButton) findViewById(R.id.bSelectExternalCamera);
        bSelectExternalCamera.setEnabled(false);
        ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
        bSelectCamera.setEnabled(false);
        ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
        bRotateCamera.setEnabled(false);
    }



    // Libera recursos de la cámara
    private void releaseCamera() {
        Crashlytics.log(Log.DEBUG, TAG, "releaseCamera");

        if (camera != null){
            camera.stopPreview();
            camera.setPreviewCallback(null);
            // The preview's surface callback is removed before release, so it cannot call into a
            // released camera.
            preview.getHolder().removeCallback(preview);
            camera.release();

            // cameraContainer is always set when camera is non-null, because initCamera assigns it
            // before creating the preview.
            cameraContainer.removeAllViews();

            preview = null;
            camera = null;
        }
    }



    // Reproduce un sonido al disparar
    @Override
    public void onShutter(){
        Crashlytics.log(Log.DEBUG, TAG, "onShutter");

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_help, menu);
        return true;
    }



    // Captura los eventos sobre la barra de acciones
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Crashlytics.log(Log.DEBUG, TAG, "onOptionsItemSelected");

        return super.onOptionsItemSelected(item);
    }



    // Gestiona el evento de botón atrás
    @Override
    public void onBackPressed() {
        Crashlytics.log(Log.DEBUG, TAG, "onBackPressed");

        com.c.a.b.d_2.a().b();
        super.onBackPressed();
    }



    // Limpia las previsualizaciones
    private void cleanPreviews(){
        Crashlytics.log(Log.DEBUG, TAG, "cleanPreviews");

        // Eliminamos la imagen de la galería (PREVIEW)
        ImageView img = (ImageView) findViewById(R.id.imagenGalleries);
        ImageUtils.releaseImage(img);
        img.setImageBitmap(null);

        // Eliminamos la imagen de la cámara (PREVIEW)
        img = (ImageView) findViewById(R.id.imagenCamera);
        ImageUtils.releaseImage(img);
        img.setImageBitmap(null);
        // Eliminamos la imagen de accesorios (PREVIEW)
        ImageView imgAccesories = (ImageView) findViewById(R.id.imagenAccesories);
        ImageUtils.releaseImage(imgAccesories);
        imgAccesories.setImageBitmap(null);

        // Vaciamos los CollageFingerView
        CollageFingerView v = (CollageFingerView) findViewById(R.id.gallery_preview);
        v.clear();
        v = (CollageFingerView) findViewById(R.id.accessory_preview);
        v.clear();
    }



    @Override
    protected void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy");

        // Replacing the content view detaches the layout and its bitmaps when the activity is
        // destroyed. Any failure here is ignored.
        try {
            // Libera la jerarquía de vistas
            setContentView(new View(this));
        } catch (Exception ignored){}

        super.onDestroy();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Crashlytics.log(Log.DEBUG, TAG, "onRequestPermissionsResult");

        switch (requestCode) {
            case 1: // Acceso a la cámara interna de fotos
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectCamera(null);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.eCamara), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2: // Acceso al almacenamiento externo para grabar la foto final
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save(null);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3: // Acceso al almacenamiento y a la cámara externa
                // Both permissions are needed, else selectExternalCamera would ask again without end
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    selectExternalCamera(null);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
                }
                break;
            case 4: // Acceso a la galería de imágenes
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectGallery(null);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.eErrorCargarFichero), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    // Se guarda el estado actual en el Bundle
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState");

        // Capturamos el estado actual
        savedInstanceState.putSerializable("photoStatus", stateMachine.getState());
        savedInstanceState.putSerializable("externalPhotoFile", externalPhotoFile);
        savedInstanceState.putSerializable("pictureFile", pictureFile);
        savedInstanceState.putBoolean("imageLoaded",fotoCargada);

        // prepared means bitmapfoto holds the current image, either freshly snapshotted or kept
        // from Rotate.
        boolean prepared = false;

        // En Photo o Accessories hay que persistir el bitmap que se esté editando
        if (stateMachine.isInState( FrameState.Photo)){
            Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState: State.Photo");
            // In Photo, the background layout gallery_layout_2 is snapshotted. In Accessories,
            // gallery_layout is snapshotted instead.
            prepared = preparePictureBitmap(R.id.gallery_layout_2);


        } else if (stateMachine.isInState( FrameState.Accessories)){
            Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState: State.Accessories");
            prepared = preparePictureBitmap(R.id.gallery_layout);


        } else if (stateMachine.isInState( FrameState.Rotate)){
            Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState: State.Rotate");
            prepared = true;

        }

        // Guardamos el bitmap como un fichero en la caché para recuperarlo posteriormente
        try {
            if (prepared && bitmapfoto != null) {

                // In landscape, a copy of the bitmap rotated by the recorded degrees is saved.
                // resumeState undoes this with the opposite rotation. bitmapfoto itself stays as it
                // is, for the screen may come back without recreation.
                Bitmap bitmapFlip = bitmapfoto;
                if (orientacion == 1) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(grados);
                    bitmapFlip = Bitmap.createBitmap(bitmapfoto, 0, 0,
                            bitmapfoto.getWidth(), bitmapfoto.getHeight(), matrix, true);
                }

                Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState: saving tmpfile");

                File file = new File(getCacheDir(), "tmpfile");
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    bitmapFlip.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                }
                // Overrides the earlier imageLoaded value, so onCreate will decode "tmpfile" even
                // if no image was loaded this session.
                savedInstanceState.putBoolean("imageLoaded", true);
            }
        } catch (IOException ex){

            Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState: exception: " + ex.getMessage());
            Crashlytics.logException(ex);
        }


        // Always call the superclass so it can restore the view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);
    }



    // Error al instalar un módulo dinámico: se rehabilita la navegación
    @Override
    public void onModuleInstallError() {
        Crashlytics.log(Log.DEBUG, TAG, "installModuleFinishedError");

        // Sólo si la vista ya está cargada
        ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
        // A null bPhoto means the layout is not inflated yet, and enableNavigation would fail on
        // its findViewById results.
        if (bPhoto != null)
            enableNavigation();
    }



    // Abre AccessoriesActivity (1) o EditorActivity (2) una vez instalado su módulo
    @Override
    public void onModuleInstalled(int code) {
        Crashlytics.log(Log.DEBUG, TAG, "installModuleFinishedOK");

        // The codes match the second argument of installModule: 1 for stickers and 2 for the text
        // editor. Other codes are ignored.
        switch (code){
            case 2:
                try {
                    // The class is loaded by name because it only exists once the dynamic module
                    // is installed. A missing class re-enables navigation.
                    Class<?> activityClass = Class.forName("com.ixranix.dynamic.editor.EditorActivity");

                    Intent intent = new Intent(this, activityClass);
                    // INSERT_TEXT
                    startActivityForResult(intent, 200);

                } catch (ClassNotFoundException ex) {
                    enableNavigation();
                    Crashlytics.logException(ex);
                }
                break;
            case 1:
                try {
                    Class<?> activityClass = Class.forName("com.ixranix.dynamic.stickers.AccessoriesActivity");

                    Intent intent = new Intent(this, activityClass);
                    // INSERT_ACCESSORY
                    startActivityForResult(intent, 201);
                } catch (ClassNotFoundException ex) {
                    enableNavigation();
                    Crashlytics.logException(ex);
                }
                break;
        }
    }



    @Override
    protected void onStart() {
        Crashlytics.log(Log.DEBUG, TAG, "onStart");

        // The manager is recreated on every start, before onResume calls resume() on it.
        moduleManager = new DynamicModuleManager(this, this,(ProgressBar)findViewById(R.id.progressBar));
        ThemeUtils.applyTheme(this);

        super.onStart();
    }



    // Escoge color de fondo
    public void frameColor(View v){

        Crashlytics.log(Log.DEBUG, TAG, "frameColor");

        if (!stateMachine.isInState( FrameState.Accessories)) {
            Crashlytics.log(Log.DEBUG, TAG, "accessories: estado incorrecto");
            return;
        }

        // Con la navegación deshabilitada no se ejecuta nada más
        if (!botonesHabilitados)
            return;

        disableNavigation();

        String colorPickDialogTitle = "Choose color";
        // The positive button sets the background colour of gallery_layout_2. Cancel makes it
        // transparent again. Both re-enable navigation.
        ColorPickerDialogBuilder.with(this)
                .setTitle(colorPickDialogTitle)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton("ok", (dialog, selectedColor, allColors) -> onColorPicked(dialog, selectedColor, allColors))
                .setNegativeButton("cancel", (dialog, which) -> onColorCleared(dialog, which))
                .build().show();

    }



    private void onColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors){
        RelativeLayout pl = (RelativeLayout) findViewById(R.id.gallery_layout_2);
        pl.setBackgroundColor(selectedColor);

        enableNavigation();
    }



    private void onColorCleared(DialogInterface dialog, int which){
        RelativeLayout pl = (RelativeLayout) findViewById(R.id.gallery_layout_2);
        pl.setBackgroundColor(Color.TRANSPARENT);

        enableNavigation();
    }



    // En vertical, los grupos de botones se alinean en la parte inferior
    @Override
    protected void adjustButtonRules() {
        super.adjustButtonRules();

        // In portrait, every button group is anchored to the bottom of its parent.
        if (OrientationUtils.getOrientation(this) == 0){
            LinearLayout b = (LinearLayout) findViewById(R.id.b0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) b.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b.setLayoutParams(params);
            b = (LinearLayout) findViewById(R.id.b1);
            params = (RelativeLayout.LayoutParams) b.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b.setLayoutParams(params);
            b = (LinearLayout) findViewById(R.id.b2);
            params = (RelativeLayout.LayoutParams) b.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b.setLayoutParams(params);
            b = (LinearLayout) findViewById(R.id.b3);
            params = (RelativeLayout.LayoutParams) b.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b.setLayoutParams(params);
            b = (LinearLayout) findViewById(R.id.b4);
            params = (RelativeLayout.LayoutParams) b.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b.setLayoutParams(params);
        }
    }



    // Con la app comprada y en vertical, los grupos de botones se alinean en la parte inferior
    @Override
    protected void adjustButtonRulesIfPurchased() {
        super.adjustButtonRulesIfPurchased();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Applies the bottom anchoring only when the purchase flag is set and the device is in
        // portrait.
        if (pref.getBoolean("bAppComprada",false) &&
                        (OrientationUtils.getOrientation(this) == 0)){
            LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) b0.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b0.setLayoutParams(params);
            LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
            params = (RelativeLayout.LayoutParams) b1.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b1.setLayoutParams(params);
            LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
            params = (RelativeLayout.LayoutParams) b2.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b2.setLayoutParams(params);
            LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
            params = (RelativeLayout.LayoutParams) b3.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b3.setLayoutParams(params);
            LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
            params = (RelativeLayout.LayoutParams) b4.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            b4.setLayoutParams(params);

        }
    }



    private class InterstitialListener extends AdListener {

        @Override
        public void onAdLoaded(){
            Crashlytics.log(Log.DEBUG, TAG, "onAdLoaded");
            Analytics.getInstance().logCustom(new CustomEvent("InterstitialAdLoaded").putCustomAttribute("Loaded","Yes"));
        }



        @Override
        public void onAdFailedToLoad(int errorCode){
            Crashlytics.log(Log.DEBUG, TAG, "onAdFailedToLoad");
            Analytics.getInstance().logCustom(new CustomEvent("InterstitialAdLoaded").putCustomAttribute("Loaded","No"));
        }



        @Override
        public void onAdOpened(){
            Crashlytics.log(Log.DEBUG, TAG, "onAdOpened");
            Analytics.getInstance().logCustom(new CustomEvent("InterstitialAdOpened"));
        }



        @Override
        public void onAdClosed(){
            Crashlytics.log(Log.DEBUG, TAG, "onAdClosed");
            Analytics.getInstance().logCustom(new CustomEvent("InterstitialAdClosed").putCustomAttribute("Mode","Closed"));

            // The next interstitial is loaded before resetting, so the following start(View) can
            // show an ad.
            loadInterstitialAd();

            try {
                // Al cerrar el anuncio volvemos al estado inicial
                stateMachine.fire(FrameEvent.Reset);
            } catch (IllegalStateException ex) {
                Crashlytics.log(Log.DEBUG, TAG, "onAdClosed: exception: " + ex.getMessage());
                Crashlytics.logException(ex);
                enableNavigation();
            }
        }



        @Override
        public void onAdLeftApplication(){
            Crashlytics.log(Log.DEBUG, TAG, "onAdLeftApplication");
            Analytics.getInstance().logCustom(new CustomEvent("InterstitialAdAdClosed").putCustomAttribute("Mode","Left"));
        }
    }
}
