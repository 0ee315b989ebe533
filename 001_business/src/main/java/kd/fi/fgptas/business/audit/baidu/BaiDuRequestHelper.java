/*
 * Sends a stored attachment to Baidu's multiple-invoice OCR and returns the parsed JSON reply as a
 * map. getOcr reads the whole file into memory, fetches an access token with the
 * client-credentials grant, then posts the Base64 file in a form field chosen by the file type.
 * The service address and keys come from system properties, which are read on every call, and a
 * missing key is sent as an empty string. Both requests go through post, and isError tells callers
 * whether the returned map is a failure.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 百度OCR(智能财务票据识别)请求，服务地址和密钥取自配置项
 */
public class BaiDuRequestHelper {

    private static final String URL_KEY = "fgptas.baidu.ocr.url";
    private static final String API_KEY = "fgptas.baidu.ocr.apikey";
    private static final String SECRET_KEY = "fgptas.baidu.ocr.secretkey";
    private static final String DEFAULT_URL = "https://aip.baidubce.com";

    /**
     * 识别附件
     *
     * @param relativeUrl 附件相对路径
     * @param type        附件类型
     * @return 百度OCR的响应
     */
    public static Map<String, Object> getOcr(String relativeUrl, String type) throws IOException {
        byte[] bytes;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(relativeUrl)) {
            bytes = readAll(in);
        }
        String baseUrl = System.getProperty(URL_KEY, DEFAULT_URL);
        Map<String, Object> token = post(baseUrl + "/oauth/2.0/token?grant_type=client_credentials&client_id="
                + encode(System.getProperty(API_KEY, "")) + "&client_secret=" + encode(System.getProperty(SECRET_KEY, "")), "");
        // With no access_token, the token reply is turned into error_code and error_msg, so
        // callers can test both failures with isError.
        if (token.get("access_token") == null) {
            Map<String, Object> error = new HashMap<>(2);
            error.put("error_code", token.get("error"));
            error.put("error_msg", token.get("error_description"));
            return error;
        }
        // The type picks the form field, ignoring case: pdf gives pdf_file and ofd gives ofd_file.
        // Anything else, null included, is sent as image.
        String fileParam = "pdf".equalsIgnoreCase(type) ? "pdf_file" : "ofd".equalsIgnoreCase(type) ? "ofd_file" : "image";
        // Base64 text contains '+', '/' and '=', which a form-urlencoded body would misread, so it
        // is URL-encoded as well.
        return post(baseUrl + "/rest/2.0/ocr/v1/multiple_invoice?access_token=" + encode(token.get("access_token") + ""),
                fileParam + "=" + encode(Base64.getEncoder().encodeToString(bytes)));
    }

    /**
     * Null counts as failed, and so does any map with an error_code key, including the map built
     * after a failed token request.
     */
    public static boolean isError(Map<String, Object> ocrResult) {
        return ocrResult == null || ocrResult.containsKey("error_code");
    }

    /**
     * Posts a UTF-8 form body with a 10 s connect timeout and a 60 s read timeout, and parses the
     * reply into a LinkedHashMap that keeps the service's key order. A status of 400 or more makes
     * getInputStream throw IOException, so such replies reach the caller as exceptions.
     */
    private static Map<String, Object> post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), LinkedHashMap.class);
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read blocks until it returns at least one byte or -1 at end of stream, so the loop stops
        // only at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
