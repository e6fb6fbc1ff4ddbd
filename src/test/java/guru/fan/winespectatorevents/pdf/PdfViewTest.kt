/*
 * Robolectric tests that drive PdfView through ReactHost as a JavaScript host would. Each test
 * builds a PDF with PDFBox in a temporary folder, creates a view with props, runs the main looper
 * until the view's tasks end, and then reads the page bitmaps. Page i is 200 + 10 i points wide,
 * so at quality 1 a bitmap's width gives its page index. A local HTTP server covers remote URIs,
 * and layoutsInAFrame checks that layouts stop once the pages are settled. The view's children are
 * read by position: 0 is the progress bar and 1 the ZoomLayout.
 */
package guru.fan.winespectatorevents.pdf

import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import com.otaliastudios.zoom.ZoomLayout
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfViewTest {
  @get:Rule
  val folder = TemporaryFolder()

  private val host by lazy { ReactHost() }

  /** A PDF whose page i is (200 + 10 i) x 300 points, so a bitmap's width tells its page. */
  private fun pdf(pages: Int = 3) = folder.newFile().also { file ->
    PDDocument().use { doc ->
      repeat(pages) { doc.addPage(PDPage(PDRectangle(200f + 10 * it, 300f))) }
      doc.save(file)
    }
  }

  /**
   * Creates the view and waits until its tasks end, so the pages are in place when this returns.
   */
  private fun show(vararg props: Pair<String, Any?>) = host.createView(*props).also(host::await)

  private fun widths(view: PdfView) = pagesOf(view).map { it.bitmap.width }

  private fun progressBarOf(view: PdfView) = view.getChildAt(0)

  /** How often the view's children are laid out in one frame, once pending layouts are done. */
  private fun layoutsInAFrame(view: PdfView): Int {
    var layouts = 0
    val listener = ViewTreeObserver.OnGlobalLayoutListener { layouts++ }
    // With the choreographer paused, each idleFor runs one frame: a callback that a frame posts is
    // due a frame delay after the clock's new time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    view.viewTreeObserver.addOnGlobalLayoutListener(listener)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    return layouts
  }

  @Test
  fun showsEveryPageOfALocalPdf() {
    val file = pdf()
    for (uri in listOf(file.path, "file://${file.path}")) {
      val view = show("uri" to uri)

      assertEquals(listOf(200, 210, 220), widths(view))
      assertEquals(View.INVISIBLE, progressBarOf(view).visibility)
    }
  }

  @Test
  fun downloadsARemotePdfOnce() {
    val bytes = pdf().readBytes()
    var requests = 0
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/doc.pdf") {
      // The first download breaks off halfway.
      val cut = ++requests == 1
      it.sendResponseHeaders(200, if (cut) 0 else bytes.size.toLong())
      it.responseBody.write(bytes, 0, if (cut) bytes.size / 2 else bytes.size)
      it.responseBody.flush()
      if (cut) throw IOException("cut off")
      it.responseBody.close()
    }
    server.start()
    try {
      val uri = "http://127.0.0.1:${server.address.port}/doc.pdf"
      // The broken download shows no pages. The two later views then make only one more request
      // between them, so the first complete file is kept and reused.
      assertEquals(0, pagesOf(show("uri" to uri)).size)
      repeat(2) { assertEquals(listOf(200, 210, 220), widths(show("uri" to uri))) }
      assertEquals(2, requests)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun showsThePagesFromStartPageToEndPage() {
    // The page numbers count from 0 and endPage is inclusive: 1..1 gives page 1 only, 210 wide.
    assertEquals(listOf(210), widths(show("uri" to pdf().path, "startPage" to 1.0, "endPage" to 1.0)))
  }

  @Test
  fun clampsThePageRangeToTheLastPage() {
    val uri = pdf().path

    // endPage 9 is cut to the last page, 2, giving pages 1 and 2.
    assertEquals(listOf(210, 220), widths(show("uri" to uri, "startPage" to 1.0, "endPage" to 9.0)))
    // With no endPage, a startPage past the end is moved to the last page, so only page 2 is
    // shown.
    assertEquals(listOf(220), widths(show("uri" to uri, "startPage" to 7.0)))
  }

  @Test
  fun scalesBitmapsWithQualityAndCachesThemPerFileAndQuality() {
    val uri = pdf().path
    val plain = pagesOf(show("uri" to uri))
    val double = pagesOf(show("uri" to uri, "quality" to 2.0))

    // Quality scales both sides: 200 x 300 points at 2.0 gives 400 x 600 px.
    assertEquals(listOf(400, 420, 440), double.map { it.bitmap.width })
    assertEquals(600, double[0].bitmap.height)
    assertEquals(200, plain[0].bitmap.width)
    // The same file at the same quality gives the very same bitmap, a cache hit. The quality-1
    // bitmaps, 200 wide, are kept apart from these.
    assertSame(double[0].bitmap, pagesOf(show("uri" to uri, "quality" to 2.0))[0].bitmap)
  }

  @Test
  fun capsTheLongestSideAt2000Px() {
    val page = pagesOf(show("uri" to pdf(1).path, "quality" to 10.0))[0].bitmap

    // At quality 10, 200 x 300 would be 2000 x 3000 px. Scaling so the longer side is 2000 gives a
    // width of 200 x 2000 / 300 = 1333.3, cut to 1333.
    assertEquals(1333, page.width)
    assertEquals(2000, page.height)
  }

  @Test
  fun aPropUpdateReplacesTheViewsAndReusesTheBitmaps() {
    val view = show("uri" to pdf().path)
    val before = pagesOf(view)
    // With startPage 2, only page 2 remains. Its ImageView is new, but its bitmap comes from the
    // cache.
    host.update(view, "startPage" to 2.0)
    host.await(view)
    val after = pagesOf(view)

    // The view still lays out once in a frame after the update.
    assertEquals(1, layoutsInAFrame(view))
    assertEquals(1, after.size)
    assertNotSame(before[2], after[0])
    assertSame(before[2].bitmap, after[0].bitmap)
  }

  @Test
  fun droppingTheViewCancelsItsTasks() {
    // Without awaiting, the view is dropped while its tasks still run.
    val view = host.createView("uri" to pdf().path)
    host.manager.onDropViewInstance(view)

    assertFalse(view.runningTasks)
    assertEquals(View.INVISIBLE, progressBarOf(view).visibility)
    // Any background work has time to post results, and no page arrives.
    repeat(10) {
      Thread.sleep(50)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    assertEquals(0, pagesOf(view).size)

    val shown = show("uri" to pdf().path)
    host.manager.onDropViewInstance(shown)
    // A view dropped after showing its pages is no longer laid out in a frame.
    assertEquals(0, layoutsInAFrame(shown))
  }

  @Test
  fun badUris() {
    // A missing uri throws at once, as an Error rather than an Exception.
    val error = assertThrows(Error::class.java) { host.createView("uri" to null) }
    assertEquals("No uri provided", error.message)

    // An unsupported scheme and an empty file both end with no pages and a hidden progress bar,
    // not an exception.
    for (uri in listOf("ftp://127.0.0.1/doc.pdf", folder.newFile().path)) {
      val view = show("uri" to uri)
      assertEquals(0, pagesOf(view).size)
      assertEquals(View.INVISIBLE, progressBarOf(view).visibility)
    }
  }

  @Test
  fun pagesSitInAZoomLayoutThatFillsTheWidthFromTheTop() {
    val view = show("uri" to pdf().path)
    // A few frames, so that the new pages are laid out
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val zoom = view.getChildAt(1) as ZoomLayout

    // Zoom runs from 1 to 10 times the fitted size.
    assertEquals(1f, zoom.getMinZoom(), 0f)
    assertEquals(10f, zoom.getMaxZoom(), 0f)
    // The widest page, 220 points, fills the window's width, and the top stays in view.
    assertEquals(view.width / 220f, zoom.realZoom, 0.001f)
    assertEquals(0f, zoom.panY, 0f)
  }
}
