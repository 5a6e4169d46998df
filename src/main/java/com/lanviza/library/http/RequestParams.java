package com.lanviza.library.http;

import com.lanviza.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields and file parts of a POST. Fields with a null value are not sent. With a file part
 * the body is multipart/form-data, else application/x-www-form-urlencoded, both UTF-8.
 */
public class RequestParams
{
    /**
     * LinkedHashMap keeps insertion order, so fields and parts are written in the order they were
     * put. Putting a name again replaces its value but keeps its first position.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    private final Map<String, String> fileTypes = new LinkedHashMap<String, String>();

    public RequestParams()
    {
    }

    /**
     * Copies the map, so later changes to it do not reach this request.
     */
    public RequestParams(Map<String, String> fields)
    {
        this.fields.putAll(fields);
    }

    public void put(String name, String value)
    {
        // A null value is stored but skipped when the body is written.
        fields.put(name, value);
    }

    /**
     * Reads the stream now, so the request can be sent again.
     */
    public void put(String name, InputStream data)
    {
        try {
            put(name, FileUtils.readAll(data), "application/octet-stream");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void put(String name, byte[] data, String contentType)
    {
        // A second file under the same name replaces both the data and the type.
        files.put(name, data);
        fileTypes.put(name, contentType);
    }

    /**
     * Sets the content type of the connection and writes the body to it.
     */
    public void writeTo(HttpURLConnection connection) throws IOException
    {
        // The whole body is built in memory first, so the content type can be chosen before
        // anything is sent.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For example "lanviza-123456789". In multipart form this delimiter must not occur inside
        // any part's content.
        String boundary = "lanviza-" + System.nanoTime();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) {
                continue;
            }
            if (files.isEmpty()) {
                // "&" goes only between pairs, because an empty body means the first pair. For
                // example a="x y" and b="1" give "a=x+y&b=1".
                write(body, (body.size() == 0 ? "" : "&") + URLEncoder.encode(field.getKey(), "UTF-8") + "="
                        + URLEncoder.encode(field.getValue(), "UTF-8"));
            } else {
                // Multipart field values are written as raw UTF-8, not URL-encoded.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n");
            }
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // The part name is also sent as the filename.
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: " + fileTypes.get(file.getKey()) + "\r\n\r\n");
            body.write(file.getValue());
            write(body, "\r\n");
        }
        if (files.isEmpty()) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        } else {
            // Only multipart bodies get the closing delimiter.
            write(body, "--" + boundary + "--\r\n");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        // Headers and doOutput have to be set before getOutputStream(), which opens the
        // connection; HttpURLConnection rejects both settings afterwards.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        try {
            body.writeTo(out);
        } finally {
            // Closing the stream ends the request body.
            out.close();
        }
    }

    private static void write(ByteArrayOutputStream body, String text) throws IOException
    {
        // All text parts are encoded as UTF-8, matching the charset in the content type.
        body.write(text.getBytes("UTF-8"));
    }
}
