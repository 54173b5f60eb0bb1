/*
 * Implements many small one-argument callbacks in one Function1 type: caseIndex picks a branch in
 * invoke, captured supplies the object that branch works on, and arg is the value given at call
 * time. The branches cover content-negotiation and cache setup, plugin installation, job, stream
 * and channel cleanup, URL byte encoding, serial descriptor building, event dispatch and
 * preference writes. Each branch casts captured and arg to the types it expects, so pairing a
 * caseIndex with the wrong captured object fails with a ClassCastException on the first invoke.
 * Most branches return Unit; a few return a String, null, a SessionData or a captured function's
 * result, and the default branch renders arg, printing "(this Collection)" when arg is captured
 * itself.
 */
package app.sdk.setup

import android.content.Context
import android.util.Log

import builtins.EnumCodec
import builtins.GeneratedDescriptor
import builtins.StringCodec
import builtins.TripleCodec

import cache.CachingStorage
import cache.FileStorage

import cacheplugin.CacheConfig

import callbacks.CallbackAdapter
import callbacks.CallbackTask

import client.ClientPlugin
import client.EngineLogging
import client.PluginRegistry

import converters.SerializationConverter

import coroutines.CancellationFactory
import coroutines.CompletableTask
import coroutines.Disposable
import coroutines.FailedState
import coroutines.Resumable

import datastore.CorruptionError

import descriptorfactory.DescriptorBuilders

import descriptors.ContextualKind
import descriptors.Descriptor
import descriptors.DescriptorBuilder
import descriptors.DescriptorImpl

import di.SdkModule

import engine.EngineCallback
import engine.EngineResource

import events.Event

import factories.FactoryLambda

import hooks.RequestHook

import http.ContentTypes
import http.MediaTypeMatcher
import http.UrlEncoding

import httpclient.Client

import io.ktor.utils.io.ByteChannel

import java.io.File
import java.util.ArrayList

import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance

import listeners.DispatchTask
import listeners.ListenerAdapter

import negotiation.ConverterRegistration
import negotiation.Matchers
import negotiation.NegotiationConfig

import preferences.EditablePreferences

import reflection.StringCompanion
import reflection.TypeDescription

import request.RequestBuilder

import scheduling.IoDispatcher

import serializers.PolymorphicCodec
import serializers.SerializerLambda

import sessions.SessionData
import sessions.SessionDefaults

import settings.PreferenceStore

import statement.StatementConfig

import streams.ClosableStream

import support.Serializers

import util.AttributeMap

/**
 * Function object whose behaviour is chosen by [caseIndex]; [captured] holds the value each case works on.
 */
class SetupLambda(@JvmField val captured: Any?, @JvmField val caseIndex: Int) : Function1<Any?, Any?> {
    /**
     * Binds value to case 11, which writes it into the preferences passed to invoke.
     */
    constructor(keys: PreferenceStore, value: String) : this(value, 11)

