/*
 * Exposes PdfView to React Native by buffering each prop in a TrackedProp, then turning the
 * changed props into tasks queued on the view after every prop transaction, and running them. The
 * order of steps matters: loading the PDF and setting quality come before rendering bitmaps, and
 * page bounds come before creating views. RenderBitmaps and CreateViews are queued on every
 * transaction, whether or not any prop changed.
 */
package guru.fan.winespectatorevents.pdf

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

import guru.fan.winespectatorevents.TrackedProp

class PdfViewManager : SimpleViewManager<PdfView>() {
  /**
   * The trackers belong to the manager, not to a view, so every PdfView it creates shares them,
   * and a change consumed for one view is not reported again for the next.
   */
  private val uri                   = TrackedProp<String?>(null)
  private val startPage             = TrackedProp(1)
  private val endPage               = TrackedProp<Int?>(null)
  private val quality               = TrackedProp(1f)

  override fun getName() = "PdfView"

  override fun createViewInstance(reactContext: ThemedReactContext) = PdfView(reactContext)

  override fun onAfterUpdateTransaction(view: PdfView) {
    super.onAfterUpdateTransaction(view)

    uri.useChanged {
      // A uri changed to null throws instead of queuing a load.
      if (it == null) throw Error("No uri provided")
      view.addTask(PdfView.Task.LoadPdf(it))
    }

    quality.useChanged { view.addTask(PdfView.Task.SetBitmapQuality(it)) }
    view.addTask(PdfView.Task.RenderBitmaps)

    startPage.useChanged { view.addTask(PdfView.Task.SetStartPage(it)) }
    endPage.useChanged { view.addTask(PdfView.Task.SetEndPage(it)) }
    view.addTask(PdfView.Task.CreateViews)
    view.runTasks()
  }

  override fun onDropViewInstance(view: PdfView) {
    super.onDropViewInstance(view)
    view.cancelTasks()
  }

  @ReactProp(name = "uri")
  fun setUri(view: PdfView, uriArg: String?) {
    uri.set(uriArg)
  }

  @ReactProp(name = "startPage", defaultInt = 0)
  fun setStartPage(view: PdfView, page: Int) {
    startPage.set(page)
  }

  @ReactProp(name = "endPage")
  fun setEndPage(view: PdfView, page: Int?) {
    endPage.set(page)
  }

  @ReactProp(name = "quality", defaultFloat = 1f)
  fun setQuality(view: PdfView, qualityArg: Float) {
    quality.set(qualityArg)
  }
}
