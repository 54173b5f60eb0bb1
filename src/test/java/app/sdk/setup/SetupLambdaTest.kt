/*
 * Tests that pin each numbered case of SetupLambda, built from a receiver and a case index, to its
 * effect on that receiver and on the argument given to invoke. The cases cover setting up content
 * negotiation, the file cache and plugins, and calling single callbacks. They also cover ending
 * tasks with or without a cause, writing a preference and a hook, and percent-encoding bytes. The
 * rest fill and render descriptors, dispatch events, replace corrupt session data and close a byte
 * channel. Helpers build INT descriptors with no elements, catch what a block throws and read a
 * task's completion cause.
 */
package app.sdk.setup

import android.content.ContextWrapper
import builtins.Codec
import builtins.EnumCodec
import builtins.GeneratedDescriptor
import builtins.TripleCodec
import cacheplugin.CacheConfig
import client.ClientPlugin
import client.PluginRegistry
import datastore.CorruptionError
import descriptors.DescriptorBuilder
import descriptors.DescriptorImpl
import di.SdkModule
import events.Event
import httpclient.Client
import io.ktor.utils.io.ByteChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.serialization.descriptors.PrimitiveKind
import listeners.ListenerAdapter
import negotiation.Matchers
import negotiation.NegotiationConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import reflection.ClassRef
import reflection.ReflectionFactory
import request.RequestBuilder
import serializers.PolymorphicCodec
import sessions.SessionData
import sessions.SessionDefaults
import sessions.SessionGenerator
import settings.PreferenceStore
import statement.StatementConfig
import java.io.Closeable
import java.io.File
import kotlin.reflect.KTypeProjection
import kotlin.reflect.typeOf

@RunWith(RobolectricTestRunner::class)
class SetupLambdaTest {
    /**
     * A real annotation instance, so the descriptor cases can use assertSame to check they keep
     * this exact list.
     */
    private val annotations = listOf<Annotation>(SetupLambdaTest::class.java.getAnnotation(RunWith::class.java))

    private fun descriptor(name: String) = DescriptorImpl(name, PrimitiveKind.INT, emptyList(), emptyList())

    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()

    /**
     * invokeOnCompletion runs the handler at once on a finished job, passing null for normal
     * completion. On an active job it only registers the handler, so the result stays null.
     */
    private fun cause(task: coroutines.CompletableTask): Throwable? {
        var seen: Throwable? = null
        task.job.invokeOnCompletion { seen = it }
        return seen
    }

    @Test
    fun case0RegistersTheJsonConverter() {
        val module = SdkModule()
        val config = NegotiationConfig()
        // Case 0 is expected to add exactly one registration, sharing the module's Json instance.
        SetupLambda(module, 0).invoke(config)
        val registration = config.registrations.single()
        assertSame(module.json, registration.converter.format)
        assertEquals("application/json", registration.contentType)
        assertSame(Matchers.defaultMatcher, registration.contentTypeMatcher)
    }

    @Test
    fun case1SetsAFileCacheOnlyWhenItsFolderCanBeMade() {
        val context = RuntimeEnvironment.getApplication()
        val config = CacheConfig()
        SetupLambda(context, 1).invoke(config)
        val storage = config.storage!!
        // The folder is lc_cache under the app's cache dir, and case 1 creates it.
        assertEquals(File(context.cacheDir, "lc_cache"), storage.storage.directory)
        assertTrue(storage.storage.directory.isDirectory)
        assertSame(Dispatchers.IO, storage.storage.dispatcher)

        val plainFile = File.createTempFile("not", "folder")
        // A cache dir placed inside a plain file can't be created as a folder, so the earlier
        // storage is expected to stay.
        SetupLambda(object : ContextWrapper(context) { override fun getCacheDir() = File(plainFile, "cache") }, 1).invoke(config)
        assertSame(storage, config.storage)
    }

    @Test
    fun case2AppendsAndOtherIndexesRender() {
        val list = arrayListOf("a")
        // Case 2 appends the argument to the list receiver.
        SetupLambda(list, 2).invoke("b")
        assertEquals(listOf("a", "b"), list)
        // Any other index renders the argument: a list rendered as its own receiver reads "(this
        // Collection)", otherwise the list's elements are shown.
        assertEquals("(this Collection)", SetupLambda(list, 99).invoke(list))
        assertEquals("[a, b]", SetupLambda(this, 99).invoke(list))
    }

