/*
 * Checks FileSizeFormatter's steps of 1024: whole bytes below 1024, then two decimals in each unit
 * up to terabytes.
 */
package com.helper.cd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.util.FileSizeFormatter;

public class FileSizeFormatterTest {

    @Test
    public void formatsEachUnitWithItsFraction() {
        assertEquals("1023 Bytes", FileSizeFormatter.formatSize(1023));
        // 1536 is 1.5 × 1024, and each step up multiplies by 1024, so every unit shows 1.50.
        assertEquals("1.50 KB", FileSizeFormatter.formatSize(1536));
        assertEquals("1.50 MB", FileSizeFormatter.formatSize(1536L * 1024));
        assertEquals("1.50 GB", FileSizeFormatter.formatSize(1536L * 1024 * 1024));
        assertEquals("2.00 TB", FileSizeFormatter.formatSize(2L * 1024 * 1024 * 1024 * 1024));
    }
}
