/*
 * Holds a category's id, name and ordering, all as public strings.
 */
package com.zenlato.d_originaljokes.interfaces;

public class Category implements Domain {
	public String id;
	public String name;
	public String ordering;
}
