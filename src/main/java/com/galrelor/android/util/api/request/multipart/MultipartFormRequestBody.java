package com.galrelor.android.util.api.request.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Builds a multipart/form-data body.
 */
public class MultipartFormRequestBody {

    public static class Builder {

        private static final String LINE_END = "\r\n";
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        private final String boundary;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        public Builder(String boundary) {
            this.boundary = boundary;
        }

        public Builder addFilePart(String name, byte[] data) throws IOException {
            write("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
            body.write(data);
            write(LINE_END);
            return this;
        }

        public byte[] build() throws IOException {
            write("--" + boundary + "--" + LINE_END);
            return body.toByteArray();
        }

        private void write(String text) throws IOException {
            body.write(text.getBytes(UTF_8));
        }
    }
}
