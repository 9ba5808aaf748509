package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.SpinDown;

/**
 * Listener of a trainer's spin down, called on the helper's callback thread.
 */
public interface SpinDownListener {

    void onSpinDownStarted();

    void onSpinDownComplete(SpinDown.SpinDownResult result);

    void onSpinDownFailed(SpinDown.ErrorCode reason);

}
