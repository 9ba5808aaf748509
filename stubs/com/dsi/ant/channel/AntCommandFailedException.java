// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

/**
 * A command that the adapter did not carry out. The response message is there only when the ANT chip itself
 * refused the command (reason CHANNEL_RESPONSE).
 */
public class AntCommandFailedException extends Exception {

    private final MessageFromHostType attemptedMessageType;
    private final AntCommandFailureReason failureReason;
    private final ChannelResponseMessage responseMessage;

    public AntCommandFailedException(MessageFromHostType attemptedMessageType, AntCommandFailureReason failureReason,
            ChannelResponseMessage responseMessage) {
        super(attemptedMessageType + " failed: " + failureReason);
        this.attemptedMessageType = attemptedMessageType;
        this.failureReason = failureReason;
        this.responseMessage = responseMessage;
    }

    public AntCommandFailedException(MessageFromHostType attemptedMessageType, ServiceResult result) {
        this(attemptedMessageType, result.getFailureReason(), null);
    }

    public MessageFromHostType getAttemptedMessageType() {
        return attemptedMessageType;
    }

    public AntCommandFailureReason getFailureReason() {
        return failureReason;
    }

    public ChannelResponseMessage getResponseMessage() {
        return responseMessage;
    }
}
