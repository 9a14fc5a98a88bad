/*
 * Wraps a Kotlin iterator of libbox NetworkInterface values as libbox's NetworkInterfaceIterator,
 * passing hasNext and next straight through.
 */
package chat.app.fourat

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

// java.util.Iterator<NetworkInterface> -> libbox.NetworkInterfaceIterator
// adapter.
internal class NetworkInterfaceIteratorAdapter(private val it: Iterator<NetworkInterface>) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = it.hasNext()
    override fun next(): NetworkInterface = it.next()
}
