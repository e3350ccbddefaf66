/*
 * Checks two request rules without any screen: what the API builder puts in headers and body, and
 * how the multipart upload entity reports progress. The first test calls build twice on one
 * builder, so the second request keeps the URL, method and params set for the first. The second
 * test writes a real temporary file into the entity and compares the callback's running total with
 * the bytes actually written.
 */
package com.ixdevio.getters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.util.CustomMultiPartEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request rules the server calls rest on: headers, bodies and upload progress. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    @Test
    public void theApiBuilderSendsAcceptOnlyWhenSetAndFormEncodesParamsUnlessAJsonBodyWins() throws Exception {
        // A POST with a param map and no JSON body, so the body has to come from the params.
        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url("http://127.0.0.1/x")
                .setMethod(Request.Method.POST).setParams(Collections.singletonMap("q", "a b&c"));
        IxdevioJsonObjectRequest form = builder.build();
        // No Accept header has been set on the builder yet, so none may appear.
        assertFalse(form.getHeaders().containsKey("Accept"));
        assertTrue(form.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        // Form encoding turns the space into '+' and the '&' into '%26', so "a b&c" becomes
        // "q=a+b%26c". An '&' left as it is would split the value into a second param.
        assertEquals("q=a+b%26c", new String(form.getBody(), "UTF-8"));

        // The same builder still holds the params. The JSON body has to replace the form body, not
        // join it.
        IxdevioJsonObjectRequest json = builder.setAcceptHeader("application/vnd.ixdevio-node+json;v=1")
                .setJsonPostBody(new JSONObject().put("title", "T")).build();
        assertEquals("application/vnd.ixdevio-node+json;v=1", json.getHeaders().get("Accept"));
        // The body is exactly the JSON text, with nothing of the form params in it.
        assertEquals("{\"title\":\"T\"}", new String(json.getBody(), "UTF-8"));
    }

    @Test
    public void uploadProgressAddsUpToTheBytesSent() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 70000 zero bytes make the file part alone pass 70000, so the total checked below has
            // to pass it too.
            out.write(new byte[70000]);
        }
        // A one-element array, because the lambda may only capture effectively final locals yet
        // has to keep adding to the sum.
        final long[] sent = {0};
        CustomMultiPartEntity entity = new CustomMultiPartEntity(num -> sent[0] += num);
        entity.addPart("json", new StringBody("{\"title\":\"T\"}", "application/json", Charset.forName("UTF-8")));
        entity.addPart("file1", new FileBody(file));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);

        // The reported bytes have to equal both what was written and the announced content length.
        // A chunk that is missed or counted twice breaks one or both.
        assertEquals(body.size(), sent[0]);
        assertEquals(entity.getContentLength(), sent[0]);
        assertTrue(sent[0] > 70000);
    }
}
