package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.File;

import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The DRM engine's detection of a protected file, as a test sees it (registered in
 * robolectric.properties, so every test shares one sandbox: the native stand-ins bind to one class
 * loader). By default the real factory answers, and with the engine stand-in refusing that is null.
 * A test that needs the code behind the engine (the login) hands the facade the engine would give
 * for a file in {@link #facade}; FreshProcess clears it before each test.
 */
@Implements(ContentFacadeFactory.class)
public class ShadowContentFacadeFactory {
    public static ContentFacade facade;

    @Implementation
    protected static ContentFacade createContentFacade(File sourceFile) {
        if (facade != null) {
            return facade;
        }
        return reflector(Factory.class).createContentFacade(sourceFile);
    }

    @ForType(ContentFacadeFactory.class)
    interface Factory {
        @Static
        @Direct
        ContentFacade createContentFacade(File sourceFile);
    }
}
