// Stand-in for the outside security library: a zip reader over the JDK's that hands out ZSecZipEntry.
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipEntry;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputStreamWrapper extends ZipInputStream {
    public ZipInputStreamWrapper(InputStream in) {
        super(in);
    }

    @Override
    public ZSecZipEntry getNextEntry() throws IOException {
        ZipEntry e = super.getNextEntry();
        return e == null ? null : new ZSecZipEntry(e);
    }
}
