package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Name of the state a fitness equipment is in.
 */
public interface FEStateName extends Capability {

    public interface Data extends Capability.Data {

    }

}
