// Stand-in for the platform's REST base class with its sign-in: a plain stand-in that gives a Context
// for the user named in the request's HTTP Basic credentials when that person is in the Store, with the
// role of the optional SecurityContext header, and throws otherwise.
package com.lanvebex.platform.restServices;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.db.Store;

public class RestService {

	protected Context authenticate(HttpServletRequest request) throws Exception {
		String header = request.getHeader("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			throw new SecurityException("No credentials");
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		// The password is never checked here, unlike the platform's sign-in.
		String user = credentials.split(":", 2)[0];
		if (Store.get().admin("person", user) == null) {
			throw new SecurityException("Unknown user " + user);
		}
		String role = request.getHeader("SecurityContext");
		return new Context(user, role == null ? "" : role);
	}
}
