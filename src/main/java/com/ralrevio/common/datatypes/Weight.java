/*
 * Declares an empty abstract weight type with no state or behaviour.
 */
package com.ralrevio.common.datatypes;

public abstract class Weight {
}
