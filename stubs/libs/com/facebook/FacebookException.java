// Stand-in for the Facebook FacebookException (not served by any registry here): the stand-in sign-in never fails with it.
package com.facebook;

public class FacebookException extends RuntimeException {
}
