/*
 * Persists any Serializable value in a private SharedPreferences file named by each subclass,
 * storing it as a Base64 string of its Java serialization. Construction opens the file and
 * compares a stored schema number with DB_VERSION, wiping the file when the stored number is
 * lower. set, get and remove then work on that same db handle. remove refuses to drop the version
 * key, so a later construction does not wipe the data again.
 */
package com.pelvavia.push.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.pelvavia.push.PushManager;
import com.pelvavia.push.log.PushLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class BasePreference {
    private static final String TAG = PushLogger.getFormattedTag(BasePreference.class.getSimpleName());
    protected static final String PROPERTY_DB_VERSION = "DB_VERSION";
    protected static final int DB_VERSION = 2;
    protected SharedPreferences db = null;
    protected BasePreference() {
        // getName() runs here, inside the base constructor, before subclass fields are
        // initialised, so it must not depend on them.
        db = PushManager.getApplicationContext().getSharedPreferences(getName(),
                Context.MODE_PRIVATE);

        int lastDBVersion = getDBVersion();
        // A file with no version key reads as 0, so a new or older file (0 < 2) is cleared and
        // stamped with 2.
        if (lastDBVersion < DB_VERSION) {
            PushLogger.info(TAG, String.format("DB upgrade from %d to %d, clear old data",
                    lastDBVersion, DB_VERSION));
            Editor editor = db.edit();
            editor.clear();
            editor.apply();
            // clear() also removes the version key, so it must be written again after the clear,
            // or every construction would wipe the file.
            setDBVersion(DB_VERSION);
        }
    }

    protected abstract String getName();

    protected int getDBVersion() {
        return db.getInt(PROPERTY_DB_VERSION, 0);
    }

    protected void setDBVersion(int dbVersion) {
        Editor editor = db.edit();
        editor.putInt(PROPERTY_DB_VERSION, dbVersion);
        editor.apply();
    }

    protected void set(String key, Object object) {
        Editor editor = db.edit();

         ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
         ObjectOutputStream objectOutput;
        try {
            objectOutput = new ObjectOutputStream(arrayOutputStream);
            // A value that is not Serializable makes this throw an IOException; it is logged and
            // nothing is written.
            objectOutput.writeObject(object);
             byte[] data = arrayOutputStream.toByteArray();
             objectOutput.close();
             arrayOutputStream.close();

             ByteArrayOutputStream out = new ByteArrayOutputStream();
             Base64OutputStream b64 = new Base64OutputStream(out, Base64.DEFAULT);
             b64.write(data);
             b64.close();
             out.close();

             editor.putString(key, new String(out.toByteArray()));
             editor.apply();
        } catch (IOException e) {
            PushLogger.error(TAG, e);
        }
    }

    protected Object get(String key) {
        return get(key, "");
    }

    protected Object get(String key, String defValue) {
        if (!db.contains(key)) {
            return defValue;
        }

        try {
             // A missing key, an empty stored string and any decode or class-loading failure all
             // yield defValue, a String, so a caller must check the returned type.
             byte[] bytes = db.getString(key, "{}").getBytes();
             if (bytes.length == 0) {
                 return defValue;
             }
             ByteArrayInputStream byteArray = new ByteArrayInputStream(bytes);
             Base64InputStream base64InputStream = new Base64InputStream(byteArray, Base64.DEFAULT);
             ObjectInputStream in = new ObjectInputStream(base64InputStream);
             return in.readObject();
        } catch (Exception e) {
            PushLogger.error(TAG, e);
        }
        return defValue;
    }

    protected void remove(String key) {
        if (key.equals(PROPERTY_DB_VERSION)) {
            // Cannot remove db version
            return;
        }
        Editor editor = db.edit();
        editor.remove(key);
        editor.apply();
    }
}
