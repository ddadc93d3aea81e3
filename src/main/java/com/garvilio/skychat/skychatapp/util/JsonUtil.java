/*
 * Reads a Retrofit response body to its end and returns it as one UTF-8 string. If the read fails
 * it logs the error and returns "".
 */
package com.garvilio.skychat.skychatapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.client.Response;

public class JsonUtil {

    /**
     * @return the body of the response as UTF-8 text, "" if it cannot be read
     */
    public static String getStringFromRetrofitResponse(Response response) {
        InputStream in = null;
        try {
            in = response.getBody().in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at the end of the stream. Each chunk copies just the read
            // bytes, so the last, partial buffer adds no stale data.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding happens once, after all bytes are collected, so a multi-byte character
            // split across two chunks still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            L.d(e.toString());
            return "";
        } finally {
            // in stays null if getting the stream threw, so close is skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
