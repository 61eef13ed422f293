/*
 * These Robolectric tests run FileTransferViewModel participants against a local HTTP server that
 * hosts FileTransferBackend. Each participant's engine has an OkHttp interceptor that reroutes
 * requests for hosts ending in .videocall.example to that server, and that can block a request
 * until its call is cancelled. A dynamic Call2 proxy relays custom events between participants
 * through the shared participants list. Flows are recorded into synchronized lists and polled by
 * awaitState, so a test sets a hold latch, starts a transfer, cancels it, clears the latch and
 * retries, in that order.
 */
package app.call.viewmodel

import android.app.Application
import android.net.Uri
import android.webkit.MimeTypeMap
import app.auth.Deployment
import app.auth.Region
import app.filetransfer.TransferEngine
import backend.files.FileTransferBackend
import call2.Call2
import call2.CustomEvent
import call2.CustomEventObserver
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.DownloadsProvider
import ui.TransferItem
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileTransferViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The predicate is true only for TOKEN, which every engine built here carries as its auth
     * token.
     */
    private val backend = FileTransferBackend { it == TOKEN }
    private lateinit var server: HttpServer
    /**
     * Unconfined starts each collector on the calling thread straight away, so recording begins
     * before a test starts a transfer; later emissions run on whichever thread emits them.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /** Set by a test to hold the policy request until the upload is cancelled. */
    @Volatile
    private var holdPolicy: CountDownLatch? = null

    /** Set by a test to hold the file download until it is cancelled. */
    @Volatile
    private var holdDownload: CountDownLatch? = null

    /** The call's custom events as the room carries them: each participant's observers get the others' events. */
    private val participants = mutableListOf<MutableList<CustomEventObserver>>()

    @Before
    fun setUp() {
        ContextRetainer().create(app)
        // Maps the jpg extension to image/jpeg for the picked file, whose name ends in .jpg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        server = FileTransferBackend.start(backend)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop(0)
    }

    private fun engine(): TransferEngine.FileUploadEngine {
        val port = server.address.port
        val httpStack = OkHttpClient.Builder().addInterceptor { chain ->
            var request = chain.request()
            if (request.url.host == "127.0.0.1") holdDownload?.let { hold(it, chain) }
            if (request.url.host.endsWith(".videocall.example")) {
                holdPolicy?.let { hold(it, chain) }
                // Only the scheme, host and port change; the path and query stay as they were, so
                // the local backend sees the same route.
                request = request.newBuilder()
                    .url(request.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                    .build()
            }
            chain.proceed(request)
        }.build()
        val configuration = TransferEngine.TransferConfiguration("app-id", Deployment.Sandbox, Region.Eu, httpStack, null)
        return TransferEngine.FileUploadEngine(TransferEngine.AuthToken(TOKEN), configuration)
    }

    /**
     * Counts the latch down so the waiting test knows the request is in flight. It then spins in
     * 10 ms steps until the test cancels the call or 5 s pass, after which the interceptor goes on
     * with the request.
     */
    private fun hold(started: CountDownLatch, chain: Interceptor.Chain) {
        started.countDown()
        val until = System.currentTimeMillis() + 5_000
        while (!chain.call().isCanceled() && System.currentTimeMillis() < until) Thread.sleep(10)
    }

    /** One participant's side of the call: custom events it sends reach the other participants' observers. */
    private fun call(): Call2 {
        val observers = mutableListOf<CustomEventObserver>().also { participants.add(it) }
        // hashCode and equals follow identity, so two proxies never compare equal; any method not
        // listed answers null.
        return Proxy.newProxyInstance(Call2::class.java.classLoader, arrayOf(Call2::class.java)) { proxy, method, args ->
            when (method.name) {
                "addCustomEventObserver" -> proxy.also { observers.add(args[0] as CustomEventObserver) }
                "removeCustomEventObserver" -> proxy.also { observers.remove(args[0] as CustomEventObserver) }
                "sendCustomEvent" -> proxy.also {
                    val event = args[0] as CustomEvent
                    // Identity rather than equality excludes the sender's own list, since two
                    // participants without observers would hold equal empty lists. Delivery is
                    // synchronous on the sender's thread, goes only to observers whose eventNames
                    // include the event's name, and passes no-op answer callbacks.
                    participants.filter { it !== observers }.flatten()
                        .filter { event.eventName in it.eventNames }
                        .forEach { it.onCustomEvent(event, {}, { _, _ -> }) }
                }
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> null
            }
        } as Call2
    }

    /**
     * Each participant gets its own engine and its own call proxy, but all proxies share the
     * participants list, so creating a second participant makes events flow between the two.
     */
    private fun participant(): FileTransferViewModel = FileTransferViewModel().apply { init(app, engine(), call()) }

    /**
     * A synchronized list, because the collector adds items from the emitting thread while the
     * test reads them.
     */
    private fun Flow<TransferItem>.record(): MutableList<TransferItem> =
        Collections.synchronizedList(mutableListOf<TransferItem>()).also { seen -> scope.launch { collect { seen.add(it) } } }

    private fun List<TransferItem>.awaitState(id: String, state: TransferItem.State): TransferItem {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            // The scan holds the list's own lock, the one Collections.synchronizedList uses, so a
            // concurrent add cannot break it; the newest matching item wins.
            synchronized(this) { lastOrNull { it.id == id && it.state == state } }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $state for $id in $this")
    }

    private fun pickedFile(size: Int): Pair<Uri, ByteArray> {
        // Seeding Random with the size makes the content repeatable, and each call overwrites the
        // same picked.jpg in filesDir.
        val bytes = Random(size).nextBytes(size)
        return Uri.fromFile(File(app.filesDir, "picked.jpg").apply { writeBytes(bytes) }) to bytes
    }

    @Test
    fun pickedFileUploadsWithProgressAndTheOtherParticipantSavesIt() {
        // Bob's saved file goes to the DownloadsProvider registered under the authority media, and
        // fileOf later maps the saved uri back to that file.
        val downloads = Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        val alice = participant()
        val bob = participant()
        val aliceList = alice.transferStates.record()
        val offers = bob.uploadStates.record()
        val bobDownloads = bob.progressStates.record()
        val (uri, bytes) = pickedFile(150_000)

        val id = "picked-1"
        alice.uploadFile(app, id, uri, "alice")

        val uploaded = aliceList.awaitState(id, TransferItem.State.Success)
        assertEquals(TransferItem.Type.Upload, uploaded.type)
        // At least one InProgress emission with some bytes counted must come before the success.
        assertTrue(aliceList.any { it.state == TransferItem.State.InProgress && it.downloaded > 0 })
        assertEquals(100, uploaded.progress)

        // The upload:new announcement reaches bob as a download offer.
        val until = System.currentTimeMillis() + 5_000
        // The offer arrives through the proxy relay, possibly on another thread, so the test polls
        // for it for up to 5 s.
        while (offers.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(10)
        val offer = offers.single()
        assertEquals(TransferItem.State.Pending, offer.state)
        assertEquals(TransferItem.Type.Download, offer.type)
        assertEquals("alice", offer.user)
        assertEquals(uploaded.uri, offer.transferUri)

        bob.enqueueUpload(app, offer.id, offer.transferUri, offer.user)

        val saved = bobDownloads.awaitState(offer.id, TransferItem.State.Success)
        assertArrayEquals(bytes, downloads.fileOf(saved.uri!!)!!.readBytes())
        assertEquals(TransferItem.State.Success, bob.uploads[offer.id]!!.state)
    }

    @Test
    fun cancelledUploadCanBeRetried() {
        val alice = participant()
        val list = alice.transferStates.record()
        // The latch blocks the policy request to the .videocall.example host until cancelUpload
        // cancels it.
        val started = CountDownLatch(1).also { holdPolicy = it }

        val id = "picked-2"
        alice.uploadFile(app, id, pickedFile(2_000).first, "alice")
        assertTrue(started.await(5, TimeUnit.SECONDS))
        alice.cancelUpload(id)
        list.awaitState(id, TransferItem.State.Cancelled)

        // Cleared before the retry so the retried request is not held.
        holdPolicy = null
        alice.retryUpload(id)

        list.awaitState(id, TransferItem.State.Success)
        // Only the retry reached the backend, so the backend stores exactly one file.
        assertEquals(1, backend.files.size)
    }

    @Test
    fun cancelledDownloadCanBeRetried() {
        val downloads = Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        val alice = participant()
        val bob = participant()
        val offers = bob.uploadStates.record()
        val bobDownloads = bob.progressStates.record()
        alice.transferStates.record()
        val (uri, bytes) = pickedFile(3_000)
        alice.uploadFile(app, "picked-3", uri, "alice")
        val until = System.currentTimeMillis() + 30_000
        while (offers.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(10)
        val offer = offers.single()
        val started = CountDownLatch(1).also { holdDownload = it }

        bob.enqueueUpload(app, offer.id, offer.transferUri, offer.user)
        assertTrue(started.await(5, TimeUnit.SECONDS))
        bob.cancelUpload(offer.id)
        bobDownloads.awaitState(offer.id, TransferItem.State.Cancelled)

        holdDownload = null
        bob.retryUpload(offer.id)

        val saved = bobDownloads.awaitState(offer.id, TransferItem.State.Success)
        assertArrayEquals(bytes, downloads.fileOf(saved.uri!!)!!.readBytes())
    }

    private companion object {
        /**
         * The same value is used by the backend's check and by every engine's auth token.
         */
        const val TOKEN = "access-token"
    }
}
