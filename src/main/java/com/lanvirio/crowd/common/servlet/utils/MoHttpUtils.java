/*
 * Sends GET and form-encoded POST requests through Apache HttpClient and returns the response body
 * as UTF-8 text, and adds two small helpers for cookies and HTML escaping. Both senders build a
 * request and hand it to execute. execute sets the same connect and read timeouts on each request,
 * opens a new client for each call and closes it together with the response. Any IOException is
 * logged and becomes null, so callers must treat null as no answer.
 */
package com.lanvirio.crowd.common.servlet.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.WebUtils;

/**
 * HTTP calls to Crowd and the product, and small helpers on requests and text.
 */
public class MoHttpUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoHttpUtils.class);
    /**
     * Used as both the connect timeout and the socket (read) timeout, so a call can wait about 10
     * s for a connection and again while waiting for data.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * The response body, or null when no answer comes.
     */
    public static String sendGetRequest(String url) {
        return execute(new HttpGet(url));
    }

    /**
     * Posts the parameters as a form and returns the response body, or null when no answer
     * comes. Headers may be null.
     */
    public static String sendPostRequest(String url, List<NameValuePair> params, String contentType, Map<String, String> headers) {
        HttpPost post = new HttpPost(url);
        // The parameters are encoded as UTF-8 form pairs, and the caller's contentType replaces
        // the entity's form default.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
        entity.setContentType(contentType);
        post.setEntity(entity);
        if (headers != null) {
            // setHeader replaces any earlier header of the same name, and a Content-Type given
            // here takes the place of the entity's own type.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
        }
        return execute(post);
    }

    private static String execute(HttpRequestBase request) {
        request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build());
        // try-with-resources closes the response and the client even when reading fails, and no
        // connection is reused between calls.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            // A non-2xx status is not treated as a failure, and its body is returned like any
            // other.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only the exception's text is logged, not its stack trace.
            LOGGER.error("No answer from " + request.getURI() + ": " + e);
            return null;
        }
    }

    public static boolean isCookieSet(HttpServletRequest request, String cookieName) {
        // True when a cookie of exactly that name is present, whatever its value.
        return WebUtils.getCookie(request, cookieName) != null;
    }

    /**
     * HTML-escapes the text; null stays null.
     */
    public static String sanitizeText(String text) {
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }
}
