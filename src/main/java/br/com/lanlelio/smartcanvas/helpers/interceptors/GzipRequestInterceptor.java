/*
 * Compresses each outgoing request body with gzip as it passes through the OkHttp interceptor
 * chain. intercept decides whether to compress. gzip wraps the body so it is compressed while
 * OkHttp writes it. When the constant is on, withContentLength runs that wrapper once into memory
 * so the exact size is known. The class has no fields, so each request gets fresh wrapper bodies.
 */
package br.com.lanlelio.smartcanvas.helpers.interceptors;

import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Gzips every request body and marks it with "Content-Encoding: gzip". Requests without a body,
 * or that already name a Content-Encoding, go out unchanged. The gzipped length is sent only when
 * {@link ConstantsHelper#CALCULATE_CONTENT_LENGTH_OF_GZIPPED_BODY} is on (the body is then
 * buffered); otherwise it is streamed with an unknown length.
 */
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // A request that already names a Content-Encoding is passed on as it is, so its body is
        // never encoded twice.
        if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        RequestBody gzippedBody = gzip(originalRequest.body());
        if (ConstantsHelper.CALCULATE_CONTENT_LENGTH_OF_GZIPPED_BODY) {
            // This call writes the gzip wrapper into a buffer at once, so compression happens
            // here, before proceed, not while the request is sent.
            gzippedBody = withContentLength(gzippedBody);
        }

        // header replaces any earlier value, and the method is kept with the new body.
        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzippedBody)
                .build();
        return chain.proceed(compressedRequest);
    }

    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // Unknown until written.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing flushes the deflater and writes the gzip trailer; without it the server
                // gets a truncated stream.
                gzipSink.close();
            }
        };
    }

    private RequestBody withContentLength(final RequestBody body) throws IOException {
        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return buffer.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // snapshot copies the bytes without draining the buffer, so a repeated writeTo
                // sends the same bytes and matches contentLength.
                sink.write(buffer.snapshot());
            }
        };
    }
}
