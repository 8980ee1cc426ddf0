package com.garvalor.musicarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import devicekeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialSessionPluginTest {
    private static final String ENDPOINT = "https://social.example.com/api";
    private static final String TOKEN = "secret-token-4711";
    private static final String EXPIRES_AT = "2027-01-31T08:00:00.250Z";

    private MainActivity app;
    private File stored;

    @Before
    public void launch() {
        Security.addProvider(new AndroidKeyStoreProvider());
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        stored = new File(app.getNoBackupFilesDir(), codex_SocialSessionPlugin.SESSION_FILE_NAME);
    }

    @Test
    public void writeThenReadGivesBackTheSessionStoredEncrypted() throws Exception {
        assertResolved(call("CodexPrivacy", "accept", new JSObject()));
        assertResolved(write(ENDPOINT, TOKEN, EXPIRES_AT));

        JSONObject session = read().getResolvedData().getJSONObject("session");
        assertEquals(ENDPOINT, session.getString("endpoint"));
        assertEquals(TOKEN, session.getString("token"));
        assertEquals(EXPIRES_AT, session.getString("expiresAt"));
        String onDisk = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains(TOKEN));
    }

    @Test
    public void readWithNothingStoredGivesNullSession() {
        call("CodexPrivacy", "accept", new JSObject());
        assertEquals(JSONObject.NULL, read().getResolvedData().opt("session"));
    }

    @Test
    public void clearSessionRemovesTheStoredSession() {
        call("CodexPrivacy", "accept", new JSObject());
        write(ENDPOINT, TOKEN, EXPIRES_AT);
        assertResolved(call("CodexSocialSession", "clearSession", new JSObject()));
        assertFalse(stored.exists());
        assertEquals(JSONObject.NULL, read().getResolvedData().opt("session"));
    }

    @Test
    public void withdrawRemovesConsentAndTheStoredSession() {
        call("CodexPrivacy", "accept", new JSObject());
        write(ENDPOINT, TOKEN, EXPIRES_AT);
        assertResolved(call("CodexPrivacy", "withdraw", new JSObject()));
        assertFalse(stored.exists());
        assertEquals(codex_SocialSessionPlugin.ERROR_CONSENT, write(ENDPOINT, TOKEN, EXPIRES_AT).getRejectMessage());
        assertEquals(codex_SocialSessionPlugin.ERROR_CONSENT, read().getRejectMessage());
    }

    @Test
    public void writeWithoutConsentLeavesNothingOnDisk() {
        assertEquals(codex_SocialSessionPlugin.ERROR_CONSENT, write(ENDPOINT, TOKEN, EXPIRES_AT).getRejectMessage());
        assertFalse(stored.exists());
    }

    @Test
    public void writeNamesTheFirstInvalidField() {
        call("CodexPrivacy", "accept", new JSObject());
        assertEquals("社交会话格式无效，请重新登录。 字段: token", write(ENDPOINT, "two words", "soon").getRejectMessage());
        assertFalse(stored.exists());

        String[][] invalid = {
            {"endpoint", null}, {"endpoint", ""}, {"endpoint", "http://social.example.com"},
            {"endpoint", "social.example.com/api"}, {"endpoint", "https:///api"},
            {"endpoint", "https://social.example.com/a b"},
            {"endpoint", "https://social.example.com/" + "a".repeat(2030)},
            {"token", ""}, {"token", "a\tb"}, {"token", "a\u0000b"}, {"token", "t".repeat(2049)},
            {"expiresAt", ""}, {"expiresAt", "2027-02-30T08:00:00Z"}, {"expiresAt", "2027-01-31T24:00:00Z"},
            {"expiresAt", "2027-01-31T08:00:00"}, {"expiresAt", "2027-01-31T08:00:00+08:00"},
            {"expiresAt", "2027-01-31 08:00:00Z"}, {"expiresAt", "2027-1-31T08:00:00Z"},
            {"expiresAt", "2027-01-31T08:00:00.5Z"}
        };
        for (String[] field : invalid) {
            String endpoint = field[0].equals("endpoint") ? field[1] : ENDPOINT;
            String token = field[0].equals("token") ? field[1] : TOKEN;
            String expiresAt = field[0].equals("expiresAt") ? field[1] : EXPIRES_AT;
            assertEquals(field[1], field[0], codex_SocialSessionValidation.invalidField(endpoint, token, expiresAt));
        }
        assertNull(codex_SocialSessionValidation.invalidField(
            "https://social.example.com:8443/" + "a".repeat(2000), "t".repeat(2048), "2028-02-29T23:59:59Z"));
    }

    @Test
    public void damagedStorageGivesTheCorruptSessionMessage() throws Exception {
        call("CodexPrivacy", "accept", new JSObject());
        write(ENDPOINT, TOKEN, EXPIRES_AT);
        byte[] envelope = Files.readAllBytes(stored.toPath());
        envelope[envelope.length - 1] ^= 1;
        Files.write(stored.toPath(), envelope);
        assertEquals("社交会话已损坏，请重新登录。", read().getRejectMessage());

        write(ENDPOINT, TOKEN, EXPIRES_AT);
        assertResolved(read());
        assertTrue(new File(stored.getPath() + ".new").createNewFile());
        assertEquals("社交会话已损坏，请重新登录。", read().getRejectMessage());
    }

    @Test
    public void envelopeWhoseKeyIsGoneGivesTheKeyMessage() throws Exception {
        call("CodexPrivacy", "accept", new JSObject());
        write(ENDPOINT, TOKEN, EXPIRES_AT);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(codex_SocialSessionPlugin.KEY_ALIAS);
        assertEquals("社交会话密钥不可用，请重新登录。", read().getRejectMessage());
    }

    private PluginCall write(String endpoint, String token, String expiresAt) {
        JSObject options = new JSObject().put("endpoint", endpoint).put("token", token).put("expiresAt", expiresAt);
        return call("CodexSocialSession", "writeSession", options);
    }

    private PluginCall read() {
        return call("CodexSocialSession", "readSession", new JSObject());
    }

    private PluginCall call(String plugin, String method, JSObject options) {
        return app.invoke(plugin, method, options);
    }

    private static void assertResolved(PluginCall call) {
        assertNull(call.getRejectMessage());
        assertNotNull(call.getResolvedData());
    }
}
