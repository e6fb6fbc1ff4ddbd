// Stand-in for the native PDF engine (pdfium) behind android.graphics.pdf.PdfRenderer, which
// Robolectric can't run: a shadow of its hidden PdfProcessor, with only the members that
// PdfRenderer calls, handing the work to Apache PDFBox. The real PdfRenderer runs on top of it.
package guru.fan.winespectatorevents.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
class ShadowPdfProcessor {
  private lateinit var document: PDDocument

  @Implementation
  fun create(input: ParcelFileDescriptor, params: LoadParams?) {
    // The descriptor stays open: PdfRenderer closes it.
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  fun getNumPages() = document.numberOfPages

  @Implementation
  fun getPageWidth(index: Int) = document.getPage(index).cropBox.width.toInt()

  @Implementation
  fun getPageHeight(index: Int) = document.getPage(index).cropBox.height.toInt()

  @Implementation
  fun retainPage(index: Int) {}

  @Implementation
  fun releasePage(index: Int) {}

  /** Draws the whole page into the bitmap at the bitmap's size. */
  @Implementation
  fun renderPage(
    index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, unused: Boolean
  ) {
    val page = document.getPage(index).cropBox
    val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    // PDFBox clears the page to this background first: left transparent, as pdfium leaves it.
    graphics.background = Color(0, true)
    // The clip, transform and params are ignored here, and the page always fills the whole bitmap.
    // PdfRenderer applies a given clip and transform and scales the page to the bitmap only when
    // none is given.
    PDFRenderer(document)
      .renderPageToGraphics(index, graphics, bitmap.width / page.width, bitmap.height / page.height)
    graphics.dispose()
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    bitmap.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
  }

  @Implementation
  fun ensurePdfDestroyed() {
    // PdfRenderer calls this after a failed create too, when there is no document.
    if (::document.isInitialized) document.close()
  }
}
