package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3 user (see com.facebook.Session): the account a test hands in.
 */
public class GraphUser {
	private final String id, name, email;

	public GraphUser(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Only "email" is known besides the id and the name. */
	public Object getProperty(String propertyName) {
		return propertyName.equals("email") ? email : null;
	}
}
