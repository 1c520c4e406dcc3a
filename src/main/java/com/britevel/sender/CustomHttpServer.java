/*
 * Serves files under one root directory over HTTP on the given port. serve strips the query
 * string, checks that the root is a directory, refuses URIs containing "../" and returns 404 for
 * paths that do not exist. It then passes the file to serveFile, which answers Range, If-Range and
 * If-None-Match headers with 206, 416, 304 or a full 200 response. The three helpers build
 * plain-text error replies that subclasses may reuse.
 */
package com.britevel.sender;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class CustomHttpServer extends NanoHTTPD {
    private static final String TAG = "CustomHttpServer";
    private String mRootDirPath;
    private File mRootDirFile;

    public CustomHttpServer(int port, String rootDirPath) {
        super(port);
        mRootDirPath = rootDirPath;
        mRootDirFile = new File(mRootDirPath);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Log.d(TAG, "serve");

        String remoteIpAddr = session.getRemoteIpAddress();

        Log.d(TAG, "remote ip: " + remoteIpAddr);
        Log.d(TAG, "uri: " + session.getUri());
        Log.d(TAG, "method: " + session.getMethod());

        // Remove URL arguments
        String uri = session.getUri().trim().replace( File.separatorChar, '/' );
        if ( uri.indexOf( '?' ) >= 0 ) {
            // For example "/clip.mp4?t=3" becomes "/clip.mp4".
            uri = uri.substring(0, uri.indexOf( '?' ));
        }

        Log.d(TAG, "uri: " + uri);

        // Get HTTP header
        Map<String, String> headers = session.getHeaders();
        for (String headerName : headers.keySet()) {
            Log.d(TAG, "  HDR: '" + headerName + "' = '" + headers.get(headerName) + "'");
        }

        // NanoHTTPD picks the type from the file extension of the URI.
        String fileMimeType = getMimeTypeForFile(uri);
        Log.d(TAG, "fileMimeType = " + fileMimeType);

        if (!mRootDirFile.isDirectory())
            return getInternalErrorResponse("given path is not a directory (" + mRootDirPath + ").");

        // Refuse paths that leave the root directory
        if (uri.contains("../"))
            return getForbiddenResponse("Won't serve ../ for security reasons.");

        boolean canServeUri = canServeUri(uri, mRootDirFile);
        if (!canServeUri)
            return getNotFoundResponse();

        // The path is the root string followed directly by the URI, which keeps its leading '/'.
        return serveFile(uri, headers, new File(mRootDirPath + uri), fileMimeType);
    }

    private Response serveFile(String uri, Map<String, String> header, File file, String mime) {
        Log.d(TAG, "serveFile");
        Response res;
        // The tag hashes absolute path, modification time and length, so it changes whenever the
        // file is rewritten or resized.
        String eTag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + (new Long(file.length())).toString()).hashCode());
        long startFrom = 0;
        long endAt = -1;
        // NanoHTTPD stores header names in lower case, hence "range" and "if-range".
        String range = header.get("range");
        if (range != null) {
            if (range.startsWith("bytes=")) {
                range = range.substring("bytes=".length());
                int minus = range.indexOf('-');
                try {
                    // Only "start-end" forms are parsed. For "bytes=100-", startFrom is set to 100
                    // before the empty end throws, so endAt stays -1. A suffix form such as
                    // "bytes=-500" leaves startFrom 0, which yields the whole file as 206.
                    if (minus > 0) {
                        startFrom = Long.parseLong(range.substring(0, minus));
                        endAt = Long.parseLong(range.substring(minus + 1));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // Change return code and add Content-Range header when skipping is requested
        long fileLen = file.length();
        // The range is honoured only if there is no If-Range, or it carries this file's current
        // tag.
        boolean headerIfRangeMissingOrMatching = (range == null || header.get("if-range") == null || eTag.equals( header.get( "if-range" )));
        // True for If-None-Match "*" or a value equal to the current tag.
        boolean headerIfNoneMatchPresentAndMatching = "*".equals(header.get("if-none-match")) || (header.get("if-none-match") != null && eTag.equals(header.get("if-none-match")));

        if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
            // return the partial content from startFrom to endAt
            if (headerIfNoneMatchPresentAndMatching) {
                res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", eTag);
            } else {
                if (endAt < 0 || endAt >= fileLen) {
                    // An open end, or one past the file, means the last byte. For example, a
                    // 1000-byte file with "bytes=100-" gives 100-999, so 900 bytes are sent.
                    endAt = fileLen - 1;
                }
                // For "bytes=0-499" this gives 500 bytes. A reversed range such as "bytes=500-100"
                // would be negative and is clamped to 0.
                long newLen = endAt - startFrom + 1;
                if (newLen < 0) {
                    newLen = 0;
                }

                final long dataLen = newLen;
                FileInputStream fis = null;
                try {
                    Log.d(TAG, "Partial Download");
                    fis = new FileInputStream(file);
                    // The stream is moved to the first requested byte; NanoHTTPD then sends
                    // dataLen bytes from it.
                    fis.skip(startFrom);
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", eTag);
                } catch (IOException ioe) {
                    Log.e(TAG, "Partial Content I/O exception");
                    ioe.printStackTrace();
                    res = getForbiddenResponse("Reading file failed.");
                }
            }
        } else if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
            // return the requested range exceeds file length
            res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            res.addHeader("Content-Range", "bytes */" + fileLen);
            res.addHeader("ETag", eTag);
        } else if (range == null && headerIfNoneMatchPresentAndMatching) {
            // return File cached in the browser
            res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
            res.addHeader("ETag", eTag);
        } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
            // return File cached in the browser
            res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
            res.addHeader("ETag", eTag);
        } else {
            try {
                Log.d(TAG, "Full Download");
                // return the full file
                InputStream data = new FileInputStream(file);
                res = newFixedLengthResponse(Response.Status.OK, mime, data, fileLen);
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", eTag);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "I/O exception");
                e.printStackTrace();
                res = getForbiddenResponse("Reading file failed.");
            }
        }

        return res;
    }

    protected Response getForbiddenResponse(String s) {
        Log.e(TAG, "getForbiddenResponse");
        return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: " + s);
    }

    protected Response getInternalErrorResponse(String s) {
        Log.e(TAG, "getInternalErrorResponse");
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "INTERNAL ERROR: " + s);
    }

    protected Response getNotFoundResponse() {
        Log.e(TAG, "getNotFoundResponse");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Error 404, file not found.");
    }

    /**
     * A URI counts as servable if the file or directory exists under the root.
     */
    private boolean canServeUri(String uri, File rootDir) {
        Log.d(TAG, "canServeUri");
        File f = new File(rootDir, uri);

        return f.exists();
    }
}
