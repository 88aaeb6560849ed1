/*
 * Checks that the generated package list plus ScreenCapturePackage exposes the JavaScript module
 * names, and that a consent result reaches only the module that asked last.
 */
package com.pelledex

import android.app.Activity

import com.facebook.react.PackageList
import com.facebook.react.bridge.Promise
import com.facebook.react.shell.MainReactPackage
import com.pelledex.stubs.RecordingReactContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun packagesGiveTheModulesJavaScriptNamesAndResultsReachTheNewestModule() {
        // Adding to the list returned by packages is how this package comes to be listed after
        // MainReactPackage.
        val packages = PackageList(app).packages.apply { add(ScreenCapturePackage()) }
        assertTrue(packages[0] is MainReactPackage)
        val context = RecordingReactContext(app)
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        // A first module on the same context, created before the one under test.
        val first = ScreenCapturePackage().createNativeModules(context)
        val modules = packages[1].createNativeModules(context)
        assertEquals(listOf("ScreenCaptureModule", "WebRTCLiveModule"), modules.map { it.name })

        val firstPromise = mock(Promise::class.java); val lastPromise = mock(Promise::class.java)
        (first[0] as ScreenCaptureModule).startScreenCapture(firstPromise)
        (modules[0] as ScreenCaptureModule).startScreenCapture(lastPromise)
        // The later startScreenCapture replaced MainActivity's module reference.
        assertSame(modules[0], MainActivity.screenCaptureModule)
        // 1001 is passed directly as the recording consent request code.
        MainActivity.screenCaptureModule?.onActivityResult(1001, Activity.RESULT_CANCELED, null)
        verify(lastPromise).reject("PERMISSION_DENIED", "User denied screen capture permission")
        // The earlier module's promise is left unsettled.
        verifyNoInteractions(firstPromise)
    }
}
