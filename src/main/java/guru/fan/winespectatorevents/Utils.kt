/*
 * Small shared helpers: an MD5 hex digest of a string, a null-or-empty text check, and a suspend
 * wrapper that runs a block on the main dispatcher.
 */
package guru.fan.winespectatorevents

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Throws(NoSuchAlgorithmException::class)
fun String.md5(): String {
  val md = MessageDigest.getInstance("MD5")
  // A positive BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints 31
  // hex characters; padding restores the full 32.
  return BigInteger(1, md.digest(this.toByteArray())).toString(16).padStart(32, '0')
}

fun isEmpty(text: String?) = text == "" || text == null

suspend fun uiThread(block: suspend CoroutineScope.() -> Unit) =
  withContext(Dispatchers.Main, block)
