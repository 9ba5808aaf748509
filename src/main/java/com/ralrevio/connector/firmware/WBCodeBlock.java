package com.ralrevio.connector.firmware;

import java.util.ArrayList;

public class WBCodeBlock {
    
    static final int BLOCK_SIZE_BYTES = 1024;

    public final ArrayList<Byte> code = new ArrayList<Byte>(BLOCK_SIZE_BYTES);

    public final long ulStartAddress;
    
    public int codeIndex = 0;

    public boolean bStartSent;
    
    public boolean bEndSent;

    public WBCodeBlock(long startAddress) {
        ulStartAddress = startAddress;
    }

    /**
     * @return true if there bytes waiting to be sent to the bootloader.
     */
    public boolean hasRemainingBytes() {
        return (remainingBytes() > 0);
    }

    /**
     * @return the number of bytes to send.
     */
    public final int remainingBytes() {
        int numBytes = 0;
        
        if (code.size() > 0) {
            numBytes = code.size() - codeIndex;
        }
        
        return numBytes;
    }

    /**
     * @return the number bytes that can be added to the code buffer.
     */
    public final int remainingCapacity() {
        return BLOCK_SIZE_BYTES - length();
    }

    /**
     * @return true if there is space for more code.
     */
    public boolean hasRemainingCapacity() {
        return (remainingCapacity() > 0);
    }

    /**
     * @return the number of bytes in this code block.
     */
    public int length() {
        return code.size();
    }

    /**
     * Add a byte to the code block if there is space.
     * @param b
     * @return true if the byte was added, false if the block is full.
     */
    public boolean addByte(byte b) {
        boolean ok = hasRemainingCapacity();
        if (ok) {
            code.add(b);
            codeIndex++;
        }
        
        return ok;
    }

    /**
     * Copy up to maxBytes bytes from this block's internal code buffer into the passed bytes[] buffer starting at offset.
     * @param maxBytes
     * @param bytes
     * @param offset
     * @return the actual number of bytes copied.
     */
    public int copyBytes(int maxBytes, byte[] bytes, int offset) {
        int remaining = remainingBytes();
        int numBytes = remaining <= maxBytes ? remaining : maxBytes;
        if (numBytes > 0) {
            for (int index = 0; index < numBytes; index++) {
                bytes[offset + index] = code.get(codeIndex++);
            }
        }
        
        return numBytes;
    }

    public int encodeStartPacket(byte[] payload) {
        payload[0] = 4;
        payload[1] = (byte) ulStartAddress;
        payload[2] = (byte) (ulStartAddress >> 8);
        payload[3] = (byte) (ulStartAddress >> 16);
        payload[4] = (byte) (ulStartAddress >> 24);

        bStartSent = true;
        
        return 5;
    }

    public int encodeEndPacket(byte[] payload) {
        int codeLength = length();
        
        payload[0] = 6;
        payload[1] = (byte) codeLength;
        payload[2] = (byte) (codeLength >> 8);

        bEndSent = true;
        
        return 3;
    }

    public void resetCodePointer() {
        codeIndex = 0;
        bStartSent = false;
        bEndSent = false;
    }

    public boolean isEndSent() {
        return bEndSent;
    }
    
    public boolean isStartSent() {
        return bStartSent;
    }
    
    public long getStartAddress() {
        return ulStartAddress;
    }
}
