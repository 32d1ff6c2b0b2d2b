/*
 * Result kinds an HttpRequest is built with; STRING is the only one.
 */
package org.braretro.util.http;

public enum HttpResultType {
	STRING
}
