package com.ralrevio.crux.fit;

/**
 * Interface for a FIT record message.
 */
public interface CruxRecordMesg {
}
