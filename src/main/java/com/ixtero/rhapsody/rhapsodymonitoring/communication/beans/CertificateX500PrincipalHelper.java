/*
 * Splits the RFC 2253 name of an X500Principal into type=value parts at separators that aren't
 * escaped. The first value of each upper-cased type goes into a map, which the getters read.
 * Backslash escapes are kept while splitting, so an escaped comma stays inside its value. unescape
 * then removes them.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Reads the common name, organisation and organisational unit of an X.500 name. Each getter gives
 * null where the name has no such attribute; where it has several, the first one counts.
 */
public class CertificateX500PrincipalHelper {

	/**
	 * Keys are upper-case attribute types; values are unescaped.
	 */
	private final Map<String, String> attributes = new HashMap<String, String>();

	public CertificateX500PrincipalHelper(X500Principal principal) {
		// RFC 2253 form: attributes split by unescaped ',' or '+', values escaped with '\'.
		String name = principal.getName(X500Principal.RFC2253);
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// The backslash and the next character are copied together, so "O=A\, B" stays one
			// part. A backslash at the very end is copied as a normal character.
			if (c == '\\' && i + 1 < name.length()) {
				part.append(c).append(name.charAt(++i));
			} else if (c == ',' || c == '+') {
				// Both ',' and '+' end a part, so the values of a multi-valued RDN are stored
				// separately.
				addAttribute(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		// The last part has no separator after it, so it is added here.
		addAttribute(part.toString());
	}

	private void addAttribute(String attribute) {
		int equalsIndex = attribute.indexOf('=');
		// Parts with no '=' or with nothing before it are dropped.
		if (equalsIndex > 0) {
			String type = attribute.substring(0, equalsIndex).trim().toUpperCase();
			// Only the first occurrence of a type is kept; later ones are ignored.
			if (!attributes.containsKey(type)) {
				attributes.put(type, unescape(attribute.substring(equalsIndex + 1).trim()));
			}
		}
	}

	private static String unescape(String value) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Drops the backslash and keeps the next character, so "A\, B" becomes "A, B".
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
			}
			builder.append(c);
		}
		return builder.toString();
	}

	public String getCN() {
		return attributes.get("CN");
	}

	public String getO() {
		return attributes.get("O");
	}

	public String getOU() {
		return attributes.get("OU");
	}

}
