/*
 * Holds a user's id, name, pwd, bio and creation date as public strings.
 */
package com.zenlato.d_originaljokes.interfaces;

public class User implements Domain {
	public String id;
	public String name;
	public String pwd;
	public String bio;
	public String dateCreated;
}
