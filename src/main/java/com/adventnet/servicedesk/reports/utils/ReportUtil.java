/*
 * Builds a password-protected zip of one file: zipTheFile sets AES-256 encryption on the zip
 * parameters, adds the file to the archive at zipPath and returns a File for that path. The single
 * instance is created lazily by the synchronized getInstance.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Report files.
 */
public class ReportUtil {

    private static ReportUtil reportUtil = null;

    public static synchronized ReportUtil getInstance() {
        if (reportUtil == null) {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    /** Zips the file into zipPath, encrypted (AES-256) with the password. */
    public File zipTheFile(String filePath, String zipPath, String password) throws Exception {
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        // Try-with-resources closes the ZipFile before the returned File is made; a null password
        // throws before anything is written.
        try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray())) {
            zipFile.addFile(new File(filePath), parameters);
        }
        return new File(zipPath);
    }
}
