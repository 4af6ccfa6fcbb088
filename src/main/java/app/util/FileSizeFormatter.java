/*
 * Converts a byte count into text, using binary 1024-steps and two decimals for KB and above.
 */
package app.util;

public class FileSizeFormatter {

    //将字节单位转换为kb,mb,gb的具体实现

    public static String formatSize(long size) {
        // All ratios are computed up front and the branch picks one, so 1536 gives 1.5 and returns
        // "1.50 KB".
        double kb = size / 1024.0;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        // Negative sizes also land here, for example "-5 Bytes".
        if (size < 1024) {
            return String.valueOf(size) + " Bytes";
        } else if (size >= 1024 && size < 1048576) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format("%.2f", kb) + " KB";
        } else if (size >= 1048576 && size < 1073741824) {
            return String.format("%.2f", mb) + " MB";
        } else if (size >= 1073741824 && size < 1099511627776l) {
            return String.format("%.2f", gb) + " GB";
        } else if (size >= 1099511627776l) {
            return String.format("%.2f", tb) + " TB";
        } else {
            return "";
        }
    }

}
