/*
 * Protects JSON messages field by field with RSA. Signing and decryption use a private key read
 * from a JKS keystore, while encryption and verification use the public key of an X.509
 * certificate file. genSecretJsonMessage signs the sorted non-empty fields as a key+value+"|"
 * string, stores the Base64 signature under "digest" and replaces each field with its Base64 RSA
 * ciphertext; checkSecretSign and genPlainJsonMessage reverse this with the private key. The last
 * loaded private and public keys are kept in static fields, reused while the same file and
 * credentials are passed, and filled only inside synchronized loaders. Failures are logged and
 * reported as null or false instead of thrown.
 */
package com.dalnenex.secret;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAUtil {

    private static final Logger LOGGER = Logger.getLogger(RSAUtil.class.getName());

    /**
     * 渠道端公钥
     */
    private static PublicKey CHANNEL_PUB_KEY = null;

    /**
     * 渠道端私钥
     */
    private static PrivateKey CHANNEL_PRI_KEY = null;

    /**
     * 渠道端公钥所在的公钥文件路径
     */
    private static String CHANNEL_PUB_KEY_PATH = null;

    /**
     * 渠道端私钥所在的私钥文件路径、密钥库密码、密钥别名和密钥密码
     */
    private static List<String> CHANNEL_PRI_KEY_SOURCE = null;

    /**
     * 判断对象是否为空
     */
    private static <T> boolean isNull(T object) {
        // A value counts as empty when it is null or its toString() is blank after trimming, so "
        // " is skipped while 0 or false are kept.
        if (object == null) {
            return true;
        }
        if ("".equals(object.toString().trim())) {
            return true;
        }
        return false;
    }

    /**
     * RSA解密
     *
     * @param myKeyStoreFilePath 私钥文件(*.jks)的路径
     * @param myStoreFilePass 密钥库密码
     * @param myKeyAlias 密钥别名
     * @param myKeyAliasPass 密钥密码
     * @param secretContentWithBase64String 待解密密文
     * @return 解密后明文,出错时为null
     */
    public static final String rsaDecodeFromJksFile(String myKeyStoreFilePath, String myStoreFilePass, String myKeyAlias, String myKeyAliasPass, String secretContentWithBase64String) {
        try {
            // 获取私钥
            PrivateKey privateKey = getPrivateKey(myKeyStoreFilePath, myStoreFilePass, myKeyAlias, myKeyAliasPass);

            // 将待解密值进行Base64解码,转成二进制
            byte[] bytesDecode = Base64.getDecoder().decode(secretContentWithBase64String);

            // 进行RSA解密
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // PKCS#1 v1.5 decryption takes one ciphertext block of the key's modulus size, so each
            // field must have been encrypted as a single block. A block from another key or
            // corrupted data raises BadPaddingException, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] bytesDecrypt = cipher.doFinal(bytesDecode);

            return new String(bytesDecrypt, StandardCharsets.UTF_8);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            LOGGER.severe(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取私钥
     *
     * @param myKeyStoreFilePath 私钥文件(*.jks)的路径
     * @param myStoreFilePass 密钥库密码
     * @param myKeyAlias 密钥别名
     * @param myKeyAliasPass 密钥密码
     * @return 私钥,出错时为null
     */
    private static synchronized PrivateKey getPrivateKey(String myKeyStoreFilePath, String myStoreFilePass, String myKeyAlias, String myKeyAliasPass) {
        // 私钥缓存(同一私钥文件、密码和别名时复用)
        List<String> source = Arrays.asList(myKeyStoreFilePath, myStoreFilePass, myKeyAlias, myKeyAliasPass);
        // The cache hits only when all four arguments match the last successful load, compared
        // element by element through List.equals. Any change, such as a different alias, reloads
        // the keystore file.
        if (CHANNEL_PRI_KEY != null && source.equals(CHANNEL_PRI_KEY_SOURCE)) {
            return CHANNEL_PRI_KEY;
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(myKeyStoreFilePath))) {
            KeyStore ks = KeyStore.getInstance("JKS");
            // A wrong store password, a missing file or an unreadable store ends in the catch
            // below, which returns null and leaves the cache as it was.
            ks.load(in, myStoreFilePass.toCharArray());
            // getKey returns null for an unknown alias. That null is stored, but because the cache
            // check requires a non-null key, the next call loads the file again.
            PrivateKey prikey = (PrivateKey) ks.getKey(myKeyAlias, myKeyAliasPass.toCharArray());
            CHANNEL_PRI_KEY = prikey;
            CHANNEL_PRI_KEY_SOURCE = source;
            return prikey;
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.severe(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取公钥
     *
     * @param yourCerFilePath 公钥文件(*.cer)的路径
     * @return 公钥,出错时为null
     */
    private static synchronized PublicKey getPubKey(String yourCerFilePath) {
        // 公钥缓存(同一公钥文件时复用)
        if (CHANNEL_PUB_KEY != null && yourCerFilePath.equals(CHANNEL_PUB_KEY_PATH)) {
            return CHANNEL_PUB_KEY;
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(yourCerFilePath))) {
            // 这里使用X.509证书的方式获取公钥
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate is parsed from the stream and only its public key is kept.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            PublicKey publicKey = cert.getPublicKey();
            CHANNEL_PUB_KEY = publicKey;
            CHANNEL_PUB_KEY_PATH = yourCerFilePath;
            return publicKey;
        } catch (CertificateException | IOException e) {
            LOGGER.severe(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 数字签名方法(通过JKS)
     *
     * @param myKeyStoreFilePath 私钥文件(*.jks)的路径
     * @param myStoreFilePass 密钥库密码
     * @param myKeyAlias 密钥别名
     * @param myKeyAliasPass 密钥密码
     * @param plainContent 待签名数据
     * @return 通过私钥对待签名数据做签名运算得签名数据,出错时为null
     */
    public static String signWithRSA(String myKeyStoreFilePath, String myStoreFilePass, String myKeyAlias, String myKeyAliasPass, String plainContent) {
        try {
            PrivateKey privateKey = getPrivateKey(myKeyStoreFilePath, myStoreFilePass, myKeyAlias, myKeyAliasPass);
            // JCA algorithm names are matched case-insensitively, so this selects SHA-256 with RSA
            // PKCS#1, the same algorithm checkSign uses.
            Signature signature = Signature.getInstance("Sha256WithRSA");
            signature.initSign(privateKey);
            // The signature covers the exact UTF-8 bytes of plainContent, so the verifier must
            // rebuild the identical string.
            signature.update(plainContent.getBytes("UTF-8"));
            byte[] signed = signature.sign();
            String signWithBase64 = Base64.getEncoder().encodeToString(signed);
            return signWithBase64;
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | UnsupportedEncodingException e) {
            LOGGER.severe(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 数字签名检验方法(通过CER)
     *
     * @param sign 签名数据(Base64)
     * @param plain 验签原数据
     * @param theirCerFilePath 公钥文件(*.cer)的路径
     * @return 签名是否有效,出错时为false
     */
    public static boolean checkSign(String sign, String plain, String theirCerFilePath) {
        try {
            PublicKey pub = getPubKey(theirCerFilePath);

            Signature signature = Signature.getInstance("Sha256WithRSA");
            signature.initVerify(pub);

            // The signature arrives as Base64 and plain is hashed as UTF-8, matching signWithRSA.
            // verify returns false on a mismatch rather than throwing.
            byte[] signData = Base64.getDecoder().decode(sign);
            signature.update(plain.getBytes("UTF-8"));
            boolean verify = signature.verify(signData);
            return verify;
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | UnsupportedEncodingException e) {
            LOGGER.severe(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * RSA加密
     *
     * @param theirCerFilePath 公钥文件(*.cer)的路径
     * @param plainContent 待加密文
     * @return 加密后密文,出错时为null
     */
    public static final String rsaEncodeFromCerFile(String theirCerFilePath, String plainContent) {
        try {
            // 获取RSA加密公钥
            PublicKey publicKey = getPubKey(theirCerFilePath);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 padding takes 11 bytes of the block, so one call encrypts at most
            // modulus size minus 11 bytes. With a 2048-bit key that is 245 UTF-8 bytes; longer
            // text raises IllegalBlockSizeException, and the method returns null.
            byte[] bytesEncrypt = cipher.doFinal(plainContent.getBytes(StandardCharsets.UTF_8));

            String secretContentWithBase64String = Base64.getEncoder().encodeToString(bytesEncrypt);
            return secretContentWithBase64String;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            LOGGER.severe(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 封装一个加密和签名的方法,供外部使用(key是变量名,value是变量值)
     *
     * @param plainJsonObject 待加密的JsonObject对象
     * @param myKeyStoreFilePath 私钥文件(*.jks)的路径
     * @param myStoreFilePass 密钥库密码
     * @param myKeyAlias 密钥别名
     * @param myKeyAliasPass 密钥密码
     * @param theirCerFilePath 渠道公钥文件(*.cer)的路径
     * @return 加密后JsonObject转换成JSONString后的String对象,签名或加密出错时为null
     */
    public static final String genSecretJsonMessage(JSONObject plainJsonObject, String myKeyStoreFilePath, String myStoreFilePass, String myKeyAlias, String myKeyAliasPass, String theirCerFilePath) {
        // 第一步，按key排序拼接 key + value + "|"
        Set<String> keySet = plainJsonObject.keySet();
        // 报文字段拼接处理
        List<String> notNullKeys = new ArrayList<>();
        // Fields that isNull judges empty are left out of the signature and are not encrypted, so
        // they pass through unchanged.
        keySet.forEach(oneKey -> {
            if (!isNull(plainJsonObject.get(oneKey))) {
                notNullKeys.add(oneKey);
            }
        });
        // Sorting fixes the field order so both sides build the same string regardless of map
        // order. With name="张三" and age=18, the keys sort to age, name and the signed text is
        // "age18|name张三|".
        Collections.sort(notNullKeys); // 按照key进行排序
        StringBuilder signDataBuilder = new StringBuilder(1028);
        notNullKeys.forEach(oneNotNullKey -> {
            signDataBuilder.append(oneNotNullKey + plainJsonObject.get(oneNotNullKey) + "|");
        });
        // The signature is taken over the plaintext values before they are encrypted. It may be
        // null if loading the key or signing failed, and that is checked only after encryption.
        String signature = signWithRSA(myKeyStoreFilePath, myStoreFilePass, myKeyAlias, myKeyAliasPass, signDataBuilder.toString());
        // 第二步，添加签名信息("digest"(签名字段名))
        plainJsonObject.put("digest", signature);
        // 第三步，每个非空字段都用RSA进行加密
        notNullKeys.forEach(oneNotNullKey -> {
            // notNullKeys was fixed before digest was added, so the signature stays plain Base64
            // while each listed field is replaced by its RSA ciphertext. A field that fails to
            // encrypt becomes null.
            plainJsonObject.put(oneNotNullKey, rsaEncodeFromCerFile(theirCerFilePath, plainJsonObject.get(oneNotNullKey).toString()));
        });
        // The caller's object has already been modified at this point, so on a null return it
        // still holds the digest and any fields already encrypted.
        if (signature == null || notNullKeys.stream().anyMatch(oneNotNullKey -> plainJsonObject.get(oneNotNullKey) == null)) {
            return null;
        }
        // 加密后JsonObject转换成JSONString，并赋值
        return plainJsonObject.toJSONString();
    }

    /**
     * 封装一个验签方法,开放给外部使用
     *
     * @param secretJsonObject 密文JsonObject对象
     * @param myKeyStoreFilePath 私钥文件(*.jks)的路径
     * @param myStoreFilePass 密钥库密码
     * @param myKeyAlias 密钥别名
     * @param myKeyAliasPass 密钥密码
     * @param theirCerFilePath 渠道公钥文件(*.cer)的路径
     * @return 验签结果
     */
    public static final boolean checkSecretSign(JSONObject secretJsonObject, String myKeyStoreFilePath, String myStoreFilePass, String myKeyAlias, String myKeyAliasPass, String theirCerFilePath) {
        // 验签第一步，解密后按key排序拼接 key + value + "|"
        Set<String> keySet = secretJsonObject.keySet();
        // 报文字段拼接处理
        List<String> notNullKeys = new ArrayList<>();
        keySet.forEach(oneKey -> {
            // digest is excluded because it was not part of the signed text. Emptiness is judged
            // on the ciphertext, which is empty only where the plaintext field was empty and left
            // unencrypted.
            if (!isNull(secretJsonObject.get(oneKey)) && !"digest".equals(oneKey)) {
                notNullKeys.add(oneKey);
            }
        });
        Collections.sort(notNullKeys); // 按照key进行排序
        StringBuilder signDataBuilder = new StringBuilder(1028);
        notNullKeys.forEach(oneNotNullKey -> {
            // Each value is decrypted with the private key and rebuilt as key+plaintext+"|" in the
            // same sorted order as genSecretJsonMessage. A field that fails to decrypt is appended
            // as the text null.
            signDataBuilder.append(oneNotNullKey + rsaDecodeFromJksFile(myKeyStoreFilePath, myStoreFilePass, myKeyAlias, myKeyAliasPass, secretJsonObject.get(oneNotNullKey).toString()) + "|");
        });
        String digest = secretJsonObject.getString("digest");
        // Verification uses the certificate's public key, so it succeeds only when the digest was
        // made by the matching private key over the same field set and values.
        boolean signCheck = RSAUtil.checkSign(digest, signDataBuilder.toString(), theirCerFilePath);
        return signCheck;
    }

    /**
     * 封装一个明文返回方法,开放给外部使用
     *
     * @param secretJsonObject 密文JsonObject对象
     * @param myKeyStoreFilePath 私钥文件(*.jks)的路径
     * @param myStoreFilePass 密钥库密码
     * @param myKeyAlias 密钥别名
     * @param myKeyAliasPass 密钥密码
     * @param theirCerFilePath 渠道公钥文件(*.cer)的路径
     * @return 解密后JsonObject转换成JSONString后的String对象,解密出错时为null
     */
    public static final String genPlainJsonMessage(JSONObject secretJsonObject, String myKeyStoreFilePath, String myStoreFilePass, String myKeyAlias, String myKeyAliasPass, String theirCerFilePath) {
        Set<String> keySet = secretJsonObject.keySet();
        // 报文字段过滤(跳过空值和签名字段)
        List<String> notNullKeys = new ArrayList<>();
        keySet.forEach(oneKey -> {
            // As in checkSecretSign, digest and empty fields are skipped, so digest stays in the
            // output unchanged.
            if (!isNull(secretJsonObject.get(oneKey)) && !"digest".equals(oneKey)) {
                notNullKeys.add(oneKey);
            }
        });
        Collections.sort(notNullKeys); // 按照key进行排序
        // 字段解密
        notNullKeys.forEach(oneNotNullKey -> {
            // Fields are decrypted in place, changing the caller's object; a failed decryption
            // stores null under that key.
            secretJsonObject.put(oneNotNullKey, rsaDecodeFromJksFile(myKeyStoreFilePath, myStoreFilePass, myKeyAlias, myKeyAliasPass, secretJsonObject.get(oneNotNullKey).toString()));
        });
        // Any null means at least one field could not be decrypted, and the whole result becomes
        // null.
        if (notNullKeys.stream().anyMatch(oneNotNullKey -> secretJsonObject.get(oneNotNullKey) == null)) {
            return null;
        }
        return secretJsonObject.toJSONString();
    }

    /**
     * Encrypts a two-field message, verifies its signature and decrypts it again, all with one
     * keystore and certificate pair.
     */
    public static void main(String[] args) {
        JSONObject plainJsonObject = new JSONObject();
        plainJsonObject.put("name", "张三");
        plainJsonObject.put("age", 18);
        String secretJsonWithBase64 = genSecretJsonMessage(plainJsonObject, "/Users/demo/keystore/fd.jks", "your-password", "demo", "your-password", "/Users/demo/keystore/fd.cer");
        System.out.println(secretJsonWithBase64);
        JSONObject secretJson = JSONObject.parseObject(secretJsonWithBase64);
        boolean stat = checkSecretSign(secretJson, "/Users/demo/keystore/fd.jks", "your-password", "demo", "your-password", "/Users/demo/keystore/fd.cer");
        System.out.println(stat);
        String plainJson = genPlainJsonMessage(secretJson, "/Users/demo/keystore/fd.jks", "your-password", "demo", "your-password", "/Users/demo/keystore/fd.cer");
        System.out.println(plainJson);
    }

}
