/*
 * Declares an empty abstract class with no members in the BTLE sensor package.
 */
package com.altaza.ghostracer.shared.sensors.BTLE;

public abstract class SyntheticApiModelOutline2 {
}
