/*
 * A request body held in memory. writeTo writes the same array every time, so the body can be sent
 * more than once.
 */
package com.company.product.direct.client.transport;

import java.io.IOException;
import java.io.OutputStream;

public class BytesRequestBody implements ExtDirectHttpTransport.ExtDirectRequestBody {

    private final byte[] bytes;
    private final String contentType;

    public BytesRequestBody(byte[] bytes, String contentType) {
        // The array is kept, not copied, so changes made to it after construction show in what is
        // written.
        this.bytes = bytes;
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        output.write(bytes);
    }
}
