/*
 * Pins down NativeExportValidation's rules by example. Clipboard payloads need text and non-empty
 * HTML within one shared UTF-8 byte limit. HTML may carry tags only with a style attribute of
 * simple declarations. Base64 must be canonical and padded. ZIP archives must be stored,
 * unencrypted and framed exactly. Archives come from storedZip, and the ZIP rejection cases flip
 * single bytes at fixed header offsets of one such archive.
 */
package com.garvalor.musicarchive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class NativeExportValidationTest {
    /**
     * Mixes double-quoted, single-quoted and unquoted style values, a comment and a self-closing
     * br, so each accepted form is covered at once.
     */
    private static final String HTML = "<section style=\"margin: 0; line-height: 1.5\">"
            + "<h2 style='font-size: 18px'>Album</h2><!-- export -->"
            + "<p>Track <strong style=color:#333>one</strong><br /></p></section>";

    @Test
    public void clipboardPayloadAcceptsPlainFormattedHtml() {
        assertTrue(NativeExportValidation.isValidClipboardPayload("Album", HTML));
    }

    @Test
    public void clipboardPayloadNeedsBothPartsWithinTheByteLimit() {
        assertFalse(NativeExportValidation.isValidClipboardPayload(null, HTML));
        assertFalse(NativeExportValidation.isValidClipboardPayload("Album", ""));
        // Text and html together fill the UTF-8 limit exactly: 8 html bytes, 3 bytes a character.
        String text = "歌".repeat((NativeExportValidation.MAX_CLIPBOARD_UTF8_BYTES - 8) / 3);
        assertTrue(NativeExportValidation.isValidClipboardPayload(text, "<p>x</p>"));
        assertFalse(NativeExportValidation.isValidClipboardPayload(text + "歌", "<p>x</p>"));
    }

    @Test
    public void htmlRejectsOtherElementsAttributesAndMarkup() {
        // Covers elements outside the accepted set, attributes other than style, a valueless
        // style, attributes on a closing tag, a doctype, a processing instruction, unclosed tags,
        // quotes and comments, and an empty tag; the last case checks that apostrophes inside
        // comments cannot hide the img between them.
        String[] rejected = {
            "<script>alert(1)</script>", "<img src=x>", "<p class=\"a\">x</p>",
            "<p onclick=\"go\">x</p>", "<p hidden>x</p>", "<p style>x</p>", "</p class=a>",
            "<!DOCTYPE html>", "<?xml version=\"1.0\"?>", "<p", "<p style=\"color: red>",
            "< >", "<!-- open -", "<!-- Don't --><img src=x><!-- it's -->"
        };
        for (String html : rejected) {
            assertFalse(html, NativeExportValidation.isSafeClipboardHtml(html));
        }
        // A lone > outside a tag counts as text.
        assertTrue(NativeExportValidation.isSafeClipboardHtml("plain text > not a tag"));
        // Tag and attribute names match regardless of case, and a closing tag may have a space
        // before >.
        assertTrue(NativeExportValidation.isSafeClipboardHtml("<P STYLE=\"COLOR: RED\">x</P >"));
    }

    @Test
    public void inlineStyleAllowsOnlySimpleDeclarationsOfListedProperties() {
        // Covers an unlisted property, functions, at-rules, character references, CSS escapes, a
        // missing name or value, a second colon, empty declarations, an empty style and quoted
        // values.
        String[] rejected = {
            "background: red", "color: url(x)", "color: red; @import x", "color: &#114;ed",
            "color: \\72 ed", "color:", ": red", "color: red: blue", ";;", "", "color: 'red'"
        };
        for (String style : rejected) {
            String html = "<span style=\"" + style + "\">x</span>";
            assertFalse(html, NativeExportValidation.isSafeClipboardHtml(html));
        }
        // A trailing semicolon is accepted.
        assertTrue(NativeExportValidation.isSafeClipboardHtml(
                "<span style=\"white-space: pre; font-weight: 700; color: red;\">x</span>"));
    }

    @Test
    public void base64AcceptsCanonicalPaddedText() {
        // Uses + and /, the standard alphabet, with two padding characters.
        assertTrue(NativeExportValidation.isStrictBase64("QUJD+/09QQ=="));
        assertTrue(NativeExportValidation.isStrictBase64("QUI="));
    }

    @Test
    public void base64RejectsLooseForms() {
        // QR== and QUJ= leave nonzero bits past the last whole byte, so they decode but are not
        // canonical; the other cases cover length, line breaks, the URL-safe alphabet and
        // misplaced padding.
        String[] rejected = {
            null, "", "QUJ", "QUJD\n", "QU-D", "QUJD_w==", "QQ==QUJD", "Q===", "QQ=A", "QR==", "QUJ="
        };
        for (String value : rejected) {
            assertFalse(value, NativeExportValidation.isStrictBase64(value));
        }
    }

    @Test
    public void zipAcceptsStoredArchiveWithComment() throws IOException {
        // The empty second entry and the archive comment after the end record must both be
        // tolerated.
        assertTrue(NativeExportValidation.isValidZipArchive(storedZip("a.txt", "hello", "b.txt", "")));
    }

    @Test
    public void zipRejectsCompressedDamagedOrMisframedArchives() throws IOException {
        byte[] zip = storedZip("a.txt", "hello");
        assertTrue(NativeExportValidation.isValidZipArchive(zip));

        byte[] damaged = zip.clone();
        // The local header is 30 fixed bytes, with the name straight after, so with no extra field
        // the data starts at 30 plus the name length.
        damaged[30 + "a.txt".length()] ^= 1; // first data byte: the CRC no longer matches
        assertFalse(NativeExportValidation.isValidZipArchive(damaged));

        byte[] renamed = zip.clone();
        // Offset 30 is the first byte of the local file name.
        renamed[30] = 'b'; // the local name no longer matches the central one
        assertFalse(NativeExportValidation.isValidZipArchive(renamed));

        // The end record must end the data exactly, so one extra byte or one missing byte fails.
        assertFalse(NativeExportValidation.isValidZipArchive(Arrays.copyOf(zip, zip.length + 1)));
        assertFalse(NativeExportValidation.isValidZipArchive(Arrays.copyOf(zip, zip.length - 1)));
        assertFalse(NativeExportValidation.isValidZipArchive(null));

        // Deflated (method 8) or encrypted (flag bit 0), marked alike in the local and central
        // headers.
        int central = new String(zip, StandardCharsets.ISO_8859_1).indexOf("PK\1\2");
        // Each triple holds the local offset, the central offset and the value: the method field
        // (8 and 10) set to deflate, then the flag field (6 and 8) set to the encrypted bit. Both
        // headers are changed so a mismatch check alone cannot be what rejects them.
        for (int[] field : new int[][] {{8, 10, 8}, {6, 8, 1}}) {
            byte[] marked = zip.clone();
            marked[field[0]] = (byte) field[2];
            marked[central + field[1]] = (byte) field[2];
            assertFalse(NativeExportValidation.isValidZipArchive(marked));
        }
    }

    @Test
    public void zipAcceptsAnEmptyArchiveOnlyAsTheBareEndRecord() {
        // An empty archive is the 22-byte end record alone: the signature followed by zero counts,
        // sizes, offsets and comment length.
        byte[] empty = new byte[22];
        empty[0] = 'P';
        empty[1] = 'K';
        empty[2] = 5;
        empty[3] = 6;
        assertTrue(NativeExportValidation.isValidZipArchive(empty));

        // One byte before the end record, which names it as an empty central directory.
        byte[] prefixed = new byte[23];
        System.arraycopy(empty, 0, prefixed, 1, 22);
        // Offset 16 of the end record holds the central directory offset, set here to 1, so the
        // record stays consistent and is rejected only for the leading byte.
        prefixed[1 + 16] = 1;
        assertFalse(NativeExportValidation.isValidZipArchive(prefixed));
    }

    /** Builds a ZIP of stored entries from name, content pairs, with an archive comment. */
    private static byte[] storedZip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            // The comment means the end record is not the last 22 bytes, so the validator has to
            // find it.
            output.setComment("export");
            // Steps by two through the pairs; an odd argument count throws at index + 1.
            for (int index = 0; index < namesAndContents.length; index += 2) {
                byte[] content = namesAndContents[index + 1].getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                crc.update(content);
                ZipEntry entry = new ZipEntry(namesAndContents[index]);
                // ZipOutputStream needs size and CRC set before putNextEntry for stored entries,
                // and it then writes them into the local header, which is why a flipped data byte
                // breaks the CRC.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
                output.putNextEntry(entry);
                output.write(content);
            }
        }
        return bytes.toByteArray();
    }
}
