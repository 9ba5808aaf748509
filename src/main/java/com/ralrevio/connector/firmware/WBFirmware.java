/*
 * Parses a text firmware image made of '@' address lines, hex code lines and ';' checksum or size
 * lines into a list of code blocks, then streams those blocks out as 20-byte packets.
 * loadFromLineArray hands each line to parseLine, which routes it to parseAddress and addBlock,
 * parseCode and addCodeByte, or parseChecksum and parseVersion; the checksum and size fields
 * filled while parsing are read later by encodeEndOfTransferMessage. After loading,
 * currentCodeBlock is still the last block and blockIndex equals the block count, so
 * resetCodePointer must run before sending to rewind every block to the first. Repeated
 * encodeDataPacket calls then emit, for each block, a start packet, its data packets and an end
 * packet, and finally one end-of-transfer packet.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.log.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class WBFirmware {
    public static final Logger L = new Logger("WBFirmware");

    /**
     * Blocks are kept in file order, and block 0 supplies the base address.
     */
    public ArrayList <WBCodeBlock> codeBlocks;      // array of pointers to code blocks
    public WBCodeBlock    currentCodeBlock;        // pointer to current code block
    /**
     * While loading, addBlock increments this, so it equals the number of blocks; while sending,
     * it is the index of the block being sent.
     */
    public int            blockIndex;              // current block index
    /**
     * Taken from the "a:" and "b:" checksum lines and sent only in the version 2 or later
     * end-of-transfer layout.
     */
    public int               usChecksumA;
    public int               usChecksumB;
    public int               usChecksumIVT;           // IVT checksum
    /**
     * Set from an optional second byte pair on the "a:" and "b:" lines.
     */
    public int               usSizeA;
    public int               usSizeB;
    /**
     * Set when encodeDataPacket builds the type 7 packet and cleared by resetCodePointer; once
     * set, hasDataToSend returns false.
     */
    public boolean       bEndTransferSent;        // true once the end of transfer was sent
    /**
     * Set by any "a_enc:" or "b_enc:" line and never cleared by this class.
     */
    public boolean       isEncrypted;             // flag true if file encrypted

    public int              bootloadCommandVersion;
    /**
     * The sequence number of a block's data packets, reset to 0 on each start packet; only its low
     * byte goes on the wire, so it wraps after 255.
     */
    public char          ucSequence;
    /**
     * Filled from the "a_full:" and "b_full:" lines and used only when bootloadCommandVersion is
     * below 2.
     */
    public int               usChecksumA_Full;
    public int               usChecksumB_Full;
    public int               usSizeA_Full;
    public int               usSizeB_Full;

    /**
     * currentCodeBlock starts as null, and addCodeByte dereferences it, so the input needs an '@'
     * line before its first code line.
     */
    public WBFirmware(){
        codeBlocks = new ArrayList <WBCodeBlock> (32);
        currentCodeBlock = null;
        blockIndex = 0;
        usChecksumA = 0;
        usChecksumB = 0;
        usChecksumIVT = 0;
        usSizeA = 0;
        usSizeB = 0;
        bootloadCommandVersion = 0;
    }

    /**
     * Empty strings are skipped, and the first line that parseLine rejects ends loading with
     * false, leaving the blocks built so far in place. An empty list returns false.
     */
    public boolean loadFromLineArray(List <String>  lines){
        boolean hasLines = (lines.size() > 0);
        if (hasLines){
            for (String line : lines){
                // parse line
                if (line.length() != 0){
                    if (!parseLine(line)){
                        return false; // failed to parse line
                    }
                }
            }
        }
        return hasLines; // only return true if package contains at least one line
    }

    // Percentage of file transfer sent to the device (i.e. percentage of code
    // blocks sent).
    public int blockPercent(){
        // Uses integer division: sending block 3 of 8 gives 300/8 = 37. With no blocks, the
        // division throws ArithmeticException.
        return blockIndex * 100 / codeBlocks.size();
    }

    public boolean hasDataToSend(){
        return codeBlocks.size() > 0 && !bEndTransferSent;
    }

    public long ulBaseAddress(){
        if (codeBlocks.size() > 0){
            // Returns the start of the first block in list order, which need not be the lowest
            // address.
            return codeBlocks.get(0).getStartAddress();
        } else { return 0; }
    }

    public final WBCodeBlock addBlock(long startAddress){
        WBCodeBlock codeBlock = new WBCodeBlock(startAddress);
        codeBlocks.add(codeBlock);
        blockIndex++;
        currentCodeBlock = codeBlock;
        return codeBlock;
    }

    public final void addCodeByte(byte b){
        // When a block is full, its continuation starts BLOCK_SIZE_BYTES past the previous block's
        // start, so one long run of code after a single '@' line is split into back-to-back
        // blocks.
        if (currentCodeBlock.hasRemainingCapacity()){
            // store byte in code block
            currentCodeBlock.addByte(b);
        }
        else {
            // create new block with start address extended by standard block length
            long startAddress = currentCodeBlock.getStartAddress() + WBCodeBlock.BLOCK_SIZE_BYTES;
            addBlock(startAddress);
            currentCodeBlock.addByte(b);
        }
    }

    public final long parseAddress(String line){
        // format of code address lines: @12345678

        String hexString = line.substring(1, line.length());

        // parse hex string
        return Long.parseLong(hexString, 16);
    }

    public final boolean parseChecksum(String line){
        // Check line is valid
        // ; i: 01 23 45 67
        // ; a: ...
        // ; b: ...
        // ; v: ...
        // ; a_enc: ...
        // ; b_enc: ...

        boolean result = false;

        // Tokens are split on single spaces, so "; a: 34 12" gives ";", "a:", "34", "12". The
        // first byte pair is little-endian: 0x12 << 8 | 0x34 = 0x1234.
        String[] tokens = line.split(" ");
        if (tokens.length > 3){
            String lsbString = tokens[2];
            String msbString = tokens[3];

            if ((lsbString.length() == 2) &&
                (msbString.length() == 2)){
                char lsb = (char)Integer.parseInt(lsbString, 16);
                char msb = (char)Integer.parseInt(msbString, 16);
                // The char cast keeps the shifted high byte within 16 bits before the low byte is
                // OR-ed in.
                int checksum = (char)(msb << 8) | lsb;

                String header = tokens[1];

                // Store fields in packet
                if (header.equals("a:")){
                    usChecksumA = checksum;
                    // On these lines the size pair is optional; without it, the size keeps its
                    // previous value.
                    if (tokens.length > 5){
                        lsbString = tokens[4];
                        msbString = tokens[5];
                        if ((lsbString.length() == 2) &&
                            (msbString.length() == 2)){
                            lsb = (char)Integer.parseInt(lsbString, 16);
                            msb = (char)Integer.parseInt(msbString, 16);
                            usSizeA = (char)(msb << 8) | lsb;
                        }
                    }
                    result = true;
                }
                else if (header.equals("b:")){
                    usChecksumB = checksum;
                    if (tokens.length > 5){
                        lsbString = tokens[4];
                        msbString = tokens[5];
                        if ((lsbString.length() == 2) &&
                            (msbString.length() == 2)){
                            lsb = (char)Integer.parseInt(lsbString, 16);
                            msb = (char)Integer.parseInt(msbString, 16);
                            usSizeB = (char)(msb << 8) | lsb;
                        }
                    }
                    result = true;
                }
                else if (header.equals("i:") || header.equals("v:")){
                    // parseLine sends "; v:" lines to parseVersion, so only a direct call reaches
                    // "v:" here.
                    usChecksumIVT = checksum;
                    result = true;
                }
                else if (header.equals("a_enc:")){
                    // These headers only mark the image as encrypted; their byte pair is parsed
                    // but not stored.
                    isEncrypted = true;
                    result = true;
                }
                else if (header.equals("b_enc:")){
                    isEncrypted = true;
                    result = true;
                }
                else if (header.equals("a_full:")){
                    // a_full: check sum then a_full: size
                    usChecksumA_Full = checksum;
                    // Here the size pair is read without the token-count and length checks used
                    // for "a:" and "b:".
                    String sizeLsbString = tokens[4];
                    String sizeMsbString = tokens[5];
                    lsb = (char)Integer.parseInt(sizeLsbString, 16);
                    msb = (char)Integer.parseInt(sizeMsbString, 16);
                    usSizeA_Full = (char)(msb << 8) | lsb;
                    result = true;
                }
                else if (header.equals("b_full:")){
                    // b_full: check sum then b_full: size
                    usChecksumB_Full = checksum;
                    String sizeLsbString = tokens[4];
                    String sizeMsbString = tokens[5];
                    lsb = (char)Integer.parseInt(sizeLsbString, 16);
                    msb = (char)Integer.parseInt(sizeMsbString, 16);
                    usSizeB_Full = (char)(msb << 8) | lsb;
                    result = true;
                }
            }
        }
        // Returns false for an unknown header or a short line, but parseLine ignores this result.
        return result;
    }

    public final boolean parseCode(String line){
        // Check line is valid
        // 02 03 04 05
        boolean result = false;

        // Tokens that are not exactly two characters are skipped. A line of only spaces splits
        // into zero tokens and returns false, which stops loading.
        String[] tokens = line.split(" ");
        if (tokens.length > 0){
            for (String tok : tokens) {
                if (tok.length() == 2) {
                    // parse hex string
                    byte b = (byte) Integer.parseInt(tok, 16);

                    addCodeByte(b);
                }
            }
            result = true;
        }

        return result;
    }

    public final boolean parseLine(String line){
        // Check line is valid: code or comment
        boolean result = false;

        if (line.length() > 0){
            char lineType = line.charAt(0);
            switch (lineType) {
                case ';':
                    // Comment lines are accepted whether or not their contents parse.
                    if (line.startsWith("; v:")) {
                        parseVersion(line);
                    }
                    else {
                        parseChecksum(line);
                    }
                    result = true;
                    break;
                case '@':
                    // Must be a start address
                    // This is followed by code, so we need a new code block
                    long blockStartAddress = parseAddress(line);

                    // addBlock has already made the new block current; the next check compares its
                    // start with the parsed address.
                    currentCodeBlock = addBlock(blockStartAddress);

                    result = (currentCodeBlock.getStartAddress() == blockStartAddress);
                    break;
                case 'q':
                    // Filler line, ignore
                    result = true;
                    break;
                default:
                    // Must be code
                    result = parseCode(line);
            }
        }
        return result;
    }

    /**
     * Only checks that the third token has at least four dot-separated parts; nothing is stored.
     */
    public final boolean parseVersion(String line) {
        boolean result = false;

        // Check the line is valid
        // ; v: 2.3.9293.23925
        String[] tokens = line.split(" ");
        if (tokens.length > 2){
            String[] versionParts = tokens[2].split("\\.");
            if (versionParts.length > 3){
                result = true;
            }
        }
        return result;
    }

    /**
     * Rewinds every block's own pointer and the transfer state so that encodeDataPacket begins
     * again at block 0. Returns false if there are no blocks.
     */
    public boolean resetCodePointer() {
        if (codeBlocks.size() > 0){
            for (WBCodeBlock codeBlock : codeBlocks){
                codeBlock.resetCodePointer();
            }
            currentCodeBlock = codeBlocks.get(0);
            blockIndex = 0;
            ucSequence = 0;
            bEndTransferSent = false;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Each call advances one step and returns the packet type: 4 for block start, 5 for data, 6
     * for block end, 7 for end of transfer, or 0 when nothing is left.
     */
    public byte encodeDataPacket(ByteBuffer packet) {
        // Copy the next data to a byte array for transmission
        byte type = 0;
        // A data packet holds the type, the sequence byte and up to 18 code bytes, which fills all
        // 20 bytes.
        byte[] packetBytes = new byte[20];
        int len = 0;
        int i = 0;

        if (currentCodeBlock.hasRemainingBytes()){
            if (!currentCodeBlock.isStartSent()){
                // encode start packet
                L.v("encodeDataPacket block start", currentCodeBlock.getStartAddress());
                len = currentCodeBlock.encodeStartPacket(packetBytes);
                ucSequence = 0;
                type = 4;
            }
            else {
                // encode data packet
                L.v("encodeDataPacket packet", (int)ucSequence);

                // first byte is the packet type
                packetBytes[0] = 5;
                type = 5;

                // next byte is the sequence number
                packetBytes[1] = (byte) ucSequence++;
                len = 2;

                // then up to 18 bytes of the code item
                len += currentCodeBlock.copyBytes(18, packetBytes, len);
            }
        }
        else if (!currentCodeBlock.isEndSent()){
            // encode end of block
            L.v("encodeDataPacket end of block", blockIndex, currentCodeBlock.length());
            type = 6;
            len = currentCodeBlock.encodeEndPacket(packetBytes);
        }
        else if (blockIndex < (codeBlocks.size() - 1)){
            // encode start of next block
            blockIndex++;
            currentCodeBlock = codeBlocks.get(blockIndex);
            ucSequence = 0;
            L.v("encodeDataPacket new block", blockIndex, currentCodeBlock.getStartAddress());
            len = currentCodeBlock.encodeStartPacket(packetBytes);
            ucSequence = 0;
            type = 4;
        }
        else if (!bEndTransferSent){
            // encode end of transfer
            L.v("encodeDataPacket end of transfer");
            type = 7;
            len = encodeEndOfTransferMessage(packetBytes);
            bEndTransferSent = true;
        }
        else {
            L.v("encodeDataPacket nothing to load", codeBlocks.size(), blockIndex);
            type = 0;
        }

        // Store the data in the byte buffer
        if (len > 0) {
            // All 20 bytes are written even when len is shorter; the position is then set to len,
            // so the caller reads len as the valid byte count. When len is 0, nothing is written
            // and the position becomes 0.
            for (i = 0; i < 20; i++)
                packet.put(packetBytes[i]);
        }

        ((Buffer) packet).position(len);

        return type;
    }

    /**
     * Always fills 11 bytes: the type byte 7, then five little-endian 16-bit values.
     */
    public final int encodeEndOfTransferMessage(byte[] bytes){
        // Protocol version 2.0 or later is a bit different from before
        int result = 0;
        L.v("encodeEndOfTransferMessage" + bootloadCommandVersion + " csa: " + usChecksumA + ", csb: " + usChecksumB + ", civ: " + usChecksumIVT);

        // Adding the checksums to the bytes
        bytes[0] = 7;

        if (bootloadCommandVersion >= 2)
        {
            // For checksum 0x1234, bytes[1] is 0x34 and bytes[2] is 0x12.
            bytes[1] = (byte)(usChecksumA);
            bytes[2] = (byte)(usChecksumA >> 8);

            bytes[3] = (byte)(usChecksumB);
            bytes[4] = (byte)(usChecksumB >> 8);

            bytes[5] = (byte)(usChecksumIVT);
            bytes[6] = (byte)(usChecksumIVT >> 8);

            bytes[7] = (byte)(usSizeA);
            bytes[8] = (byte)(usSizeA >> 8);
            bytes[9] = (byte)(usSizeB);
            bytes[10] = (byte)(usSizeB >> 8);

            result = 11;
        }
        else // default which is version 1.0 of the Bootloader command comm specification
        {
            bytes[1] = (byte)(usChecksumA_Full);
            bytes[2] = (byte)(usChecksumA_Full >> 8);

            bytes[3] = (byte)(usChecksumB_Full);
            bytes[4] = (byte)(usChecksumB_Full >> 8);

            bytes[5] = (byte)(usChecksumIVT);
            bytes[6] = (byte)(usChecksumIVT >> 8);

            bytes[7] = (byte)(usSizeA_Full);
            bytes[8] = (byte)(usSizeA_Full >> 8);

            bytes[9] = (byte)(usSizeB_Full);
            bytes[10] = (byte)(usSizeB_Full >> 8);

            result = 11;
        }

        return result;
    }

    public byte getEncryptedByte() {
        // Returns 1 once any encrypted header line has been parsed.
        return (byte)(isEncrypted ? 1 : 0);
    }

    public void setBootloadCommandVersion(byte bootloadCommandVersion) {
        L.d("setBootloadCommandVersion", bootloadCommandVersion);
        // The byte is widened with its sign, so a negative version counts as below 2 and selects
        // the older layout.
        this.bootloadCommandVersion = bootloadCommandVersion;
    }

}