    @Test
    fun case3RendersTypeProjections() {
        // Case 3 ignores its receiver and renders a projection: "*" for star, the bare type when
        // invariant, and otherwise in or out before the type, as in "in java.lang.String".
        val render = SetupLambda(null, 3)
        val string = ReflectionFactory.typeOf(String::class.java)
        val list = typeOf<List<Int>>()
        assertEquals("*", render.invoke(KTypeProjection.STAR))
        assertEquals("java.lang.String", render.invoke(KTypeProjection.invariant(string)))
        assertEquals("in java.lang.String", render.invoke(KTypeProjection.contravariant(string)))
        assertEquals("out $list", render.invoke(KTypeProjection.covariant(list)))
    }

    /**
     * A fake plugin whose key is its name. Its install fails through check when failInstall is
     * set; otherwise it records the client.
     */
    private class Plugin(private val name: String, val failInstall: Boolean = false) : ClientPlugin {
        var installedInto: Client? = null

        override fun getKey() = name

        override fun prepare(block: Function1<*, *>): Any = "prepared $name"

        override fun install(plugin: Any, scope: Client) {
            check(!failInstall)
            installedInto = scope
        }
    }

    @Test
    fun case4InstallsConfiguredPluginsAndRecordsThem() {
        val client = SdkModule().httpClient
        val good = Plugin("good")
        // Only "good" and "failing" have configurations, so a plugin without one is expected to
        // end in NullPointerException.
        client.config.pluginConfigs["good"] = { _: Any -> }
        client.config.pluginConfigs["failing"] = { _: Any -> }
        SetupLambda(good, 4).invoke(client)
        assertSame(client, good.installedInto)
        assertTrue(failure { SetupLambda(Plugin("none"), 4).invoke(client) } is NullPointerException)
        assertTrue(failure { SetupLambda(Plugin("failing", true), 4).invoke(client) } is IllegalStateException)
        // The registry keeps only the prepared value of the plugin that installed, so a failed
        // install leaves no entry.
        assertEquals(mapOf("good" to "prepared good"), client.attributes[PluginRegistry.key])
    }

    @Test
    fun oneCallCasesCallOnce() {
        val calls = ArrayList<Int>()
        // Each of these cases wraps one callback type and is expected to call it exactly once;
        // case 6 with a null receiver is expected to do nothing.
        SetupLambda(Closeable { calls.add(5) }, 5).invoke(null)
        SetupLambda(Closeable { calls.add(6) }, 6).invoke(null)
        SetupLambda(null, 6).invoke(null)
        SetupLambda(DisposableHandle { calls.add(8) }, 8).invoke(null)
        SetupLambda(coroutines.Resumable { calls.add(10) }, 10).invoke(null)
        SetupLambda(engine.EngineCallback { calls.add(24) }, 24).invoke(null)
        assertEquals(listOf(5, 6, 8, 10, 24), calls)
        // Case 22 returns whatever its function returns.
        assertEquals(22, SetupLambda({ 22 }, 22).invoke(null))
    }

    @Test
    fun cases7And9EndTheTasks() {
        val engineFailure = RuntimeException("engine broke")
        val cancelled = coroutines.CompletableTask()
        // Case 7 with a cause cancels the task with a CancellationException titled "Engine failed"
        // that wraps that cause; with null, it completes the task.
        SetupLambda(cancelled, 7).invoke(engineFailure)
        assertEquals("Engine failed", cause(cancelled)!!.message)
        assertSame(engineFailure, cause(cancelled)!!.cause)
        val completed = coroutines.CompletableTask()
        SetupLambda(completed, 7).invoke(null)
        assertTrue(completed.job.isCompleted && cause(completed) == null)
        // Expects one log line for each case 7 call, under the HttpClient tag.
        assertEquals(2, ShadowLog.getLogsForTag("HttpClient").size)

        val failed = RequestBuilder()
        // Case 9 fails the request's task with the cause itself, unwrapped; with null, it
        // completes the task normally.
        SetupLambda(failed, 9).invoke(engineFailure)
        assertSame(engineFailure, cause(failed.executionContext))
        val done = RequestBuilder()
        SetupLambda(done, 9).invoke(null)
        assertTrue(done.executionContext.job.isCompleted && cause(done.executionContext) == null)
    }

    @Test
    fun case11WritesThePreference() {
        val preferences = HashMap<String, Any?>()
        // Case 11 returns null, stores the value under KEY and records it as
        // PreferenceStore.current.
        assertNull(SetupLambda(PreferenceStore(), "written").invoke(preferences))
        assertEquals("written", preferences[PreferenceStore.KEY])
        assertEquals("written", PreferenceStore.current)
    }

    @Test
    fun case12SetsTheStatementHook() {
        val hook = object : hooks.RequestHook {}
        val config = StatementConfig()
        // Case 12 installs its hook receiver as the statement's block.
        SetupLambda(hook, 12).invoke(config)
        assertSame(hook, config.block)
    }

