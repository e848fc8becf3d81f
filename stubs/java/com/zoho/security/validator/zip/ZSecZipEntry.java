// Stand-in for the outside security library: a zip entry as the checked zip reader hands it out.
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry extends ZipEntry {
    public ZSecZipEntry(ZipEntry entry) {
        super(entry);
    }
}
