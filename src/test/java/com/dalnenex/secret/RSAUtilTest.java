/*
 * Creates two RSA key pairs once with the JDK keytool in a temporary directory, then tests
 * RSAUtil. It encrypts with a certificate file and decrypts with the JKS private key. It signs
 * with the keystore and verifies with the certificate. It also turns a JSON message into an
 * encrypted, signed form and back again. Both pairs share the same alias and passwords and differ
 * only in file path, so a passing mismatch test shows that checks really depend on the key.
 * RSAUtil reports failure by returning null or false, and the assertions rely on that.
 */
package com.dalnenex.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RSAUtilTest {

    private static final String PASS = "your-password";
    private static final String ALIAS = "demo";

    @TempDir
    static Path dir;
    private static String jks;
    private static String cer;
    private static String otherJks;
    private static String otherCer;

    /** 两对密钥,别名和密码相同,只有文件路径不同 */
    @BeforeAll
    static void makeKeyPairs() throws Exception {
        jks = dir.resolve("fd.jks").toString();
        cer = dir.resolve("fd.cer").toString();
        otherJks = dir.resolve("other.jks").toString();
        otherCer = dir.resolve("other.cer").toString();
        makeKeyPair(jks, cer);
        makeKeyPair(otherJks, otherCer);
    }

    private static void makeKeyPair(String keyStore, String cerFile) throws Exception {
        // Generates a 2048-bit RSA pair in a JKS store whose store and key passwords are the same.
        // The exported certificate is the public half that the encryption and verification calls
        // read.
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=demo",
                "-storetype", "JKS", "-keystore", keyStore, "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", ALIAS, "-keystore", keyStore, "-storepass", PASS, "-file", cerFile);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Running keytool from the current JVM's java.home avoids depending on PATH. The arguments
        // are shifted one place to follow the program path.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        // keytool output goes to the test log, and any nonzero exit code fails setup before the
        // tests run.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    void encryptWithCerDecryptWithJks() {
        String secret = RSAUtil.rsaEncodeFromCerFile(cer, "张三");

        assertEquals("张三", RSAUtil.rsaDecodeFromJksFile(jks, PASS, ALIAS, PASS, secret));
        String notSecret = Base64.getEncoder().encodeToString("no ciphertext".getBytes(StandardCharsets.UTF_8));
        // The input is valid Base64 but not RSA ciphertext, so decoding must return null rather
        // than throw.
        assertNull(RSAUtil.rsaDecodeFromJksFile(jks, PASS, ALIAS, PASS, notSecret));
    }

    @Test
    void signWithJksCheckWithCer() {
        String sign = RSAUtil.signWithRSA(jks, PASS, ALIAS, PASS, "name张三|");

        assertTrue(RSAUtil.checkSign(sign, "name张三|", cer));
        assertFalse(RSAUtil.checkSign(sign, "name李四|", cer));

        String otherSign = RSAUtil.signWithRSA(otherJks, PASS, ALIAS, PASS, "name张三|");
        assertTrue(RSAUtil.checkSign(otherSign, "name张三|", otherCer));
        // A signature made with the other key fails against this certificate, even though alias
        // and passwords are the same.
        assertFalse(RSAUtil.checkSign(otherSign, "name张三|", cer));
    }

    @Test
    void jsonMessageSecretCheckedAndPlainAgain() {
        JSONObject message = new JSONObject();
        message.put("name", "张三");
        message.put("age", 18);
        // An empty value comes back empty in the secret form, so empty strings are left
        // unencrypted.
        message.put("note", "");
        String secretJson = RSAUtil.genSecretJsonMessage(message, jks, PASS, ALIAS, PASS, cer);

        JSONObject secret = JSONObject.parseObject(secretJson);
        assertNotEquals("张三", secret.getString("name"));
        // The number 18 is compared as text here and after decryption, because values come back as
        // strings.
        assertNotEquals("18", secret.getString("age"));
        assertEquals("", secret.getString("note"));
        assertTrue(RSAUtil.checkSecretSign(secret, jks, PASS, ALIAS, PASS, cer));
        // The digest is kept so the check below can confirm the plain form carries the same one.
        String digest = secret.getString("digest");

        JSONObject plain = JSONObject.parseObject(RSAUtil.genPlainJsonMessage(secret, jks, PASS, ALIAS, PASS, cer));
        assertEquals("张三", plain.get("name"));
        assertEquals("18", plain.get("age"));
        assertEquals("", plain.get("note"));
        assertEquals(digest, plain.getString("digest"));

        JSONObject tampered = JSONObject.parseObject(secretJson);
        // The new value is valid ciphertext for "19", so only the signature check can detect the
        // change.
        tampered.put("age", RSAUtil.rsaEncodeFromCerFile(cer, "19"));
        assertFalse(RSAUtil.checkSecretSign(tampered, jks, PASS, ALIAS, PASS, cer));

        JSONObject tooLong = new JSONObject();
        // 300 ASCII bytes exceed the 256-byte modulus of a 2048-bit key, so one RSA block cannot
        // hold the value and the result must be null.
        tooLong.put("name", String.join("", Collections.nCopies(300, "a")));
        assertNull(RSAUtil.genSecretJsonMessage(tooLong, jks, PASS, ALIAS, PASS, cer));
        // This path lies inside the temporary directory but is never created, so loading the
        // keystore fails.
        String missingJks = dir.resolve("missing.jks").toString();
        assertNull(RSAUtil.genSecretJsonMessage(JSONObject.parseObject("{\"name\":\"张三\"}"), missingJks, PASS, ALIAS, PASS, cer));
        assertNull(RSAUtil.genPlainJsonMessage(JSONObject.parseObject(secretJson), missingJks, PASS, ALIAS, PASS, cer));
    }
}