    @Test
    fun case13PercentEncodesBytes() {
        val out = StringBuilder()
        "a b/~é".toByteArray().forEach { SetupLambda(out, 13).invoke(it) }
        // Each UTF-8 byte goes through case 13. Unreserved a, b and ~ stay as they are, and so
        // does the reserved /. The space 0x20 becomes %20, and é's two bytes 0xC3 0xA9 become
        // %C3%A9.
        assertEquals("a%20b/~%C3%A9", out.toString())
    }

    /**
     * A private base class whose simple name appears in the polymorphic element's serial name.
     */
    private class Shape

    @Test
    fun cases14_17And19FillTheBuilder() {
        // One builder is shared across the cases, so the elements from cases 14 and 19 build up in
        // call order.
        val builder = DescriptorBuilder()
        // Case 14 copies the annotations and adds "type" as kotlin.String and "value" as
        // Polymorphic<Shape>.
        SetupLambda(PolymorphicCodec(ClassRef(Shape::class.java), annotations), 14).invoke(builder)
        assertSame(annotations, builder.annotations)
        builder.annotations = emptyList()
        // Case 17 sets the annotations and adds no elements, since only five names end up in the
        // builder.
        SetupLambda(EnumCodec(annotations), 17).invoke(builder)
        assertSame(annotations, builder.annotations)
        val codecs = listOf("A", "B", "C").map { name -> Codec { descriptor(name) } }
        // Case 19 adds first, second and third, taking each one's descriptor from its codec.
        SetupLambda(TripleCodec(codecs[0], codecs[1], codecs[2]), 19).invoke(builder)
        assertEquals(listOf("type", "value", "first", "second", "third"), builder.elementNames)
        assertEquals(
            listOf("kotlin.String", "kotlinx.serialization.Polymorphic<Shape>", "A", "B", "C"),
            builder.elementDescriptors.map { it.serialName() },
        )
    }

    @Test
    fun cases15And18RenderElements() {
        val impl = DescriptorImpl("Item", PrimitiveKind.INT, listOf("id"), listOf(descriptor("kotlin.Int")))
        val generated = GeneratedDescriptor("Item", listOf("id", "name"), listOf(descriptor("kotlin.Int"), descriptor("kotlin.String")))
        // Cases 15 and 18 render element index i as "name: serial name"; for example, index 1 of
        // generated gives "name: kotlin.String".
        assertEquals("id: kotlin.Int", SetupLambda(impl, 15).invoke(0))
        assertEquals("name: kotlin.String", SetupLambda(generated, 18).invoke(1))
        // An index past the end of the element lists throws IndexOutOfBoundsException.
        assertTrue(failure { SetupLambda(impl, 15).invoke(1) } is IndexOutOfBoundsException)
        assertTrue(failure { SetupLambda(generated, 18).invoke(2) } is IndexOutOfBoundsException)
    }

    @Test
    fun cases16And20DeliverOnTheAdaptersExecutor() {
        val queued = ArrayList<Runnable>()
        val delivered = ArrayList<Event>()
        // The executor only queues runnables, so delivery waits until the test runs them.
        val adapter = ListenerAdapter({ queued.add(it) }) { delivered.add(it) }
        val first = object : Event {}
        val second = object : Event {}
        SetupLambda(adapter, 16).invoke(first)
        SetupLambda(adapter, 20).invoke(second)
        // Neither case delivers an event on the calling thread.
        assertTrue(delivered.isEmpty())
        queued.forEach { it.run() }
        assertEquals(listOf(first, second), delivered)
    }

    @Test
    fun case21ReplacesCorruptSessionData() {
        val replace = SetupLambda(SessionDefaults(SessionGenerator()), 21)
        // Case 21 turns a corruption error into new session data; each call is expected to log
        // once.
        val first = replace.invoke(CorruptionError("bad bytes")) as SessionData
        val second = replace.invoke(CorruptionError("bad bytes")) as SessionData
        // 32 characters: a UUID's 36 minus its four hyphens, as SessionGenerator builds it.
        assertEquals(32, first.sessionId.length)
        assertNotEquals(first.sessionId, second.sessionId)
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseSessions").size)
    }

    @Test
    fun case23ClosesAnOpenChannelWithTheCause() {
        val channel = ByteChannel()
        SetupLambda(channel, 23).invoke(null)
        // A null cause leaves the channel open.
        assertFalse(channel.isClosedForWrite)
        val cause = RuntimeException("first")
        SetupLambda(channel, 23).invoke(cause)
        // Given a cause, case 23 closes the channel, and the channel's recorded close cause wraps
        // the given one.
        assertSame(cause, channel.closedCause!!.cause)
    }
}
