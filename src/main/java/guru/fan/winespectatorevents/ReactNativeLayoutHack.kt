package guru.fan.winespectatorevents

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup

// Re-measures and re-lays out the children on every frame, until the returned callback is removed
fun ViewGroup.applyHackyLayoutFix(): Choreographer.FrameCallback {
  // Frame callbacks run on the thread that owns this Choreographer, so call this from the UI
  // thread.
  val choreographer = Choreographer.getInstance()

  return object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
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
      // Re-posting itself keeps this running on every frame, until the caller removes it.
      choreographer.postFrameCallback(this)
    }
  }.also(choreographer::postFrameCallback)
}
