package com.quanevex.brilera.web;

/**
 * The web photo service's values. A permission's int value is its ordinal + 1.
 */
public class WebService {

	public enum Permission {
		PUBLIC,
		FRIENDS,
		FAMILY,
		FRIENDS_AND_FAMILY,
		PRIVATE
	}
}
