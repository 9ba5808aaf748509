package com.ralrevio.connector.firmware;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*!
 * WBFirmwarePackage encapsulates firmware in various forms:
 *
 * <pre>
 * A plain firmware and an encrypted firmware, both for either A or B.
 *
 * Each is held in its own WBFirmware object.
 * </pre>
 */
public class WBFirmwarePackage {
    
    public static final Logger L = new Logger("WBFirmwarePackage");
    
    public final WBFirmware firmwarePlain;
    public final WBFirmware firmwareEncrypted;

    /**
     * NONE is the state before the first "; file:" marker; lines read in that state are dropped.
     */
    public enum WFPackageFirmwareFile {
        WF_PACKAGE_FIRMWARE_NONE,
        WF_PACKAGE_FIRMWARE_A,
        WF_PACKAGE_FIRMWARE_B,
        WF_PACKAGE_FIRMWARE_A_ENCRYPTED,
        WF_PACKAGE_FIRMWARE_B_ENCRYPTED,
    }

    /**
     * Read firmware from file and create a firmware package containing the plain and
     * encrypted WBFirmware objects for firmware A or firmware B
     * @param file the package file to read
     * @param forFirmwareA true for firmware A, false for firmware B
     * @return the package, or null if the file could not be read
     */
    public static WBFirmwarePackage fromFile(File file, boolean forFirmwareA) 
    {
        // Each "; file:" marker decides which list the following lines go to. Lines for both A and
        // B are collected, but only the requested side is parsed. If the file was read, a package
        // is always returned, and either firmware is null when its section has no lines.
        L.d("fromFile", file);

        List<String>        lines      = new ArrayList<>();
        FileHelper.Result   readResult = FileHelper.readLines(file, lines);

        if (readResult == FileHelper.Result.SUCCESS) 
        {
            List<String> plainLinesA       = new ArrayList<>();
            List<String> plainLinesB       = new ArrayList<>();
            List<String> encryptedLinesA   = new ArrayList<>();
            List<String> encryptedLinesB   = new ArrayList<>();


            // Depending on where we are in the file we check if this line is for firmwareA or firmwareB or encrypted etc.
            WFPackageFirmwareFile   mfwPackageFile   = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;

            for (String line : lines) 
            {
            	// Empty lines are skipped before the marker check.
            	if (line.length() > 0) 
                {
            		if (line.startsWith("; file:")) 
                    {
                        String strFileTag = parseFilename(line);
                        // Tags are compared ignoring case.
                        if (strFileTag.equalsIgnoreCase("firmwareA")) {
                            mfwPackageFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A;
                        }
                        else if (strFileTag.equalsIgnoreCase("firmwareB")) {                               
                            mfwPackageFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B;
                        }
                        else if (strFileTag.equalsIgnoreCase("firmwareA_Encrypted") || strFileTag.equalsIgnoreCase("firmwareA_Encyrpted"))   // misspelled variant also accepted
                        {
                            mfwPackageFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
                        }
                        else if (strFileTag.equalsIgnoreCase("firmwareB_Encrypted") || strFileTag.equalsIgnoreCase("firmwareB_Encyrpted"))   // misspelled variant also accepted
                        {
                            mfwPackageFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
                        }
                        else 
                        {
                            // After an unknown tag the previous section stays active, so the lines
                            // that follow join it.
                            L.e("fromFile unexpected file token", strFileTag);
                        }
            		}
            		else
            		{
            			// not a file marker, so store the line for the current file
                        switch (mfwPackageFile) {
                        	case WF_PACKAGE_FIRMWARE_A :
                                plainLinesA.add(line);
                            break;
                            case WF_PACKAGE_FIRMWARE_B :
                                plainLinesB.add(line);
                            break;
                            case WF_PACKAGE_FIRMWARE_A_ENCRYPTED :
                                encryptedLinesA.add(line);
                            break;
                            case WF_PACKAGE_FIRMWARE_B_ENCRYPTED :
                                encryptedLinesB.add(line);
                            break;
                        }
            		}
            	}
            }

            
            // Now we have the content separated out into different lists for plain/enc and A/B
            // Create the firmware objects and load them from the lines of text

            WBFirmware objFirmwarePlain     = null;
            WBFirmware objFirmwareEncrypted = null;

            if (forFirmwareA) 
            {
                L.i("fromFile creating package for firmware A" );
                
                if (plainLinesA.size() > 0) 
                {
                    L.i("fromFile firmwareA (plain) supported");
                    objFirmwarePlain = new WBFirmware();
                    objFirmwarePlain.loadFromLineArray(plainLinesA);
                }
                else 
                {
                    L.e("fromFile firmwareA (plain) not supported");
                }
                
                if (encryptedLinesA.size() > 0) 
                {
                    L.i("fromFile firmwareA (encrypted) supported");
                    objFirmwareEncrypted = new WBFirmware();
                    objFirmwareEncrypted.loadFromLineArray(encryptedLinesA);
                }
                else
                {
                    L.e("fromFile firmwareA (encrypted) not supported");
                    objFirmwareEncrypted = null;
                }
            }
            else 
            {
                L.i("fromFile creating package for firmware B" );
                
                if (plainLinesB.size() > 0) 
                {
                    L.i("fromFile firmwareB (plain) supported");
                    objFirmwarePlain = new WBFirmware();
                    objFirmwarePlain.loadFromLineArray(plainLinesB);
                }
                else 
                {
                    L.e("fromFile firmwareB (plain) not supported");
                }
                
                if (encryptedLinesB.size() > 0) 
                {
                    L.i("fromFile firmwareB (encrypted) supported");
                    objFirmwareEncrypted = new WBFirmware();
                    objFirmwareEncrypted.loadFromLineArray(encryptedLinesB);
                }
                else
                {
                    L.e("fromFile firmwareB (encrypted) not supported");
                    objFirmwareEncrypted = null;
                }
            }

            // Returned even when both firmwares are null.
            return new WBFirmwarePackage(objFirmwarePlain, objFirmwareEncrypted);
        }
        else 
        {
            L.e("fromFile reading file FAILED", file, readResult);
        }

        return null;
    }

    public WBFirmwarePackage(WBFirmware plain, WBFirmware encrypted) 
    {
        firmwarePlain     = plain;
        firmwareEncrypted = encrypted;
    }

    public WBFirmware getFirmwarePlain() 
    {
        return firmwarePlain;
    }

    public WBFirmware getFirmwareEncrypted() 
    {
        return firmwareEncrypted;
    }

    /**
     * Splits on ':' and needs exactly two parts, so "; file: firmwareA" gives "firmwareA". A line
     * with no tag ("; file:") or a tag that contains ':' gives "", which matches no section.
     */
    public static String parseFilename(String line) 
    {
        String result = "";

        String[] tokens = line.split(":");
        if (tokens.length == 2)
        {
            result = tokens[1].trim();
        }

        return result;
    }

}
