/*
 * Checks exported content before it is handed on: a clipboard pair of plain text and HTML, Base64
 * strings, and ZIP archives held in memory. The clipboard check limits the combined UTF-8 size and
 * then scans the HTML tag by tag. Only a few elements pass, each tag may carry only a style
 * attribute, and each style may use only a few properties with plain values. The ZIP check finds
 * the end of central directory record and walks every central entry to its local header. It then
 * recomputes each entry's CRC-32 over the stored bytes. All methods are static, pure and keep no
 * state.
 */
package com.garvalor.musicarchive;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

final class NativeExportValidation {
    /**
     * Limit on the sum of the text and HTML UTF-8 lengths, 524288 bytes, not on each one
     * separately.
     */
    static final int MAX_CLIPBOARD_UTF8_BYTES = 512 * 1024;
    /**
     * Upper bound on an archive, 8388608 bytes, so every offset inside one fits in an int.
     */
    static final int MAX_BINARY_BYTES = 8 * 1024 * 1024;

    /**
     * Fixed size of the end of central directory record when it has no comment.
     */
    private static final int EOCD_LENGTH = 22;
    /**
     * Field values that in ZIP signal data moved to ZIP64 records; any archive carrying them is
     * rejected.
     */
    private static final long ZIP64_SENTINEL_32 = 0xffffffffL;
    private static final int ZIP64_SENTINEL_16 = 0xffff;

    private NativeExportValidation() {}

    /**
     * Both parts must be non-empty, and the size check runs before the costlier HTML scan.
     */
    static boolean isValidClipboardPayload(String text, String html) {
        if (text == null || text.isEmpty() || html == null || html.isEmpty()) return false;
        // The lengths are added as longs so two large strings cannot overflow int and slip under
        // the limit.
        long utf8Bytes = (long) utf8Length(text) + utf8Length(html);
        if (utf8Bytes > MAX_CLIPBOARD_UTF8_BYTES) return false;
        return isSafeClipboardHtml(html);
    }

    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Only the tags are examined; text between them, and a stray '>' outside any tag, pass. For
     * example "<p>Hi</p>" yields the tag contents "p" and "/p", both of which must pass
     * validateTag.
     */
    static boolean isSafeClipboardHtml(String html) {
        if (html == null || html.isEmpty()) return false;
        int cursor = 0;
        while (cursor < html.length()) {
            int tagStart = html.indexOf('<', cursor);
            if (tagStart < 0) return true;
            int contentStart = tagStart + 1;
            int tagEnd = findTagEnd(html, contentStart);
            // A '<' with no closing '>' (outside quotes) rejects the whole string.
            if (tagEnd < 0) return false;
            if (!validateTag(html.substring(contentStart, tagEnd))) return false;
            cursor = tagEnd + 1;
        }
        return true;
    }

