/*
 * Extends Apache HttpClient's entity-enclosing base so PATCH carries a body; URI.create throws
 * IllegalArgumentException on a malformed string.
 */
package se.melroro.common.backend;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP PATCH request with a body.
 */
public class HttpPatchRequest extends HttpEntityEnclosingRequestBase {

    public HttpPatchRequest(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }
}
