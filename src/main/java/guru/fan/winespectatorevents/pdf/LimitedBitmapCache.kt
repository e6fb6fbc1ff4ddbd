/*
 * Holds lists of bitmaps under integer keys and evicts the oldest entries once their combined byte
 * count passes a 100,000,000-byte limit; an entry larger than the limit on its own is never
 * stored.
 */
package guru.fan.winespectatorevents.pdf

import android.graphics.Bitmap

class LimitedBitmapCache {
  companion object {
    private const val SIZE_LIMIT_BYTES = 100_000_000
  }

  private var items: List<CacheItem> = listOf()

  private data class CacheItem(val key: Int, val bitmaps: List<Bitmap>) {
    fun getSize() = bitmaps.fold(0) { acc, b -> acc + b.byteCount }
  }

  private fun getTotalSize() = items.fold(0) { acc, item -> acc + item.getSize() }

  fun add(key: Int, bitmaps: List<Bitmap>) {
    val item = CacheItem(key, bitmaps)

    // Remove oldest items from cache until it fits limit
    if (item.getSize() > SIZE_LIMIT_BYTES) return
    items += item
    // List order is insertion order, so dropping the head removes the oldest entry.
    while (getTotalSize() > SIZE_LIMIT_BYTES) {
      items = items.drop(1)
    }
  }

  operator fun get(key: Int) = items.find { it.key == key }?.bitmaps
}
