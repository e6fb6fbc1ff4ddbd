/*
 * Checks what PdfViewPackage gives a React Native host: one view manager, found under the name
 * PdfView and of type PdfViewManager, and no native modules.
 */
package guru.fan.winespectatorevents.pdf

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManagerRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PdfViewPackageTest {
  @Test
  fun hostGetsOnePdfViewManagerAndNoModules() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val managers = PdfViewPackage().createViewManagers(context)

    assertEquals(1, managers.size)
    // The registry looks a manager up by the name it reports, so this also pins that name.
    assertTrue(ViewManagerRegistry(managers)["PdfView"] is PdfViewManager)
    assertTrue(PdfViewPackage().createNativeModules(context).isEmpty())
  }
}
