package com.garvalor.musicarchive;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The field rules shared by writeSession and parseSession. Uses no java.time, which minSdk 23
 * lacks.
 */
final class codex_SocialSessionValidation {
    static final int MAX_FIELD_LENGTH = 2048;

    /** An ISO-8601 UTC time, with or without milliseconds, such as 2027-01-31T08:00:00Z. */
    private static final Pattern EXPIRES_AT_SHAPE =
        Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{3})?Z");

    private codex_SocialSessionValidation() {}

    /** Names the first invalid field, in the order endpoint, token, expiresAt, or gives null. */
    static String invalidField(String endpoint, String token, String expiresAt) {
        if (!isValidEndpoint(endpoint)) return "endpoint";
        if (!hasOnlyVisibleCharacters(token)) return "token";
        if (!isValidExpiresAt(expiresAt)) return "expiresAt";
        return null;
    }

    private static boolean isValidEndpoint(String endpoint) {
        if (!hasOnlyVisibleCharacters(endpoint)) return false;
        try {
            URI uri = new URI(endpoint);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null && !host.isEmpty();
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /** 1 to MAX_FIELD_LENGTH characters, none of them whitespace or control characters. */
    private static boolean hasOnlyVisibleCharacters(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_FIELD_LENGTH) return false;
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (Character.isWhitespace(ch) || Character.isISOControl(ch)) return false;
        }
        return true;
    }

    /** The shape is checked first; a strict calendar then rejects dates such as February 30. */
    private static boolean isValidExpiresAt(String expiresAt) {
        if (expiresAt == null || !EXPIRES_AT_SHAPE.matcher(expiresAt).matches()) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            format.parse(expiresAt.substring(0, 19));
            return true;
        } catch (ParseException error) {
            return false;
        }
    }
}
