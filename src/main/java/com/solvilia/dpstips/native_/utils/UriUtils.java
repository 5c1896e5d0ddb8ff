package com.solvilia.dpstips.native_.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Static helpers for parsing, classifying and joining URIs.
 */
public final class UriUtils {

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_ABOUT = "about";
    private static final String SCHEME_DATA = "data";

    private UriUtils() {
    }

    /**
     * True when the text parses as an absolute URI, i.e. one with a scheme. Null or empty text is
     * not valid.
     */
    public static boolean isUriValid(String uriText) {
        if (Strings.isNullOrEmpty(uriText)) {
            return false;
        }
        try {
            return stringToJavaUri(uriText).getScheme() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True when the text is a valid URI whose scheme is "file".
     */
    public static boolean isFileUriValid(String uriText) {
        if (!isUriValid(uriText)) {
            return false;
        }
        try {
            return SCHEME_FILE.equalsIgnoreCase(stringToJavaUri(uriText).getScheme());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static URI stringToJavaUri(String uriText) throws URISyntaxException {
        if (uriText == null) {
            throw new URISyntaxException("null", "The URI text is null");
        }
        return new URI(uriText);
    }

    /**
     * The inverse of {@link Uri#toString()}; null stays null.
     */
    public static Uri stringToAndroidUri(String uriText) {
        return uriText == null ? null : Uri.parse(uriText);
    }

    public static boolean isHttpUri(Uri uri) {
        String scheme = getScheme(uri);
        return SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme);
    }

    public static boolean isFileUri(Uri uri) {
        return SCHEME_FILE.equals(getScheme(uri));
    }

    /**
     * The MIME type from the extension of the URI's path, or null when the path has no extension
     * or the extension is unknown. Callers treat null as HTML.
     */
    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        if (Strings.isNullOrEmpty(path)) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = getKnownMimeType(extension);
        }
        return mimeType;
    }

    /**
     * Whether a web view can load the URI now: local content always, http(s) only while online,
     * anything else (navto, goto, mailto, market...) never, since other code handles those.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        String scheme = getScheme(uri);
        if (scheme == null) {
            return false;
        }
        if (SCHEME_FILE.equals(scheme) || SCHEME_CONTENT.equals(scheme)
                || SCHEME_ABOUT.equals(scheme) || SCHEME_DATA.equals(scheme)) {
            return true;
        }
        if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
            return networkUtils != null && networkUtils.isOnline();
        }
        return false;
    }

    /**
     * Joins two parts with exactly one "/" between them. The second part keeps its own trailing
     * slash: ("https://h/api", "/accounts/") gives "https://h/api/accounts/". An empty part gives
     * the base unchanged, and a null base gives the part.
     */
    public static String combinePathParts(String base, String part) {
        if (Strings.isNullOrEmpty(part)) {
            return base;
        }
        if (base == null) {
            return part;
        }
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/') {
            end--;
        }
        int start = 0;
        while (start < part.length() && part.charAt(start) == '/') {
            start++;
        }
        return base.substring(0, end) + "/" + part.substring(start);
    }

    private static String getScheme(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        return uri.getScheme().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Types a folio commonly holds, for platforms whose MimeTypeMap lacks them.
     */
    private static String getKnownMimeType(String extension) {
        switch (extension) {
            case "html":
            case "htm":
                return "text/html";
            case "xhtml":
                return "application/xhtml+xml";
            case "pdf":
                return "application/pdf";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "mp3":
                return "audio/mpeg";
            default:
                return null;
        }
    }
}
