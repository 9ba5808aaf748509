/*
 * Empty abstract Runnable base with no shared behaviour of its own.
 */
package com.ralrevio.connector.conn.characteristics;

public abstract class MAM_HelperRunnable implements Runnable {

}