    override fun invoke(arg: Any?): Any? {
        when (caseIndex) {
            0 -> {
                // Registers a JSON converter built from the module's json instance for the JSON
                // content type with the default matcher; SerializerLambda(2) is applied to the
                // converter before the registration is added to config.registrations.
                val config = arg as NegotiationConfig
                val json = (captured as SdkModule).json

                val contentType = ContentTypes.json
                val converter = SerializationConverter(json)
                val configuration = SerializerLambda(2)

                val contentTypeMatcher: MediaTypeMatcher = Matchers.defaultMatcher

                configuration.invoke(converter)
                val plugin = ConverterRegistration(converter, contentType, contentTypeMatcher)
                config.registrations.add(plugin)

                return Unit
            }
            1 -> {
                val context = captured as Context
                val config = arg as CacheConfig
                try {
                    // Uses the lc_cache folder under the app cache directory; storage is assigned
                    // only when that folder exists or is created, and because the assignment is
                    // the last step, an exception leaves config.storage as it was.
                    val cacheDir = File(context.cacheDir, "lc_cache")
                    if (cacheDir.exists() || cacheDir.mkdirs()) {
                        val dispatcher = IoDispatcher.instance
                        val storage = FileStorage(cacheDir, dispatcher)
                        val cache = CachingStorage(storage)
                        config.storage = cache
                    }
                } catch (error: Exception) {
                }
                return Unit
            }
            2 -> {
                // Appends each string passed in to the captured list, in call order.
                val s = arg as String
                (captured as ArrayList<String>).add(s)
                return Unit
            }
            3 -> {
                // Renders a type projection, e.g. "*", "in T" or "out T"
                val projection = arg as KTypeProjection
                var s: String

                // A null variance marks a star projection, so the type is not read.
                if (projection.variance == null) {
                    s = "*"
                } else {
                    val type = projection.type
                    // Prefers describe(true) when the type implements TypeDescription, otherwise
                    // its toString; for example, an OUT projection whose type describes as String
                    // yields "out String".
                    s = (type as? TypeDescription)?.describe(true) ?: type.toString()

                    when (projection.variance) {
                        KVariance.INVARIANT -> {}
                        KVariance.IN -> {
                            s = "in $s"
                        }
                        KVariance.OUT -> {
                            s = "out $s"
                        }
                        null -> throw NoWhenBranchMatchedException()
                    }
                }
                return s
            }
            4 -> {
                val scope = arg as Client
                // Gets or lazily creates the client's plugin attribute map, then looks up this
                // plugin's config by its key; the !! below throws if no config was registered
                // under that key. The plugin is prepared, installed on the client, and only then
                // recorded in the map under the same key.
                val attributes = (scope.attributes).computeIfAbsent(PluginRegistry.key, FactoryLambda(4)) as AttributeMap
                val map = scope.config.pluginConfigs

                val plugin = captured as ClientPlugin
                val pluginConfig = map[plugin.getKey()]
                pluginConfig!!

                val prepared = plugin.prepare(pluginConfig)
                plugin.install(prepared, scope)
                attributes.put(plugin.getKey(), prepared)
                return Unit
            }
            5 -> {
                (captured as EngineResource).close()
                return Unit
            }
            6 -> {
                // captured may be null, in which case nothing is closed.
                val closeable = captured as ClosableStream?
                closeable?.close()
                return Unit
            }
            7 -> {
                val cause = arg as Throwable?
                val logger = EngineLogging.logger
                val engineJob = captured as CompletableTask
                // Mirrors the engine job's outcome onto engineJob: a failure cancels it with an
                // "Engine failed" cancellation that wraps the cause, and a normal end completes
                // it.
                if (cause != null) {
                    logger.trace("Cancelling request because engine Job failed with error: $cause")
                    engineJob.cancel(CancellationFactory.create("Engine failed", cause))
                } else {
                    logger.trace("Cancelling request because engine Job completed")
                    engineJob.complete()
                }
                return Unit
            }
            8 -> {
                (captured as Disposable).dispose()
                return Unit
            }
            9 -> {
                val cause = arg as Throwable?
                val executionContext = (captured as RequestBuilder).executionContext
                // A null cause completes the request's execution context normally; otherwise the
                // context moves to completing with a FailedState that holds the cause.
                if (cause == null) {
                    executionContext.complete()
                } else {
                    executionContext.makeCompleting(FailedState(cause, false))
                }
                return Unit
            }
            10 -> {
                (captured as Resumable).resume(null)
                return Unit
            }
            11 -> {
                // Sets the value under PreferenceStore.KEY on the passed preferences before
                // handing both to PreferenceStore.store.
                val preferences = arg as EditablePreferences
                val value = captured as String
                preferences.set(PreferenceStore.KEY, value)
                PreferenceStore.store(preferences, value)
                return null
            }
            12 -> {
                val statementConfig = arg as StatementConfig
                // Installs the captured hook as the statement's block.
                statementConfig.block = captured as RequestHook
                return Unit
            }
            13 -> {
                // Percent-encodes one byte of a URL component
                val value = arg as Byte

                val builder = captured as StringBuilder
                // Byte 32 (ASCII space) becomes "%20"; bytes in the unreserved or reserved sets
                // are appended as their own character, and any other byte goes through
                // UrlEncoding.percentEncode.
                if (value == 32.toByte()) {
                    builder.append("%20")
                } else if (UrlEncoding.unreservedBytes.contains(value) || UrlEncoding.reservedBytes.contains(value)) {
                    val code = value.toInt()
                    builder.append(code.toChar())
                } else {
                    val encoded = UrlEncoding.percentEncode(value)
                    builder.append(encoded)
                }
                return Unit
            }
            14 -> {
                val builder = arg as DescriptorBuilder
                Serializers.serializerFor(StringCompanion.instance)
                DescriptorBuilder.element(builder, "type", StringCodec.descriptor)
                val codec = captured as PolymorphicCodec
                // Builds a two-element descriptor: a string "type" and a contextual "value" named
                // after the base class. For example, a base class Shape gives
                // "kotlinx.serialization.Polymorphic<Shape>". The codec's annotations are then
                // copied onto the builder.
                val className = codec.baseClass.simpleName()
                val strBuilder = StringBuilder()
                strBuilder.append("kotlinx.serialization.Polymorphic")
                strBuilder.append('<')
                strBuilder.append(className)
                strBuilder.append('>')
                DescriptorBuilder.element(builder, "value", DescriptorBuilders.build(strBuilder.toString(), ContextualKind.instance, emptyArray<Descriptor>()))
                builder.annotations = codec.annotations
                return Unit
            }
            15 -> {
                val index = arg as Int
                val descriptor = captured as DescriptorImpl
                val nameBuilder = StringBuilder()
                // Formats the element at index as "name: serialName"; for example, element 0 named
                // id whose descriptor is kotlin.Int gives "id: kotlin.Int". An index out of range
                // throws from these lookups.
                nameBuilder.append(descriptor.elementNames[index])
                nameBuilder.append(": ")
                nameBuilder.append(descriptor.elementDescriptors[index].serialName())
                return nameBuilder.toString()
            }
            16 -> {
                val event = arg as Event
                val adapter = captured as ListenerAdapter
                // Event delivery runs on the adapter's executor, not on the calling thread.
                adapter.executor().execute(DispatchTask(adapter, event, 0))
                return Unit
            }
            17 -> {
                val builder = arg as DescriptorBuilder
                val annotations = (captured as EnumCodec).annotations
                // Copies only the enum codec's annotations; no elements are added here.
                builder.annotations = annotations
                return Unit
            }
            18 -> {
                val index = arg as Int
                // Same "name: serialName" form as case 15, read through names and elementAt of a
                // GeneratedDescriptor.
                val descriptor = captured as GeneratedDescriptor
                val nameBuilder = StringBuilder()
                nameBuilder.append(descriptor.names[index])
                nameBuilder.append(": ")
                nameBuilder.append(descriptor.elementAt(index).serialName())
                return nameBuilder.toString()
            }
            19 -> {
                val builder = arg as DescriptorBuilder
                val codec = captured as TripleCodec
                // Adds the elements first, second and third in that order, each described by the
                // matching component codec.
                DescriptorBuilder.element(builder, "first", codec.first.descriptor())
                DescriptorBuilder.element(builder, "second", codec.second.descriptor())
                DescriptorBuilder.element(builder, "third", codec.third.descriptor())
                return Unit
            }
            20 -> {
                val event = arg as Event
                val adapter = captured as CallbackAdapter
                // As in case 16, the event is handed to the adapter's executor instead of being
                // handled inline.
                adapter.executor().execute(CallbackTask(adapter, event, 1))
                return Unit
            }
            21 -> {
                Log.w("FirebaseSessions", "CorruptionException in session data DataStore", arg as CorruptionError)
                val defaults = captured as SessionDefaults
                // On a corrupted store, logs a warning and substitutes fresh session data whose
                // first field comes from the generator's generate(null), with the other two fields
                // null.
                return SessionData(defaults.generator.generate(null), null, null)
            }
            22 -> {
                // Defers to the captured zero-argument function and returns its result unchanged.
                return (captured as Function0<*>).invoke()
            }
            23 -> {
                val cause = arg as Throwable?
                if (cause != null) {
                    val channel = captured as ByteChannel
                    // Only a failure cancels the channel, and only while it still accepts writes;
                    // a null cause leaves the channel as is.
                    if (!channel.isClosedForWrite) {
                        channel.cancel(cause)
                    }
                }
                return Unit
            }
            24 -> {
                (captured as EngineCallback).invoke()
                return Unit
            }
            else -> return if (arg === captured) "(this Collection)" else arg.toString()
        }
    }
}
