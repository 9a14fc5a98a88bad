package chat.app.fourat

import io.nekohasekai.libbox.StringIterator

// List<String> -> libbox.StringIterator adapter.
internal class StringIteratorAdapter(list: List<String>) : StringIterator {
    private val it = list.iterator()
    override fun hasNext(): Boolean = it.hasNext()
    override fun next(): String = it.next()
}
