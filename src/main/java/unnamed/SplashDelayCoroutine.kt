/*
 * Keeps a splash screen showing for a minimum time before setting visibleState to true. If the
 * splash is already visible it returns at once. Otherwise it records the start time and calls
 * ex1.y with 1500 ms and a ReadyConditionTask on readyState. After that call it waits out whatever
 * remains of 600 ms, and resumeState tells a resume which step it is returning to.
 */
package unnamed

class SplashDelayCoroutine(
    val visibleState: ml2<Boolean>,
    val readyState: ml2<Boolean>,
    completion: id0?
) : by3(2, completion), ha1 {

    var startTime: Long = 0
    override fun h(o: Any?, o1: Any?): Any? =
        (q(o1 as id0, o as re0) as SplashDelayCoroutine).s(ja4.a)

    override fun q(id: id0, o: Any?): id0 =
        SplashDelayCoroutine(visibleState, readyState, id)

    override fun s(o: Any?): Any? {
        val unit = ja4.a
        val coroutineSuspended = se0.COROUTINE_SUSPENDED
        
        when (resumeState.toInt()) {
            0 -> {
                sv1.v(o)
                if (visibleState.value) return unit
                
                val startTime = System.currentTimeMillis()
                val conditionFlow = ReadyConditionTask(readyState, null, 0.toByte())
                
                // Stored in the field because the local does not survive suspension, and the 600
                // ms check after resuming reads the field.
                this.startTime = startTime
                resumeState = 1
                if (ex1.y(1500L, conditionFlow, this) === coroutineSuspended) {
                    return coroutineSuspended
                }
            }
            1 -> {
                sv1.v(o)
            }
            2 -> {
                sv1.v(o)
                visibleState.value = true
                return unit
            }
            else -> {
                wy0.o("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }

        // The splash stays at least 600 ms in total.
        val elapsed = System.currentTimeMillis() - startTime
        // With 250 ms elapsed the remaining wait is 350 ms, and from 600 ms on the wait is
        // skipped.
        if (elapsed < 600L) {
            val remaining = 600L - elapsed
            this.startTime = startTime
            resumeState = 2
            if (nc.r(remaining, this) === coroutineSuspended) {
                return coroutineSuspended
            }
        }

        visibleState.value = true
        return unit
    }

    var resumeState: Byte = 0
}
