package com.ixranix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the app store's on-demand delivery of dynamic feature modules, which can't be had
 * here. The modules ship inside this build: a module "dyn_x" is the activity that the manifest
 * declares in the package com.ixranix.dynamic.x. Installing one records it in the app's
 * preferences once that activity class is present.
 */
public class DynamicModuleManager {

    /**
     * Both callbacks run on the main thread, after the progress bar is hidden.
     */
    public interface ModuleListener {
        void onModuleInstalled(int code);

        void onModuleInstallError();
    }

    private static final String PREF_MODULES = "installedModules";

    private final Context context;
    private final ModuleListener listener;
    private final ProgressBar progressBar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Avisos retenidos mientras la actividad está en pausa
    private final List<Runnable> pending = new ArrayList<>();
    private boolean paused = false;

    public DynamicModuleManager(Context context, ModuleListener listener, ProgressBar progressBar) {
        this.context = context;
        this.listener = listener;
        this.progressBar = progressBar;
    }

    public Set<String> getInstalledModules() {
        // The set from getStringSet must not be modified, so a copy is returned and later edited
        // and written back.
        return new HashSet<>(preferences().getStringSet(PREF_MODULES, new HashSet<>()));
    }

    public void installModule(String name, int code) {
        // Shown at once; hidden only when the result is delivered.
        progressBar.setVisibility(View.VISIBLE);
        // The lookup runs on the calling thread; only the notice is posted.
        if (findModuleActivity(name)) {
            Set<String> modules = getInstalledModules();
            modules.add(name);
            preferences().edit().putStringSet(PREF_MODULES, modules).apply();
            report(() -> listener.onModuleInstalled(code));
        } else {
            report(listener::onModuleInstallError);
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * Posts a delivery so notices held during the pause run after resume returns.
     */
    public void resume() {
        paused = false;
        handler.post(this::deliver);
    }

    // Busca en el manifiesto la actividad del módulo y comprueba que su clase existe
    private boolean findModuleActivity(String name) {
        // Text after the first underscore names the package; e.g. "dyn_editor" gives
        // "com.ixranix.dynamic.editor.". Without an underscore the whole name is used.
        String prefix = "com.ixranix.dynamic." + name.substring(name.indexOf('_') + 1) + ".";
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null)
                for (ActivityInfo info : activities)
                    if (info.name.startsWith(prefix)) {
                        // A declared activity whose class is absent throws here and counts as not
                        // installed.
                        Class.forName(info.name);
                        return true;
                    }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException ignored) {
        }
        return false;
    }

    // Avisa en el hilo principal, o al reanudar si la actividad está en pausa
    private void report(Runnable message) {
        // Queued even when not paused, so notices always run later, in order, on the main looper.
        pending.add(() -> {
            progressBar.setVisibility(View.GONE);
            message.run();
        });
        handler.post(this::deliver);
    }

    private void deliver() {
        // While paused, notices stay queued until resume posts another delivery.
        if (paused)
            return;
        // Copied and cleared first, so a notice that reports again queues for the next delivery
        // instead of changing the list being iterated.
        List<Runnable> ready = new ArrayList<>(pending);
        pending.clear();
        for (Runnable r : ready)
            r.run();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
