/*
 * Starts the stand-in servers of stubs/ on this machine: the sign-in server on port 8090
 * (/sso/) and the OAuth provider on port 8091 (/oauth/), as web.xml's settings expect them.
 */
package com.zalsanex.connect.standin;

import java.io.IOException;

public class StandIns {

	public static void main(String[] args) throws IOException {
		SignInServer.start(8090);
		OAuthProvider.start(8091);
		System.out.println("Sign-in server at http://localhost:8090/sso/, OAuth provider at http://localhost:8091/oauth/");
	}
}
