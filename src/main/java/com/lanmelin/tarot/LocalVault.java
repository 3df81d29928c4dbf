/*
 * Stores text documents keyed by scope and name in a private SQLite database under the no-backup
 * directory, encrypting each with AES-GCM under a key held in the Android keystore. read, write,
 * remove and clearAll all call open() first, which lazily creates the table and loads or generates
 * the key. close() drops both, so the next call reopens them. Each stored blob is a 12-byte nonce
 * followed by the ciphertext and tag, and the scope and name are bound in as associated data.
 */
package com.lanmelin.tarot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class LocalVault {
    static final String DEVICE = "device";
    static final String USER = "user";
    /**
     * Checked against the string length on write, and used on read to bound how many bytes are
     * collected.
     */
    static final int MAX_DOCUMENT_CHARS = 4_000_000;

    private static final String KEY_ALIAS = "lanmelin.local.v2";
    private static final String TABLE = "documents";
    private static final String ROW = "scope = ? AND name = ?";
    private static final int NONCE_BYTES = 12;
    /**
     * Static, so database and key setup is serialized across instances; the synchronized methods
     * only lock their own instance.
     */
    private static final Object OPEN_LOCK = new Object();

    private final File location;
    private SQLiteDatabase database;
    private SecretKey key;

    LocalVault(Context context) {
        location = new File(context.getNoBackupFilesDir(), "lanmelin-private.db");
    }

    boolean exists() {
        return location.isFile();
    }

    private void open() throws Exception {
        // The instance methods that call open are synchronized, so within one instance this check
        // cannot race with another call.
        if (database != null) return;
        synchronized (OPEN_LOCK) {
            SQLiteDatabase opened = SQLiteDatabase.openOrCreateDatabase(location, null);
            try {
                try (Cursor cursor = opened.rawQuery("PRAGMA secure_delete=ON", null)) {
                    cursor.moveToFirst();
                }
                opened.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE +
                        " (scope TEXT NOT NULL, name TEXT NOT NULL, ciphertext BLOB NOT NULL, PRIMARY KEY (scope, name))");
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                SecretKey loadedKey = (SecretKey) store.getKey(KEY_ALIAS, null);
                if (loadedKey == null) {
                    // Without the key, existing rows can no longer be decrypted, so they are
                    // discarded before a fresh key is generated.
                    opened.delete(TABLE, null, null);
                    KeyGenerator generator = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .build());
                    loadedKey = generator.generateKey();
                }
                key = loadedKey;
                database = opened;
            } catch (Exception error) {
                opened.close();
                throw error;
            }
        }
    }

    private static byte[] authenticatedName(String scope, String name) {
        return ("lanmelin.local.v2/" + scope + "/" + name).getBytes(StandardCharsets.UTF_8);
    }

    synchronized String read(String scope, String name) throws Exception {
        open();
        try (SQLiteStatement query = database.compileStatement(
                "SELECT ciphertext FROM " + TABLE + " WHERE " + ROW)) {
            query.bindString(1, scope);
            query.bindString(2, name);
            byte[] encoded;
            // simpleQueryForBlobFileDescriptor throws SQLiteDoneException when no row matches; the
            // catch below turns that into a null result.
            try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(
                    query.simpleQueryForBlobFileDescriptor());
                 ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Up to 4 UTF-8 bytes per char, plus nonce and 16-byte GCM tag.
                    if (collected.size() + count > MAX_DOCUMENT_CHARS * 4 + NONCE_BYTES + 16) {
                        throw new IllegalStateException("Local document exceeds limits");
                    }
                    collected.write(buffer, 0, count);
                }
                encoded = collected.toByteArray();
            }
            // A blob shorter than the nonce plus the tag cannot hold a valid message, even for an
            // empty document.
            if (encoded.length < NONCE_BYTES + 16) {
                throw new IllegalStateException("Invalid local document");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                    128, Arrays.copyOfRange(encoded, 0, NONCE_BYTES)));
            cipher.updateAAD(authenticatedName(scope, name));
            // doFinal checks the tag over the ciphertext and the scope/name data. A blob that was
            // altered, or read under a different scope or name, throws instead of returning text.
            return new String(cipher.doFinal(encoded, NONCE_BYTES, encoded.length - NONCE_BYTES),
                    StandardCharsets.UTF_8);
        } catch (SQLiteDoneException missing) {
            return null;
        }
    }

    synchronized void write(String scope, String name, String document) throws Exception {
        open();
        if (document == null || document.length() > MAX_DOCUMENT_CHARS) {
            throw new IllegalArgumentException("Invalid local document");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the keystore chooses a fresh random nonce for every write.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(authenticatedName(scope, name));
        byte[] nonce = cipher.getIV();
        // read assumes exactly this 12-byte prefix when it splits the stored blob.
        if (nonce.length != NONCE_BYTES) throw new IllegalStateException("Unexpected local cipher nonce");
        byte[] encrypted = cipher.doFinal(document.getBytes(StandardCharsets.UTF_8));
        byte[] encoded = new byte[nonce.length + encrypted.length];
        System.arraycopy(nonce, 0, encoded, 0, nonce.length);
        System.arraycopy(encrypted, 0, encoded, nonce.length, encrypted.length);

        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("name", name);
        values.put("ciphertext", encoded);
        // CONFLICT_REPLACE overwrites any row with the same scope and name, because those two
        // columns form the primary key.
        long saved = database.insertWithOnConflict(
                TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (saved == -1) throw new IllegalStateException("Local document was not saved");
    }

    synchronized void remove(String scope, String name) throws Exception {
        open();
        database.delete(TABLE, ROW, new String[] {scope, name});
    }

    synchronized void clearAll() throws Exception {
        open();
        database.delete(TABLE, null, null);
    }

    synchronized void close() {
        if (database == null) return;
        database.close();
        database = null;
        // Clearing the key forces the next open() to reload it from the keystore along with the
        // database.
        key = null;
    }
}
