/*
 * Holds a mix of helpers behind one class whose int type, fixed at construction, picks how the
 * interface methods behave. For example, getOaid reads a device identifier from a different source
 * per type, isChecked and setChecked map types onto ReadingSettings flags, and log writes either
 * to Android's Log or to standard output. Most account methods check AccountManager login first:
 * when logged out they answer the callback at once with a failure value, and otherwise they send
 * an HttpRequest carrying the token and a callback that receives the reply. getInstance lazily
 * builds the shared instance and a SQL worker thread, and requestIdentifier posts to that thread's
 * handler and then waits on lock, so getInstance must run first. The remaining helpers convert
 * JSON to maps, build gzip/Base64 or password-zip payloads, and run a blocking report round-trip
 * through ReportClient.
 */
package app.identity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;
import com.google.common.util.concurrent.Monitor;

import app.settings.Toggle;
import app.ui.EventPostTask;
import app.ui.ResponseCallback;
import app.ui2.CheckableItem;
import app.sync.BooleanCallback;
import app.sync.CompletionCallback;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.FlagCallback;
import app.sync.HttpRequest;
import app.sync.ListCallback;
import app.sync.ListResultCallback;
import app.sync.MapCallback;
import app.sync.MapResponseCallback;
import app.sync.ReadingSettings;
import app.sync.ResponseDispatcher;
import app.sync.ResultCallback;
import app.sync.SheetDatabase;
import app.sync.StateListener;
import app.sync.SuccessCallback;
import app.sync.SyncCallback;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.sync.UserInfoCallback;

import binder.BinderConnection;

import net.lingala.zip4j.crypto.Decrypter;
import net.lingala.zip4j.crypto.Encrypter;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import net.lingala.zip4j.model.Zip4jConfig;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import export.OrdinalUtil;

import meizu.IdCache;
import meizu.IdResult;
import meizu.MeizuIdHelper;

import netcache.CachedCall;
import netcache.CallKey;
import netcache.CallLoader;

import brand.BrandHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import reflect.ActivityThreadHolder;

import reportapi.ReportHandler;

import app.report.ReportClient;

import model.RequestInfo;
import reportmodel.ResponseInfo;

import reporttask.DispatchTask;

import reportutil.DrmUtils;

import samsung.DeviceIdService;
import samsung.DeviceIdStub;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import tasks.TagTask;

