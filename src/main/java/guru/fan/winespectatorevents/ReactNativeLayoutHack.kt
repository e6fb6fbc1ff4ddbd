package guru.fan.winespectatorevents

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup

// Re-measures and re-lays out the children on every frame
fun ViewGroup.applyHackyLayoutFix() {
  // Frame callbacks run on the thread that owns this Choreographer, so call this from the UI
  // thread.
  val choreographer = Choreographer.getInstance()

  choreographer.postFrameCallback(object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      val childCount = childCount
      if (childCount > 0) {
        for (i in 0 until childCount) {
          val child = getChildAt(i)
          // Each child is forced to this view's exact measured size and placed at the origin,
          // whatever its own layout params say.
          child.measure(
            View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(measuredHeight,
              View.MeasureSpec.EXACTLY)
          )
          child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        }
      }
      viewTreeObserver.dispatchOnGlobalLayout()
      // Re-posting itself keeps this running on every frame; nothing here ever stops it.
      choreographer.postFrameCallback(this)
    }
  })
}
