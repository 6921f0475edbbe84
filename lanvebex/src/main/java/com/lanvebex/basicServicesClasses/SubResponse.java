/*
 * Immutable pair of a JAX-RS status and an optional JSON body. The one-argument constructor leaves
 * the body null, so getBody can return null.
 */
package com.lanvebex.basicServicesClasses;

import jakarta.json.JsonValue;
import jakarta.ws.rs.core.Response;

public class SubResponse {

	private final Response.Status _status;
	private final JsonValue _body;

	public SubResponse(Response.Status status, JsonValue body) {
		_status = status;
		_body = body;
	}

	public SubResponse(Response.Status status) {
		this(status, null);
	}

	public Response.Status getStatus() {
		return _status;
	}

	public JsonValue getBody() {
		return _body;
	}

}