import xiaomi.IdentifierManager;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class IdentityProvider implements BrandHandler, Toggle, Decrypter, Encrypter, ReportHandler, CheckableItem, Flow {
    /**
     * Monitor that requestIdentifier holds while posting its message and waits on for up to 2000
     * ms; wait releases it, so another thread can synchronize on it in the meantime.
     */
    public static final Object lock = new Object();
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object; it is
     * created with type 0.
     */
    public static volatile IdentityProvider instance = null;
    public static IdentityProvider sharedProvider = null;
    public static IdentityProvider mainProvider = null;
    public static IdentityProvider backupProvider = null;
    public static IdentityProvider altProvider = null;
    public static Context appContext = null;
    public static HandlerThread workThread = null;
    public static SqlWorkHandler workHandler = null;
    /**
     * Volatile, and written after workThread and workHandler, so a thread that sees it non-null
     * also sees the handler; getInstance treats it as the marker that the worker has been set up.
     */
    public static volatile FileHolder sqlStore = null;
    public static ReportClient reportClient = null;
    /**
     * Cached identifier copied from pendingId by a type-0 requestIdentifier; while it is non-null,
     * getOaid type 5 returns it without a new query.
     */
    public static String oaid = null;
    public static IdObserver oaidObserver = null;
    /**
     * Scratch slot read by requestIdentifier after its wait and always cleared for types 0, 1, 2
     * and 4 once a reply arrives in time.
     */
    public static String pendingId = null;
    /**
     * Set only by detectIdSupport, and true only when the system property reads exactly "1";
     * getOaid type 5 returns null while it is false.
     */
    public static boolean identifierSupported = false;
    /**
     * The files host: version-2 articles (data_v2/) and attachments (file/); a setting, so a run
     * can point it at another host.
     */
    public static String filesHost = "https://files.example/";
    /**
     * Selects the branch taken in isChecked, setChecked, log, logThrowable and getOaid; the getter
     * singletons use 0, 15 and 16.
     */
    public final int type;

    public IdentityProvider(int n) {
        this.type = n;
    }

    /**
     * Lazy and unsynchronized: two threads racing on the first call can each create an instance,
     * and the last write wins; getBackupProvider below behaves the same with type 16.
     */
    public static IdentityProvider getMainProvider() {
        if (mainProvider == null) {
            mainProvider = new IdentityProvider(15);
        }
        return mainProvider;
    }

    public static IdentityProvider getBackupProvider() {
        if (backupProvider == null) {
            backupProvider = new IdentityProvider(16);
        }
        return backupProvider;
    }

    /**
     * Keeps only keys whose value is a JSON array and converts each through jsonArrayToList; keys
     * with scalar or object values are dropped, so {"a":[{"x":1}],"b":2} yields just "a" mapped to
     * a one-map list.
     */
    public static HashMap parseJsonObjectMap(JSONObject jSONObject) {
        HashMap hashMap = new HashMap();
        Iterator<String> fields = jSONObject.keys();
        while (fields.hasNext()) {
            String key = fields.next();
            JSONArray optJSONArray = jSONObject.optJSONArray(key);
            if (optJSONArray != null) {
                hashMap.put(key, jsonArrayToList(optJSONArray));
            }
        }
        return hashMap;
    }

    /**
     * Wraps the text as a single AES-256 entry named "content" in an in-memory zip and returns it
     * Base64-encoded with no line breaks (flag 2 is Base64.NO_WRAP); any IOException leaves the
     * result as the empty string.
     */
    public static String encryptZip(String str) {
        // The zip password is md5(md5(userId)) followed by md5(userId), so it depends only on the
        // logged-in user id, and the same user always gets the same password.
        String password = DisplayUtils.md5(AccountManager.getInstance().userId);
        StringBuilder sb2 = new StringBuilder();
        sb2.append(DisplayUtils.md5(password));
        sb2.append(password);
        String zipPassword = sb2.toString();
        String strEncodeToString = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ZipParameters options = new ZipParameters();
            options.setEncryptFiles(true);
            options.setEncryptionMethod(EncryptionMethod.AES);
            options.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            options.setFileNameInZip("content");
            // No charset: zip4j falls back to its default for the entry name.
            ZipOutputStream accountTextSupplier = new ZipOutputStream(byteArrayOutputStream, zipPassword.toCharArray(), new Zip4jConfig(null, 4096, true), new ZipModel());
            accountTextSupplier.putNextEntry(options);
            accountTextSupplier.write(str.getBytes());
            accountTextSupplier.closeEntry();
            accountTextSupplier.flush();
            accountTextSupplier.close();
            // The bytes are read only after close, so the zip's closing records are included in
            // the encoded output.
            strEncodeToString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
            byteArrayOutputStream.close();
        } catch (IOException unused) {
        }
        return strEncodeToString;
    }

    /**
     * An empty token needs no server call and reports success at once; unlike most account calls
     * here, there is no login check, because the token to revoke is passed in.
     */
    public static void logout(String str, final BooleanCallback booleanCallback) {
        if (TextUtils.isEmpty(str)) {
            booleanCallback.onResult(true);
        } else {
            new HttpRequest("user/logout", str, null, new FlagCallback(booleanCallback)).sendDefault();
        }
    }

    /**
     * Maps java.util.logging levels onto android.util.Log priorities by the level's int value:
     * FINE (500) and CONFIG (700) become DEBUG 3, INFO (800) becomes 4, WARNING (900) becomes WARN
     * 5, SEVERE (1000) and above become ERROR 6, and anything below 500 becomes VERBOSE 2.
     */
    public static int toAndroidLogPriority(Level level) {
        int iIntValue = level.intValue();
        if (iIntValue < 800) {
            return iIntValue < 500 ? 2 : 3;
        }
        if (iIntValue < 900) {
            return 4;
        }
        return iIntValue < 1000 ? 5 : 6;
    }

    /**
     * Two independent lazy steps, each double-checked under the class lock: first the shared
     * instance, then the worker thread, handler and FileHolder. Either step also stores the
     * application context, so later static code never holds an Activity.
     */
    public static IdentityProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (IdentityProvider.class) {
                if (instance == null) {
                    appContext = context.getApplicationContext();
                    instance = new IdentityProvider(0);
                }
            }
        }
        // The worker is set up at most once, even if instance already existed; sqlStore is
        // assigned before detectIdSupport runs, so the support flag is still being computed when
        // sqlStore becomes non-null.
        if (sqlStore == null) {
            synchronized (IdentityProvider.class) {
                if (sqlStore != null) {
                    return instance;
                }
                appContext = context.getApplicationContext();
                HandlerThread handlerThread = new HandlerThread("SqlWorkThread");
                workThread = handlerThread;
                handlerThread.start();
                Looper looper = workThread.getLooper();
                workHandler = new SqlWorkHandler(looper);
                Context context2 = appContext;
                FileHolder fileHolder = new FileHolder();
                fileHolder.context = context2;
                sqlStore = fileHolder;
                detectIdSupport();
            }
        }
        return instance;
    }

    /**
     * Posts message 11 with the identifier kind (and an "appid" entry for kinds 1 and 2) to the
     * SQL worker, then blocks the caller for up to two seconds. workHandler must already exist, so
     * getInstance has to have run first.
     */
    public static void requestIdentifier(int i) {
        Object obj = lock;
        synchronized (obj) {
            Message messageObtainMessage = workHandler.obtainMessage();
            messageObtainMessage.what = 11;
            Bundle bundle = new Bundle();
            bundle.putInt("type", i);
            if (i == 1 || i == 2) {
                bundle.putString("appid", null);
            }
            messageObtainMessage.setData(bundle);
            workHandler.sendMessage(messageObtainMessage);
            // The wait is timed with uptimeMillis rather than with the wait's own outcome: a
            // return in under 2000 ms counts as a reply, and anything at or over 2000 ms is logged
            // as a timeout.
            long jUptimeMillis = SystemClock.uptimeMillis();
            try {
                // Waiting releases lock, so the worker side can take it while this thread is
                // parked.
                obj.wait(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (SystemClock.uptimeMillis() - jUptimeMillis < 2000) {
                if (i != 0) {
                    if (i != 1) {
                        if (i != 2) {
                            if (i == 4) {
                                pendingId = null;
                            }
                        } else if (pendingId != null) {
                            pendingId = null;
                        } else {
                            Log.e("VMS_IDLG_SDK_Client", "get aaid failed");
                        }
                    } else if (pendingId != null) {
                        pendingId = null;
                    } else {
                        Log.e("VMS_IDLG_SDK_Client", "get vaid failed");
                    }
                } else {
                    // Only kind 0 keeps its answer, copying it into the static oaid cache. Kinds 1
                    // and 2 only log when nothing arrived, and kind 4 just clears the slot.
                    oaid = pendingId;
                    pendingId = null;
                }
            } else {
                Log.d("VMS_IDLG_SDK_Client", "query timeout");
            }
        }
    }

    /**
     * Reads a system property through the hidden SystemProperties.get via reflection, with
     * "unknown" as the default. Any reflection failure counts as "0", so every outcome except the
     * exact value "1" leaves support off.
     */
    public static void detectIdSupport() {
        String supported;
        try {
            try {
                Class<?> cls = Class.forName("android.os.SystemProperties");
                supported = (String) cls.getMethod("get", String.class, String.class).invoke(cls, "persist.sys.identifierid.supported", "unknown");
            } catch (Exception e) {
                e.printStackTrace();
                supported = "0";
            }
        } catch (Throwable th) {
            supported = "0";
        }
        identifierSupported = "1".equals(supported);
    }

    /**
     * Only code -401 does anything, and only for a logged-in user; that case posts
     * EventPostTask(2) to the "main" runner. Every other code is ignored.
     */
    public static void handleErrorCode(int i) {
        if (i == -401) {
            if (AccountManager.getInstance().isLoggedIn()) {
                TaskRunner.execute("main", new EventPostTask(2));
            }
        }
    }

    /**
     * Returns 1 for a Wi-Fi connection (ConnectivityManager type 1). For mobile (type 0), it
     * returns the first value from OrdinalUtil.copyFirstInts(16) whose switch entry equals the
     * subtype. Every other outcome gives 16: no cached NetworkInfo, any other connection type, an
     * unmatched subtype, or any exception.
     */
    public static int getNetworkType(Context context) {
        int iD;
        try {
            ConcurrentHashMap cache = CachedCall.CACHE;
            Context applicationContext = context == null ? null : context.getApplicationContext();
            TimeUnit unit = TimeUnit.SECONDS;
            // The NetworkInfo comes from the CachedCall cache with 10-second parameters, so
            // repeated calls within that window need not query the system again.
            NetworkInfo networkInfoA = (NetworkInfo) CachedCall.get(2, 10L, unit, new CallKey(1), new CallLoader(applicationContext, 1), false, 10L, unit, null, false);
            if (networkInfoA != null && networkInfoA.getType() == 0) {
                int subtype = networkInfoA.getSubtype();
                // Each candidate from 1 to 16 is mapped to a subtype number and compared. For
                // example, a subtype of 3 matches candidate 9, so 9 is returned. A candidate
                // outside 1–16 reaches throw null, whose NullPointerException is caught below and
                // yields 16.
                for (int i : OrdinalUtil.copyFirstInts(16)) {
                    switch (i) {
                        case 1:
                            iD = 0;
                            break;
                        case 2:
                            iD = 1;
                            break;
                        case 3:
                            iD = 2;
                            break;
                        case 4:
                            iD = 4;
                            break;
                        case 5:
                            iD = 5;
                            break;
                        case 6:
                            iD = 6;
                            break;
                        case 7:
                            iD = 12;
                            break;
                        case 8:
                            iD = 8;
                            break;
                        case 9:
                            iD = 3;
                            break;
                        case 10:
                            iD = 13;
                            break;
                        case 11:
                            iD = 11;
                            break;
                        case 12:
                            iD = 9;
                            break;
                        case 13:
                            iD = 10;
                            break;
                        case 14:
                            iD = 15;
                            break;
                        case 15:
                            iD = 20;
                            break;
                        case 16:
                            iD = -1;
                            break;
                        default:
                            throw null;
                    }
                    if (iD == subtype) {
                        return i;
                    }
                }
            } else if (networkInfoA != null) {
                return networkInfoA.getType() == 1 ? 1 : 16;
            }
        } catch (Exception unused) {
        }
        return 16;
    }

    /**
     * When logged out, the callback gets false followed by null, zero and false placeholders for
     * every field, without any request being made.
     */
    public static void fetchUserInfo(final CompletionCallback completionCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            completionCallback.onComplete(false, null, null, 0, false, null, null, null, null, 0, 0L, 0L, 0L, 0, null, false, null);
        } else {
            new HttpRequest("user/info", AccountManager.getInstance().getToken(), null, new UserInfoCallback(completionCallback, 0)).sendDefault();
        }
    }

    /**
     * Reverses encodeGzipBase64. Spaces are turned back into '+', since a '+' in Base64 text often
     * becomes a space after form-URL decoding. The result is decoded from NO_WRAP Base64 and
     * gunzipped 1024 bytes at a time.
     */
    public static String decodeGzipBase64(String str) {
        if (str.contains(" ")) {
            str = str.replace(" ", "+");
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            byte[] bArrDecode = Base64.decode(bytes, 2);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArrDecode);
            GZIPInputStream gZIPInputStream = new GZIPInputStream(byteArrayInputStream);
            byte[] bArr = new byte[1024];
            while (true) {
                int count = gZIPInputStream.read(bArr);
                if (count < 0) {
                    byteArrayOutputStream.close();
                    gZIPInputStream.close();
                    byteArrayInputStream.close();
                    // Output bytes become a String in the platform default charset, the same one
                    // encodeGzipBase64 uses when taking the bytes.
                    return byteArrayOutputStream.toString();
                }
                byteArrayOutputStream.write(bArr, 0, count);
            }
        } catch (IOException unused) {
            // A gzip error returns whatever was inflated before it, which is the empty string if
            // the header itself is bad.
            return byteArrayOutputStream.toString();
        }
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the UTF bytes are gzipped and
     * Base64-encoded without line breaks, and any exception leaves "" as the result; uploadAllData
     * treats that empty result as a signal to send plain data.
     */
    public static String encodeGzipBase64(String str) {
        String strEncodeToString = "";
        if (TextUtils.isEmpty(str)) {
            strEncodeToString = str;
        } else {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gZIPOutputStream.write(str.getBytes());
                gZIPOutputStream.close();
                strEncodeToString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
                byteArrayOutputStream.close();
            } catch (Exception unused) {
            }
        }
        return strEncodeToString;
    }

    /**
     * Expects every element to be a JSON object and turns each into a map of String values. A
     * value judged empty by HttpRequest.isEmptyOrNull becomes "", so for example [{"a":"","b":5}]
     * gives one map with a="" and b="5".
     */
    public static ArrayList jsonArrayToList(JSONArray jSONArray) {
        ArrayList arrayList = new ArrayList();
        for (int index = 0; index < jSONArray.length(); index++) {
            HashMap map = new HashMap();
            // optJSONObject returns null for a non-object element, and keys() on that null would
            // throw, so callers must pass arrays of objects only.
            JSONObject optJSONObject = jSONArray.optJSONObject(index);
            Iterator<String> fields = optJSONObject.keys();
            while (fields.hasNext()) {
                String key = fields.next();
                String strOptString = optJSONObject.optString(key);
                if (HttpRequest.isEmptyOrNull(strOptString)) {
                    strOptString = "";
                }
                map.put(key, strOptString);
            }
            arrayList.add(map);
        }
        return arrayList;
    }

    /**
     * Flat version of the per-element conversion in jsonArrayToList: nested objects and arrays
     * arrive as their JSON text, via optString.
     */
    public static HashMap jsonObjectToMap(JSONObject jSONObject) {
        HashMap map = new HashMap();
        Iterator<String> fields = jSONObject.keys();
        while (fields.hasNext()) {
            String key = fields.next();
            String strOptString = jSONObject.optString(key);
            if (HttpRequest.isEmptyOrNull(strOptString)) {
                strOptString = "";
            }
            map.put(key, strOptString);
        }
        return map;
    }

    /**
     * Synchronous report round-trip. It copies RequestInfo into a DataReportRequest with bizType
     * "1" and four bizData keys, dispatches it on a new thread through the static reportClient,
     * and polls the static ReportClient.lastResult every 50 ms until it appears or the budget runs
     * out. It returns null for a null request, an unavailable service or a timeout.
     */
    public ResponseInfo buildProcessRequest(RequestInfo requestInfo) throws InterruptedException {
        DataReportRequest dataReportRequest = new DataReportRequest();
        if (requestInfo == null) {
            dataReportRequest = null;
        } else {
            dataReportRequest.os = requestInfo.os;
            dataReportRequest.rpcVersion = requestInfo.rpcVersion;
            dataReportRequest.bizType = "1";
            HashMap<String, String> map = new HashMap<>();
            dataReportRequest.bizData = map;
            map.put("apdid", requestInfo.apdid);
            dataReportRequest.bizData.put("apdidToken", requestInfo.apdidToken);
            dataReportRequest.bizData.put("umidToken", requestInfo.umidToken);
            dataReportRequest.bizData.put("dynamicKey", requestInfo.dynamicKey);
            dataReportRequest.deviceData = requestInfo.deviceData;
        }
        ReportClient reportClient2 = reportClient;
        DataReportResult dataReportResultH;
        if (dataReportRequest == null) {
            dataReportResultH = null;
        } else {
            // The shared result slot is cleared before dispatch so a stale result from an earlier
            // call is not mistaken for this one; concurrent callers share this slot.
            ReportClient.lastResult = null;
            // With no service, nothing is dispatched, lastResult stays null and the method returns
            // null immediately instead of polling.
            if (reportClient2.service != null) {
                new Thread(new DispatchTask(3, reportClient2, dataReportRequest, false)).start();
                // Poll for the result for up to five minutes
                for (int remaining = 300000; ReportClient.lastResult == null && remaining >= 0; remaining -= 50) {
                    Thread.sleep(50L);
                }
            }
            dataReportResultH = ReportClient.lastResult;
        }
        ResponseInfo responseInfo = new ResponseInfo();
        responseInfo.success = false;
        responseInfo.resultCode = "";
        responseInfo.apseDegrade = "";
        if (dataReportResultH == null) {
            return null;
        }
        responseInfo.success = dataReportResultH.success;
        responseInfo.resultCode = dataReportResultH.resultCode;
        Map<String, String> map2 = dataReportResultH.resultData;
        if (map2 != null) {
            responseInfo.apdid = map2.get("apdid");
            responseInfo.apdidToken = dataReportResultH.resultData.get("apdidToken");
            responseInfo.dynamicKey = dataReportResultH.resultData.get("dynamicKey");
            responseInfo.timeInterval = dataReportResultH.resultData.get("timeInterval");
            responseInfo.webrtcUrl = dataReportResultH.resultData.get("webrtcUrl");
            responseInfo.extra = "";
            // drmSwitch is read by position: the character at index 0 becomes drmPrimary and the
            // one at index 2 becomes drmSecondary. For example, "1,0" gives "1" and "0", and a
            // one-character value sets only drmPrimary.
            String str = dataReportResultH.resultData.get("drmSwitch");
            if (DrmUtils.hasText(str)) {
                if (str.length() >= 1) {
                    responseInfo.drmPrimary = "" + str.charAt(0);
                }
                if (str.length() >= 3) {
                    responseInfo.drmSecondary = "" + str.charAt(2);
                }
            }
            // apseDegrade keeps the "" set above unless the key is present, so a missing key and
            // an empty value look the same to callers.
            if (dataReportResultH.resultData.containsKey("apse_degrade")) {
                responseInfo.apseDegrade = dataReportResultH.resultData.get("apse_degrade");
            }
        }
        return responseInfo;
    }

    /**
     * Pass-through: reports the whole range as handled without touching the bytes. encryptData does
     * the same.
     */
    @Override
    public int decryptData(byte[] bArr, int offset, int length) {
        return length;
    }

    @Override
    public Object collect(FlowCollector accountActionFactory, Continuation resumeHandle) {
        // Emits the single value TagTask.VALUE. If the collector suspends, the COROUTINE_SUSPENDED
        // marker must be returned as is, so the coroutine machinery resumes the caller later;
        // otherwise the flow completes with Unit.
        Object result = accountActionFactory.emit(TagTask.VALUE, resumeHandle);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public int encryptData(byte[] bArr) {
        return bArr.length;
    }

    @Override
    public int encryptData(byte[] bArr, int offset, int length) {
        return length;
    }

    public void log(Level level, String str) {
        // Type 8 writes "[LEVEL] message" to standard output for every level, including OFF. All
        // other types go to Android's Log under tag "EventBus" and drop Level.OFF messages.
        if (this.type != 8) {
            if (level != Level.OFF) {
                Log.println(toAndroidLogPriority(level), "EventBus", str);
                return;
            }
            return;
        }
        System.out.println("[" + level + "] " + str);
    }

    public void logThrowable(Level level, String str, Throwable th) {
        if (this.type != 8) {
            if (level != Level.OFF) {
                // The stack trace is appended after a newline so the message and trace form one
                // log entry at the mapped priority.
                Log.println(toAndroidLogPriority(level), "EventBus", androidx.activity.result.StringConcatUtils.v(str, "\n").append(Log.getStackTraceString(th)).toString());
                return;
            }
            return;
        }
        System.out.println("[" + level + "] " + str);
        th.printStackTrace(System.out);
    }

    /**
     * The id is escaped because it becomes a path segment, and this is the only request here sent
     * with sendV2; payOrder below puts its id into the path unescaped.
     */
    public void payStripe(String str, MapCallback mapCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            mapCallback.onMapResult(false, null);
        } else {
            new HttpRequest("stripe/pay/" + DisplayUtils.escape(str), AccountManager.getInstance().getToken(), null, new MapResponseCallback(this, mapCallback, 0)).sendV2();
        }
    }

    public void relieveMail(BooleanCallback booleanCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            booleanCallback.onResult(false);
        } else {
            new HttpRequest("relieve/mail", AccountManager.getInstance().getToken(), null, new FlagCallback(this, booleanCallback, 3)).sendDefault();
        }
    }

    /**
     * Sends the new directory password in plain form, plus the MD5 of the stored one when there is
     * one, so the server can check the old value before replacing it.
     */
    public void setPassword(String str, StateListener stateListener) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            stateListener.onStateChanged(0, false);
            return;
        }
        HashMap map = new HashMap();
        map.put("dir_password", str);
        if (!TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5())) {
            map.put("old_dir_password_md5", AccountManager.getInstance().getLockPasswordMd5());
        }
        new HttpRequest("user/set", AccountManager.getInstance().getToken(), map, new SuccessCallback(this, stateListener, 1)).sendDefault();
    }

    /**
     * Only non-null arguments are sent, so a name-only update leaves the avatar alone. The avatar
     * bytes are labelled image/jpeg through the "content_type#avatar" key, and with both arguments
     * null an empty map is still posted.
     */
    public void updateProfile(String str, byte[] bArr, MapCallback mapCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            mapCallback.onMapResult(false, null);
            return;
        }
        HashMap map = new HashMap();
        if (str != null) {
            map.put("name", str);
        }
        if (bArr != null) {
            map.put("avatar", bArr);
            map.put("content_type#avatar", "image/jpeg");
        }
        new HttpRequest("user/update", AccountManager.getInstance().getToken(), map, new MapResponseCallback(this, mapCallback, 1)).sendDefault();
    }

    /**
     * Every list element must be a HashMap, because of the cast. The highest numeric "usn" across
     * the batch is sent alongside the JSON data, and a missing or non-numeric usn counts as 0. For
     * example, usns "12", "7" and "x" send usn "12", and an empty list sends "0" with data "[]".
     */
    public void uploadBatch(ArrayList list, final ListResultCallback listResultCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            listResultCallback.onResult(null, false, false);
            return;
        }
        int iIntValue = 0;
        for (Object obj : list) {
            String usn = (String) ((HashMap) obj).get("usn");
            String dbName = SheetDatabase.databaseName;
            int value = 0;
            try {
                value = Integer.parseInt(usn);
            } catch (Exception unused) {
            }
            if (value > iIntValue) {
                iIntValue = value;
            }
        }
        String string = new JSONArray(list).toString();
        HashMap map = new HashMap();
        map.put("data", string);
        map.put("usn", String.valueOf(iIntValue));
        new HttpRequest("directory/batch", AccountManager.getInstance().getToken(), map, null, new androidx.fragment.app.ServerResponseCallback(this, listResultCallback, 27)).sendDefault();
    }

    /**
     * The callback may be null, but only the logged-out path checks it; the request path passes it
     * straight to FlagCallback. The "is_delete" flag "1" turns the "file" endpoint into a delete
     * of the given URL.
     */
    public void deleteFile(String str, final BooleanCallback booleanCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            if (booleanCallback != null) {
                booleanCallback.onResult(false);
                return;
            }
            return;
        }
        HashMap map = new HashMap();
        map.put("url", str);
        map.put("is_delete", "1");
        new HttpRequest("file", AccountManager.getInstance().getToken(), map, new FlagCallback(this, booleanCallback, 1)).sendDefault();
    }

    /**
     * No login check and no token: binding or unbinding ("is_bind" 1 or 0) is sent anonymously
     * with just the address, and verifyMail below does the same with the code.
     */
    public void bindMail(String str, boolean z, StateListener stateListener) {
        HashMap map = new HashMap();
        map.put("email", str);
        map.put("is_bind", z ? "1" : "0");
        new HttpRequest("mail", null, map, new SuccessCallback(this, stateListener, 2)).sendDefault();
    }

    /**
     * The id is appended to "order/" without escaping, and the extra string argument goes to
     * HttpRequest's five-argument form.
     */
    public void payOrder(String str, MapCallback mapCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            mapCallback.onMapResult(false, null);
        } else {
            new HttpRequest(androidx.activity.result.StringConcatUtils.k("order/", str), AccountManager.getInstance().getToken(), null, "com.example.reader.payment", new MapResponseCallback(this, mapCallback, 2)).sendDefault();
        }
    }

    public void verifyMail(String str, String str2, StateListener stateListener) {
        HashMap map = new HashMap();
        map.put("email", str);
        map.put("code", str2);
        new HttpRequest("mail/verification", null, map, new SuccessCallback(this, stateListener, 0)).sendDefault();
    }

    public void fetchFiles(ListCallback listCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            listCallback.onLoaded(null, false);
        } else {
            new HttpRequest("user/file", AccountManager.getInstance().getToken(), null, new androidx.fragment.app.ServerResponseCallback(this, listCallback, 28)).sendDefault();
        }
    }

    public void requestTipsCode(BooleanCallback booleanCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            booleanCallback.onResult(false);
        } else {
            new HttpRequest("activity/tips/code", AccountManager.getInstance().getToken(), null, new FlagCallback(this, booleanCallback, 0)).sendDefault();
        }
    }

    public void cancelAccount(BooleanCallback booleanCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            booleanCallback.onResult(false);
        } else {
            new HttpRequest("user/cancellation", AccountManager.getInstance().getToken(), null, new FlagCallback(this, booleanCallback, 2)).sendDefault();
        }
    }

    public void extendActivity(ResultCallback resultCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            resultCallback.onResult(null, null, false);
        } else {
            new HttpRequest("activity/extend/code", AccountManager.getInstance().getToken(), null, new ResponseDispatcher(this, resultCallback, 20)).sendDefault();
        }
    }

    /**
     * Types 11 and 24 read showFav, 12 and 25 read showIntro, 13 and 26 read completeQuotes, and
     * every other type reads exportIgnoreEmptyLine; setChecked uses the same mapping, so the two
     * switches must change together.
     */
    @Override
    public boolean isChecked() {
        switch (this.type) {
            case 11:
                return ReadingSettings.getInstance().showFav;
            case 12:
                return ReadingSettings.getInstance().showIntro;
            case 13:
                return ReadingSettings.getInstance().completeQuotes;
            case 14:
                return ReadingSettings.getInstance().exportIgnoreEmptyLine;
            case 24:
                return ReadingSettings.getInstance().showFav;
            case 25:
                return ReadingSettings.getInstance().showIntro;
            case 26:
                return ReadingSettings.getInstance().completeQuotes;
            default:
                return ReadingSettings.getInstance().exportIgnoreEmptyLine;
        }
    }

    /**
     * Picks the API version for a guid and fetches the article accordingly. Version 2 downloads
     * "<userId>-<guid>.json" from the data_v2/ folder of filesHost with no token, while any other
     * version requests "article/<guid>" with the token through the default endpoint.
     */
    public void fetchArticle(String str, boolean z, MapCallback mapCallback) {
        int version = 0;
        if (!AccountManager.getInstance().isLoggedIn()) {
            mapCallback.onMapResult(false, null);
            return;
        }
        // Forcing z skips the database and uses version 1, which always takes the token-based
        // "article/" path.
        if (z) {
            version = 1;
        } else {
            // The query runs while holding the database's Monitor. A missing row, or a get_api_ver
            // that isn't a number, leaves the version at 0; for example, a stored "2" switches to
            // the data_v2 download.
            SheetDatabase sheetDatabase = SheetDatabase.getInstance();
            Monitor monitor = sheetDatabase.lock;
            monitor.enter();
            ArrayList arrayListQuery = sheetDatabase.query("SELECT get_api_ver FROM sheets where guid = ?", new String[]{str});
            monitor.leave();
            if (!arrayListQuery.isEmpty()) {
                String str2 = (String) ((ArrayList) arrayListQuery.get(0)).get(0);
                try {
                    version = Integer.parseInt(str2);
                } catch (Exception unused) {
                }
            }
        }
        HttpRequest httpRequest = new HttpRequest(version == 2 ? AccountManager.getInstance().userId + "-" + str + ".json" : androidx.activity.result.StringConcatUtils.k("article/", str), version == 2 ? null : AccountManager.getInstance().getToken(), null, null, new ResponseCallback(this, mapCallback, version, str));
        if (version == 2) {
            httpRequest.execute(filesHost + "data_v2/", null);
        } else {
            httpRequest.sendDefault();
        }
    }

    public void uploadAllData(ArrayList list, final SyncCallback syncCallback) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            syncCallback.onTasksResult(false, null);
            return;
        }
        String string = new JSONArray(list).toString();
        HashMap map = new HashMap();
        // Payloads of five or more entries are gzipped into "zip_data" to shrink the request. If
        // compression yields "", the plain JSON goes under "data" instead, so exactly one of the
        // two keys is always sent.
        if (list.size() >= 5) {
            String strEncodeGzipBase64 = encodeGzipBase64(string);
            if (!TextUtils.isEmpty(strEncodeGzipBase64)) {
                map.put("zip_data", strEncodeGzipBase64);
            } else {
                map.put("data", string);
            }
        } else {
            map.put("data", string);
        }
        new HttpRequest("alldata/article", AccountManager.getInstance().getToken(), map, null, new ResponseDispatcher(this, syncCallback, 22)).sendDefault();
    }

    /**
     * Mirror of isChecked: the same type pairs write the same ReadingSettings flags, with every
     * other type writing exportIgnoreEmptyLine.
     */
    @Override
    public void setChecked(boolean z) {
        switch (this.type) {
            case 11:
                ReadingSettings.getInstance().setShowFav(z);
                break;
            case 12:
                ReadingSettings.getInstance().setShowIntro(z);
                break;
            case 13:
                ReadingSettings.getInstance().setCompleteQuotes(z);
                break;
            case 14:
                ReadingSettings.getInstance().setExportIgnoreEmptyLine(z);
                break;
            case 24:
                ReadingSettings.getInstance().setShowFav(z);
                break;
            case 25:
                ReadingSettings.getInstance().setShowIntro(z);
                break;
            case 26:
                ReadingSettings.getInstance().setCompleteQuotes(z);
                break;
            default:
                ReadingSettings.getInstance().setExportIgnoreEmptyLine(z);
                break;
        }
    }

    /**
     * Each type queries a different vendor identifier source and returns null whenever that source
     * is unavailable or fails, so callers must handle null; types 0 and any other unlisted value
     * fall to the reflective IdentifierManager path.
     */
    @Override
    public String getOaid(Context context) {
        String str = null;
        switch (this.type) {
            // Binds with BIND_AUTO_CREATE (flag 1). If the bind is refused, null is returned
            // without unbinding; otherwise the finally block unbinds on every path, including the
            // exception path that returns null.
            case 1: {
                // Huawei open device identifier service
                BinderConnection connection = new BinderConnection(0);
                Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
                intent.setPackage("com.huawei.hwid");
                if (context.bindService(intent, connection, 1)) {
                    String string;
                    try {
                        IBinder iBinderA = connection.getBinder();
                        Parcel parcelObtain = Parcel.obtain();
                        Parcel parcelObtain2 = Parcel.obtain();
                        try {
                            // The interface token must match the service's descriptor, or the
                            // remote side rejects transaction 1. readException must run before
                            // readString so that a remote error is raised here instead of being
                            // read as the reply string.
                            parcelObtain.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                            iBinderA.transact(1, parcelObtain, parcelObtain2, 0);
                            parcelObtain2.readException();
                            string = parcelObtain2.readString();
                        } finally {
                            parcelObtain2.recycle();
                            parcelObtain.recycle();
                        }
                    } catch (Exception unused) {
                        return str;
                    } finally {
                        context.unbindService(connection);
                    }
                    str = string;
                }
                return str;
            }
            // Needs the current Application, which is obtained reflectively from
            // ActivityThread.currentApplication; the Method is cached in ActivityThreadHolder so
            // the lookup happens once. Without it, or when the provider reports no support, the
            // result is null.
            case 2:
                if (context != null) {
                    Context currentApplication;
                    try {
                        if (ActivityThreadHolder.currentApplicationMethod == null) {
                            (ActivityThreadHolder.currentApplicationMethod = Class.forName("android.app.ActivityThread").getMethod("currentApplication", null)).setAccessible(true);
                        }
                        currentApplication = (Context) ActivityThreadHolder.currentApplicationMethod.invoke(null, null);
                    } catch (Exception e) {
                        Log.e("OpenIdHelper", "ActivityThread:currentApplication --> " + e.toString());
                        currentApplication = null;
                    }
                    if (currentApplication != null && MeizuIdHelper.getInstance().isSupported(currentApplication, false)) {
                        MeizuIdHelper helper = MeizuIdHelper.getInstance();
                        Context applicationContext = context.getApplicationContext();
                        IdCache cache = helper.cache;
                        // A cached value is reused until its expiry time passes; only then is the
                        // content provider queried with the cached selection argument.
                        if (cache.expiresAt > System.currentTimeMillis()) {
                            str = cache.value;
                        } else if (helper.isSupported(applicationContext, true)) {
                            Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                            Cursor cursor = null;
                            try {
                                cursor = applicationContext.getContentResolver().query(uri, null, null, new String[]{cache.selectionArg}, null);
                                if (cursor != null) {
                                    IdResult result = MeizuIdHelper.parse(cursor);
                                    str = result.value;
                                    cache.value = str;
                                    cache.expiresAt = result.expiresAt;
                                    // The new value and expiry are cached even when the result
                                    // code is not 1000; any such code resets the helper's support
                                    // state and re-checks it with a forced query.
                                    if (result.code != 1000) {
                                        helper.resetSupport(applicationContext);
                                        if (!helper.isSupported(applicationContext, false)) {
                                            boolean forced = helper.isSupported(applicationContext, true);
                                            "not support, forceQuery isSupported: ".concat(String.valueOf(forced));
                                        }
                                    }
                                } else if (helper.isSupported(applicationContext, false)) {
                                    boolean forced = helper.isSupported(applicationContext, true);
                                    "forceQuery isSupported : ".concat(String.valueOf(forced));
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
                return str;
            case 3:
                // Reads the identifier from the first row of a content provider, in column
                // "device_ids_grndid"; an empty cursor or a null cursor returns null.
                if (context == null) {
                    return null;
                }
                Cursor cursorQuery = context.getContentResolver().query(Uri.parse("content://cn.nubia.provider.deviceid.dataid/oaid"), null, null, null, null);
                if (cursorQuery != null) {
                    if (cursorQuery.moveToNext()) {
                        str = cursorQuery.getString(cursorQuery.getColumnIndex("device_ids_grndid"));
                    }
                    cursorQuery.close();
                }
                return str;
            case 4: {
                // Binds to an explicitly named service component and calls getOaid through the
                // stub. Any exception leaves null, and the service is unbound in every case once
                // the bind has succeeded.
                BinderConnection connection = new BinderConnection(1);
                Intent intent2 = new Intent();
                intent2.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
                if (context.bindService(intent2, connection, 1)) {
                    try {
                        str = ((DeviceIdService) DeviceIdStub.asInterface(connection.getBinder())).getOaid();
                    } catch (Exception unused) {
                    } finally {
                        context.unbindService(connection);
                    }
                }
                return str;
            }
            // Relies on getInstance to start the worker and set identifierSupported. A cached oaid
            // is returned at once; otherwise requestIdentifier(0) blocks for up to two seconds,
            // and oaid is read again afterwards.
            case 5:
                if (context != null) {
                    getInstance(context);
                    if (identifierSupported) {
                        getInstance(context);
                        if (identifierSupported) {
                            str = oaid;
                            if (str == null) {
                                requestIdentifier(0);
                                // The IdObserver is registered only once per process, on the OAID
                                // content URI and including descendant URIs, with the shared
                                // instance attached to it as provider.
                                if (oaidObserver == null) {
                                    Context context2 = appContext;
                                    IdentityProvider provider = instance;
                                    IdObserver observer = new IdObserver(null);
                                    observer.provider = provider;
                                    observer.kind = 0;
                                    oaidObserver = observer;
                                    context2.getContentResolver().registerContentObserver(Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"), true, oaidObserver);
                                }
                                str = oaid;
                            }
                        }
                    }
                }
                return str;
            default:
                // Uses the reflectively loaded provider object and its getOaid Method kept in
                // IdentifierManager's static fields, passing the context. The call is made only
                // when the class, the provider and the Method are all present, and an invocation
                // failure is logged and yields null.
                if (context != null && IdentifierManager.idProviderClass != null && IdentifierManager.idProvider != null) {
                    Method method = IdentifierManager.getOaidMethod;
                    Object provider = IdentifierManager.idProvider;
                    if (provider != null && method != null) {
                        try {
                            Object objInvoke = method.invoke(provider, context);
                            if (objInvoke != null) {
                                str = (String) objInvoke;
                            }
                        } catch (Exception e) {
                            Log.e("IdentifierManager", "invoke exception!", e);
                        }
                    }
                }
                return str;
        }
    }
}
