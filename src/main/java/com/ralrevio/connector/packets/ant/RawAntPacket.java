/*
 * Wraps a raw ANT payload and the connection parameters it belongs to into a Packet with id 303.
 * Both fields are public and final and are stored as given, so the byte array is shared with
 * whoever passed it in.
 */
package com.ralrevio.connector.packets.ant;

import com.ralrevio.connector.capabilities.ant.RawAnt;
import com.ralrevio.connector.capabilities.ant.RawAnt.AntPacket;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.packets.Packet;

/**
 * RawAntPacket carries raw ANT data together with its connection parameters.
 */
public class RawAntPacket extends Packet implements RawAnt.AntPacket  {

	public final ANTConnectionParams mCp;
	public final byte[] mPayload;

	public RawAntPacket(ANTConnectionParams cp, byte[] payload) {
		super(303);
		mCp = cp;
		mPayload = payload;
	}

	@Override
	public String toString() {
		return "RawAntPacket []";
	}

}
