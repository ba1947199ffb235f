/*
 * The device's process start, for Robolectric: each test runs in a fresh process (a sandbox of its own, so the
 * libraries' process-wide state starts empty), and the content providers of the merged manifest start before the
 * Application's onCreate, as a device starts them (androidx.startup's InitializationProvider sets up WorkManager,
 * ProcessLifecycleOwner and the rest). Robolectric 4.18.1 has the switch for the providers but no setting that
 * turns it on.
 */
package work.starlings.stubs

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

class DeviceStart(test: Class<*>) : RobolectricTestRunner(test) {
    // A configuration that names the test makes the sandbox its own: Robolectric keeps one per configuration.
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("${method.declaringClass.name}#${method.name}")
            .build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
