/*
 * Holds a joke's id, text, title, author, creation date, is_read and crating values as public
 * strings.
 */
package com.zenlato.d_originaljokes.interfaces;

public class Joke implements Domain {
	public String id;
	public String joke;
	public String title;
	public String author;
	public String dateCreated;
	public String rating;
	public String is_read;
	public String crating;
}
