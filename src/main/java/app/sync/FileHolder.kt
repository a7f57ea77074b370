package app.sync

import android.os.Environment
import android.text.TextUtils
import app.auth.Authenticator
import app.encoding.EncodedText
import app.helper.FileCopier
import app.identity.IdentityProvider
import app.nonce.RandomSource
import app.settings.SettingsAdapter2
import app.settings.Toggle
import co.renbevio.android.wm_Application
import com.alipay.sdk.app.AuthTask
import export.PageInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import org.json.JSONArray
import pro.renbevio.android.R

/**
 * One wrapper whose value type depends on use. Each method casts value to the type it needs, so
 * calling a method meant for another construction throws ClassCastException.
 */
class FileHolder(value:Any?) :
    f3.g_2, Toggle, Authenticator, u2.l_2, u2.f, v2.h_2, o1.e {
    var value:Any?
    init {
        this.value=value
    }
    constructor():this(null)
    /**
     * 5 gives an ArrayList with initial capacity 6 and 9 a LinkedHashMap. Every other number wraps
     * the app files directory.
     */
    constructor(num:Int):this(
        when (num) {
            5-> ArrayList<Any>(6)
            9 -> LinkedHashMap<Any, Any>()
            else ->wm_Application.instance.filesDir
        }
    )
    override fun authenticate(){
        AuthTask.a((value as AuthTask))
    }

    override fun b(
        context: CoroutineContext,
        option: t2.a_2
    ): u2.f =
        u2.p_2.f(this,context,option)


    companion object {
        // Layout: 1 + 2 + 8 + 2 + 1 + 1 + n + 2 + 2 + 1 + 0 + 4 bytes, where n is the nonce
        // length. For example, a 16-byte nonce gives 40 bytes.
        fun createNonce(
            productName: String,  number: Long,
            nonce: EncodedText,
            flags: Short,  identity: IdentityProvider
        ):FileHolder{

            val secureRandom= RandomSource.secureRandom
            val versionBytes=byteArrayOf(1)
            // productName needs at least two characters. Only the low 8 bits of each are kept, so
            // 'ā' (0x101) becomes 0x01.
            val nameBytes=byteArrayOf(
                (productName[0].code and 0xff).toByte(),
                (productName[1].code and 0xff).toByte()
            )
            // Little Endian: LSB first
            val numberBytes=byteArrayOf(
                number.toByte(), (number shr 8).toByte(), (number shr 16).toByte(), (number shr 24).toByte(),
                (number shr 32).toByte(), (number shr 40).toByte(), (number shr 48).toByte(), (number shr 56).toByte()
            )

            val secureRandomBytes2=ByteArray(2)
            RandomSource.current().nextBytes(secureRandomBytes2)

            // encode() runs before kind, length and bytes are read below.
            nonce.encode()
            val kindBytes=byteArrayOf(nonce.kind)
            val lengthBytes=byteArrayOf(nonce.length)
            // Copied so later changes to nonce.bytes do not alter the result.
            val nonceBytes=nonce.bytes.copyOf()
            var flagShortByteArray=byteArrayOf(flags.toByte(), (flags.toInt() shr 8).toByte())  // Little Endian: LSB first
            val decodingData = ByteArray(2)
            RandomSource.current().nextBytes(decodingData)

            val emptyBytes = byteArrayOf()
            val zeroByte = byteArrayOf(0)
            val emptyBytesCopy = emptyBytes.copyOf()
            val tailRandomBytes = ByteArray(4)
            RandomSource.current().nextBytes(tailRandomBytes)

            val parts = arrayOf(versionBytes, nameBytes, numberBytes, secureRandomBytes2, kindBytes, lengthBytes,
                nonceBytes, flagShortByteArray, decodingData, zeroByte, emptyBytesCopy, tailRandomBytes)
            var totalLength = 0
            for (part in parts) {
                totalLength += part.size
            }
            var listOfBytes: ByteArray? = null
            var offset = 0
            for (part in parts) {
                if (listOfBytes == null) {
                    // The first part is copied into an array already sized to the total. Later
                    // parts overwrite its zero tail at the running offset.
                    listOfBytes = part.copyOf(totalLength)
                    offset = part.size
                } else {
                    System.arraycopy(part, 0, listOfBytes, offset, part.size)
                    offset += part.size
                }
            }

            return FileHolder(listOfBytes)
        }
        // The file is created and then deleted, so only an unused path is returned. Returns null
        // on IOException. If cacheDirectory is null, java.io.File falls back to the default temp
        // directory.
        fun createTempFile(): File?{
            var file:File ?=null;
          try {

              file=   File.createTempFile(NameGenerator.wordCharacters(), null,
                  cacheDirectory
              )
              if(file.exists()){
                  file.delete()
              }
          }catch (throwable: java.io.IOException){
          }
            return file;
        }
        // The internal cache is used only when external storage is unmounted and removable.
        // Otherwise externalCacheDir is returned, which may be null.
        val cacheDirectory: File?
            get() = if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && Environment.isExternalStorageRemovable()) {
                wm_Application.instance.cacheDir
            } else wm_Application.instance.externalCacheDir


        // An existing file is returned unchanged. Otherwise an index is inserted before the
        // extension; for example, "a.txt" with "(" and ")" gives "a(1).txt", then "a(2).txt".
        fun uniqueFile(file: File,beforeIndex:String?,afterIndex:String?): File {
            val ext = FileCopier.getExtension(file.absolutePath)
            var base = file.absolutePath
            if (!TextUtils.isEmpty(ext)) {
                base = base.substring(0, base.length - ext.length - 1)
            }


            var file2 = file
            var i = 0
            while (file2.exists()) {
                i++
                file2 = File(
                    base + beforeIndex + (i) + afterIndex +
                            (if (TextUtils.isEmpty(ext)) "" else ".$ext")
                )
            }
            return file2
        }

// For example, "a/b:c?" becomes "abc". The result is cut to 80 characters, and an empty result
// becomes the no_title string.
fun sanitizeFileName(name: String): String {
    var name2=name

    name2 = name2.replace(":", "")
    name2 = name2.replace("*", "")
    name2 = name2.replace("?", "")
    name2 = name2.replace("\"", "")
    name2 = name2.replace("<", "")
    name2 = name2.replace(">", "")
    name2 = name2.replace("|", "")
    name2 = name2.replace("\\", "")
    name2 = name2.replace("/", "")
    if (name2.length > 80) {
        name2 = name2.substring(0, 80)
    }

    return if (TextUtils.isEmpty(name2)) wm_Application.stringOf(
        R.string.no_title
    ) else name2
}

        // The buffer is sized from file.length(). Returns null when the file cannot be opened or
        // read.
        fun readBytes(file: File): ByteArray? {
            var bytes: ByteArray? = null
            try {
                val fileInputStream = FileInputStream(file)
                bytes = ByteArray(file.length().toInt())
                fileInputStream.read(bytes)
                fileInputStream.close()
            } catch (unused: IOException) {
            }

            return bytes
        }


        // file must not be null. The bytes are decoded as UTF-8.
        fun readText(file: File?): String? {
            val readFile = readBytes(file!!)
            return if (readFile != null) String(readFile, StandardCharsets.UTF_8) else null
        }

        fun writeText(file: File,string: String) {

            writeBytes(file, string.toByteArray(StandardCharsets.UTF_8))
        }

// sync() forces the data to storage before true is returned. Any exception yields false.
fun writeBytes(file: File,bytes: ByteArray): Boolean {
    return try {
        val fileOutputStream = FileOutputStream(file)
        fileOutputStream.write(bytes)
        fileOutputStream.flush()
        fileOutputStream.getFD().sync()
        fileOutputStream.close()
        true
    } catch (e: java.lang.Exception) {
        false
    }
}



    @JvmField
    var  filesInstance:FileHolder?=null
    // Synchronized so concurrent first calls create a single instance wrapping the files
    // directory.
    @Synchronized
    fun getFilesInstance():FileHolder{
        if (filesInstance == null) {
            filesInstance = FileHolder(0)
        }
        return filesInstance!!
    }
    @JvmField
    var  listInstance:FileHolder?=null

    // Lazily wraps a list created with number 5.
    fun getListInstance():FileHolder{
        if (listInstance == null) {
            listInstance = FileHolder(5)
        }
        return listInstance!!
    }
    }

    /**
     * value must be a StringBuilder. At most one space is appended, and only for k4.l_2 nodes
     * whose node.d.d has bit 4 set and whose parent passes the check below.
     */
    override fun c(node: k4.q_2, depth: Int)
    {
        val accum = value as StringBuilder
        if (node is k4.l_2) {
            val parent = node.z()
            if ((node.d.d and 4) == 0) return
            if (!(parent is k4.x_2 || parent is k4.l_2 && (parent.d.d and 4) == 0)) return
            if (!k4.x_2.T(accum)) accum.append(' ')
        }
    }

    /**
     * A space is added only to a non-empty accum, and only when bit 4 is set or the element
     * matches "br".
     */
    override fun j(node: k4.q_2, depth: Int) {
        val accum = this.value as StringBuilder
        if (node is k4.x_2) k4.l_2.S(accum,
            node
        ) else if (node is k4.l_2) {
            val el = node
            if (accum.isNotEmpty() && ((el.d.d and 4) != 0 || el.w(
                    "br"
                )) && !k4.x_2.T(
                    accum
                )
            ) accum.append(' ')
        }
    }

    override suspend fun collect(collector: u2.g_2) {
        (this.value as u2.l_2).collect(collector)
    }



    /**
     * The registration methods below cast value to f3.f and always pass true as the last argument.
     */
    override fun <T> d(kClass: KClass<T & Any>, serializer: a3.b_2<T>) {
        val strategy = f3.a_2(serializer)
        val b: f3.f = (this.value as f3.f)
        b.j(
            kClass,
            strategy,
            true
        )

    }

    override fun <T> f(
        kClass: KClass<T & Any>,
        callback: Function1<*, *>
    ) {
        (this.value as f3.f).e(
            kClass,
            callback,
            true
        )
    }

    override fun <T : Any, S : Any> g(
        kClass: KClass<T>,
        kClass2: KClass<S>,
        serializer: a3.b_2<S>
    ) {
        (this.value as f3.f).h(
            kClass,
            kClass2,
            serializer,
            true
        )
    }

    /**
     * Any stored value other than 2 reads as checked. setChecked writes only 0 or 2.
     */
    override fun isChecked(): Boolean {
        return ReadingSettings.getInstance().avatarWhenExport != 2
    }


    override fun <T> i(kClass: KClass<T & Any>, provider: androidx.navigation.internal.f) {
        val strategy = f3.b_2(provider)
        val b: f3.f = (this.value as f3.f)
        b.j(
            kClass,
            strategy,
            true
        )
    }

    override fun <T> k(
        kClass: KClass<T & Any>,
        callback: Function1<*, *>
    ){
        (this.value as f3.f).c(
            kClass,
            callback,
            true
        )

    }

    /**
     * Each entry becomes a two-element array in insertion order; for example, {"a"=1} gives
     * [["a",1]]. Any failure is logged and "[]" is returned.
     */
    fun toJsonString(): String {
        try {
            val jsonArray = JSONArray()
            for (entry in (value as LinkedHashMap<*, *> )) {
                jsonArray.put(JSONArray().put(entry.key).put(entry.value))
            }
            return jsonArray.toString()
        } catch (th: Throwable) {
           FileCopier.logError(th)
           return JSONArray().toString()
        }
    }
    /**
     * The path is resolved against the wrapped directory. A null or empty path does nothing.
     */
    fun deleteFile(avatarSourcePath: String?) {
        if (TextUtils.isEmpty(avatarSourcePath)) {
            return
        }
        File(value as File, avatarSourcePath!!)
            .delete()
    }
    /**
     * value must be a SettingsAdapter2, which is refreshed after the setting is saved.
     */
    override fun setChecked(newIsChecked: Boolean) {
        ReadingSettings.getInstance()
            .setAvatarWhenExport(if (newIsChecked) 0 else 2)
        (value as SettingsAdapter2)
            .notifyDataSetChanged()
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. The insertion order fixes the
     * positions that getModel reads.
     */
    fun fillModels() {
        (value as ArrayList<PageInfo?>).clear()
        (value as ArrayList<PageInfo?>).add(
            PageInfo(
            R.mipmap.export_model_9,
            14,
            false
        )
        )
        (value as ArrayList<PageInfo?>).add(
            PageInfo(
            R.mipmap.export_model_1,
            6,
            false
        )
        )
        (value as ArrayList<Any?>).add(
            PageInfo(
            R.mipmap.export_model_3,
            8,
            false
        )
        )
        (value as ArrayList<Any?>).add(
            PageInfo(
            R.mipmap.export_model_6,
            11,
            true
        )
        )
        (value as ArrayList<Any?>).add(
            PageInfo(
            R.mipmap.export_model_5,
            10,
            true
        )
        )
        (value as ArrayList<Any?>).add(
            PageInfo(
            R.mipmap.export_model_2,
            7,
            true
        )
        )
        (value as ArrayList<Any?>).add(
            PageInfo(
            R.mipmap.export_model_4,
            9,
            true
        )
        )
        (value as ArrayList<Any?>).add(
            PageInfo(
            R.mipmap.export_model_7,
            12,
            true
        )
        )
        (value as ArrayList<Any?>).add(
            PageInfo(
            R.mipmap.export_model_8,
            13,
            false
        )
        )
    }

    /**
     * A position outside 0 until size returns null instead of throwing.
     */
    fun getModel(position: Int): PageInfo? {
        return if (position < (value as ArrayList<PageInfo>).size && position >= 0) (value as ArrayList<PageInfo>)[position] else null
    }
}
