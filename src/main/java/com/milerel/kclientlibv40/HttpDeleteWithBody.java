package com.milerel.kclientlibv40;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/** The HttpDeleteWithBody class is an HTTP request method based on HttpEntityEnclosingRequestBase defined
	with the name "DELETE".
*/
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
	/**
	 * URI.create throws IllegalArgumentException on a malformed string, so a bad URI fails here
	 * rather than at execution.
	 */
	public HttpDeleteWithBody(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	public HttpDeleteWithBody() {
		super();
	}

	@Override
	public String getMethod() {
		// Reporting DELETE while extending the entity-enclosing base lets a DELETE request carry a
		// body.
		return "DELETE";
	}
}
