package com.ixdevio.getters;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Multipart/form-data request: the part "json" holds the JSON string, and a given file goes in
 * the part "thumbnail", the one the JSON refers to as "cid:thumbnail". The response body is
 * delivered as a String. It is never answered from Volley's cache.
 */
public class MultipartRequest extends Request<String> {

    private static final String JSON_PART = "json";
    private static final String FILE_PART = "thumbnail";

    private final Response.Listener<String> listener;
    private final MultipartEntity entity = new MultipartEntity();
    private String acceptHeader = "";

    public MultipartRequest(int method, String url, Response.ErrorListener errorListener,
            Response.Listener<String> listener, File file, String json) {
        super(method, url, errorListener);
        this.listener = listener;
        setShouldCache(false);
        try {
            entity.addPart(JSON_PART, new StringBody(json, "application/json", Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            VolleyLog.e(e, "Could not add the json part");
        }
        if (file != null) {
            entity.addPart(FILE_PART, new FileBody(file));
        }
    }

    /**
     * "" (or null) sends no Accept header.
     */
    public void setAcceptHeader(String acceptHeader) {
        this.acceptHeader = acceptHeader;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return IxdevioJsonObjectRequest.withAppHeaders(super.getHeaders(), acceptHeader);
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    /**
     * Null when the file part cannot be read; the request then goes out without a body.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e(e, "Could not write the multipart body");
            return null;
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data, Charset.forName("UTF-8"));
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
