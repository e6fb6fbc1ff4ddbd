/*
 * Tests three small helpers: the size-limited bitmap cache's eviction order and refusal of an item
 * over its limit, the md5 extension's hex output, and TrackedProp's one-time hand-off of a changed
 * value.
 */
package guru.fan.winespectatorevents

import android.graphics.Bitmap
import guru.fan.winespectatorevents.pdf.LimitedBitmapCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test
  fun bitmapCacheEvictsOldestFirstAndRefusesAnItemOverTheLimit() {
    val cache = LimitedBitmapCache()
    // 40 MB each, against a limit of 100 MB
    fun bitmaps() = listOf(Bitmap.createBitmap(5000, 2000, Bitmap.Config.ARGB_8888))
    cache.add(1, bitmaps())
    cache.add(2, bitmaps())
    assertNotNull(cache[1])
    // Each bitmap is 5000 x 2000 x 4 bytes = 40,000,000, so a third one makes 120 MB and the
    // oldest entry, 1, goes. Reading 1 just before does not keep it, so eviction follows insertion
    // order, not use.
    cache.add(3, bitmaps())

    assertNull(cache[1])
    assertNotNull(cache[2])
    assertNotNull(cache[3])

    // 5001 x 5000 x 4 = 100,020,000 bytes, just over the limit on its own: it is refused, and
    // entry 2 stays.
    cache.add(4, listOf(Bitmap.createBitmap(5001, 5000, Bitmap.Config.ARGB_8888)))
    assertNull(cache[4])
    assertNotNull(cache[2])
  }

  @Test
  fun md5KeepsLeadingZeros() {
    // This digest begins with a zero nibble, so hex output that dropped leading zeros would be one
    // character short.
    assertEquals("0cc175b9c0f1b6a831c399e269772661", "a".md5())
  }

  @Test
  fun trackedPropHandsOnEachSetOnce() {
    val prop = TrackedProp(1)
    val seen = mutableListOf<Int>()
    // The starting value is not handed on, and a set value is handed on to the first useChanged
    // only.
    prop.useChanged { seen += it }
    prop.set(2)
    prop.useChanged { seen += it }
    prop.useChanged { seen += it }

    assertEquals(listOf(2), seen)
  }
}
