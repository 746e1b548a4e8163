// Stand-in for the app's server, for tests and the start: on loopback it answers the six API calls (users, works,
// emoji packs in memory; sign checked), stores what is PUT to the S3 path (/bucket/key) and serves the CDN (/cdn/key).
package com.torberio.liveemoji.server;

import com.ixvonix.lib.ApiConfig;
import com.ixvonix.lib.CdnConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServer {

    public static final String CDN_PATH = "/cdn/";
    public static final int PAGE_SIZE = 10;

    public static final int CODE_BAD_SIGN = 1;
    public static final int CODE_MISSING_PARAM = 2;
    public static final int CODE_UNKNOWN_CALL = 3;

    /** The parameters each call signs, by path; getAllEmoji is sent unsigned. */
    private static final Map<String, String[]> SIGNED = new HashMap<String, String[]>();

    static {
        SIGNED.put(ApiConfig.loginPath, new String[]{"socialType", "socialUid"});
        SIGNED.put(ApiConfig.registerPath, new String[]{"socialUid", "socialType"});
        SIGNED.put(ApiConfig.uploadWorksPath, new String[]{"uid", "url"});
        SIGNED.put(ApiConfig.hotWorksListPath, new String[]{"count"});
        SIGNED.put(ApiConfig.userWorksListPath, new String[]{"userId", "count"});
        SIGNED.put(ApiConfig.allEmojiPath, null);
    }

    private static class User {
        String uid;
        String nickname;
        String avatarUrl;
    }

    private static class Work {
        int id;
        User author;
        String uniqueKey;
        String url;
        String smallImgUrl;
    }

    private static class Pack {
        int id;
        String resourceKey;
        int versionCode;
    }

    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, User> usersBySocialId = new HashMap<String, User>();
    private final Map<String, User> usersByUid = new HashMap<String, User>();
    private final List<Work> works = new ArrayList<Work>();
    private final Map<Integer, Pack> packs = new LinkedHashMap<Integer, Pack>();
    private int lastWorkId;
    private volatile String signSecret = "";

    private HttpServer server;
    private ExecutorService executor;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    reply(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The API host, also the S3 endpoint. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getCdnBaseUrl() {
        return getBaseUrl() + CDN_PATH;
    }

    /** The secret the app signs with (the app's Auth signature secret); empty until set. */
    public void setSignSecret(String secret) {
        signSecret = secret;
    }

    /** Stores the pack's zip where the CDN serves it and lists it in getAllEmoji; an id added again is replaced. */
    public synchronized void addEmojiPack(int emojiId, byte[] zip, int supportVersionCode) {
        Pack pack = new Pack();
        pack.id = emojiId;
        pack.resourceKey = "emoji_" + emojiId + ".zip";
        pack.versionCode = supportVersionCode;
        putObject(CdnConfig.BUCKET_NAME, pack.resourceKey, zip);
        packs.put(emojiId, pack);
    }

    public void putObject(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data);
    }

    public byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    private String cdnUrl(String key) {
        return getCdnBaseUrl() + key;
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/live-emoji-api/")) {
            JSONObject reply = api(path, params(exchange));
            reply(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(CDN_PATH) && "GET".equals(method)) {
            serve(exchange, getObject(CdnConfig.BUCKET_NAME, path.substring(CDN_PATH.length())));
        } else if ("PUT".equals(method)) {
            s3Put(exchange, path.substring(1));
        } else if ("GET".equals(method)) {
            serve(exchange, objects.get(path.substring(1)));
        } else {
            // HEAD and DELETE, which S3 accepts on objects, get 405 here.
            reply(exchange, 405, "text/plain", new byte[0]);
        }
    }

    /** A PUT to /bucket/key stores the body; the ETag is its MD5, which the S3 client checks. */
    private void s3Put(HttpExchange exchange, String bucketAndKey) throws IOException {
        // Unlike S3, no AWS request signature is checked here, so any PUT whose path has a bucket
        // and a key is stored.
        byte[] body = readAll(exchange.getRequestBody());
        if (exchange.getRequestHeaders().containsKey("X-amz-decoded-content-length")) {
            body = decodeChunks(body);
        }
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        byte[] md5 = digest("MD5", body);
        if (bucketAndKey.indexOf('/') <= 0
                || contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            // S3 answers such requests with an XML error document, BadDigest for a digest
            // mismatch; this 400 has no body.
            reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        objects.put(bucketAndKey, body);
        exchange.getResponseHeaders().add("ETag", "\"" + hex(md5) + "\"");
        reply(exchange, 200, "text/plain", new byte[0]);
    }

    /** A signed streaming body is chunks of "hex-size;chunk-signature=...\r\n" + data + "\r\n", ending with size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) {
                return out.toByteArray();
            }
            // Each chunk-signature is skipped and never checked, unlike S3, which rejects a chunk
            // whose signature does not match.
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
    }

    private void serve(HttpExchange exchange, byte[] data) throws IOException {
        if (data == null) {
            // S3 answers a missing key with a NoSuchKey XML body; this 404 is empty.
            reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            // Every object comes back as application/octet-stream, not the Content-Type it was
            // stored with as S3 would return, and GETs need no signature.
            reply(exchange, 200, "application/octet-stream", data);
        }
    }

    private synchronized JSONObject api(String path, Map<String, String> params) throws JSONException {
        if (!SIGNED.containsKey(path)) {
            return error(CODE_UNKNOWN_CALL, "Unknown call " + path);
        }
        String[] signed = SIGNED.get(path);
        if (signed != null) {
            List<String> values = new ArrayList<String>();
            for (String name : signed) {
                if (params.get(name) == null) {
                    return error(CODE_MISSING_PARAM, "Missing parameter " + name);
                }
                values.add(params.get(name));
            }
            if (!sign(values).equals(params.get("sign"))) {
                return error(CODE_BAD_SIGN, "Invalid sign");
            }
        }
        JSONObject result = new JSONObject().put("status", 0);
        if (path.equals(ApiConfig.loginPath)) {
            User user = usersBySocialId.get(params.get("socialType") + ":" + params.get("socialUid"));
            if (user == null) {
                return ok(result.put("status", 1).put("reason", "Account not registered"));
            }
            putUser(result, user);
        } else if (path.equals(ApiConfig.registerPath)) {
            String socialId = params.get("socialType") + ":" + params.get("socialUid");
            if (usersBySocialId.containsKey(socialId)) {
                return ok(result.put("status", 2).put("reason", "Account already registered"));
            }
            User user = new User();
            user.uid = String.valueOf(usersByUid.size() + 1);
            user.nickname = value(params, "nickname");
            String avatarKey = value(params, "avatarUrl");
            user.avatarUrl = avatarKey.isEmpty() ? "" : cdnUrl(avatarKey);
            usersBySocialId.put(socialId, user);
            usersByUid.put(user.uid, user);
            putUser(result, user);
        } else if (path.equals(ApiConfig.uploadWorksPath)) {
            User user = usersByUid.get(params.get("uid"));
            String key = params.get("url");
            String uniqueKey = value(params, "uniqueKey");
            if (user == null) {
                return ok(result.put("status", 2).put("reason", "Unknown user"));
            }
            if (getObject(CdnConfig.BUCKET_NAME, key) == null) {
                return ok(result.put("status", 3).put("reason", "The video was not uploaded"));
            }
            for (Work work : works) {
                if (work.author == user && !uniqueKey.isEmpty() && uniqueKey.equals(work.uniqueKey)) {
                    return ok(result.put("status", 1).put("reason", "This video is already uploaded"));
                }
            }
            Work work = new Work();
            work.id = ++lastWorkId;
            work.author = user;
            work.uniqueKey = uniqueKey;
            work.url = cdnUrl(key);
            String preview = value(params, "previewUrl");
            work.smallImgUrl = preview.isEmpty() ? "" : cdnUrl(preview);
            works.add(work);
            result.put("id", work.id).put("url", work.url);
        } else if (path.equals(ApiConfig.hotWorksListPath)) {
            String lastId = value(params, "lastId");
            JSONArray list = new JSONArray();
            boolean hasMore = false;
            for (int i = works.size() - 1; i >= 0; i--) {
                Work work = works.get(i);
                if (!lastId.isEmpty() && work.id >= Integer.parseInt(lastId)) {
                    continue;
                }
                if (list.length() == PAGE_SIZE) {
                    hasMore = true;
                    break;
                }
                list.put(putWork(new JSONObject(), work)
                        .put("authorAvatarUrl", work.author.avatarUrl)
                        .put("authorNickname", work.author.nickname));
            }
            result.put("hasMore", hasMore).put("hotWorksList", list);
        } else if (path.equals(ApiConfig.userWorksListPath)) {
            User user = usersByUid.get(params.get("userId"));
            int count = Integer.parseInt(params.get("count"));
            boolean all = "1".equals(params.get("isAll"));
            JSONArray list = new JSONArray();
            boolean hasMore = false;
            for (int i = works.size() - 1; i >= 0; i--) {
                Work work = works.get(i);
                if (work.author != user) {
                    continue;
                }
                if (!all && list.length() == count) {
                    hasMore = true;
                    break;
                }
                list.put(putWork(new JSONObject(), work).put("nickname", user.nickname));
            }
            result.put("hasMore", hasMore).put("worksList", list);
        } else {
            JSONArray list = new JSONArray();
            for (Pack pack : packs.values()) {
                list.put(new JSONObject()
                        .put("emojiId", pack.id)
                        .put("resourceKey", pack.resourceKey)
                        .put("previewUrl", cdnUrl("emoji_" + pack.id + ".png"))
                        .put("supportVersionCode", pack.versionCode)
                        .put("supportVersionName", String.valueOf(pack.versionCode)));
            }
            result.put("emojiList", list);
        }
        return ok(result);
    }

    private static void putUser(JSONObject result, User user) throws JSONException {
        result.put("uid", user.uid).put("nickname", user.nickname).put("avatarUrl", user.avatarUrl);
    }

    private static JSONObject putWork(JSONObject item, Work work) throws JSONException {
        return item.put("id", work.id)
                .put("uid", work.author.uid)
                .put("uniqueKey", work.uniqueKey)
                .put("smallImgUrl", work.smallImgUrl)
                .put("url", work.url);
    }

    /** The app sends a missing value as the text "null"; both read as "". */
    private static String value(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null || "null".equals(value) ? "" : value;
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 0).put("result", result);
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** SHA-1 of the sorted values joined, then the secret, in lower-case hex. */
    private String sign(List<String> values) {
        String[] sorted = values.toArray(new String[0]);
        Arrays.sort(sorted);
        StringBuilder text = new StringBuilder();
        for (String value : sorted) {
            text.append(value);
        }
        text.append(signSecret);
        return hex(digest("SHA-1", text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        decodeForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void decodeForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
