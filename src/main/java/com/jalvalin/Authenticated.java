/*
 * Holds an access token and its token type as package-visible fields.
 */
package com.jalvalin;

public class Authenticated {
	
	String access_token, token_type;
	
}
