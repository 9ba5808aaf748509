/*
 * Empty abstract Runnable base that declares no members of its own.
 */
package com.ralrevio.connector.conn.characteristics;

public abstract class RSCM_HelperRunnable implements Runnable {
}
