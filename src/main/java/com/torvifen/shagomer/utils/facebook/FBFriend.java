/*
 * Plain holder for a friend's id and name, both null until set.
 */
package com.torvifen.shagomer.utils.facebook;

/**
 * A Facebook friend: id and name.
 */
public class FBFriend {
	private String id;
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
