/*
 * Stand-in for WeChat's API, which can't be reached here: a small HTTP server on this machine that
 * answers the endpoints this project calls as WeChat does, from what it is sent, and prints each
 * request it serves. It needs the JDK alone:
 *
 *   java stubs/src/test/java/wechat/api/WechatApiStandIn.java PORT APPID:SECRET [APPID:SECRET ...]
 *
 * A login code is "<user>" or "<user>.<anything>": the openid follows from the app and the user,
 * the unionid from the user, and session_key is the Base64 of the MD5 of the code. Each code
 * works once. Tokens carry their app, their user and a signature made with the app's secret, so a
 * restart with the same app pairs still knows the tokens it issued.
 */
package wechat.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every request goes through serve, which checks appid and secret first and then dispatches on the
 * path. Login codes pass through codeError, which records them in the shared usedCodes set, and
 * identities come from hashing the user part of the code. Tokens from issue are later validated by
 * check, which recomputes the signature from the secrets map, so no token table is kept.
 */
public class WechatApiStandIn {

    /** A JSON value written as it is. */
    record Raw(String json) {
        @Override
        public String toString() {
            return json;
        }
    }

    private final Map<String, String> secrets;

    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    WechatApiStandIn(Map<String, String> secrets) {
        this.secrets = new HashMap<>(secrets);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> secrets = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            secrets.put(pair[0], pair[1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), secrets);
        System.out.println("WeChat API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " for " + secrets.keySet());
    }

    /**
     * Starts on the port (0: a free one) for the app pairs, appid to secret.
     */
    public static HttpServer start(int port, Map<String, String> secrets) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WechatApiStandIn api = new WechatApiStandIn(secrets);
        server.createContext("/", exchange -> {
            try (exchange) {
                api.serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    void serve(HttpExchange exchange) throws Exception {
        System.out.println("[wechat-api] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String appid = query.get("appid");
        String pairError = !secrets.containsKey(appid) ? error(40013, "invalid appid")
                : !secrets.get(appid).equals(query.get("secret")) ? error(40125, "invalid appsecret") : null;
        switch (exchange.getRequestURI().getPath()) {
            case "/cgi-bin/token" -> json(exchange, null != pairError ? pairError
                    : json("access_token", issue(appid, "-"), "expires_in", 7200));
            case "/sns/jscode2session" -> {
                String code = query.get("js_code");
                String codeError = null != pairError ? pairError : codeError(code);
                json(exchange, null != codeError ? codeError : json("openid", openid(appid, code), "session_key",
                        Base64.getEncoder().encodeToString(md5(code)), "unionid", unionid(code)));
            }
            case "/sns/oauth2/access_token" -> {
                String code = query.get("code");
                String codeError = null != pairError ? pairError : codeError(code);
                json(exchange, null != codeError ? codeError : json("access_token", issue(appid, user(code)),
                        "expires_in", 7200, "refresh_token", UUID.randomUUID().toString(), "openid", openid(appid, code),
                        "scope", "snsapi_userinfo", "unionid", unionid(code)));
            }
            case "/sns/userinfo" -> {
                String[] token = check(query.get("access_token"));
                String openid = query.get("openid");
                if (null == token) {
                    json(exchange, error(40001, "invalid credential, access_token is invalid or not latest"));
                } else if (!openid(token[0], token[1]).equals(openid)) {
                    json(exchange, error(40003, "invalid openid"));
                } else {
                    json(exchange, json("openid", openid, "nickname", token[1], "sex", 0,
                            "headimgurl", "http://127.0.0.1/headimg/" + openid + ".png", "unionid", unionid(token[1])));
                }
            }
            case "/wxa/business/getuserphonenumber" -> {
                // Like the QR endpoint, this accepts any token that check verifies, including a
                // user token from /sns/oauth2/access_token. WeChat takes only the app access_token
                // from /cgi-bin/token here.
                String[] token = check(query.get("access_token"));
                String code = field(body, "code");
                // The number is "13" followed by nine digits derived from the code's hash, so a
                // code always gives the same fake number. WeChat returns the user's real bound
                // phone number instead.
                String phone = null == code ? null : "13" + String.format("%09d", Math.floorMod((long) code.hashCode(), 1_000_000_000L));
                json(exchange, null == token ? error(40001, "invalid credential, access_token is invalid or not latest")
                        : null == code || code.isBlank() ? error(40029, "invalid code")
                        : json("errcode", 0, "errmsg", "ok", "phone_info", new Raw(json("phoneNumber", phone,
                        "purePhoneNumber", phone, "countryCode", "86",
                        "watermark", new Raw(json("timestamp", System.currentTimeMillis() / 1000, "appid", token[0]))))));
            }
            case "/wxa/getwxacodeunlimit" -> {
                String scene = field(body, "scene");
                System.out.println("[wechat-api] qrcode page=" + field(body, "page") + " scene=" + scene);
                if (null == check(query.get("access_token"))) {
                    json(exchange, error(40001, "invalid credential, access_token is invalid or not latest"));
                } else if (null == scene || scene.length() > 32) {
                    json(exchange, error(40169, "invalid length for scene, or the data is not json string"));
                } else {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // The image is a blank 280 by 280 picture whatever page and scene are sent.
                    // WeChat returns a mini-program code that encodes them.
                    ImageIO.write(new BufferedImage(280, 280, BufferedImage.TYPE_BYTE_BINARY), "png", png);
                    send(exchange, "image/png", png.toByteArray());
                }
            }
            default -> json(exchange, error(-1, "not found: " + exchange.getRequestURI().getPath()));
        }
    }

    /**
     * The error for a code with no user or a used code; null where the code is new, which it no
     * longer is.
     */
    String codeError(String code) {
        if (null == code || user(code).isBlank()) {
            return error(40029, "invalid code");
        }
        return usedCodes.add(code) ? null : error(40163, "code been used");
    }

    static String user(String code) {
        return code.split("\\.", 2)[0];
    }

    static String openid(String appid, String code) {
        return "o" + HexFormat.of().formatHex(md5(appid + ":" + user(code))).substring(0, 27);
    }

    static String unionid(String code) {
        return "u" + HexFormat.of().formatHex(md5(user(code))).substring(0, 27);
    }

    String issue(String appid, String user) {
        String token = appid + "." + user + "." + UUID.randomUUID().toString().replace("-", "");
        return token + "." + sign(token);
    }

    /**
     * The appid and user of a token this server issued, else null.
     */
    String[] check(String token) {
        String[] parts = null == token ? new String[0] : token.split("\\.");
        if (parts.length != 4 || !secrets.containsKey(parts[0])) {
            return null;
        }
        return sign(parts[0] + "." + parts[1] + "." + parts[2]).equals(parts[3]) ? parts : null;
    }

    String sign(String token) {
        return HexFormat.of().formatHex(md5(secrets.get(token.split("\\.")[0]) + ":" + token));
    }

    static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : null == rawQuery ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    /**
     * A string field of a flat JSON body, null where it is missing.
     */
    static String field(String body, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String error(int errcode, String errmsg) {
        return json("errcode", errcode, "errmsg", errmsg);
    }

    /**
     * A JSON object of the key, value pairs: strings are quoted, other values written as they are.
     */
    static String json(Object... keyValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            json.append(i == 0 ? "" : ",").append('"').append(keyValues[i]).append("\":").append(value instanceof String
                    ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value);
        }
        return json.append('}').toString();
    }

    static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
