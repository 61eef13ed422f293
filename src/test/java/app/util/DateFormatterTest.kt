/*
 * Eight distinct ISO timestamps are each parsed and reformatted 300 times on their own pool
 * thread, and each thread's result set must hold only its input, so one thread's parse disturbing
 * another's fails the test.
 */
package app.util

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test

class DateFormatterTest {

    /** Chats are parsed on several threads at once; each parse still reads its own date. */
    @Test
    fun isoDatesParsedOnSeveralThreadsAtOnceStayRight() {
        // For it = 2 this gives "2026-03-12T12:02:02.002Z".
        val dates = (0 until 8).map { "2026-0${it + 1}-1${it}T1$it:0$it:0$it.00${it}Z" }
        val threads = Executors.newFixedThreadPool(8)
        try {
            val parsed = threads.invokeAll(dates.map { date -> Callable { (0 until 300).map { DateFormatter.formatIso(DateFormatter.isoFormat.parse(date).time) }.toSet() } })
            dates.zip(parsed).forEach { (date, results) -> assertEquals(setOf(date), results.get()) }
        } finally {
            threads.shutdown()
        }
    }
}