    /**
     * Starts just after a '<' and returns the index of the first '>' not inside single or double
     * quotes, so style="a>b" does not end the tag early; returns -1 if none.
     */
    private static int findTagEnd(String html, int cursor) {
        char quote = 0;
        while (cursor < html.length()) {
            char ch = html.charAt(cursor);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '>') {
                return cursor;
            }
            cursor++;
        }
        return -1;
    }

    private static boolean validateTag(String contents) {
        int length = contents.length();
        int index = skipWhitespace(contents, 0);
        if (index >= length) return false;
        // A comment is accepted whatever it contains up to its first '>'. For example "<!-- x -->"
        // gives contents "!-- x --". Quotes do not hide a '>' from a comment, which ends there.
        if (contents.startsWith("!--", index)) return contents.endsWith("--") && contents.indexOf('>') < 0;
        // Any other markup starting with '!' or '?', such as a doctype or processing instruction,
        // is refused.
        if (contents.charAt(index) == '!' || contents.charAt(index) == '?') return false;

        boolean closing = false;
        if (contents.charAt(index) == '/') {
            closing = true;
            index = skipWhitespace(contents, index + 1);
        }
        int nameStart = index;
        while (index < length && isNameCharacter(contents.charAt(index))) index++;
        if (nameStart == index) return false;
        // Locale.ROOT keeps lower-casing independent of the device language, so "DIV" becomes
        // "div" everywhere.
        String elementName = contents.substring(nameStart, index).toLowerCase(Locale.ROOT);
        if (!isAllowedElement(elementName)) return false;
        // A closing tag may hold nothing but its name and whitespace, so "/p x" fails.
        if (closing) return skipWhitespace(contents, index) == length;

        while (index < length) {
            index = skipWhitespace(contents, index);
            // Trailing whitespace after the last attribute is fine, as in "br ".
            if (index >= length) return true;
            // A '/' before the next attribute or at the end is skipped, which lets "br/" and "br
            // /" pass.
            if (contents.charAt(index) == '/') {
                index = skipWhitespace(contents, index + 1);
                if (index >= length) return true;
            }
            int attributeStart = index;
            while (index < length && isAttributeCharacter(contents.charAt(index))) index++;
            if (attributeStart == index) return false;
            String attributeName = contents.substring(attributeStart, index).toLowerCase(Locale.ROOT);
            if (attributeName.startsWith("on") && attributeName.length() > 2) return false;
            // style is the only attribute accepted, and it must have an explicit value after '='.
            if (!"style".equals(attributeName)) return false;
            index = skipWhitespace(contents, index);
            if (index >= length || contents.charAt(index) != '=') return false;
            index = skipWhitespace(contents, index + 1);
            if (index >= length) return false;
            char quote = contents.charAt(index);
            int valueStart;
            int valueEnd;
            // A quoted value runs to the matching quote, which must exist; an unquoted value runs
            // to the next whitespace or the end.
            if (quote == '\'' || quote == '"') {
                valueStart = index + 1;
                valueEnd = valueStart;
                while (valueEnd < length && contents.charAt(valueEnd) != quote) valueEnd++;
                if (valueEnd >= length) return false;
            } else {
                valueStart = index;
                valueEnd = valueStart;
                while (valueEnd < length && !isWhitespace(contents.charAt(valueEnd))) valueEnd++;
            }
            String styleValue = contents.substring(valueStart, valueEnd);
            if (!isSafeInlineStyle(styleValue)) return false;
            // Moves past the closing quote, if any, before the next attribute is parsed.
            index = valueEnd + ((quote == '\'' || quote == '"') ? 1 : 0);
        }
        return true;
    }

    private static boolean isAllowedElement(String element) {
        return "section".equals(element)
                || "div".equals(element)
                || "p".equals(element)
                || "h2".equals(element)
                || "strong".equals(element)
                || "span".equals(element)
                || "br".equals(element);
    }

    /**
     * The value must hold at least one declaration. For example "color: #333; font-weight: bold;"
     * gives two accepted declarations and a skipped empty tail, so it passes, while ";" alone
     * fails.
     */
    private static boolean isSafeInlineStyle(String style) {
        if (style.isEmpty()) return false;
        // Rejects entity, escape, function and at-rule syntax before any split, so none of it can
        // hide inside a declaration.
        if (style.indexOf('&') >= 0 || style.indexOf('\\') >= 0) return false;
        if (style.indexOf('(') >= 0 || style.indexOf(')') >= 0 || style.indexOf('@') >= 0) return false;
        boolean hasDeclaration = false;
        // The -1 limit keeps empty pieces between or after semicolons, and the loop skips them.
        String[] declarations = style.split(";", -1);
        for (String declaration : declarations) {
            String trimmed = declaration.trim();
            if (trimmed.isEmpty()) continue;
            int colon = trimmed.indexOf(':');
            // Each declaration needs exactly one colon with a non-empty name before it, so
            // "color:red:blue" and ":red" both fail.
            if (colon <= 0 || colon != trimmed.lastIndexOf(':')) return false;
            String property = trimmed.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = trimmed.substring(colon + 1).trim();
            if (!isAllowedStyleProperty(property) || value.isEmpty() || !isSimpleStyleValue(value)) return false;
            hasDeclaration = true;
        }
        return hasDeclaration;
    }

    private static boolean isAllowedStyleProperty(String property) {
        return "margin".equals(property)
                || "line-height".equals(property)
                || "color".equals(property)
                || "font-size".equals(property)
                || "font-weight".equals(property)
                || "white-space".equals(property);
    }

    /**
     * Accepts only ASCII letters, digits, whitespace and # . % , - +, enough for values such as
     * "#333", "1.5" or "bold".
     */
    private static boolean isSimpleStyleValue(String value) {
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            boolean safeCharacter = isWhitespace(ch)
                    || (ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || ch == '#'
                    || ch == '.'
                    || ch == '%'
                    || ch == ','
                    || ch == '-'
                    || ch == '+';
            if (!safeCharacter) return false;
        }
        return true;
    }

    /**
     * ASCII letters, digits, ':' and '-'; attribute names add '_' below.
     */
    private static boolean isNameCharacter(char ch) {
        return (ch >= 'a' && ch <= 'z')
                || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9')
                || ch == ':'
                || ch == '-';
    }

    private static boolean isAttributeCharacter(char ch) {
        return isNameCharacter(ch) || ch == '_';
    }

    private static int skipWhitespace(String value, int index) {
        while (index < value.length() && isWhitespace(value.charAt(index))) index++;
        return index;
    }

    /**
     * Only these five ASCII characters count, so Unicode spaces stay part of names and values.
     */
    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f';
    }

    /**
     * Accepts only canonical standard Base64: length a multiple of four, padding only in the last
     * group, and unused bits zero.
     */
    static boolean isStrictBase64(String value) {
        if (value == null || value.isEmpty() || value.length() % 4 != 0) return false;
        for (int index = 0; index < value.length(); index += 4) {
            int first = base64Value(value.charAt(index));
            int second = base64Value(value.charAt(index + 1));
            char thirdChar = value.charAt(index + 2);
            char fourthChar = value.charAt(index + 3);
            if (first < 0 || second < 0) return false;
            // With "xx==" only 8 of the 12 bits are used, so the second character's low 4 bits
            // must be zero. "QQ==" passes (Q is 16) and "QR==" fails (R is 17).
            if (thirdChar == '=') {
                if (fourthChar != '=' || index + 4 != value.length() || (second & 15) != 0) return false;
            } else {
                int third = base64Value(thirdChar);
                if (third < 0) return false;
                // With "xxx=" 16 of 18 bits are used, so the third character's low 2 bits must be
                // zero.
                if (fourthChar == '=') {
                    if (index + 4 != value.length() || (third & 3) != 0) return false;
                } else if (base64Value(fourthChar) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps the standard alphabet to 0 to 63; '-', '_' and '=' give -1.
     */
    private static int base64Value(char value) {
        if (value >= 'A' && value <= 'Z') return value - 'A';
        if (value >= 'a' && value <= 'z') return value - 'a' + 26;
        if (value >= '0' && value <= '9') return value - '0' + 52;
        if (value == '+') return 62;
        if (value == '/') return 63;
        return -1;
    }

    /**
     * Searches backwards for the end record, since it may be followed by a comment of up to 65535
     * bytes.
     */
    static boolean isValidZipArchive(byte[] bytes) {
        if (bytes == null || bytes.length < EOCD_LENGTH || bytes.length > MAX_BINARY_BYTES) return false;
        // Lowest start the record can have when its comment is at its longest; small arrays clamp
        // to 0.
        int minimumEocd = Math.max(0, bytes.length - EOCD_LENGTH - 0xffff);
        for (int eocd = bytes.length - EOCD_LENGTH; eocd >= minimumEocd; eocd--) {
            // End of central directory record signature
            if (!hasSignature(bytes, eocd, 0x06054b50)) continue;
            int commentLength = readUnsignedShort(bytes, eocd + 20);
            // The comment must end exactly at the end of the array. For a 100-byte array with no
            // comment, the record sits at 78 and 78 + 22 + 0 = 100.
            if (eocd + EOCD_LENGTH + commentLength != bytes.length) continue;
            if (isValidZipAtEocd(bytes, eocd)) return true;
        }
        return false;
    }

    /**
     * Accepts only a single-disk, non-ZIP64 archive whose central directory ends exactly where the
     * end record starts.
     */
    private static boolean isValidZipAtEocd(byte[] bytes, int eocd) {
        int diskNumber = readUnsignedShort(bytes, eocd + 4);
        int centralDirectoryDisk = readUnsignedShort(bytes, eocd + 6);
        int entriesOnDisk = readUnsignedShort(bytes, eocd + 8);
        int totalEntries = readUnsignedShort(bytes, eocd + 10);
        long centralDirectorySize = readUnsignedInt(bytes, eocd + 12);
        long centralDirectoryOffset = readUnsignedInt(bytes, eocd + 16);
        if (diskNumber != 0 || centralDirectoryDisk != 0 || entriesOnDisk != totalEntries) return false;
        if (entriesOnDisk == ZIP64_SENTINEL_16 || totalEntries == ZIP64_SENTINEL_16) return false;
        if (centralDirectorySize == ZIP64_SENTINEL_32 || centralDirectoryOffset == ZIP64_SENTINEL_32) return false;
        // For example a directory at offset 500 with size 92 requires the end record at 592.
        if (centralDirectoryOffset + centralDirectorySize != eocd) return false;
        if (centralDirectoryOffset > eocd || centralDirectorySize > eocd) return false;
        // An empty archive is valid only if the array starts with the end record, with nothing
        // before it.
        if (totalEntries == 0) return centralDirectoryOffset == 0 && centralDirectorySize == 0 && eocd == 0;
        // Each central header is at least 46 bytes, so 3 entries need at least 138.
        if (centralDirectorySize < totalEntries * 46L) return false;

        int centralStart = (int) centralDirectoryOffset;
        int cursor = centralStart;
        for (int index = 0; index < totalEntries; index++) {
            // The fixed 46-byte part of every header must fit before the end record, which also
            // keeps the reads below in range.
            if (cursor < centralStart || cursor + 46 > eocd || !hasSignature(bytes, cursor, 0x02014b50)) return false;
            int flags = readUnsignedShort(bytes, cursor + 8);
            int method = readUnsignedShort(bytes, cursor + 10);
            long expectedCrc = readUnsignedInt(bytes, cursor + 16);
            long compressedSize = readUnsignedInt(bytes, cursor + 20);
            long uncompressedSize = readUnsignedInt(bytes, cursor + 24);
            int nameLength = readUnsignedShort(bytes, cursor + 28);
            int extraLength = readUnsignedShort(bytes, cursor + 30);
            int commentLength = readUnsignedShort(bytes, cursor + 32);
            long localHeaderOffset = readUnsignedInt(bytes, cursor + 42);
            if (compressedSize == ZIP64_SENTINEL_32
                    || uncompressedSize == ZIP64_SENTINEL_32
                    || localHeaderOffset == ZIP64_SENTINEL_32) return false;
            // Only stored, unencrypted entries are accepted
            if (method != 0 || (flags & 1) != 0) return false;
            // The next header follows the variable name, extra and comment fields; it is computed
            // as a long before comparing with eocd.
            long nextCentral = cursor + 46L + nameLength + extraLength + commentLength;
            if (nextCentral > eocd || localHeaderOffset >= centralDirectoryOffset) return false;
            if (!isValidLocalEntry(bytes, (int) localHeaderOffset, centralStart, flags, method,
                    expectedCrc, compressedSize, uncompressedSize,
                    bytes, cursor + 46, nameLength)) return false;
            cursor = (int) nextCentral;
        }
        // Every byte of the directory must be used by the declared entries, with no gap before the
        // end record.
        return cursor == eocd;
    }

    /**
     * Checks that the local header agrees with its central entry and that the stored bytes match
     * the central CRC.
     */
    private static boolean isValidLocalEntry(byte[] bytes, int localOffset, int centralStart,
            int expectedFlags, int expectedMethod, long expectedCrc,
            long expectedCompressedSize, long expectedUncompressedSize,
            byte[] centralBytes, int centralNameOffset, int centralNameLength) {
        // The 30-byte fixed local header must lie wholly before the central directory.
        if (localOffset < 0 || localOffset + 30 > centralStart || !hasSignature(bytes, localOffset, 0x04034b50)) return false;
        int flags = readUnsignedShort(bytes, localOffset + 6);
        int method = readUnsignedShort(bytes, localOffset + 8);
        long crc = readUnsignedInt(bytes, localOffset + 14);
        long compressedSize = readUnsignedInt(bytes, localOffset + 18);
        long uncompressedSize = readUnsignedInt(bytes, localOffset + 22);
        int nameLength = readUnsignedShort(bytes, localOffset + 26);
        int extraLength = readUnsignedShort(bytes, localOffset + 28);
        // Stored data starts after the header, the name and the local extra field, whose length
        // may differ from the central one.
        long dataOffset = localOffset + 30L + nameLength + extraLength;
        if (dataOffset > centralStart) return false;
        if (flags != expectedFlags || method != expectedMethod || compressedSize == ZIP64_SENTINEL_32
                || uncompressedSize == ZIP64_SENTINEL_32) return false;
        // The file name bytes must be identical in both headers.
        if (nameLength != centralNameLength || !sameBytes(bytes, localOffset + 30,
                centralBytes, centralNameOffset, nameLength)) return false;
        // With a data descriptor the local header values need not be filled in
        if ((flags & 8) == 0 && (crc != expectedCrc
                || compressedSize != expectedCompressedSize
                || uncompressedSize != expectedUncompressedSize)) return false;
        // Data must end before the central directory, and the second test keeps the int casts
        // below in range.
        if (dataOffset + expectedCompressedSize > centralStart || dataOffset + expectedCompressedSize > Integer.MAX_VALUE) return false;
        CRC32 checksum = new CRC32();
        // Because only stored entries pass, the data is the file content itself, and the checksum
        // and size equality can be checked without inflating.
        checksum.update(bytes, (int) dataOffset, (int) expectedCompressedSize);
        return checksum.getValue() == expectedCrc && expectedCompressedSize == expectedUncompressedSize;
    }

    /**
     * Bounds are compared as longs so a large offset plus length cannot wrap around and pass;
     * out-of-range input returns false.
     */
    private static boolean sameBytes(byte[] left, int leftOffset, byte[] right, int rightOffset, int length) {
        if (leftOffset < 0 || rightOffset < 0
                || leftOffset + (long) length > left.length
                || rightOffset + (long) length > right.length) return false;
        for (int index = 0; index < length; index++) {
            if (left[leftOffset + index] != right[rightOffset + index]) return false;
        }
        return true;
    }

    /**
     * Reads four bytes little-endian as ZIP stores them; an offset outside the array returns
     * false.
     */
    private static boolean hasSignature(byte[] bytes, int offset, int signature) {
        if (offset < 0 || offset + 4 > bytes.length) return false;
        int actual = (bytes[offset] & 0xff)
                | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16)
                | ((bytes[offset + 3] & 0xff) << 24);
        return actual == signature;
    }

    /**
     * No bounds check here; each caller has already made sure offset + 2, or offset + 4 below, is
     * within the array.
     */
    private static int readUnsignedShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static long readUnsignedInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }
}
