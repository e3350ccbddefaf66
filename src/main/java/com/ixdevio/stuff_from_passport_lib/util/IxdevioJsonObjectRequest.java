/*
 * Extends Volley's JSON object request with app headers and a choice of body: the superclass's
 * JSON when one was given, otherwise form-encoded post params. getBodyContentType and getBody both
 * decide through usesPostParams, so type and body agree unless setContentType overrides the type
 * alone. withAppHeaders is static so other requests, such as MultipartRequest, send the same
 * headers.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JsonObjectRequest with a settable Accept header and body content type. Without a JSON body,
 * the post params (if any) are sent form-encoded instead.
 */
public class IxdevioJsonObjectRequest extends JsonObjectRequest {

    /**
     * Put on every request whose headers go through withAppHeaders.
     */
    private static final String USER_AGENT = "SolraRex/1 (Android)";

    /**
     * Fixed at construction; a request built with a JSON body ignores post params set later.
     */
    private final boolean hasJsonBody;
    private String acceptHeader = "";
    private String contentType = null;
    private Map<String, String> postParams = null;

    public IxdevioJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        hasJsonBody = jsonRequest != null;
    }

    /**
     * "" (or null) sends no Accept header.
     */
    public void setAcceptHeader(String acceptHeader) {
        this.acceptHeader = acceptHeader;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Only used when the request was built without a JSON body.
     */
    public void setPostparams(Map<String, String> params) {
        this.postParams = params;
    }

    private boolean usesPostParams() {
        return !hasJsonBody && postParams != null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return withAppHeaders(super.getHeaders(), acceptHeader);
    }

    /**
     * The headers of the app's requests: its User-Agent, and the Accept header unless it is "" or
     * null.
     */
    public static Map<String, String> withAppHeaders(Map<String, String> base, String acceptHeader) {
        // Copies base so the superclass's map is left unchanged; User-Agent and Accept replace any
        // values base already had.
        Map<String, String> headers = new HashMap<String, String>(base);
        headers.put("User-Agent", USER_AGENT);
        if (acceptHeader != null && !acceptHeader.isEmpty()) {
            headers.put("Accept", acceptHeader);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // An explicit type wins even over the form encoding, without changing how the body is
        // built.
        if (contentType != null) {
            return contentType;
        }
        if (usesPostParams()) {
            return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        if (usesPostParams()) {
            String encoding = getParamsEncoding();
            StringBuilder body = new StringBuilder();
            try {
                // Example with UTF-8: {a="1 2", b="x&y"} gives a=1+2&b=x%26y. Pairs follow the
                // map's own iteration order, and a null key or value makes URLEncoder throw.
                for (Map.Entry<String, String> entry : postParams.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), encoding))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), encoding));
                }
                return body.toString().getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                // Turned into an unchecked exception because getBody here declares none.
                throw new RuntimeException("Encoding not supported: " + encoding, e);
            }
        }
        // Without post params this is the JSON body, or null when the request was built without
        // one.
        return super.getBody();
    }
}
