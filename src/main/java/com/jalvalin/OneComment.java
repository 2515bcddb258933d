/*
 * Holds one comment's text with a left flag, both set once.
 */
package com.jalvalin;

public class OneComment {

	public boolean left;
	public String comment;

	public OneComment(boolean left, String comment) {
		super();
		this.left = left;
		this.comment = comment;
	}
}
