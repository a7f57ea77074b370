/*
 * Wraps one untyped value and implements several unrelated interfaces over it, with each member
 * casting value to the one type it needs. authenticate needs an AuthTask, the jsoup NodeVisitor
 * callbacks a StringBuilder, collect a Flow and the collector methods a SerializersModuleBuilder.
 * setChecked needs a SettingsAdapter2, toJsonString a LinkedHashMap, deleteFile a File directory,
 * and fillModels and getModel an ArrayList. So the constructor argument decides which members
 * work; the others throw ClassCastException, except toJsonString, which catches it. The companion
 * adds file helpers and two lazily created shared holders.
 */
package app.sync

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import app.auth.Authenticator
import app.encoding.EncodedText
import app.io.FileCopier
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.modules.SerializersModuleCollector
import org.json.JSONArray
import org.jsoup.internal.StringUtil
import org.jsoup.nodes.CDataNode
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeVisitor
import pro.renbevio.android.R

@OptIn(ExperimentalSerializationApi::class)
class FileHolder(value:Any?) :
    SerializersModuleCollector, Toggle, Authenticator, Flow<Any?>, NodeVisitor {
    @JvmField
    var value:Any?
    init {
        this.value=value
    }
    // Set by IdentityProvider on the holder it keeps as its store.
    @JvmField
    var context: Context? = null
    constructor():this(null)
    /**
     * Chooses the wrapped value by code: 5 gives an empty ArrayList sized for six (the list
     * fillModels fills), 9 an empty LinkedHashMap (what toJsonString reads), and any other number,
     * 0 included, the application's files directory (what deleteFile uses).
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

    companion object {
        /**
         * Concatenates the fields in this order: a version byte 1, the low byte of each of the
         * first two characters of productName, number as 8 bytes little-endian (258 gives 02 01
         * then six zeros), 2 bytes filled by RandomSource.current(), the nonce's kind and length
         * bytes, its bytes, flags as 2 bytes little-endian, 2 more filled bytes, a zero byte and 4
         * final filled bytes. productName needs at least two characters or indexing throws. The
         * length is 24 plus the nonce's byte count, so a 16-byte nonce gives 40 bytes.
         */
        fun createNonce(
            productName: String,  number: Long,
            nonce: EncodedText,
            flags: Short,  identity: IdentityProvider
        ):FileHolder{

            val secureRandom= RandomSource.secureRandom
            val versionBytes=byteArrayOf(1)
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

            nonce.encode()
            val kindBytes=byteArrayOf(nonce.kind)
            val lengthBytes=byteArrayOf(nonce.length)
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
                    // The first part seeds the buffer: copyOf(totalLength) copies its bytes and
                    // zero-pads to full length, and each later part overwrites the padding at
                    // offset; parts is never empty, so the result is non-null.
                    listOfBytes = part.copyOf(totalLength)
                    offset = part.size
                } else {
                    System.arraycopy(part, 0, listOfBytes, offset, part.size)
                    offset += part.size
                }
            }

            return FileHolder(listOfBytes)
        }
        @JvmStatic
        fun createTempFile(): File?{
            var file:File ?=null;
          try {

              file=   File.createTempFile(DisplayUtils.generateId(), null,
                  cacheDirectory
              )
              if(file.exists()){
                  file.delete()
              }
          }catch (throwable: java.io.IOException){
          }
            return file;
        }
        @JvmStatic
        val cacheDirectory: File?
            get() = if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && Environment.isExternalStorageRemovable()) {
                wm_Application.instance.cacheDir
            } else wm_Application.instance.externalCacheDir


        @JvmStatic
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

@JvmStatic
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

    return if (TextUtils.isEmpty(name2)) wm_Application.getResourceString(
        R.string.no_title
    ) else name2
}

        @JvmStatic
        fun readBytes(file: File): ByteArray? {
            var bytes: ByteArray? = null
            try {
                val fileInputStream = FileInputStream(file)
                try {
                    bytes = ByteArray(file.length().toInt())
                    fileInputStream.read(bytes)
                } finally {
                    fileInputStream.close()
                }
            } catch (unused: IOException) {
            }

            return bytes
        }


        @JvmStatic
        fun readText(file: File?): String? {
            val readFile = readBytes(file!!)
            return if (readFile != null) String(readFile, StandardCharsets.UTF_8) else null
        }

        @JvmStatic
        fun writeText(file: File,string: String) {

            writeBytes(file, string.toByteArray(StandardCharsets.UTF_8))
        }

