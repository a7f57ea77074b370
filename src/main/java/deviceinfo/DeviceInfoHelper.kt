/*
 * Device-related helpers share one singleton. getDeviceInfo lazily creates the shared
 * DeviceInfoCache and reads its value. A non-blank value is wrapped in a new DeviceInfoModel with
 * a generated id, the current time and a checksum pass, all under LOCK. getBrandHandler maps
 * Build.BRAND to a brand-specific handler, falling back on system properties read through
 * getSystemProperty. The rest are independent utilities: polymorphic serializer lookup, result
 * formatting, an external-storage check and recursive directory deletion.
 */
package deviceinfo

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils

import app.identity.IdentityProvider
import app.sync.DisplayUtils

import handlers.BoolRef
import handlers.DualFlagHandler

import brand.BrandHandler

import strings.StringUtils

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.findPolymorphicSerializer
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import kotlin.reflect.KClass

import java.io.File
import java.util.zip.Adler32

object DeviceInfoHelper {
    @JvmField
    @Volatile
    var initialized: Boolean = false
    @JvmField
    var deviceInfo: DeviceInfoModel? = null
    @JvmField
    @Volatile
    var cachedUtdid: String? = null
    @JvmField
    @Volatile
    var cachedImei: String? = null
    @JvmField
    @Volatile
    var cachedImsi: String? = null
    /**
     * Held for the whole of getDeviceInfo, so only one thread at a time builds a model or reads
     * the cache through that method.
     */
    @JvmField
    val LOCK = Any()

    @JvmStatic
    fun getDeviceInfo(context: Context?): DeviceInfoModel? {
        // A null context returns null before any lock is taken, and the cache is not created.
        if (context == null) return null
        var deviceInfoCache: String? = null
        synchronized(LOCK) {
            var deviceInfoModel: DeviceInfoModel? = null
            // Double-checked creation: the outer test skips instanceLock once the cache exists,
            // and the inner test stops two threads from both creating one; initialize() is called
            // only by the thread that created the cache.
            if (DeviceInfoCache.instance == null) synchronized(DeviceInfoCache.instanceLock) {
                if (DeviceInfoCache.instance == null) {
                    val newCache = DeviceInfoCache(context)
                    DeviceInfoCache.instance = newCache
                    newCache.initialize()
                }
            }
            val cache: DeviceInfoCache = DeviceInfoCache.instance!!
            // Reads under the cache's own monitor, preferring cachedValue and calling loadValue()
            // only when it is null.
            val returnDeviceInfoCache: String? = synchronized(cache) {
                var value: String? = cache.cachedValue
                if (value == null) {
                    value = cache.loadValue()
                }
                value
            }
            // A blank value yields a null result rather than a model with empty content.
            if (!StringUtils.isBlank(returnDeviceInfoCache)) {
                deviceInfoCache = returnDeviceInfoCache!!
                // Only one trailing newline is dropped, so a value ending in two newlines keeps
                // one.
                if (returnDeviceInfoCache!!.endsWith("\n")) {
                    deviceInfoCache = returnDeviceInfoCache.substring(0, returnDeviceInfoCache.length - 1)
                }
                deviceInfoModel = DeviceInfoModel().apply {
                    // Fields are first reset to empty values and then overwritten below; token
                    // always equals the generated utdid and imei stays empty.
                    this.utdid = ""
                    this.imei = ""
                    this.token = ""
                    this.content = ""
                    this.timestamp = 0L

                    val timeStamp: Long = System.currentTimeMillis()
                    this.utdid = DisplayUtils.generateId()
                    this.token = this.utdid
                    this.timestamp = timeStamp
                    this.imei = ""
                    this.content = deviceInfoCache
                    updateChecksum(this)
                }
            }
            return deviceInfoModel
        }
    }

    @JvmStatic
    fun getBrandHandler(): BrandHandler? {
        // Matching is case-insensitive and runs in order; a null or empty brand returns null
        // without reading any system property.
        val strBrand: String? = Build.BRAND

        if (!TextUtils.isEmpty(strBrand)) {
            if (strBrand.equals("huawei", ignoreCase = true)) {
                return IdentityProvider(1)
            }
            if (strBrand.equals("honor", ignoreCase = true)) {
                return IdentityProvider(1)
            }
            if (strBrand.equals("华为", ignoreCase = true)) {
                return IdentityProvider(1)
            }
            if (strBrand.equals("xiaomi", ignoreCase = true)) {
                return IdentityProvider(6)
            }
            if (strBrand.equals("redmi", ignoreCase = true)) {
                return IdentityProvider(6)
            }
            if (strBrand.equals("meitu", ignoreCase = true)) {
                return IdentityProvider(6)
            }
            if (strBrand.equals("小米", ignoreCase = true)) {
                return IdentityProvider(6)
            }
            if (strBrand.equals("blackshark", ignoreCase = true)) {
                return IdentityProvider(6)
            }
            if (strBrand.equals("vivo", ignoreCase = true)) {
                return IdentityProvider(5)
            }
            // oppo, oneplus and realme get a BoolRef(0, 0) with enabled set to false rather than
            // an IdentityProvider.
            if (strBrand.equals("oppo", ignoreCase = true)) {
                val handler = BoolRef(0, 0)
                handler.enabled = false
                return handler
            }
            if (strBrand.equals("oneplus", ignoreCase = true)) {
                val handler = BoolRef(0, 0)
                handler.enabled = false
                return handler
            }
            if (strBrand.equals("realme", ignoreCase = true)) {
                val handler = BoolRef(0, 0)
                handler.enabled = false
                return handler
            }
            // lenovo and zuk get a DualFlagHandler with both flags switched off.
            if (strBrand.equals("lenovo", ignoreCase = true)) {
                val handler = DualFlagHandler()
                handler.primaryEnabled = false
                handler.secondaryEnabled = false
                return handler
            }
            if (strBrand.equals("zuk", ignoreCase = true)) {
                val handler = DualFlagHandler()
                handler.primaryEnabled = false
                handler.secondaryEnabled = false
                return handler
            }
            if (strBrand.equals("nubia", ignoreCase = true)) {
                return IdentityProvider(3)
            }
            if (strBrand.equals("samsung", ignoreCase = true)) {
                return IdentityProvider(4)
            }
            // Reached only for brands not matched above. Either property being non-empty selects
            // IdentityProvider(1) before meizu and mblu are tried, so a meizu device reporting one
            // of them gets 1, not 2. A failed read returns an empty string and counts as absent.
            val strEmui: String? = getSystemProperty("ro.build.version.emui")
            val strEmui2: String? = getSystemProperty("hw_sc.build.platform.version")

            return if (!TextUtils.isEmpty(strEmui) || !TextUtils.isEmpty(strEmui2)) {
                IdentityProvider(1)
            } else {
                if (strBrand.equals("meizu", ignoreCase = true)) {
                    return IdentityProvider(2)
                }
                if (strBrand.equals("mblu", ignoreCase = true)) {
                    return IdentityProvider(2)
                }
                null
            }
        }
        return null
    }

