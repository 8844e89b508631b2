/*
 * Checks P13AESCrypt, ApiDataParameter and P13DateTimeHelper under Robolectric. Encryption is
 * tested as a round trip through a Base64 JSON envelope whose mac field is checked on decrypt. The
 * semicolon CSV form is tested against a cipher built in the test, and SHA1 against a known
 * digest. The API parameter is tested by decrypting it with the same key, and the date helpers
 * against fixed UTC instants while the default time zone is switched.
 */
package tech.zenvonia.wiencardvoucher.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tech.zenvonia.wiencardvoucher.model.ApiDataParameter;
import tech.zenvonia.wiencardvoucher.model.VCCoupon;

@RunWith(RobolectricTestRunner.class)
public class CryptoAndDatesTest {
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    /** The key ApiDataParameter encrypts the API's parameters with. */
    private static final String API_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";

    @Test
    public void encryptDecryptRoundTripAndMacCheck() throws Exception {
        P13AESCrypt crypt = new P13AESCrypt(KEY);
        String text = "{\"coupon_key\":\"VC/1001+ä\"}";
        String encrypted = crypt.encrypt(text);

        // Encrypting the same text twice must give different output, so equal ciphertexts never
        // reveal equal plaintexts.
        assertNotEquals(encrypted, crypt.encrypt(text));
        assertEquals(text, crypt.decrypt(encrypted));
        // Empty input decrypts to null instead of throwing.
        assertNull(crypt.decrypt(""));

        // The encrypted string is Base64 of a JSON envelope; decoding it exposes the mac field so
        // it can be altered.
        JSONObject envelope = new JSONObject(new String(Base64.decode(encrypted, Base64.DEFAULT), StandardCharsets.UTF_8));
        // Replacing every occurrence of the mac's first character with 'x' changes the mac but
        // keeps the envelope well formed, so only the MAC check can reject it.
        envelope.put("mac", envelope.getString("mac").replace(envelope.getString("mac").charAt(0), 'x'));
        try {
            crypt.decrypt(Base64.encodeToString(envelope.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            fail("a changed MAC was accepted");
        } catch (Exception e) {
            // decrypt reports a changed MAC by throwing with exactly this message.
            assertEquals("The MAC is invalid.", e.getMessage());
        }
    }

    @Test
    public void decryptsIvSemicolonValueAndHashesSha1() throws Exception {
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        // The test builds the CSV form itself: AES-CBC with zero-byte padding under the same key
        // and a fixed 16-byte IV, then Base64(iv) + ";" + Base64(ciphertext), and the whole string
        // is Base64-encoded once more at the call.
        Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(iv));
        String csv = Base64.encodeToString(iv, Base64.NO_WRAP) + ";"
                + Base64.encodeToString(cipher.doFinal("1001;Main entrance".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        P13AESCrypt crypt = new P13AESCrypt(KEY);
        // decryptSpecialCsv must undo both Base64 layers and strip the zero padding: "1001;Main
        // entrance" is 18 bytes, padded to 32 by the cipher above.
        assertEquals("1001;Main entrance", crypt.decryptSpecialCsv(Base64.encodeToString(csv.getBytes(), Base64.NO_WRAP)));
        // Input with no semicolon separator gives null.
        assertNull(crypt.decryptSpecialCsv(Base64.encodeToString("no separator".getBytes(), Base64.NO_WRAP)));
        // SHA1 returns lowercase hex; this is the standard SHA-1 digest of "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", P13AESCrypt.SHA1("abc"));
    }

    @Test
    public void apiParametersAreEncryptedJsonOfTheCoupon() throws Exception {
        VCCoupon coupon = new VCCoupon("VC-1001", false, 1700000000L, "1001", "pw");

        // The third argument comes back below as ignore_validity_date.
        String parameter = new ApiDataParameter(coupon, "device-42", true).getEncryptedString();

        // Decrypting with API_KEY shows that the parameter is the same envelope format P13AESCrypt
        // reads, under that key.
        JSONObject json = new JSONObject(new P13AESCrypt(API_KEY).decrypt(parameter));
        assertEquals("VC-1001", json.getString("coupon_key"));
        assertEquals("1001", json.getString("location_id"));
        assertEquals("pw", json.getString("location_password"));
        assertEquals("device-42", json.getString("device_key"));
        assertEquals(1700000000L, json.getLong("redeem_date"));
        assertEquals(true, json.getBoolean("ignore_validity_date"));
    }

    @Test
    public void datesAreParsedAndFormatted() {
        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The timestamp is taken once under Vienna and again under UTC at 150. Both must give
        // 1441962011250 ms, so the helper parses the literal 'Z' as UTC whatever the default zone
        // is.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        assertEquals(1441962011250L, P13DateTimeHelper.getTimestampFromDateString("2015-09-11T09:00:11.250Z", format));
        // The assertions below run with UTC as the default zone.
        TimeZone.setDefault(utc);

        Date date = P13DateTimeHelper.getDateFromString("2015-09-11T09:00:11.250Z", format);
        assertEquals(1441962011250L, date.getTime());
        assertEquals(1441962011250L, P13DateTimeHelper.getTimestampFromDateString("2015-09-11T09:00:11.250Z", format));
        // A string that doesn't match the pattern gives null from getDateFromString and 0 from
        // getTimestampFromDateString.
        assertNull(P13DateTimeHelper.getDateFromString("11.09.2015", format));
        assertEquals(0, P13DateTimeHelper.getTimestampFromDateString("11.09.2015", format));
        assertEquals("11.09.2015 09:00", P13DateTimeHelper.dateToFormatedString(date, "dd.MM.yyyy HH:mm"));
        // With the default zone at UTC, the first call prints 09:00. Vienna is UTC+2 on that date,
        // so the zoned call prints 11:00.
        assertEquals("11.09.2015 11:00", P13DateTimeHelper.dateToFormatedString(date, "dd.MM.yyyy HH:mm", TimeZone.getTimeZone("Europe/Vienna")));
        // Seconds and milliseconds are dropped: 1441962011250 minus 11250 ms gives 1441962000000,
        // which is 09:00:00.000.
        assertEquals(1441962000000L, P13DateTimeHelper.getZeroSecondsTimeDate(date).getTime());
    }
}
