/*
 * Launches one activity with the app's local services bound, runs whatever services the screen
 * starts for five seconds, then draws the window's decor view into a bitmap and saves it as a PNG.
 */
package com.evvono.quran.Pashto.translation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric creates the application from the manifest; this
 * launches the manifest's launcher activity, or the one named by -Dactivity=SimpleName, and writes
 * a picture of its screen to target/screen-SimpleName.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty or absent property selects the launcher activity; otherwise the simple name is
        // resolved in this test's package.
        String name = System.getProperty("activity", "");
        String className;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, PackageManager.MATCH_ALL);
            // Uses the first launcher match; with none, get(0) throws IndexOutOfBoundsException.
            className = found.get(0).activityInfo.name;
        } else {
            className = getClass().getPackage().getName() + "." + name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        // As on a device, binding to the app's local services hands over their binders.
        android.app.Service audio = bindable("audio.action.START", AudioService.class);
        android.app.Service cache = bindable("AudioCache.action.START", AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // As on a device, the services the screen starts run (an IntentService on its own thread),
        // and their broadcasts reach the screen.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Always runs the full 5 s, sleeping 50 ms between passes. Each pass idles the main looper
        // so broadcasts reach the screen, then hands over at most one started-service intent.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                String service = started.getComponent().getClassName();
                // AudioService and AudioCacheService intents go to the bound instances, so started
                // and bound calls share one state. Any other service is created anew for each
                // intent.
                android.app.Service target = service.equals(AudioService.class.getName()) ? audio
                        : service.equals(AudioCacheService.class.getName()) ? cache
                        : Robolectric.buildService(Class.forName(service).asSubclass(android.app.Service.class)).create().get();
                target.onStartCommand(started, 0, 1);
            }
        }

        View decor = activity.getWindow().getDecorView();
        // The size comes from the layout done during setup; Bitmap.createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File out = new File("target/screen-" + type.getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }

    private static android.app.Service bindable(String action, Class<? extends android.app.Service> type) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The action is the app package plus the given suffix, and the intent names the service
        // class as its component.
        Intent intent = new Intent("com.evvono.quran.Pashto.translation." + action, null, app, type);
        android.app.Service service = Robolectric.setupService(type);
        // Registers the service's own onBind result, so any bindService with this intent gets that
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }
}
