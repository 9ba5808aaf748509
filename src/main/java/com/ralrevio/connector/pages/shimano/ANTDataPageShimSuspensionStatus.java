/*
 * Decodes the Shimano suspension status page, whose only field is the suspension position in byte
 * 1; the reserved bytes after it are not read.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

/**
 * 0x03 - Suspension Status Page
 * <p>
 * Payload:
 * <li>byte[0] = Page Number
 * <li>byte[1] = Suspension Position
 * <li>byte[2] = 0xFF Reserved
 * <li>byte[3] = 0xFF Reserved
 * <li>byte[4] = 0xFF Reserved
 * <li>byte[5] = 0xFF Reserved
 * <li>byte[6] = 0xFF Reserved
 * <li>byte[7] = 0xFF Reserved
 */
@SuppressWarnings("unused")
public class ANTDataPageShimSuspensionStatus extends ANTDataPageShim {

    public enum SuspensionPosition {

        DESCEND(0x00),
        TRAIL(0x01),
        CLIMB(0x02),
        NO_SUSPENSION(0xFF);

        private static final SuspensionPosition[] VALUES = values();

        private final int mRawPosition;

        private SuspensionPosition(int rawPosition) {
            mRawPosition = rawPosition;
        }

        public final boolean equals(int rawPosition) {
            return rawPosition == mRawPosition;
        }

        /**
         * Any raw value without its own constant, such as 0x05, falls back to NO_SUSPENSION, so
         * once decoded an unexpected byte cannot be told apart from 0xFF.
         */
        public static SuspensionPosition fromRaw(int rawPosition) {
            for (SuspensionPosition pos : VALUES) {
                if (pos.equals(rawPosition)) {
                    return pos;
                }
            }
            return NO_SUSPENSION;
        }
    }

    public final SuspensionPosition mSuspensionPosition;

    public ANTDataPageShimSuspensionStatus(byte[] payload) {
        // Byte 0 is not checked here; the page type comes from getANTDataPageShimType, not from
        // the payload.
        mSuspensionPosition =
                SuspensionPosition.fromRaw((int) MessageUtils.numberFromBytes(payload, 1, 1));
    }

    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.SUSPENSION_STATUS;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimSuspensionStatus [pos=" + mSuspensionPosition + "]";
    }

}
