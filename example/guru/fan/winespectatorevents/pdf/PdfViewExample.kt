// The start: does a React Native host's part for PdfView under Robolectric (no JavaScript runs).
// mvn -q test -Dtest=PdfViewExample -Duri=doc.pdf [-DstartPage=0] [-DendPage=2] [-Dquality=1.5]
package guru.fan.winespectatorevents.pdf

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerRegistry
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PdfViewExample {
  @Test
  fun run() {
    // Numbers are parsed to Double, as the JS bridge sends them. A property that is not set is
    // left out rather than sent as null, and a value that is not a number throws
    // NumberFormatException.
    val props = listOf("startPage", "endPage", "quality")
      .mapNotNull { name -> System.getProperty(name)?.let { name to it.toDouble() } }
    val host = ReactHost()
    // Without -Duri the uri is null, which PdfView rejects with an Error.
    val view = host.createView("uri" to System.getProperty("uri"), *props.toTypedArray())
    host.await(view)
    val pages = pagesOf(view)
    println("${pages.size} pages")
    pages.forEach { page -> println("${page.bitmap.width}x${page.bitmap.height} px") }
    // Dropping the view cancels any tasks it still runs.
    host.manager.onDropViewInstance(view)
  }
}

/** The host's part: registers the package, finds "PdfView" and shows its views in an activity. */
class ReactHost {
  /**
   * setup() takes the activity through create, start and resume, so setContentView attaches each
   * view to a live window.
   */
  private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val context = ReactApplicationContext(activity.application)
  @Suppress("UNCHECKED_CAST")
  val manager = ViewManagerRegistry(PdfViewPackage().createViewManagers(context))["PdfView"]
    as ViewManager<PdfView, *>
  /**
   * Each view gets its own tag, counting up from 1.
   */
  private var tag = 1

  init {
    // Frames follow the looper's clock: the layout fix posts a frame callback on every frame.
    ShadowChoreographer.setPaused(true)
  }

  /** Creates a view with the props, numbers as Double as the JS bridge sends them. */
  fun createView(vararg props: Pair<String, Any?>): PdfView =
    manager.createView(tag++, ThemedReactContext(context, activity), diff(props), null, null)
      .also { activity.setContentView(it) }

  fun update(view: PdfView, vararg props: Pair<String, Any?>) = manager.updateProperties(view, diff(props))

  /**
   * The pairs are flattened into alternating keys and values for JavaOnlyMap.of: ("uri" to
   * "a.pdf", "quality" to 2.0) becomes "uri", "a.pdf", "quality", 2.0.
   */
  private fun diff(props: Array<out Pair<String, Any?>>) =
    ReactStylesDiffMap(JavaOnlyMap.of(*props.flatMap { it.toList() }.toTypedArray()))

  /** Runs the main looper until the view's tasks are done, 30 s at most. */
  fun await(view: PdfView) {
    val end = System.currentTimeMillis() + 30_000
    while (view.runningTasks && System.currentTimeMillis() < end) {
      // Each round moves the looper's clock 20 ms, running due messages and frames. The sleep
      // gives background threads real time to post their results. After 30 s this returns with
      // tasks still running.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(5)
    }
  }
}

fun pagesOf(view: PdfView): List<ImageView> {
  // Child 0 of PdfView is the progress bar. Child 1 is a ZoomLayout whose first child holds one
  // ImageView per shown page, in page order.
  val pages = (view.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
  return (0 until pages.childCount).map { pages.getChildAt(it) as ImageView }
}

val ImageView.bitmap get() = (drawable as BitmapDrawable).bitmap
