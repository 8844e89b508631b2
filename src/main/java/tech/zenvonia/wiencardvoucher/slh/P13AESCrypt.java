/*
 * Encrypts and decrypts strings with AES in CBC mode under one key built from the constructor's
 * string. encrypt uses a fresh random IV, then packs the Base64 ciphertext, the Base64 IV and a
 * hex HMAC-SHA256 over both into a JSON object that is itself Base64-encoded. decrypt unpacks that
 * format, checks the HMAC and only then decrypts. decryptSpecialCsv reads a second, simpler Base64
 * "iv;value" format, and SHA1 is a separate static hex hashing helper.
 */
package tech.zenvonia.wiencardvoucher.slh;

import android.util.Base64;

import com.p13.slh.P13DefaultHelper;
import com.p13.slh.P13Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * This class provides encryption/decryption functions.
 */
public class P13AESCrypt {

    private static final String TAG = "AESCrypt";
    private static final int IV_LENGTH = 16;
    /**
     * Shared by all calls on an instance; encrypt and each decrypt method re-initialise it with
     * the key and their own IV before use.
     */
    private final Cipher cipher;
    private final SecretKeySpec key;
    private String cypher_mode      = "AES/CBC/ZeroBytePadding";
    private String iv_random_algorithm = "SHA1PRNG";

    public P13AESCrypt(String keyStr) throws Exception {

        // The key is the string's bytes in the platform default charset, used as they are; AES
        // accepts only 16, 24 or 32 bytes, and any other length makes cipher.init throw.
        byte[] keyByte = keyStr.getBytes();

        cipher = Cipher.getInstance(cypher_mode);
        key = new SecretKeySpec(keyByte, "AES");
    }

    /**
     * Uses the same key as the cipher and returns lowercase hex, two characters per byte, so
     * HmacSHA256 gives 64 characters; any caught exception yields null.
     */
    private String hmacDigest(String msg, String algo) {
        String digest = null;
        try {
            Mac mac = Mac.getInstance(algo);
            mac.init(key);
            byte[] bytes = mac.doFinal(msg.getBytes("UTF-8"));

            StringBuilder hash = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
            digest = hash.toString();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return digest;
    }

    public String encrypt(String plainText) throws Exception {
        byte[] iv = generateIv();
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);

        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));

        String b64String = new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF-8");
        String b64IV = new String(Base64.encode(iv, Base64.NO_WRAP), "UTF-8");

        // The MAC covers the Base64 IV followed by the Base64 ciphertext, the exact concatenation
        // that decrypt recomputes.
        String mac = hmacDigest(b64IV + b64String.trim(), "HmacSHA256");

        JSONObject json = new JSONObject();
        json.put("value", b64String.trim());
        json.put("iv", b64IV);
        json.put("mac", mac);

        return new String(Base64.encode(json.toString().trim().getBytes(), Base64.NO_WRAP), "UTF-8");
    }


    public String decrypt(String encryptedText) throws Exception {

        if (!P13DefaultHelper.isStringEmptyOrNull(encryptedText)) {
            String jsonStr = new String(Base64.decode(encryptedText, Base64.DEFAULT), "UTF-8");
            JSONObject json = new JSONObject(jsonStr);

            String b64IV = json.getString("iv");
            String b64Value = json.getString("value");
            String mac = json.getString("mac");

            String expectedMac = hmacDigest(b64IV + b64Value, "HmacSHA256");
            // A null digest is treated as a mismatch, so decryption never runs without a matching
            // MAC.
            if (expectedMac == null
                    || !MessageDigest.isEqual(expectedMac.getBytes("UTF-8"), mac.getBytes("UTF-8"))) {
                throw new Exception("The MAC is invalid.");
            }

            byte[] cryptedValue = Base64.decode(b64Value, Base64.DEFAULT);

            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(b64IV, Base64.DEFAULT)));
            byte[] decrypted = cipher.doFinal(cryptedValue);

            return new String(decrypted, "UTF-8");
        } else {
            // Null or empty input returns null instead of throwing.
            return null;
        }
    }

    /**
     * Decrypts a Base64 encoded "iv;value" pair.
     */
    public String decryptSpecialCsv(String encryptedText) throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

        if (!P13DefaultHelper.isStringEmptyOrNull(encryptedText)) {
            String encryptedString = new String(Base64.decode(encryptedText, Base64.DEFAULT));
            String[] parts = encryptedString.split(";");
            // The decoded text must split into exactly two parts, IV then ciphertext, both Base64;
            // any other count returns null. This format carries no MAC.
            if (parts.length == 2) {
                String b64IV = parts[0];
                byte[] cryptedValue = Base64.decode(parts[1], Base64.DEFAULT);

                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(b64IV, Base64.DEFAULT)));
                byte[] decrypted = cipher.doFinal(cryptedValue);

                String decryptedString = new String(decrypted, "UTF-8");
                // trim drops leading and trailing characters up to U+0020, which includes NUL
                // characters at the end.
                decryptedString = decryptedString.trim();
                P13Log.debugLog(TAG, decryptedString);
                return decryptedString;
            }
        }
        return null;
    }

    /**
     * Sixteen random bytes, one AES block, because CBC needs an IV of block size for each message.
     */
    private byte[] generateIv() throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstance(iv_random_algorithm);
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return iv;
    }

    private static String convertToHex(byte[] data) {
        String hash = "";
        for (int i = 0; i < data.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
            // 0x0a becomes 0x10a, then "10a", then "0a".
            hash += Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1);
        }
        return hash;
    }

    /**
     * Returns the SHA-1 of the text's UTF-8 bytes as 40 lowercase hex characters.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        byte[] textBytes = text.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
