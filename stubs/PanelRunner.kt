// The host's side of every test and of the start: a Robolectric runner that first installs the
// device keystore stand-in and starts the stand-in API (StandIn), and points the app's settings
// (BuildConfig.API_BASE, UPDATE_URL, MAP_BASE) at it. The stand-ins and OkHttp are shared with the sandbox,
// so tests see the same server state that the app changes.
package stubs

import java.lang.reflect.Method
import java.security.Security
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class PanelRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val b = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.")
            .doNotAcquirePackage("okhttp3.")
            .doNotAcquirePackage("okio.")
        // The host's screen and finger (Start, Screen) drive Android classes: the sandbox loads them.
        return object : InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
            b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
            b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            override fun shouldAcquire(name: String) =
                name.startsWith("stubs.Start") || name.startsWith("stubs.Screen") || super.shouldAcquire(name)
        }
    }

    // The screen that a test leaves closes while its app is still the current one, as leaving the
    // app does, so that nothing of it runs on into the next test (Screen is the sandbox's class).
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val screen = bootstrappedMethod.declaringClass.classLoader.loadClass("stubs.Screen")
        screen.getMethod("close").invoke(screen.getField("INSTANCE").get(null))
        super.afterTest(method, bootstrappedMethod)
    }

    companion object {
        init {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
            val base = StandIn.start()
            System.setProperty("panel.api_base", "$base/app/v1/")
            System.setProperty("panel.update_url", "$base/mobile/android/latest.json")
            System.setProperty("panel.map_base", "$base/assets/maps/")
        }
    }
}
