package meizu;

import android.content.Context;
import android.database.Cursor;

/**
 * Reads the advertising identifier from the Meizu (Flyme) open-id content provider.
 */
public final class MeizuIdHelper {
    public static final String AUTHORITY = "com.meizu.flyme.openidsdk";

    public static MeizuIdHelper instance;

    public final IdCache cache = new IdCache("oaid");
    public boolean supportChecked;
    public boolean supported;

    public static synchronized MeizuIdHelper getInstance() {
        if (instance == null) {
            instance = new MeizuIdHelper();
        }
        return instance;
    }

    /**
     * The provider is looked up once; later calls reuse the answer unless force asks again.
     */
    public boolean isSupported(Context context, boolean force) {
        if (!supportChecked || force) {
            supported = context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
            supportChecked = true;
        }
        return supported;
    }

    /**
     * Forgets the support answer, so the next isSupported looks again.
     */
    public void resetSupport(Context context) {
        supportChecked = false;
    }

    /**
     * Reads the first row: columns "value", "code" and "expired". A missing column keeps its
     * default (null, 0, 0).
     */
    public static IdResult parse(Cursor cursor) {
        IdResult result = new IdResult();
        if (cursor.moveToFirst()) {
            int valueIndex = cursor.getColumnIndex("value");
            if (valueIndex >= 0) {
                result.value = cursor.getString(valueIndex);
            }
            int codeIndex = cursor.getColumnIndex("code");
            if (codeIndex >= 0) {
                result.code = cursor.getInt(codeIndex);
            }
            int expiredIndex = cursor.getColumnIndex("expired");
            if (expiredIndex >= 0) {
                result.expiresAt = cursor.getLong(expiredIndex);
            }
        }
        return result;
    }
}
