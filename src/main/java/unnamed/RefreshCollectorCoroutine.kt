/*
 * For each item, f makes a fresh coroutine holding that item, builds h(sink, item, 1) and hands
 * the result to source.h. pendingItem is cleared and resumed is set before that possibly
 * suspending call, so a resume goes straight to completion.
 */
package unnamed

class RefreshCollectorCoroutine(
    val source: ge,
    val sink: ma,
    completion: id0
) : by3(3, completion), ia1 {

    override fun f(o: Any?, o1: Any?, o2: Any?): Any? {
        val item = o as ra
        val coroutine = RefreshCollectorCoroutine(source, sink, o2 as id0)
        coroutine.pendingItem = item
        return coroutine.s(ja4.a)
    }

    override fun s(o: Any?): Any? {
        val item = pendingItem
        val coroutineSuspended: Any? = se0.COROUTINE_SUSPENDED
        
        if (resumed) {
            if (resumed) {
                sv1.v(o)
            } else {
                wy0.o("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        } else {
            sv1.v(o)
            val flow = h(sink, item, 1.toByte())
            pendingItem = null
            resumed = true
            if (source.h(flow, this) === coroutineSuspended) {
                return coroutineSuspended
            }
        }
        return ja4.a
    }

    var pendingItem: ra? = null
    var resumed: Boolean = false
}