@JvmStatic
fun writeBytes(file: File,bytes: ByteArray): Boolean {
    return try {
        val fileOutputStream = FileOutputStream(file)
        try {
            fileOutputStream.write(bytes)
            fileOutputStream.flush()
            fileOutputStream.getFD().sync()
        } finally {
            fileOutputStream.close()
        }
        true
    } catch (e: java.lang.Exception) {
        false
    }
}



    @JvmField
    var  filesInstance:FileHolder?=null
    @JvmStatic
    @Synchronized
    fun getFilesInstance():FileHolder{
        if (filesInstance == null) {
            filesInstance = FileHolder(0)
        }
        return filesInstance!!
    }
    @JvmField
    var  listInstance:FileHolder?=null

    @JvmStatic
    fun getListInstance():FileHolder{
        if (listInstance == null) {
            listInstance = FileHolder(5)
        }
        return listInstance!!
    }
    }

    /**
     * value must be a StringBuilder. At most one space is appended, and only after a block element
     * whose next sibling is text or an element that is not a block.
     */
    override fun tail(node: Node, depth: Int) {
        val accum = value as StringBuilder
        if (node is Element) {
            // For "<p>a</p>b": nothing goes before p since accum is empty, "a" is appended, and
            // here p is a block followed by text, giving "a b". A last child has a null next
            // sibling and gets no space.
            val next = node.nextSibling()
            if (!node.isBlock) return
            if (!(next is TextNode || next is Element && !next.isBlock)) return
            if (!lastCharIsWhitespace(accum)) accum.append(' ')
        }
    }

    /**
     * Text nodes are appended with their whitespace normalised. A space is added only to a
     * non-empty accum, and only before a block element or a "br".
     */
    override fun head(node: Node, depth: Int) {
        val accum = this.value as StringBuilder
        if (node is TextNode) appendNormalisedText(accum, node)
        else if (node is Element) {
            val el = node
            // For "a<br>b": the br adds a space after "a", then "b" follows, giving "a b".
            if (accum.isNotEmpty() && (el.isBlock || el.normalName() == "br") &&
                !lastCharIsWhitespace(accum)
            ) accum.append(' ')
        }
    }

    // Whitespace is kept as is inside a CDATA node or under an element that preserves it (such as
    // pre), looking up to six levels; elsewhere runs of whitespace become one space.
    private fun appendNormalisedText(accum: StringBuilder, textNode: TextNode) {
        val text = textNode.wholeText
        // lastCharIsWhitespace is passed as stripLeading, so text that starts with whitespace
        // right after a trailing space adds no second space.
        if (preservesWhitespace(textNode.parentNode()) || textNode is CDataNode) accum.append(text)
        else StringUtil.appendNormalisedWhitespace(accum, text, lastCharIsWhitespace(accum))
    }

    private fun preservesWhitespace(node: Node?): Boolean {
        // A parent that is null or not an Element gives false at once; the starting element and at
        // most five of its ancestors are checked.
        var el = node as? Element
        var i = 0
        while (el != null && i < 6) {
            if (el.tag().preserveWhitespace()) return true
            el = el.parent()
            i++
        }
        return false
    }

    private fun lastCharIsWhitespace(sb: StringBuilder): Boolean =
        sb.isNotEmpty() && sb[sb.length - 1] == ' '

    override suspend fun collect(collector: FlowCollector<Any?>) {
        (this.value as Flow<Any?>).collect(collector)
    }



    /**
     * The registration methods below cast value to a SerializersModuleBuilder and register through
     * its public methods.
     */
    override fun <T : Any> contextual(kClass: KClass<T>, serializer: KSerializer<T>) {
        val b = (this.value as SerializersModuleBuilder)
        b.contextual(
            kClass,
            serializer
        )

    }

    override fun <Base : Any> polymorphicDefaultSerializer(
        baseClass: KClass<Base>,
        defaultSerializerProvider: (value: Base) -> SerializationStrategy<Base>?
    ) {
        (this.value as SerializersModuleBuilder).polymorphicDefaultSerializer(
            baseClass,
            defaultSerializerProvider
        )
    }

    override fun <Base : Any, Sub : Base> polymorphic(
        baseClass: KClass<Base>,
        actualClass: KClass<Sub>,
        actualSerializer: KSerializer<Sub>
    ) {
        (this.value as SerializersModuleBuilder).polymorphic(
            baseClass,
            actualClass,
            actualSerializer
        )
    }

    /**
     * Checked means avatarWhenExport is anything but 2; setChecked writes only 0 or 2, so a stored
     * 1 reads as checked and becomes 0 if set to true.
     */
    override fun isChecked(): Boolean {
        return ReadingSettings.getInstance().avatarWhenExport != 2
    }


    override fun <T : Any> contextual(
        kClass: KClass<T>,
        provider: (typeArgumentsSerializers: List<KSerializer<*>>) -> KSerializer<*>
    ) {
        val b = (this.value as SerializersModuleBuilder)
        b.contextual(
            kClass,
            provider
        )
    }

    override fun <Base : Any> polymorphicDefaultDeserializer(
        baseClass: KClass<Base>,
        defaultDeserializerProvider: (className: String?) -> DeserializationStrategy<Base>?
    ){
        (this.value as SerializersModuleBuilder).polymorphicDefaultDeserializer(
            baseClass,
            defaultDeserializerProvider
        )

    }

    /**
     * Writes the map as [key, value] pairs in insertion order: {"a"→1, "b"→true} gives
     * [["a",1],["b",true]]. Any failure, such as value not being a map, is logged and "[]" is
     * returned.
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
     * A null or empty path does nothing. Otherwise the path is joined under the wrapped directory,
     * an absolute one included, and the Boolean from delete() is dropped, so a missing file passes
     * silently.
     */
    fun deleteFile(avatarSourcePath: String?) {
        if (TextUtils.isEmpty(avatarSourcePath)) {
            return
        }
        File(value as File, avatarSourcePath!!)
            .delete()
    }
    /**
     * The setting is written before the cast, so it changes even if value is not a
     * SettingsAdapter2; the adapter is then told to redraw.
     */
    override fun setChecked(newIsChecked: Boolean) {
        ReadingSettings.getInstance()
            .setAvatarWhenExport(if (newIsChecked) 0 else 2)
        (value as SettingsAdapter2)
            .notifyDataSetChanged()
    }

    /**
     * Clears the list first, so repeated calls keep nine entries, not eighteen. Entries are added
     * in a fixed order: position 0 is export_model_9 and position 8 is export_model_8. The third
     * argument is true only for positions 3 to 7.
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
     * Positions outside 0 to size−1, negatives included, give null instead of throwing; after
     * fillModels, getModel(9) is null.
     */
    fun getModel(position: Int): PageInfo? {
        return if (position < (value as ArrayList<PageInfo>).size && position >= 0) (value as ArrayList<PageInfo>)[position] else null
    }
}
