/*
 * Groups general helpers in one object: JSON merging and editing, writing strings to
 * SharedPreferences, closing assorted resources with or without a pending failure, and argument
 * checks that throw FilteredIllegalArgumentException. The rest are kotlinx.serialization lookups,
 * where createTypeArgSerializers produces the kind of positional serializer list that
 * createSerializer takes as value.
 */
package app.util

import android.content.Context
import android.content.res.TypedArray
import android.media.MediaMetadataRetriever
import androidx.sqlite.SQLiteStatement
import app.io.FileCopier
import app.report.ReportClient
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapEntrySerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.TripleSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import kotlinx.serialization.serializerOrNull
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
object AppUtils {
    var reportClient: ReportClient? = null
    /**
     * Copies json1's keys, then json2's, into a new object, so json2 wins on a shared key:
     * {a:1,b:2} and {b:3} give {a:1,b:3}. Null inputs are skipped and neither input changes. A
     * JSONException is logged and whatever was copied so far is returned.
     */
    fun mergeJson(json1: JSONObject?, json2: JSONObject?): JSONObject {
        val jsonObject = JSONObject()
        try {
            val arrayOfJSONObject = arrayOf(json1, json2)
            val count = arrayOfJSONObject.size
            var i = 0
            while (i < count) {
                val jsonObject2 = arrayOfJSONObject[i]
                if (jsonObject2 != null) {
                    val keys = jsonObject2.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        jsonObject.put(key, jsonObject2.get(key))
                    }
                }
                i++
            }
        } catch (e: JSONException) {
            FileCopier.logError((e))
        }
        return jsonObject
    }
    fun saveStrings(
        context: Context,
        name: String?,
        strings: HashMap<String, String?>?
    ) {
        // All entries go through one editor and commit(), which blocks until written; keys missing
        // from strings keep their old values, and a null strings throws at !!.
        val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        if (editor != null) {
            val keySet = strings!!.keys
            for (key in keySet) {
                editor.putString(key, strings[key])
            }
            editor.commit()
        }
    }

    /**
     * A null bool removes the key rather than storing JSON null.
     */
    fun putOrRemoveBoolean(json: JSONObject, path: String?, bool: Boolean?) {
        if (bool == null) {
            json.remove(path)
        } else {
            json.put(path, bool)
        }
    }

    /**
     * With a pending cause, the resource is closed through UiHelpers.close, and a failure there is
     * attached to cause as suppressed so the original error stays primary. Without a cause the
     * type decides: AutoCloseable is closed, an ExecutorService is shut down and awaited, a
     * TypedArray is recycled and a MediaMetadataRetriever released. Anything else throws
     * IllegalArgumentException, and errors from these calls propagate. A null resource does
     * nothing.
     */
    fun closeQuietly(resource: SQLiteStatement?, cause: Throwable?) {
        if (resource != null) {
            if (cause != null) {
                try {
                    androidx.savedstate.UiHelpers.close(resource)
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
                return
            }
            if (resource is AutoCloseable) {
                resource.close()
            } else if (resource is ExecutorService) {
                // The common pool is skipped because shutting it down has no effect.
                if (resource !== ForkJoinPool.commonPool()) {
                    var terminated = resource.isTerminated
                    if (!terminated) {
                        resource.shutdown()
                        // Waits in one-day slices until terminated. The first interrupt switches
                        // to shutdownNow and later ones are ignored; the interrupt status is
                        // restored afterwards so the caller still sees it.
                        var interrupted = false
                        while (!terminated) {
                            try {
                                terminated = resource.awaitTermination(1L, TimeUnit.DAYS)
                            } catch (unused: InterruptedException) {
                                if (!interrupted) {
                                    resource.shutdownNow()
                                    interrupted = true
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                    }
                }
            } else if (resource is TypedArray) {
                resource.recycle()
            } else {
                if (resource !is MediaMetadataRetriever) {
                    throw IllegalArgumentException()
                }
                resource.release()
            }
        }
    }

    fun checkArgument(errorMessage: String, expression: Boolean) {
        if (!expression) {
            throw FilteredIllegalArgumentException(errorMessage)
        }
    }

    fun checkTrue(expression: Boolean) {
        if (!expression) {
            throw FilteredIllegalArgumentException("Must be true")
        }
    }

    /**
     * Returns EmptyCoroutineContext when the element's key equals key, otherwise the element
     * unchanged.
     */
    fun withoutKey(context: CoroutineContext.Element, key: CoroutineContext.Key<*>) =
        if (context.key == key) {
            EmptyCoroutineContext
        } else {
            context
        }

    /**
     * Empty means null or zero length; a string of spaces passes.
     */
    fun checkNotEmpty(obj: String?) {
        if (obj == null || obj.length == 0) {
            throw FilteredIllegalArgumentException("String must not be empty")
        }
    }

    fun checkNotEmptyMessage(obj: String?, message: String?) {
        if (obj == null || obj.length == 0) {
            throw FilteredIllegalArgumentException(message)
        }
    }

    fun checkNotEmptyNamed(obj: String?, name: String) {
        if (obj == null || obj.length == 0) {
            throw FilteredIllegalArgumentException("The '$name' parameter must not be empty.")
        }
    }

    fun checkNotNull(obj: Any?) {
        if (obj == null) {
            throw FilteredIllegalArgumentException("Object must not be null")
        }
    }

    fun checkNotNullNamed(obj: Any?, name: String) {
        if (obj == null) {
            throw FilteredIllegalArgumentException("The parameter '$name' must not be null.")
        }
    }
    /**
     * Picks a built-in serializer by class, taking type-argument serializers from value by
     * position. Lists and sets use index 0; maps, map entries and pairs use 0 and 1; triples use 0
     * to 2. value needs that many entries or indexing throws. HashSet and HashMap go through the
     * library's serializer(KClass, args, false) instead. Map::class with [String, Int] serializers
     * gives a MapSerializer of those two.
     */
    fun createSerializer(cls: KClass<*>, value: java.util.ArrayList<KSerializer<*>>, elementClassProvider: () -> Any?):
            KSerializer<*>? {
        val serializer: KSerializer<*>?
       if (cls == Collection::class || cls == List::class || cls == MutableList::class
            || cls == ArrayList::class
        ) {
            serializer = ListSerializer(value[0] as KSerializer<Any?>)
        } else if (cls == HashSet::class) {
            serializer = serializer(HashSet::class, listOf(value[0]), false)
        } else if (cls == Set::class || cls == MutableSet::class
            || cls == LinkedHashSet::class
        ) {
            serializer = SetSerializer(value[0] as KSerializer<Any?>)
        } else if (cls == HashMap::class) {
            serializer = serializer(HashMap::class, listOf(value[0], value[1]), false)
        } else if (cls == Map::class || cls == MutableMap::class
            || cls == LinkedHashMap::class
        ) {
            serializer = MapSerializer(value[0] as KSerializer<Any?>, value[1] as KSerializer<Any?>)
        } else if (cls == Map.Entry::class) {
            serializer = MapEntrySerializer(value[0] as KSerializer<Any?>, value[1] as KSerializer<Any?>)
        } else if (cls == Pair::class) {
            serializer = PairSerializer(value[0] as KSerializer<Any?>, value[1] as KSerializer<Any?>)
        } else if (cls == Triple::class) {
            serializer = TripleSerializer(
                value[0] as KSerializer<Any?>,
                value[1] as KSerializer<Any?>,
                value[2] as KSerializer<Any?>
            )
        } else if (cls.java.isArray) {
            // elementClassProvider must return the element KClass, which ArraySerializer needs to
            // build arrays of the right type.
            val elementClass = elementClassProvider.invoke()
            serializer = ArraySerializer(elementClass as KClass<Any>, value[0] as KSerializer<Any>)
        } else {
            serializer = null
        }
        // Fall back to a serializer built from the class itself with the given type arguments;
        // null when the class has none.
        return serializer
            ?: try {
                serializer(cls, value, false)
            } catch (notFound: SerializationException) {
                null
            }
    }
    fun serializerOrThrow(cls: KClass<*>): KSerializer<*> {

        // Used only when serializerOrNull finds nothing; the library's lookup then throws its
        // not-found error.
        return serializerOrNull(cls) ?: (cls as KClass<Any>).serializer()
    }
    /**
     * The class's own serializer is tried first; the built-in serializers (primitives, String and
     * the like) are consulted only when that returns null.
     */
    fun serializerOrNull(cls: KClass<*>): KSerializer<*>? {
        return (cls as KClass<Any>).serializerOrNull()
    }
    /**
     * Output order matches typeArgs, and an empty typeArgs gives an empty list. With required, the
     * result is never null and a missing entry throws the library's not-found error.
     */
    fun createTypeArgSerializers(
        serializers: SerializersModule,
        typeArgs: List<KType>,
        required: Boolean
    ): java.util.ArrayList<KSerializer<*>>? {

        if (required) {
            val arrayList = java.util.ArrayList<KSerializer<*>>(typeArgs.size)
            for (type: KType in typeArgs) {
                val serializer =
                    serializers.serializer(type)
                arrayList.add(serializer)
            }
            return arrayList
        }
        // Without required, the first type lacking a serializer makes the whole call return null
        // instead of a partial list: [String, an unregistered class] gives null.
        val arrayList2 = java.util.ArrayList<KSerializer<*>>(typeArgs.size)
        for (type2 in typeArgs) {
            val serializer2: KSerializer<*>? = serializers.serializerOrNull(
                type2
            )
            if (serializer2 == null) {
                return null
            }
            arrayList2.add(serializer2)
        }
        return arrayList2
    }
}
