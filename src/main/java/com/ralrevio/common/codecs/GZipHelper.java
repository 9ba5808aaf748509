package com.ralrevio.common.codecs;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class GZipHelper {

	public static final Logger L = new Logger("GZipHelper");

	/**
	 * @return the compressed data or if there is an IOException the provided fallback
	 */
	public static byte[] compress(byte[] value, byte[] fallback) {
		// On failure the fallback array itself is returned, not a copy.
		try {
			return GZipHelper.compress(value);    		
		}
		catch (IOException e) {
			L.e("compress IOException", e);
            e.printStackTrace();
            return fallback;
		}
	}

	/**
	 * Return the data compressed using GZIP - the first 4 bytes is the uncompressed length
	 * 
	 * @param value
	 * @return
	 * @throws IOException
	 */
	public static byte[] compress(byte[] value) throws IOException {
		// The 4-byte little-endian prefix holds the uncompressed length. For 1000 bytes it is E8
		// 03 00 00.
		byte[] uncompressedLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array();
        
		ByteArrayOutputStream os = new ByteArrayOutputStream(value.length);
		GZIPOutputStream gos = new GZIPOutputStream(os);
		
        gos.write(value);
        // Closing the gzip stream writes the trailer. The buffer must only be read after this, or
        // the output cannot be decompressed.
        gos.close();
        os.close();
        
        // Result layout: 4-byte length prefix followed by the complete gzip stream.
        byte[] syncData = new byte[4 + os.toByteArray().length]; // bytes
        System.arraycopy(uncompressedLength, 0, syncData, 0, 4);
        System.arraycopy(os.toByteArray(), 0, syncData, 4, os.toByteArray().length);
	
        return syncData;
	}
	
	/**
	 * Decompress the provided data
	 * <p>
	 * The first 4 bytes of the data are the uncompressed length, skip this as it's not used.
	 * 
	 * @param data
	 * @return the decompressed data
	 * @throws IOException
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		// Data of 4 bytes or fewer cannot hold a gzip stream after the prefix. The prefix itself
		// is skipped, never checked.
		if (data.length <= 4) {
			throw new IOException("decompress Must be >4 bytes");
		}
		
	    final GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(data, 4, data.length - 4), data.length - 4);

	    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    int len = 0;

	    try {
	    while (len != -1) {
	        // Reads one byte per call until end of stream. The output grows as needed, so no
	        // length limit is applied.
	        len = gin.read();
	        if(len!=-1) baos.write(len);
	    }
	    
	    } finally {
	        gin.close();
	    }
	    baos.close();
	    
	    byte[] uncompressed = baos.toByteArray();
	    
	    return uncompressed;
	}
}
