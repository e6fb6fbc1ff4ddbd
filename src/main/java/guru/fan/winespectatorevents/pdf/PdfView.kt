/*
 * Shows a PDF as a vertical stack of page images inside a pinch-zoom layout. Callers queue Task
 * values with addTask and start them with runTasks, and a coroutine takes them in order: it loads
 * a file (downloading http or https URIs into the cache dir), sets quality and page range, renders
 * every page to bitmaps held in a cache shared by all instances, and builds ImageViews on the UI
 * thread. RenderBitmaps needs an earlier LoadPdf, and CreateViews uses whatever bitmaps and page
 * range were set before it. A progress bar shows while the loop runs, and cancelTasks stops the
 * job and drops queued tasks.
 */
package guru.fan.winespectatorevents.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomLayout
import guru.fan.winespectatorevents.applyHackyLayoutFix
import guru.fan.winespectatorevents.isEmpty
import guru.fan.winespectatorevents.md5
import guru.fan.winespectatorevents.uiThread
import java.io.File
import java.net.URL
import java.util.Collections
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View for displaying PDF file
 *
 * Many views (one per page) will be added to LinearLayout
 */
class PdfView(context: Context) : FrameLayout(context) {
    companion object {

        /**
         * Upper bound in pixels for the longer side of each rendered page bitmap; see
         * renderPageBitmaps.
         */
        private const val BITMAP_MAX_RESOLUTION = 2000

        /**
         * Lives in the companion, so a second PdfView of the same file at the same quality reuses
         * these bitmaps instead of rendering again.
         */
        private val bitmapCache = LimitedBitmapCache()
    }

    /**
     * Setter tasks only change fields, so they must be queued before the RenderBitmaps or
     * CreateViews they should affect.
     */
    sealed class Task {
        data class LoadPdf(val uri: String) : Task()
        object RenderBitmaps : Task()
        data class SetStartPage(val startPage: Int) : Task()
        /**
         * Null means through the last page.
         */
        data class SetEndPage(val endPage: Int?) : Task()
        object CreateViews : Task()
        data class SetBitmapQuality(val quality: Float) : Task()
    }

