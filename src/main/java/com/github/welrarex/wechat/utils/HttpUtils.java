/*
 * Sends an HTTP request with HttpURLConnection and returns the whole response body as a Base64
 * string. sendRequest appends params as a sorted, URL-encoded query string and lets
 * setRequestHeaders apply timeouts and headers. It writes a non-null payload as the body, then
 * reads the body of a 200 reply, or of one 302 Location hop, unzipping it when Content-Encoding
 * names gzip. postAsBase64 wraps this for POST in UTF-8, and main runs it once against the WeChat
 * mini-program code endpoint.
 */
package com.github.welrarex.wechat.utils;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.Constants;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.algorithm.UniqueId;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class HttpUtils {

    /**
     * Default headers used when the caller passes no header map; filled once in the static block
     * and only copied afterwards.
     */
    private static final Map<String, String> MOCK_HEADER = new HashMap<>();

    static {
        MOCK_HEADER.put("Accept", "*/*");
        MOCK_HEADER.put("Cache-Control", "no-cache");
        MOCK_HEADER.put("Connection", "keep-alive");
        MOCK_HEADER.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.13; rv:86.0) Gecko/20100101 Firefox/86.0");
    }

    /**
     * Posts a page, a scene of "a=1_" plus a fresh unique id, and check_path false, with the
     * access_token as a query parameter, then prints the Base64 reply.
     */
    public static void main(String[] args) {
        // The setting wechat.mini-app.access.generateWxmpQrcodeUrl (a system property or an
        // environment variable) points the try at another server.
        String url = CompositeAppConfigProperties.getInstance().getValueOrDefault(new String[]{"wechat.mini-app.access.generateWxmpQrcodeUrl"}, "https://api.weixin.qq.com/wxa/getwxacodeunlimit");
        String ak = "<ACCESS_TOKEN>";
        Map<String, String> params = ToolBox.Maps.createStringMap("access_token", ak);
        Map<String, Object> bodyMap = ToolBox.Maps.createMap("page", "pages/tabber/index/index", "scene", "a=1_" + UniqueId.getInstance().nextId(), "check_path", false);
        String base64 = HttpUtils.postAsBase64(url, JSON.toJSONString(bodyMap), params);
        System.out.println(base64);
    }

    /**
     * Passes no headers, so MOCK_HEADER is used; any exception, checked or not, comes back wrapped
     * in a BizException.
     */
    public static String postAsBase64(String url, String payload, Map<String, String> params) {
        try {
            return sendRequest("POST", url, payload, null, params, "UTF-8");
        } catch (Exception e) {
            throw new BizException(e);
        }
    }

    /**
     * Returns "" when the reply code is neither 200 nor 302; a null headerParams selects
     * MOCK_HEADER, and a null payload sends no body.
     */
    public static String sendRequest(String method, String url, String payload, Map<String, String> headerParams, final Map<String, String> params, String charset) throws Exception {
        String reqUrl = url;
        if (ToolBox.Objects.isNotEmpty(params)) {
            // A TreeSet sorts the pairs so the query order is stable, and drops exact duplicate
            // pairs; for example {b=2, a=1} becomes "a=1&b=2".
            Set<String> pvList = Sets.newTreeSet();
            for (Map.Entry<String, String> pv : params.entrySet()) {
                pvList.add(encodeURL(pv.getKey(), "UTF-8") + "=" + encodeURL(pv.getValue(), "UTF-8"));
            }
            String joinedParams = Joiner.on("&").join(pvList);
            // An index above 0 means the url already carries a query, so "x?y=1" becomes
            // "x?y=1&a=1" while "x" becomes "x?a=1".
            reqUrl = url.indexOf("?") > 0 ? url + "&" + joinedParams : url + "?" + joinedParams;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(reqUrl).openConnection();
        connection.setRequestMethod(method.toUpperCase());
        connection.setDoInput(true);
        connection.setDoOutput(true);

        setRequestHeaders(connection, headerParams);

        // Set after the header map, so it replaces any Content-Type the caller supplied.
        if (ToolBox.Strings.isNotBlank(payload)) {
            connection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
        }

        connection.connect();
        connection.setInstanceFollowRedirects(false);
        PrintWriter out = null;
        // A blank but non-null payload is still written, only without the JSON Content-Type.
        if (null != payload) {
            out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), charset));
            out.write(payload);
            out.flush();
        }

        String result = "";
        InputStream input = null;
        try {
            // Any code other than 200 or 302 leaves input null, so the result stays "".
            int responseCode = connection.getResponseCode();
            String ce = connection.getHeaderField("Content-Encoding");
            boolean isGzip = ToolBox.Strings.isNotBlank(ce) && ce.contains("gzip");

            if (responseCode == 200) {
                input = isGzip ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();
            } else if (responseCode == 302) {
                // redirect
                String location = connection.getHeaderField("Location");
                // The Location target is opened as a new plain connection, without the original
                // headers, timeouts or body.
                URLConnection redirect = new URL(location).openConnection();
                redirect.connect();
                ce = redirect.getHeaderField("Content-Encoding");
                isGzip = ToolBox.Strings.isNotBlank(ce) && ce.contains("gzip");

                input = isGzip ? new GZIPInputStream(redirect.getInputStream()) : redirect.getInputStream();
            }
            if (null != input) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                final int DEFAULT_BUFFER_SIZE = 512;
                byte[] buff = new byte[DEFAULT_BUFFER_SIZE];
                int rc = 0;
                // Copies 512 bytes at a time until read reports the end of the stream.
                while ((rc = input.read(buff, 0, DEFAULT_BUFFER_SIZE)) > 0) {
                    output.write(buff, 0, rc);
                }
                // Encoding keeps binary replies such as image data intact in a String; an empty
                // body gives "".
                result =  ToolBox.Base64.encodeToString(output.toByteArray());
                output.close();
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Close errors are swallowed so they cannot replace the result or the exception thrown
            // in the try block.
            try {
                ToolBox.IO.closeQuietly(input);
                ToolBox.IO.closeQuietly(out);
                connection.disconnect();
            } catch (Exception ignored){}
        }
        return result;
    }

    protected static void setRequestHeaders(HttpURLConnection connection, Map<String, String> headerParams) {
        // The JVM property wins; when it is blank, the config lookup tries the same key, then
        // network.*.timeout, then the Constants default, and the value must parse as an integer in
        // milliseconds.
        String connTimeout = ToolBox.Systems.getSystemProperty("sun.net.client.defaultConnectTimeout");
        String readTimeout = ToolBox.Systems.getSystemProperty("sun.net.client.defaultReadTimeout");
        if (ToolBox.Strings.isBlank(connTimeout)) {
            connTimeout = CompositeAppConfigProperties.getInstance().getValueOrDefault(new String[]{"sun.net.client.defaultConnectTimeout", "network.connection.timeout"}, Constants.NetworkConfig.NETWORK_DEFAULT_CONNECTION_TIMEOUT.toString());
        }
        if (ToolBox.Strings.isBlank(readTimeout)) {
            readTimeout = CompositeAppConfigProperties.getInstance().getValueOrDefault(new String[]{"sun.net.client.defaultReadTimeout", "network.read.timeout"}, Constants.NetworkConfig.NETWORK_DEFAULT_READ_TIMEOUT.toString());
        }
        connection.setConnectTimeout(ToolBox.Numbers.parseInt(connTimeout));
        connection.setReadTimeout(ToolBox.Numbers.parseInt(readTimeout));
        Map<String, String> headerMap = new HashMap<>();
        // Copying into a new map leaves MOCK_HEADER and the caller's map unchanged while
        // User-Agent and the trace header are added.
        headerMap.putAll((null == headerParams ? HttpUtils.MOCK_HEADER : headerParams));
        // Only these two spellings count as present, so a caller's own User-Agent is kept.
        if (!headerMap.containsKey("User-Agent") && !headerMap.containsKey("user-agent")) {
            headerMap.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.13; rv:86.0) Gecko/20100101 Firefox/86.0");
        }
        String traceId = Constants.Contexts.currentTraceId();
        // The current trace id is sent under the trace key, replacing any caller header of that
        // name.
        headerMap.put(Constants.Contexts.getTraceKey(), traceId);
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Form-style encoding with URLEncoder, so a space becomes "+"; null gives null and an
     * unsupported charset gives "".
     */
    public static String encodeURL(final String url, final String charset) {
        if (url == null) {
            return null;
        }
        String retUrl = "";
        try {
            retUrl = URLEncoder.encode(url, charset);
        } catch (UnsupportedEncodingException ignored) {

        }
        return retUrl;
    }

}
