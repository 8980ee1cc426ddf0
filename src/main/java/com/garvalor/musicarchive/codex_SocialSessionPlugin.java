/*
 * Stores one social login session (endpoint, token, expiry) for the Capacitor web layer, encrypted
 * with an AES-GCM key held in the Android Keystore and kept as a single file in no-backup storage.
 * Writes go from JSON serialization to an envelope of header, IV and ciphertext, then an
 * AtomicFile commit and a read-back comparison; reads undo each layer and validate it. All disk
 * and key access runs under one static lock, so the envelope file and its .bak and .new siblings
 * are never touched concurrently. Consent from codex_PrivacyPlugin gates reads and writes and is
 * checked again afterwards, wiping stored data if it was withdrawn in between.
 */
package com.garvalor.musicarchive;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "CodexSocialSession")
public class codex_SocialSessionPlugin extends Plugin {
    /**
     * Changing either name leaves an existing envelope or key unreachable, since reads look only
     * at this file name and this alias.
     */
    static final String SESSION_FILE_NAME = "codex_social_session.bin", KEY_ALIAS =
        "codex_social_session_key_v1";
    /**
     * Envelope size is 5 header bytes + 12 IV bytes + plaintext + 16 tag bytes, so the largest
     * 4096-byte plaintext yields 4129 bytes, well under the 8192-byte envelope ceiling.
     */
    static final int MAX_PLAINTEXT_BYTES = 4096, MAX_ENVELOPE_BYTES = 8192,
        GCM_IV_BYTES = 12, GCM_TAG_BITS = 128;
    /**
     * Written at the start of every envelope and also fed to GCM as associated data, so a changed
     * header fails both the byte comparison and the tag check.
     */
    private static final byte[] ENVELOPE_HEADER = new byte[] { 'C', 'D', 'S', 'S', 1 };
    /**
     * Equals GCM_TAG_BITS / 8 and sets the minimum ciphertext length accepted on both encrypt and
     * decrypt.
     */
    private static final int GCM_TAG_BYTES = 16;
    /**
     * User-facing rejection messages; each failure class in the plugin methods maps to exactly one
     * of them.
     */
    static final String ERROR_CONSENT = "请先同意隐私政策后使用此功能。";
    private static final String ERROR_WRITE = "社交会话写入失败，请重试。";
    private static final String ERROR_READ = "读取社交会话失败，请重新登录。";
    static final String ERROR_CLEAR = "社交会话清除失败，请重试。";
    private static final String ERROR_KEY = "社交会话密钥不可用，请重新登录。";
    private static final String ERROR_CORRUPT = "社交会话已损坏，请重新登录。";
    private static final String ERROR_INVALID = "社交会话格式无效，请重新登录。";
    /**
     * Static, so every plugin instance and every outside caller of clearStoredSession share one
     * lock over the key and the three envelope paths.
     */
    private static final Object STORE_LOCK = new Object();

