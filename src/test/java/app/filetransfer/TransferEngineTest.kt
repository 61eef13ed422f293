/*
 * Drives the upload and download engines under Robolectric against FileTransferBackend, which
 * accepts one token and keeps uploaded files in memory. configuration builds the OkHttp client
 * that the engines use. Its interceptor redirects the backend's host name to the local server and
 * can hold a request until its call is cancelled. recordUntilDone subscribes to an engine's
 * events, starts the transfer, and gathers that transfer's states until success, error or
 * cancellation. The tests cover uploads of each engine kind, a refused token, cancellation,
 * downloading into Downloads, cleanup after a failed download, and the directory watcher.
 */
package app.filetransfer

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.webkit.MimeTypeMap
import org.robolectric.RuntimeEnvironment
import app.auth.Deployment
import app.auth.Region
import app.filetransfer.Transfer.TransferState
import backend.files.FileTransferBackend
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.DownloadsProvider
import app.fileshare.DirectoryWatcher
import app.fileshare2.FileStorage
import android.os.Environment
import java.util.concurrent.LinkedBlockingQueue
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class TransferEngineTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A token is accepted only when it equals TOKEN.
     */
    private val backend = FileTransferBackend { it == TOKEN }
    private lateinit var server: HttpServer

    /** Set by a test to hold the policy request until the upload is cancelled. */
    private var policyRequestStarted: CountDownLatch? = null

    @Before
    fun setUp() {
        ContextRetainer().create(app)
        // Robolectric's MimeTypeMap starts empty. This mapping gives the .jpg sample files the
        // image/jpeg type, and the upload test expects the stored keys to end in .jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        server = FileTransferBackend.start(backend)
    }

    @After
    fun tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0)
    }

    /**
     * The HTTP stack the host app hands in. Its network routes the backend's host name to the
     * stand-in on 127.0.0.1.
     */
    private fun configuration(): TransferEngine.TransferConfiguration {
        val port = server.address.port
        val httpStack = OkHttpClient.Builder().addInterceptor { chain ->
            var request = chain.request()
            if (request.url.host.endsWith(".videocall.example")) {
                // When a test has set the latch, the request signals it and then polls every 10
                // ms, for up to 5 s, until its call is cancelled. This way the cancellation lands
                // while the policy request is in flight.
                policyRequestStarted?.let { started ->
                    started.countDown()
                    val until = System.currentTimeMillis() + 5_000
                    while (!chain.call().isCanceled() && System.currentTimeMillis() < until) Thread.sleep(10)
                }
                // Only the scheme, host and port change; the path and query are kept.
                request = request.newBuilder()
                    .url(request.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                    .build()
            }
            // Requests to other hosts, such as the local /files/ URLs, pass through unchanged.
            chain.proceed(request)
        }.build()
        return TransferEngine.TransferConfiguration("app-id", Deployment.Sandbox, Region.Eu, httpStack, null)
    }

    private fun sourceFile(size: Int): Pair<Uri, ByteArray> {
        // Seeding Random with the size gives the same bytes for the same size on every run.
        val bytes = Random(size).nextBytes(size)
        // Every call overwrites the same photo.jpg.
        val file = File(app.filesDir, "photo.jpg").apply { writeBytes(bytes) }
        return Uri.fromFile(file) to bytes
    }

    private fun <T : Transfer> SharedFlow<T>.recordUntilDone(id: String, start: () -> Unit): List<T> = runBlocking {
        val seen = Collections.synchronizedList(mutableListOf<T>())
        val done = CompletableDeferred<Unit>()
        // With the Unconfined dispatcher, launch runs the collector on this thread until it first
        // suspends. The subscription therefore exists before start runs, and no early event from
        // the shared flow is missed.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch {
            collect {
                // Events from other transfers on the same flow are ignored.
                if (it.info.id != id) return@collect
                seen.add(it)
                if (it.state.let { s -> s is TransferState.SuccessState || s is TransferState.ErrorState || s is TransferState.CancelledState }) done.complete(Unit)
            }
        }
        start()
        // Fails with a timeout if no terminal state arrives within 10 s.
        withTimeout(10_000) { done.await() }
        // The collector never ends on its own, so cancelling the scope stops it.
        scope.cancel()
        seen.toList()
    }

    @Test
    fun uploadsEachKindWithItsPolicyAndStoresTheSentBytes() {
        val token = TransferEngine.AuthToken(TOKEN)
        val engines = mapOf(
            "file_upload" to TransferEngine.FileUploadEngine(token, configuration()),
            "snapshot" to TransferEngine.SnapshotEngine(token, configuration()),
            "whiteboard" to TransferEngine.WhiteboardEngine(token, configuration()),
        )
        // Each kind uploads its own 200,000-byte file, and the backend records the map key as
        // uploadType.
        engines.forEach { (kind, engine) ->
            val (uri, bytes) = sourceFile(200_000)
            val info = FileInfo.create(uri = uri, sender = "alice")
            val events = engine.uploader.events.recordUntilDone(info.id) {
                engine.uploader.createSession(app, info)
            }

            // A final state other than success fails with the kind in the message and the error's
            // throwable as the cause.
            val success = events.last().state.let { it as? TransferState.SuccessState ?: throw AssertionError("$kind: $it", (it as? TransferState.ErrorState)?.throwable) }
            // single fails if the backend kept no file, or more than one, for this kind.
            val stored = backend.files.values.single { it.uploadType == kind }
            assertEquals("http://127.0.0.1:${server.address.port}/files/${stored.key}", success.uri.toString())
            assertTrue(stored.key.endsWith(".jpeg"))
            assertArrayEquals(bytes, stored.bytes)
            val progress = events.mapNotNull { it.state as? TransferState.ProgressState }
            assertTrue(progress.isNotEmpty())
            // The last progress value equals the file size, so progress counts bytes.
            assertEquals(events.last().info.size, progress.last().progress)
        }
    }

    @Test
    fun refusedPolicyEndsInErrorState() {
        // The backend refuses the token expired, so nothing is stored.
        val engine = TransferEngine.FileUploadEngine(TransferEngine.AuthToken("expired"), configuration())
        val info = FileInfo.create(uri = sourceFile(1_000).first, sender = "alice")

        val events = engine.uploader.events.recordUntilDone(info.id) { engine.uploader.createSession(app, info) }

        assertTrue(events.last().state is TransferState.ErrorState)
        assertTrue(backend.files.isEmpty())
    }

    @Test
    fun cancelledUploadEndsInCancelledState() {
        // Arms the interceptor so that the policy request waits for cancellation.
        val started = CountDownLatch(1).also { policyRequestStarted = it }
        val engine = TransferEngine.FileUploadEngine(TransferEngine.AuthToken(TOKEN), configuration())
        val info = FileInfo.create(uri = sourceFile(1_000).first, sender = "alice")

        val events = engine.uploader.events.recordUntilDone(info.id) {
            engine.uploader.createSession(app, info)
            assertTrue(started.await(5, TimeUnit.SECONDS))
            // connect runs only once the policy request is in flight; the terminal state expected
            // after it is CancelledState.
            engine.uploader.connect(info.id)
        }

        assertEquals(TransferState.CancelledState, events.last().state)
        // The cancelled call must not also show up as an error state.
        assertTrue(events.none { it.state is TransferState.ErrorState })
        assertTrue(backend.files.isEmpty())
    }

    /** Uploads [bytes] as a shared file and returns its URL. */
    private fun share(bytes: ByteArray): Uri {
        val engine = TransferEngine.FileUploadEngine(TransferEngine.AuthToken(TOKEN), configuration())
        val file = File(app.filesDir, "report.jpg").apply { writeBytes(bytes) }
        val info = FileInfo.create(uri = Uri.fromFile(file), sender = "bob")
        val events = engine.uploader.events.recordUntilDone(info.id) { engine.uploader.createSession(app, info) }
        // The cast is unchecked, so a failed upload fails here.
        return (events.last().state as TransferState.SuccessState).uri
    }

    @Test
    fun downloadsASharedFileIntoDownloadsWithProgress() {
        // Content URIs under the authority media resolve to this provider, and fileOf maps such a
        // URI back to a File.
        val downloads = Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        val bytes = Random(7).nextBytes(300_000)
        // Uploading first gives the download real bytes to fetch from the backend.
        val url = share(bytes)
        val configuration = configuration()
        val engine = TransferEngine.FileUploadEngine(TransferEngine.AuthToken(TOKEN), configuration)
        val info = FileInfo.create(uri = url, sender = "bob")

        val events = engine.downloader.events.recordUntilDone(info.id) { engine.downloader.add(app, info) }

        val success = events.last().state.let { it as? TransferState.SuccessState ?: throw AssertionError("$it", (it as? TransferState.ErrorState)?.throwable) }
        val file = downloads.fileOf(success.uri)!!
        // The file is named after the URL's last segment and placed in external storage's
        // Downloads folder, under the configured output directory.
        assertEquals(File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DOWNLOADS}/${configuration.outputConfig.outputDirPath}/${url.lastPathSegment}"), file)
        assertArrayEquals(bytes, file.readBytes())
        // The last progress value equals the byte count, 300,000.
        assertEquals(bytes.size.toLong(), events.mapNotNull { it.state as? TransferState.ProgressState }.last().progress)
    }

    @Test
    fun failedDownloadDeletesTheStartedFile() {
        val downloads = Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        val engine = TransferEngine.FileUploadEngine(TransferEngine.AuthToken(TOKEN), configuration())
        // No stored file has the key missing.pdf, so the download request fails.
        val info = FileInfo.create(uri = Uri.parse("http://127.0.0.1:${server.address.port}/files/missing.pdf"), sender = "bob")

        val events = engine.downloader.events.recordUntilDone(info.id) { engine.downloader.add(app, info) }

        assertTrue(events.last().state is TransferState.ErrorState)
        // Exactly one insert was made, for the download that was started.
        assertEquals(1, shadowOf(app.contentResolver).insertStatements.size)
        // The file is deleted right after the error state is sent.
        val started = ContentUris.withAppendedId(shadowOf(app.contentResolver).insertStatements.single().uri, 1)
        val folder = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        val until = System.currentTimeMillis() + 5_000
        // Deletion happens after the error event is sent, so this loop polls for up to 5 s for
        // both the item and any file under Downloads to disappear.
        while ((downloads.fileOf(started) != null || folder.walk().any { it.isFile }) && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals(null, downloads.fileOf(started))
        assertTrue(folder.walk().none { it.isFile })
    }

    @Test
    fun watcherReportsADeletedDownload() {
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        val configuration = configuration()
        val engine = TransferEngine.FileUploadEngine(TransferEngine.AuthToken(TOKEN), configuration)
        // Three bytes are enough here; only the downloaded file's deletion matters.
        val info = FileInfo.create(uri = share(byteArrayOf(1, 2, 3)), sender = "bob")
        val downloaded = (engine.downloader.events.recordUntilDone(info.id) { engine.downloader.add(app, info) }
            .last().state as TransferState.SuccessState).uri
        val reported = LinkedBlockingQueue<Uri>()
        // Watches the configured output folder and queues every URI it reports.
        val watcher = DirectoryWatcher(app, configuration.outputConfig.outputDirPath) { reported.add(it) }

        FileStorage.deleteFile(downloaded, app)

        // The watcher must report the exact downloaded URI within 5 s.
        assertEquals(downloaded, reported.poll(5, TimeUnit.SECONDS))
        watcher.stop()
    }

    private companion object {
        const val TOKEN = "access-token"
    }
}
