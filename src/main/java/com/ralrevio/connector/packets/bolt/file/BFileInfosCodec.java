/*
 * Turns a reassembled file-info blob into BoltFileInfoImplem records, and wraps each raw part of
 * that blob as a BFileInfosPart. The blob starts with a flags byte and an unused byte. The rest,
 * unzipped first if bit 3 of the flags is set, holds a base directory, a 16-bit field that is
 * skipped, and records read until no bytes remain.
 */
package com.ralrevio.connector.packets.bolt.file;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BFileInfosCodec {

    private final static String TAG = "BFileInfosCodec";

    /**
     * Returns null rather than a partial list if the header or any record fails to decode, so one
     * bad entry discards the whole listing; a body with no records after the header yields an
     * empty list.
     */
    public static Collection decodeFileInfos(IBlob infosBlob) {
        try {
            Decoder decoder = new Decoder(infosBlob.getData());
            decoder.format(0);
            int returnFlags = decoder.uint8();
            decoder.uint8(); // unused byte
            if (BFileGetInfosCodec.decodeFlags0_isReturnZipped(returnFlags)) {
                // Everything after the two header bytes is decompressed, and decoding restarts at
                // the start of the unzipped bytes.
                byte[] zippedData = decoder.copyRemaining();
                byte[] unzippedData = GZipHelper.decompress(zippedData);
                decoder = new Decoder(unzippedData);
            }
            String baseDirectory = decoder.stringWithNull();
            decoder.uint16();
            List<BFileGetInfosCodec.BoltFileInfoImplem> fileInfos = new ArrayList<BFileGetInfosCodec.BoltFileInfoImplem>();
            while (decoder.remaining() > 0) {
                try {
                    BFileGetInfosCodec.BoltFileInfoImplem fi = decodeNextFileInfo(decoder, baseDirectory);
                    fileInfos.add(fi);
                } catch (Exception e) {
                    Log.e(TAG, "decodeFileInfosFromBlob Exception", e);
                    return null;
                }
            }
            return fileInfos;
        } catch (Exception e) {
            Log.e(TAG, "decodeFileInfosFromBlob Exception", e);
            return null;
        }
    }

    public static boolean decodeFlags0_isFile(int flags0) {
        return Decode.bit(flags0, 0);
    }

    public static boolean decodeFlags0_hasMd5(int flags0) {
        return Decode.bit(flags0, 1);
    }

    public static BFileGetInfosCodec.BoltFileInfoImplem decodeNextFileInfo(Decoder decoder, String baseDir) {
        // Record layout is a flags byte (bit 0 file, bit 1 md5 present), a null-terminated name, a
        // 32-bit time in seconds, a 32-bit size, then an md5 string only when bit 1 is set.
        int flags0 = decoder.uint8();
        boolean isFile = decodeFlags0_isFile(flags0);
        boolean hasMd5 = decodeFlags0_hasMd5(flags0);
        String fileName = decoder.stringWithNull();
        String absolutePath = baseDir + "/" + fileName;
        TimeInstant updateTime = decoder.timeInstantSec32();
        long size = decoder.uint32();
        String md5 = hasMd5 ? decoder.stringWithNull() : null;
        // Double slashes are collapsed, so base "/data/" and name "a.txt" join to "/data//a.txt"
        // and become "/data/a.txt".
        return new BFileGetInfosCodec.BoltFileInfoImplem(
                absolutePath.replaceAll("//", "/"), isFile, updateTime, md5, size);
    }

    // ---------------------------------------------------------------------------------------------

    public static BFilePacket decodeFileInfosPart(Decoder decoder, boolean isLast) {
        // isLast is false for op code 4 and true for op code 5.
        IBlobPacket infosPart = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        // A null from the raw decoder is passed back to BFilePacket.create, which returns it
        // unchanged.
        if (infosPart != null) {
            return new BFileInfosPart(infosPart);
        } else {
            return null;
        }
    }

    /**
     * Like BFileDataPacket, it delegates every IBlobPacket method to the wrapped part; toString
     * shows only the blob id and sequence, not the data.
     */
    public static class BFileInfosPart extends BFilePacket implements IBlobPacket {

        public final IBlobPacket mBlobPart;

        public BFileInfosPart(IBlobPacket blobPart) {
            super(223);
            mBlobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return mBlobPart.getBlobId();
        }

        @Override
        public byte[] getData() {
            return mBlobPart.getData();
        }

        @Override
        public int getSequence() {
            return mBlobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return mBlobPart.isLast();
        }

        @Override
        public String toString() {
            return "BFileInfosPart [" + getBlobId() + ":" + getSequence() + "]";
        }
    }
}
