package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Name of the program a fitness equipment runs.
 */
public interface FEProgramName extends Capability {

    public interface Data extends Capability.Data {

    }

}
