package app.identity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Worker for IdentityProvider.requestIdentifier. Message 11 carries the identifier kind and an
 * appid; the answer goes into IdentityProvider.pendingId, and the waiting caller is woken through
 * IdentityProvider.lock.
 */
public final class SqlWorkHandler extends Handler {

    public SqlWorkHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 11) {
            return;
        }
        Bundle data = msg.getData();
        String result = query(data.getInt("type"), data.getString("appid"));
        synchronized (IdentityProvider.lock) {
            IdentityProvider.pendingId = result;
            IdentityProvider.lock.notify();
        }
    }

    /**
     * Reads the identifier of the given kind from the system id provider: 0 OAID, 1 VAID and
     * 2 AAID (both per appid), 4 the OAID status. Other kinds and any failure give null.
     */
    public static String query(int kind, String appid) {
        String path;
        switch (kind) {
            case 0:
                path = "OAID";
                break;
            case 1:
                path = "VAID_" + appid;
                break;
            case 2:
                path = "AAID_" + appid;
                break;
            case 4:
                path = "OAIDSTATUS";
                break;
            default:
                return null;
        }
        Context context = IdentityProvider.sqlStore == null ? null : IdentityProvider.sqlStore.context;
        if (context == null) {
            return null;
        }
        String value = null;
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/" + path), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
