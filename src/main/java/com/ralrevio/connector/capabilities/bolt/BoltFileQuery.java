/*
 * Declares an empty class with no fields, constructors beyond the default, or methods.
 */
package com.ralrevio.connector.capabilities.bolt;

public class BoltFileQuery {
}