    @PluginMethod
    public void readSession(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject(ERROR_READ);
            return;
        }
        // When this returns false the method returns without settling the call itself.
        if (!codex_PrivacyPlugin.requireConsent(context, call)) return;
        try {
            SessionData data;
            // Only the file read and decryption run under the lock; the consent recheck and the
            // resolve happen after it is released.
            synchronized (STORE_LOCK) {
                byte[] envelope = readStoredEnvelope(context);
                if (envelope == null) {
                    data = null;
                } else {
                    // Passing false never creates a key: an envelope without its key cannot be
                    // decrypted, so this reports ERROR_KEY instead of generating a fresh key that
                    // could not open it.
                    SecretKey key = loadKey(false);
                    if (key == null) throw new KeyUnavailableException();
                    data = parseSession(decrypt(key, envelope));
                }
            }

            // A missing file is a normal state and resolves with session set to JSON null rather
            // than rejecting.
            if (data == null) {
                JSObject result = new JSObject();
                result.put("session", JSONObject.NULL);
                call.resolve(result);
                return;
            }
            // Consent is checked again after decryption; if it was withdrawn meanwhile the stored
            // session is wiped and the call rejected, with ERROR_CLEAR taking precedence if the
            // wipe itself fails.
            if (!codex_PrivacyPlugin.isAccepted(context)) {
                try {
                    clearStoredSession(context);
                } catch (IOException | RuntimeException error) {
                    call.reject(ERROR_CLEAR);
                    return;
                }
                call.reject(ERROR_CONSENT);
                return;
            }

            JSObject session = new JSObject();
            session.put("endpoint", data.endpoint);
            session.put("token", data.token);
            session.put("expiresAt", data.expiresAt);
            JSObject result = new JSObject();
            result.put("session", session);
            call.resolve(result);
        } catch (KeyUnavailableException error) {
            call.reject(ERROR_KEY);
        } catch (CorruptSessionException error) {
            call.reject(ERROR_CORRUPT);
        } catch (IOException | RuntimeException error) {
            call.reject(ERROR_READ);
        }
    }

    @PluginMethod
    public void writeSession(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject(ERROR_WRITE);
            return;
        }
        if (!codex_PrivacyPlugin.requireConsent(context, call)) return;

        // All three fields are validated before any key or disk access, and the name of the field
        // reported invalid is appended to the rejection message.
        String endpoint = call.getString("endpoint");
        String token = call.getString("token");
        String expiresAt = call.getString("expiresAt");
        String invalidField = codex_SocialSessionValidation.invalidField(
            endpoint,
            token,
            expiresAt
        );
        if (invalidField != null) {
            call.reject(ERROR_INVALID + " 字段: " + invalidField);
            return;
        }

        try {
            // Serialization runs outside the lock because it touches no shared state.
            byte[] plaintext = serializeSession(endpoint, token, expiresAt);
            synchronized (STORE_LOCK) {
                // Passing true generates the key on the first write when the alias is absent.
                SecretKey key = loadKey(true);
                if (key == null) throw new KeyUnavailableException();
                byte[] envelope = encrypt(key, plaintext);
                writeStoredEnvelope(context, envelope);
            }
            // Same consent recheck as readSession; the envelope is already on disk at this point,
            // so it is deleted before rejecting.
            if (!codex_PrivacyPlugin.isAccepted(context)) {
                try {
                    clearStoredSession(context);
                } catch (IOException | RuntimeException error) {
                    call.reject(ERROR_CLEAR);
                    return;
                }
                call.reject(ERROR_CONSENT);
                return;
            }
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (KeyUnavailableException error) {
            call.reject(ERROR_KEY);
        } catch (IOException |
                 JSONException |
                 GeneralSecurityException |
                 RuntimeException error) {
            call.reject(ERROR_WRITE);
        }
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject(ERROR_CLEAR);
            return;
        }
        try {
            clearStoredSession(context);
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (IOException | RuntimeException error) {
            call.reject(ERROR_CLEAR);
        }
    }

    /**
     * Checks that the base, .bak and .new paths are regular files or absent, deletes the base
     * through AtomicFile and the two siblings directly, then confirms none of the three remain; a
     * failed File.delete surfaces through that final existence check rather than its return value.
     */
    public static void clearStoredSession(Context context) throws IOException {
        synchronized (STORE_LOCK) {
            File file = storageFile(context);
            File[] paths = envelopePaths(file);
            verifyEnvelopePaths(paths);
            try {
                new AtomicFile(file).delete();
                // Starts at index 1 because the base file at index 0 was already handled by
                // AtomicFile.delete.
                for (int index = 1; index < paths.length; index += 1) {
                    paths[index].delete();
                }
            } catch (RuntimeException error) {
                throw new IOException("session delete failed", error);
            }
            for (File path : paths) {
                if (path.exists()) throw new IOException("session delete was not confirmed");
            }
        }
    }

    /**
     * Builds a JSON object with exactly the three keys parseSession later demands, encoded as
     * UTF-8 and bounded here so encrypt never receives an oversized plaintext.
     */
    private static byte[] serializeSession(
        String endpoint,
        String token,
        String expiresAt
    ) throws JSONException, IOException {
        JSONObject json = new JSONObject();
        json.put("endpoint", endpoint);
        json.put("token", token);
        json.put("expiresAt", expiresAt);
        byte[] plaintext = json.toString().getBytes(StandardCharsets.UTF_8);
        if (plaintext.length == 0 || plaintext.length > MAX_PLAINTEXT_BYTES) {
            throw new IOException("session plaintext exceeds bound");
        }
        return plaintext;
    }

    /**
     * Decodes strictly, accepts only an object with exactly the three string fields, and reapplies
     * the same validator as writeSession; every failure, including JSON syntax errors, becomes
     * CorruptSessionException.
     */
    private static SessionData parseSession(byte[] plaintext)
        throws CorruptSessionException {
        if (
            plaintext == null ||
            plaintext.length == 0 ||
            plaintext.length > MAX_PLAINTEXT_BYTES
        ) {
            throw new CorruptSessionException();
        }
        String text;
        try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced silently,
            // so damaged plaintext is rejected rather than parsed.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plaintext))
                .toString();
        } catch (CharacterCodingException error) {
            throw new CorruptSessionException();
        }
        try {
            JSONObject json = new JSONObject(text);
            // The count of 3 rejects objects carrying extra keys even when the three expected keys
            // are present.
            if (
                json.length() != 3 ||
                !json.has("endpoint") ||
                !json.has("token") ||
                !json.has("expiresAt")
            ) {
                throw new CorruptSessionException();
            }
            Object endpointValue = json.get("endpoint");
            Object tokenValue = json.get("token");
            Object expiresAtValue = json.get("expiresAt");
            // Numbers, nested objects or JSONObject.NULL are rejected here rather than coerced to
            // strings.
            if (
                !(endpointValue instanceof String) ||
                !(tokenValue instanceof String) ||
                !(expiresAtValue instanceof String)
            ) {
                throw new CorruptSessionException();
            }
            String endpoint = (String) endpointValue;
            String token = (String) tokenValue;
            String expiresAt = (String) expiresAtValue;
            if (
                codex_SocialSessionValidation.invalidField(
                    endpoint,
                    token,
                    expiresAt
                ) != null
            ) {
                throw new CorruptSessionException();
            }
            return new SessionData(endpoint, token, expiresAt);
        } catch (JSONException error) {
            throw new CorruptSessionException();
        }
    }

    /**
     * Produces header | 12-byte IV | ciphertext with the 16-byte tag appended; for example a
     * 100-byte plaintext gives 116 ciphertext bytes and a 133-byte envelope.
     */
    private static byte[] encrypt(SecretKey key, byte[] plaintext)
        throws GeneralSecurityException, IOException {
        if (
            plaintext == null ||
            plaintext.length == 0 ||
            plaintext.length > MAX_PLAINTEXT_BYTES
        ) {
            throw new IOException("session plaintext exceeds bound");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: the key requires randomized encryption, so the keystore picks a fresh
        // IV for each write and getIV returns it.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        // decrypt slices exactly 12 bytes after the header, so any other IV length would make the
        // envelope unreadable.
        if (iv == null || iv.length != GCM_IV_BYTES) {
            throw new IOException("keystore generated an invalid IV");
        }
        cipher.updateAAD(ENVELOPE_HEADER);
        byte[] ciphertext = cipher.doFinal(plaintext);
        int resultLength = ENVELOPE_HEADER.length + iv.length + ciphertext.length;
        // Ciphertext shorter than the tag would mean no tag was appended.
        if (
            ciphertext.length < GCM_TAG_BYTES ||
            resultLength > MAX_ENVELOPE_BYTES
        ) {
            throw new IOException("session ciphertext exceeds bound");
        }
        byte[] result = new byte[resultLength];
        System.arraycopy(ENVELOPE_HEADER, 0, result, 0, ENVELOPE_HEADER.length);
        System.arraycopy(iv, 0, result, ENVELOPE_HEADER.length, iv.length);
        System.arraycopy(
            ciphertext,
            0,
            result,
            ENVELOPE_HEADER.length + iv.length,
            ciphertext.length
        );
        return result;
    }

    /**
     * The minimum accepted envelope is 5 + 12 + 16 = 33 bytes, which guarantees the header
     * comparison and both slices stay in bounds.
     */
    private static byte[] decrypt(SecretKey key, byte[] envelope)
        throws CorruptSessionException, KeyUnavailableException {
        if (
            envelope == null ||
            envelope.length < ENVELOPE_HEADER.length +
                GCM_IV_BYTES +
                GCM_TAG_BYTES ||
            envelope.length > MAX_ENVELOPE_BYTES ||
            !hasEnvelopeHeader(envelope)
        ) {
            throw new CorruptSessionException();
        }
        byte[] iv = Arrays.copyOfRange(
            envelope,
            ENVELOPE_HEADER.length,
            ENVELOPE_HEADER.length + GCM_IV_BYTES
        );
        byte[] ciphertext = Arrays.copyOfRange(
            envelope,
            ENVELOPE_HEADER.length + GCM_IV_BYTES,
            envelope.length
        );
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new GCMParameterSpec(GCM_TAG_BITS, iv)
            );
            cipher.updateAAD(ENVELOPE_HEADER);
            return cipher.doFinal(ciphertext);
        } catch (BadPaddingException | IllegalBlockSizeException error) {
            throw new CorruptSessionException();
        } catch (InvalidKeyException error) {
            throw new KeyUnavailableException();
        } catch (GeneralSecurityException error) {
            throw new KeyUnavailableException();
        }
    }

    /**
     * Callers must ensure the array is at least as long as the header; decrypt's length check does
     * so.
     */
    private static boolean hasEnvelopeHeader(byte[] envelope) {
        for (int index = 0; index < ENVELOPE_HEADER.length; index += 1) {
            if (envelope[index] != ENVELOPE_HEADER[index]) return false;
        }
        return true;
    }

    /**
     * Returns null only when neither the base file nor its .bak exists, and otherwise returns
     * between 33 and 8192 bytes or throws.
     */
    private static byte[] readStoredEnvelope(Context context)
        throws IOException, CorruptSessionException {
        File file = storageFile(context);
        File[] paths = envelopePaths(file);
        verifyEnvelopePaths(paths);
        File backupFile = paths[1];
        // A leftover .new file marks an interrupted write, so the stored state is treated as
        // corrupt instead of being read.
        if (paths[2].exists()) throw new CorruptSessionException();
        // Either file suffices to attempt a read, leaving the choice between base and backup to
        // AtomicFile.openRead.
        if (!file.exists() && !backupFile.exists()) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (FileInputStream input = new AtomicFile(file).openRead()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before each append so an oversized file is never fully buffered; after
                // eight full 1024-byte reads the output holds 8192 bytes and any further byte
                // aborts.
                if (output.size() + read > MAX_ENVELOPE_BYTES) {
                    throw new CorruptSessionException();
                }
                output.write(buffer, 0, read);
            }
        } catch (CorruptSessionException error) {
            throw error;
        } catch (IOException | RuntimeException error) {
            throw new IOException("session read failed", error);
        }
        byte[] envelope = output.toByteArray();
        if (
            envelope.length <
                ENVELOPE_HEADER.length + GCM_IV_BYTES + GCM_TAG_BYTES ||
            envelope.length > MAX_ENVELOPE_BYTES
        ) {
            throw new CorruptSessionException();
        }
        return envelope;
    }

    /**
     * Order matters: callers index 0 as the base, 1 as .bak and 2 as .new.
     */
    private static File[] envelopePaths(File file) {
        return new File[] {
            file,
            new File(file.getPath() + ".bak"),
            new File(file.getPath() + ".new")
        };
    }

    /**
     * A directory or other non-file at any of these paths aborts the operation instead of being
     * read, overwritten or deleted.
     */
    private static void verifyEnvelopePaths(File[] paths) throws IOException {
        for (File path : paths) {
            if (path.exists() && !path.isFile()) {
                throw new IOException("session envelope path is not a regular file");
            }
        }
    }

    /**
     * Runs under STORE_LOCK from writeSession; syncs the descriptor before finishWrite so the
     * bytes reach disk before the commit, then reads the file back and requires a byte-for-byte
     * match.
     */
    private static void writeStoredEnvelope(Context context, byte[] envelope)
        throws IOException {
        if (
            envelope == null ||
            envelope.length == 0 ||
            envelope.length > MAX_ENVELOPE_BYTES
        ) {
            throw new IOException("session envelope exceeds bound");
        }
        File file = storageFile(context);
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(envelope);
            output.flush();
            output.getFD().sync();
            atomicFile.finishWrite(output);
        } catch (IOException | RuntimeException error) {
            if (output != null) {
                try {
                    // A RuntimeException from failWrite is swallowed so the original write error
                    // is the one reported.
                    atomicFile.failWrite(output);
                } catch (RuntimeException ignored) {}
            }
            throw new IOException("session write failed", error);
        }
        try {
            // The read-back applies every check a later readSession would, so a committed file
            // that could not be read back fails the write now.
            if (!Arrays.equals(envelope, readStoredEnvelope(context))) {
                throw new IOException("session commit check failed");
            }
        } catch (CorruptSessionException error) {
            throw new IOException("session commit check failed", error);
        }
    }

    /**
     * Returns the existing key under KEY_ALIAS, null when it is absent and create is false, or a
     * new AES-256 GCM key with no padding and randomized encryption; an entry that is not a secret
     * key is an error rather than a reason to regenerate.
     */
    private static SecretKey loadKey(boolean create)
        throws KeyUnavailableException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before its aliases can be
            // queried.
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) {
                Key key = keyStore.getKey(KEY_ALIAS, null);
                if (!(key instanceof SecretKey)) {
                    throw new KeyUnavailableException();
                }
                return (SecretKey) key;
            }
            if (!create) return null;
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            );
            generator.init(
                new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE
                    )
                    .setRandomizedEncryptionRequired(true)
                    .build()
            );
            SecretKey key = generator.generateKey();
            if (key == null) throw new KeyUnavailableException();
            return key;
        } catch (KeyUnavailableException error) {
            throw error;
        } catch (GeneralSecurityException | IOException | RuntimeException error) {
            throw new KeyUnavailableException();
        }
    }

    /**
     * Resolves the session path in the no-backup directory, preferring the application context,
     * creating the directory when needed; the returned file may not exist yet.
     */
    private static File storageFile(Context context) throws IOException {
        if (context == null) throw new IOException("missing context");
        Context applicationContext = context.getApplicationContext();
        Context safeContext = applicationContext != null ? applicationContext : context;
        File directory;
        try {
            directory = safeContext.getNoBackupFilesDir();
        } catch (RuntimeException error) {
            throw new IOException("no-backup storage unavailable", error);
        }
        if (directory == null) {
            throw new IOException("no-backup storage unavailable");
        }
        // The final isDirectory test lets the call proceed when mkdirs fails only because the
        // directory appeared concurrently.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("no-backup storage unavailable");
        }
        if (!directory.isDirectory()) {
            throw new IOException("no-backup storage is not a directory");
        }
        File file = new File(directory, SESSION_FILE_NAME);
        if (file.exists() && !file.isFile()) {
            throw new IOException("session path is not a file");
        }
        return file;
    }

    /**
     * Immutable holder for the three validated fields handed from parseSession back to
     * readSession.
     */
    private static final class SessionData {
        private final String endpoint;
        private final String token;
        private final String expiresAt;

        private SessionData(
            String endpoint,
            String token,
            String expiresAt
        ) {
            this.endpoint = endpoint;
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Carry no message or cause; they only select which rejection string the plugin methods send.
     */
    private static final class KeyUnavailableException extends Exception {}
    private static final class CorruptSessionException extends Exception {}
}
