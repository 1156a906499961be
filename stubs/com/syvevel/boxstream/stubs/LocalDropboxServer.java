/*
 * Each POST is buffered until finish, then handle checks the bearer token before routing, so any
 * route, even an unknown one, gets 401 without an issued token; with one, the text after /2/ picks
 * the route and unknown routes get an empty 404, while GET and PUT always throw IOException.
 */
package com.syvevel.boxstream.stubs;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Dropbox API server, which this machine cannot reach. The real Dropbox SDK sends
 * its requests to this HttpRequestor, which answers them from a folder on this machine:
 * files/list_folder and files/list_folder/continue (in pages, so cursors are followed),
 * files/get_temporary_link (a file: link to the local file) and auth/token/revoke. Only tokens it
 * issued are accepted; a revoked or unknown one gets 401, and a missing path the API's error.
 * A client built by {@link #client(String)} is the setting that points the app at this machine.
 */
public class LocalDropboxServer extends HttpRequestor {
    /**
     * Pages hold three entries, far fewer than Dropbox returns, so a folder of four or more
     * already needs list_folder/continue.
     */
    private static final int PAGE_SIZE = 3;

    private final File m_root;
    private final Set<String> m_tokens = Collections.synchronizedSet(new HashSet<String>());

    public LocalDropboxServer(File root) {
        m_root = root;
    }

    public String issueToken() {
        String token = UUID.randomUUID().toString();
        m_tokens.add(token);
        return token;
    }

    public DbxClientV2 client(String token) {
        return new DbxClientV2(new DbxRequestConfig("BoxStream/2", null, this), token);
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("Not served by the local Dropbox server: " + url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("Not served by the local Dropbox server: " + url);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override public OutputStream getBody() { return body; }
            @Override public void close() { }
            @Override public void abort() { }

            @Override
            public Response finish() throws IOException {
                try {
                    return handle(url, headers, body.toString("UTF-8"));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private Response handle(String url, Iterable<Header> headers, String body) throws JSONException {
        String token = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization"))
                token = header.getValue().replaceFirst("^Bearer ", "");
        }
        if (token == null || !m_tokens.contains(token))
            return error(401, "invalid_access_token", new JSONObject().put(".tag", "invalid_access_token"));

        JSONObject arg = body.isEmpty() || body.equals("null") ? new JSONObject() : new JSONObject(body);
        String route = url.substring(url.indexOf("/2/") + 3);
        switch (route) {
            case "files/list_folder":
                return listFolder(arg.getString("path"), 0);
            case "files/list_folder/continue": {
                String cursor = arg.getString("cursor");
                int split = cursor.lastIndexOf('|');
                // Cursors are readable path|offset text, unlike Dropbox's opaque ones; splitting
                // at the last bar keeps any bar inside the path.
                return listFolder(cursor.substring(0, split), Integer.parseInt(cursor.substring(split + 1)));
            }
            case "files/get_temporary_link": {
                File file = resolve(arg.getString("path"));
                if (file == null || !file.isFile())
                    return pathError("not_found");
                return answer(200, new JSONObject().put("metadata", entry(file)).put("link", file.toURI().toString()));
            }
            case "auth/token/revoke":
                m_tokens.remove(token);
                return answer(200, null);
            default:
                return new Response(404, new ByteArrayInputStream(new byte[0]), Collections.<String, List<String>>emptyMap());
        }
    }

    private Response listFolder(String path, int offset) throws JSONException {
        File folder = resolve(path);
        if (folder == null)
            return pathError("not_found");
        if (!folder.isDirectory())
            return pathError("not_folder");

        File[] children = folder.listFiles();
        JSONArray entries = new JSONArray();
        for (int i = offset; i < Math.min(children.length, offset + PAGE_SIZE); ++i)
            entries.put(entry(children[i]));
        int next = offset + PAGE_SIZE;
        return answer(200, new JSONObject()
                .put("entries", entries)
                .put("cursor", path + "|" + next)
                .put("has_more", next < children.length));
    }

    /**
     * Dropbox paths are case-insensitive and "" is the root.
     */
    private File resolve(String path) {
        File file = m_root;
        for (String part : path.split("/")) {
            if (part.isEmpty())
                continue;
            File[] children = file.listFiles();
            file = null;
            for (File child : children == null ? new File[0] : children) {
                if (child.getName().equalsIgnoreCase(part))
                    file = child;
            }
            if (file == null)
                return null;
        }
        return file;
    }

    private JSONObject entry(File file) throws JSONException {
        String display = "/" + m_root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
        String lower = display.toLowerCase(Locale.ROOT);
        JSONObject entry = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(lower.hashCode()))
                .put("path_lower", lower)
                .put("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.put("client_modified", modified)
                    .put("server_modified", modified)
                    .put("rev", String.format("%012x", file.lastModified()))
                    .put("size", file.length());
        }
        return entry;
    }

    private Response pathError(String reason) throws JSONException {
        return error(409, "path/" + reason + "/",
                new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", reason)));
    }

    private Response error(int status, String summary, JSONObject error) throws JSONException {
        return answer(status, new JSONObject().put("error_summary", summary).put("error", error));
    }

    private static Response answer(int status, JSONObject json) {
        byte[] bytes = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
        Map<String, List<String>> headers =
                Collections.singletonMap("Content-Type", Collections.singletonList("application/json"));
        return new Response(status, new ByteArrayInputStream(bytes), headers);
    }
}
