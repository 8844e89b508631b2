// Stand-in for the voucher backend, which can't be had here: own code, written from the app's requests and the models it reads.
package voucherbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the app's endpoints (location/validatePassword, coupon/validate, coupon/redeem, ping) on a
 * loopback port. Locations and vouchers come from a data file; redemptions are kept in memory.
 * Every answer is HTTP 200 with {"state":{"code","message"},"data":{"firstname","lastname"}}.
 * Start: java -cp GSON_JAR stubs/backend/voucherbackend/VoucherBackend.java PORT [DATA_FILE]
 */
public class VoucherBackend {
    /** The key the app's ApiDataParameter encrypts its parameter with. */
    private static final String KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type JSON_OBJECT = new TypeToken<Map<String, Object>>() { }.getType();

    private final Map<String, String[]> locations = new HashMap<>(); // id -> {id, password, name}
    private final Map<String, String[]> vouchers = new HashMap<>(); // key -> {key, first, last, valid until}
    /** Each redemption as {coupon key, location id, redeem date}. */
    public final List<String[]> redemptions = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public VoucherBackend(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split(";", -1);
            if (fields[0].equals("location")) {
                locations.put(fields[1], new String[]{fields[1], fields[2], fields[3]});
            } else if (fields[0].equals("voucher")) {
                vouchers.put(fields[1], new String[]{fields[1], fields[2], fields[3], fields[4]});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VoucherBackend backend = new VoucherBackend(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/backend/backend-data.txt"));
        System.out.println("voucher backend on http://127.0.0.1:" + backend.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // getPath decodes %XX only, so a "+" of the Base64 parameter stays as it is.
        String path = exchange.getRequestURI().getPath();
        Object[] answer;
        try {
            if (path.equals("/ping/")) {
                answer = answer(200, "pong", null);
            } else if (path.startsWith("/location/validatePassword/")) {
                answer = checkLocation(decrypt(path.substring(27)));
            } else if (path.startsWith("/coupon/validate/")) {
                answer = validate(decrypt(path.substring(17)));
            } else if (path.startsWith("/coupon/redeem/")) {
                answer = redeem(decrypt(path.substring(15)));
            } else {
                answer = answer(404, "Unknown endpoint " + path, null);
            }
        } catch (Exception e) {
            answer = answer(400, "Unreadable request: " + e.getMessage(), null);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("state", Map.of("code", answer[0], "message", answer[1]));
        String[] voucher = (String[]) answer[2];
        if (voucher != null) {
            json.put("data", Map.of("firstname", voucher[1], "lastname", voucher[2]));
        }
        byte[] body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object[] answer(int code, String message, String[] voucher) {
        return new Object[]{code, message, voucher};
    }

    /** 200 with the location's name, 403 on a wrong password, 407 for a missing or unknown id. */
    private Object[] checkLocation(Map<String, Object> params) {
        String[] location = locations.get(params.get("location_id"));
        if (location == null) {
            return answer(407, "Unknown location " + params.get("location_id"), null);
        }
        Object password = params.get("location_password");
        if (!location[1].equals(password == null ? "" : password)) {
            return answer(403, "Wrong password for location " + location[0], null);
        }
        return answer(200, location[2], null);
    }

    /** A known voucher at a valid location, or the reason it is refused. */
    private Object[] checkVoucher(Map<String, Object> params) {
        Object[] location = checkLocation(params);
        if ((int) location[0] != 200) {
            return location;
        }
        String[] voucher = vouchers.get(params.get("coupon_key"));
        if (voucher == null) {
            return answer(404, "Unknown voucher " + params.get("coupon_key"), null);
        }
        return answer(200, "Voucher valid", voucher);
    }

    private Object[] validate(Map<String, Object> params) {
        Object[] answer = checkVoucher(params);
        String[] voucher = (String[]) answer[2];
        if (voucher == null) {
            return answer;
        }
        if (!Boolean.TRUE.equals(params.get("ignore_validity_date"))
                && LocalDate.parse(voucher[3]).isBefore(LocalDate.now())) {
            return answer(410, "Voucher expired on " + voucher[3], null);
        }
        synchronized (redemptions) {
            for (String[] redemption : redemptions) {
                if (redemption[0].equals(voucher[0])) {
                    return answer(506, "Voucher already redeemed", voucher);
                }
            }
        }
        return answer;
    }

    private Object[] redeem(Map<String, Object> params) {
        Object[] answer = checkVoucher(params);
        String[] voucher = (String[]) answer[2];
        if (voucher == null) {
            return answer;
        }
        redemptions.add(new String[]{voucher[0], (String) params.get("location_id"), String.valueOf(params.get("redeem_date"))});
        return answer(200, "Voucher redeemed", voucher);
    }

    /** Reads P13AESCrypt's parameter: Base64 of {value, iv, mac}, HMAC-SHA256 over iv+value, AES-CBC with zero padding. */
    private static Map<String, Object> decrypt(String parameter) throws Exception {
        Map<String, Object> envelope = GSON.fromJson(new String(Base64.getDecoder().decode(parameter), StandardCharsets.UTF_8), JSON_OBJECT);
        String iv = (String) envelope.get("iv");
        String value = (String) envelope.get("value");
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(key);
        byte[] expectedMac = HexFormat.of().formatHex(hmac.doFinal((iv + value).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
        Object mac = envelope.get("mac");
        if (!(mac instanceof String) || !MessageDigest.isEqual(expectedMac, ((String) mac).getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("The MAC is invalid.");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.getDecoder().decode(iv)));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(value));
        int length = plain.length;
        while (length > 0 && plain[length - 1] == 0) {
            length--;
        }
        return GSON.fromJson(new String(plain, 0, length, StandardCharsets.UTF_8), JSON_OBJECT);
    }
}