    /**
     * Looks up the serializer registered for [className] under the base class of [serializer],
     * falling back to the module's default provider for that base class.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    fun findPolymorphicSerializer(
        serializer: AbstractPolymorphicSerializer<*>,
        decoder: CompositeDecoder,
        className: String
    ): DeserializationStrategy<*> {
        val serializersModule = decoder.serializersModule
        // The unchecked cast lets getPolymorphic take the base class as KClass<Any>.
        val baseClass: KClass<Any> = serializer.baseClass as KClass<Any>
        // Serializers registered by name are tried before the default provider; a provider result
        // that is not a DeserializationStrategy fails with ClassCastException.
        val strategy: DeserializationStrategy<*>? = serializersModule.getPolymorphic(baseClass, serializedClassName = className)

        if (strategy != null)
            return strategy

        // Nothing is registered under that name, so the library's lookup throws its
        // not-registered SerializationException; a null strategy is never returned.
        return (serializer as AbstractPolymorphicSerializer<Any>).findPolymorphicSerializer(decoder, className)
    }

    @JvmStatic
    fun getSystemProperty(key: String): String? {
        // Calls android.os.SystemProperties.get(key) by reflection, invoking the static method
        // with a null receiver; any Throwable, including a missing class or method, returns an
        // empty string, so callers cannot tell a failed read from an unset property.
        return try {
            val classSystemProperties = Class.forName("android.os.SystemProperties")
            val method = classSystemProperties.getDeclaredMethod("get", String::class.java)
            method.invoke(null,key) as String?
        } catch (ignored: Throwable) {
            ""
        }
    }

    @JvmStatic
    fun formatResult(resultStatus: Int, memo: String, result: String): String {
        // Each part is wrapped in braces as-is, with no escaping: formatResult(9000, "ok", "")
        // gives resultStatus={9000};memo={ok};result={}.
        val sb = StringBuilder()
        sb.append("resultStatus={").append(resultStatus).append("};memo={").append(memo)
            .append("};result={")
        sb.append(result)
        sb.append("}")
        return sb.toString()
    }

    @JvmStatic
    fun getResultString(): String {
        // A code is derived from 6001 with a; c and e of that code are passed as status and memo,
        // with an empty result.
        val resultCode: Int = androidx.savedstate.UiHelpers.a(6001)
        return formatResult(androidx.savedstate.UiHelpers.c(resultCode), androidx.savedstate.UiHelpers.e(resultCode), "")
    }

    // Computes an Adler-32 checksum over the model's fields; the value is not used.
    @JvmStatic
    fun updateChecksum(model: DeviceInfoModel) {
        // The timestamp is appended in decimal: with content "c", token and utdid "u", timestamp 5
        // and an empty imei, the input is "cu5u".
        var input = model.content + model.token + model.timestamp + model.imei + model.utdid
        if (!StringUtils.isBlank(input)) {
            val adler = Adler32()
            adler.reset()
            adler.update(input.toByteArray())
            adler.value
        }
    }

    @JvmStatic
    fun isExternalStorageMounted(): Boolean {
        val state = Environment.getExternalStorageState()
        // True for both the read-write "mounted" and the read-only "mounted_ro" states, and only
        // when the storage directory is non-null; a null or empty state returns false.
        return !(state == null || state.length <= 0) && (state == "mounted" || state == "mounted_ro") && Environment.getExternalStorageDirectory() != null
    }

    @JvmStatic
    fun deleteRecursively(path: String) {
        val dir = File(path)
        // A missing path or a plain file is left untouched; only directories are deleted.
        if (!dir.exists() || !dir.isDirectory) {
            return
        }
        // listFiles returns null on an I/O error; the children are then skipped, but deleting the
        // directory itself is still attempted.
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isDirectory) {
                    // Subdirectories are emptied by recursion before their own delete, since
                    // File.delete fails on a non-empty directory; the Boolean results of delete
                    // are ignored.
                    DeviceInfoHelper.deleteRecursively(file.absolutePath)
                } else {
                    file.delete()
                }
            }
        }
        dir.delete()
    }
}
