/*
 * Holds a comment's commentator, text, creation date and rating as public strings.
 */
package com.zenlato.d_originaljokes.interfaces;

public class Comment implements Domain {
	public String commentator;
	public String comment;
	public String dateCreated;
	public String rating;
}