    private val pagesContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
    }

    private val zoomLayout = ZoomLayout(context).apply {
        // min zoom is a relative zoom, max zoom a real zoom
        setMinZoom(1f, ZoomApi.TYPE_ZOOM)
        setMaxZoom(10f, ZoomApi.TYPE_REAL_ZOOM)
        setOverPinchable(false)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(pagesContainer)
    }

    /**
     * A data class, so equal path and quality give equal hashCode values, and that hash is what
     * bitmapCache is looked up by.
     */
    data class BitmapCacheKey(val filePath: String, val quality: Float)

    private val progressBar = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        visibility = View.INVISIBLE
        addView(ProgressBar(context).apply { isIndeterminate = true })
    }

    // Added to on the UI thread and taken from by the background loop
    private val tasks: MutableList<Task> = Collections.synchronizedList(ArrayList())
    private var pdfFile: File? = null
    /**
     * Bitmaps for every page of the document; the start and end page are applied only when views
     * are created.
     */
    private var pageBitmaps: List<Bitmap> = emptyList()
    private var startPage: Int = 0
    private var endPage: Int? = null
    private var bitmapQuality: Float = 1f
    private var taskJob: Job? = null
    private var layoutFix: Choreographer.FrameCallback? = null

    /**
     * Read and written on the UI thread, in runTasks, cancelTasks and the uiThread block after the
     * loop.
     */
    internal var runningTasks = false

    init {
        // Recompute the zoom transformation whenever the layout changes
        zoomLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateZoomViewTransform()
        }

        addView(progressBar)
        addView(zoomLayout)
    }

    /**
     * Only queues the task; nothing runs until runTasks.
     */
    fun addTask(task: Task) {
        tasks += task
    }

    /**
     * Starts all added tasks
     */
    fun runTasks() {
        // A second call while running is ignored; queued tasks are still consumed by the active
        // loop, or by a new run if that loop has just ended.
        if (runningTasks) {
            return
        }
        runningTasks = true
        setProgressBarVisibility(true)

        // CancellationException is rethrown so cancelTasks ends the coroutine without reaching the
        // uiThread block; any other error is printed, and tasks after the failing one stay queued
        // for the rerun below.
        taskJob = GlobalScope.launch {
            try {
                runTasksInternal()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            uiThread {
                runningTasks = false
                setProgressBarVisibility(false)
                // Picks up tasks added after the loop found the list empty but before this block
                // ran.
                if (tasks.isNotEmpty()) runTasks()
            }
        }
    }

    fun cancelTasks() {
        taskJob?.cancel()
        tasks.clear()
        // Stops the frame callback registered by applyHackyLayoutFix in createPageViews.
        layoutFix?.let(Choreographer.getInstance()::removeFrameCallback)
        runningTasks = false
        setProgressBarVisibility(false)
    }

    private suspend fun runTasksInternal() {
        while (tasks.isNotEmpty()) {
            // removeAt(0) takes tasks in the order they were added.
            when (val task = tasks.removeAt(0)) {
                is Task.LoadPdf -> {
                    pdfFile = loadPdfFile(task.uri)
                }

                is Task.SetBitmapQuality -> {
                    bitmapQuality = task.quality
                }

                is Task.SetStartPage -> {
                    startPage = task.startPage
                }

                is Task.SetEndPage -> {
                    endPage = task.endPage
                }

                is Task.RenderBitmaps -> {
                    val pdf = pdfFile ?: throw Error("PDF file not loaded")
                    val cacheKey = BitmapCacheKey(pdf.absolutePath, bitmapQuality)
                    // Example: the same file at quality 1f and 2f gives two keys, so each quality
                    // is rendered and cached on its own.
                    val cacheKeyHash = cacheKey.hashCode()

                    pageBitmaps = bitmapCache[cacheKeyHash] ?: renderPageBitmaps(pdf).also {
                        bitmapCache.add(cacheKeyHash, it)
                    }
                }

                is Task.CreateViews -> {
                    uiThread { createPageViews() }
                }
            }
        }
    }

    internal fun setProgressBarVisibility(isVisible: Boolean) {
        progressBar.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    private suspend fun loadPdfFile(uriString: String): File = withContext(Dispatchers.IO) {
        val uri = Uri.parse(uriString)
        return@withContext when {
            uri.scheme == "https" || uri.scheme == "http" -> {
                // The name comes from the md5 of the whole URI string, so the same URL is
                // downloaded once and later loads reuse the cached file.
                val targetFile = File("${context.cacheDir}/pdf-download-${uriString.md5()}.pdf")
                if (!targetFile.isFile) {
                    // Download file first, under another name until it is complete
                    val partFile = File("$targetFile.part")
                    URL(uriString).openStream().use { input ->
                        partFile.outputStream().use {
                            input.copyTo(it)
                        }
                    }
                    // Renamed only after both streams are closed, so an interrupted download never
                    // leaves a file that the isFile check above would accept.
                    partFile.renameTo(targetFile)
                }

                targetFile
            }

            // A file URI opens the path that it names; a URI with no scheme is a plain file path.
            uri.scheme == "file" || isEmpty(uri.scheme) -> {
                // For file URIs the path part is used; otherwise the string itself is taken as a
                // path.
                File(if (uri.scheme == "file") uri.path!! else uriString)
            }

            else -> {
                throw Error("Unsupported URI: $uriString")
            }
        }
    }

    private suspend fun renderPageBitmaps(file: File): List<Bitmap> = withContext(Dispatchers.IO) {
        val uri = Uri.fromFile(file)

        context.contentResolver.openFileDescriptor(uri, "r").use { fileDescriptor ->
            val pdfRenderer = PdfRenderer(fileDescriptor!!)
            val result = (0 until pdfRenderer.pageCount).map { pageIndex ->
                val page = pdfRenderer.openPage(pageIndex)
                // Example: a 612 x 792 page at quality 4 gives 2448 x 3168, so scale is 2000 /
                // 3168 ≈ 0.631 and the bitmap is 1545 x 2000; at quality 2 it is 1224 x 1584 and
                // scale stays 1.
                val width = page.width * bitmapQuality
                val height = page.height * bitmapQuality

                // bitmap may get too large, scale down
                val scale = min(BITMAP_MAX_RESOLUTION / max(width, height), 1f)

                val bitmap = Bitmap.createBitmap(
                    (width * scale).roundToInt(),
                    (height * scale).roundToInt(),
                    Bitmap.Config.ARGB_8888
                )

                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                page.close()

                bitmap
            }

            // All pages are mapped before the renderer is closed; the descriptor is closed by use
            // when the block ends.
            pdfRenderer.close()

            result
        }
    }

    internal fun createPageViews() {
        if (pageBitmaps.isEmpty()) {
            return
        }

        val maxBitmapIndex = pageBitmaps.size - 1
        // Example: with 5 bitmaps, startPage 2 and endPage null, pages 2 to 4 are shown via
        // subList(2, 5); startPage 7 is clamped to 4 and shows only the last page.
        val sublistFrom = min(startPage, maxBitmapIndex)
        val sublistTo = min(endPage ?: maxBitmapIndex, maxBitmapIndex)

        pageBitmaps.subList(sublistFrom, sublistTo + 1)
            .also {
                // Old page views are removed only once the new sublist has been taken, right
                // before the new ones are added.
                pagesContainer.removeAllViews()
            }
            .mapIndexed { i, bitmap -> createImageView(i, bitmap) }
            .forEach(pagesContainer::addView)

        // One layout fix per view: it lays out the new children too.
        if (layoutFix == null) layoutFix = applyHackyLayoutFix()
    }

    /**
     * The index is the position within the shown sublist, so only the first shown page has no top
     * margin and the gap sits between pages.
     */
    private fun createImageView(index: Int, bitmap: Bitmap) = ImageView(context).apply {
        setImageBitmap(bitmap)
        setBackgroundColor(Color.WHITE)
        adjustViewBounds = true
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            if (index != 0) {
                topMargin = 20 // FIXME use screen density
            }
        }
    }

    private fun updateZoomViewTransform() {
        // Content taller than wide fills the width and starts at the top of the first page; wider
        // content is fitted whole.
        if (pagesContainer.measuredHeight > pagesContainer.measuredWidth) {
            // center crop, aligned to the top
            zoomLayout.setTransformation(ZoomApi.TRANSFORMATION_CENTER_CROP, Gravity.TOP)
        } else {
            // center inside
            zoomLayout.setTransformation(ZoomApi.TRANSFORMATION_CENTER_INSIDE)
        }
    }

    private fun debug(msg: String) {
        Log.d("PdfView", msg)
    }
}
