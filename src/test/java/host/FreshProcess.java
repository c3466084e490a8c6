package host;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test starts the app as a new process does, with no static state left by the test before:
 * Robolectric keeps the app's static fields between tests in one JVM, and the DownloadManager
 * refuses a second instance. Runs before each test's Application is created (registered in
 * META-INF/services).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field instances = Class.forName("download.manager.DownloadManager").getDeclaredField("instances");
            instances.setAccessible(true);
            ((Map<?, ?>) instances.get(null)).clear();
            Field repository = Class.forName("app.viewer.ItemRepository").getDeclaredField("instance");
            repository.setAccessible(true);
            repository.set(null, null);
            // LoginPreferences keeps the first context it was given; a test's engine facade
            Field login = Class.forName("drm.login.LoginPreferences").getDeclaredField("instance");
            login.setAccessible(true);
            login.set(null, null);
            Class.forName("host.ShadowContentFacadeFactory").getField("facade").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
