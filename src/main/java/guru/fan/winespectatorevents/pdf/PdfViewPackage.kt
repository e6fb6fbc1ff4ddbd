/*
 * Registers the PDF view with React Native, providing no native modules and a single
 * PdfViewManager that is created anew on each call to createViewManagers.
 */
package guru.fan.winespectatorevents.pdf

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.Collections

class PdfViewPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    Collections.emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*,*>> =
    mutableListOf(PdfViewManager())
}
