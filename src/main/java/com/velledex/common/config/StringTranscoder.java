/*
 * Turns a transcoding name such as "percentEncoding" into a Transcoding enum constant and applies
 * that constant's string conversion. Each constant wraps one StringTranscoderImpl, covering form
 * URL encoding, percent encoding, URL decoding, URL decoding followed by XML escaping, and a path
 * encoding from UrlUtils. The UTF-8 helpers wrap the checked encoding exception from the JDK
 * codecs in a RuntimeException.
 */
package com.velledex.common.config;

import net.jalvovia.util.UrlUtils;
import com.google.common.xml.XmlEscapers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class StringTranscoder {
    private StringTranscoder() {
    }

    /**
     * URLDecoder also throws IllegalArgumentException on a malformed escape such as a trailing
     * '%', and that exception is not caught here.
     */
    private static String safeUrlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unable to find UTF-8 encoding");
        }
    }

    private static String safeUrlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unable to find UTF-8 encoding");
        }
    }

    /**
     * Puts an underscore before each uppercase letter and uppercases the rest, so "urlDecoding"
     * becomes "URL_DECODING"; a leading capital gives a leading underscore.
     */
    public static String toJavaConstantIdentifier(String name) {
        StringBuilder constName = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                constName.append('_').append(c);
                continue;
            }
            constName.append(Character.toUpperCase(c));
        }
        String string = constName.toString();
        return string;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for any name with no matching constant, which
     * is how unknown transcodings are rejected; the lookup uses the converted constant name, not
     * getName.
     */
    public static String transcode(String value, String transcoding) throws IllegalArgumentException {
        StringTranscoder.Transcoding mode = StringTranscoder.Transcoding.valueOf(StringTranscoder.toJavaConstantIdentifier(transcoding));
        return mode.transcode(value);
    }

    public static class FormUrlEncoder
    implements StringTranscoderImpl {
        private FormUrlEncoder() {
        }

        @Override
        public String transcode(String value) {
            return StringTranscoder.safeUrlEncode(value);
        }
    }

    public static class PercentEncoder
    implements StringTranscoderImpl {
        private PercentEncoder() {
        }

        /**
         * Form encoding writes a space as '+' and a literal '+' as "%2B", so replacing '+' with
         * "%20" changes only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
         */
        @Override
        public String transcode(String value) {
            String encoded = StringTranscoder.safeUrlEncode(value);
            try {
                encoded = encoded.replaceAll(Pattern.quote("+"), "%20");
            }
            catch (PatternSyntaxException patternSyntaxException) {
                // keep the form-encoded value
            }
            return encoded;
        }
    }

    public static interface StringTranscoderImpl {
        public String transcode(String value);
    }

    public static enum Transcoding {
        URI_ARG_TO_ESCAPED_XML("uriArgToEscapedXml", new UriArgToEscapedXml()),
        PERCENT_ENCODING("percentEncoding", new PercentEncoder()),
        FORM_URL_ENCODING("formUrlEncoding", new FormUrlEncoder()),
        URL_DECODING("urlDecoding", new UrlDecoder()),
        VERMEER_ENCODING("vermeerEncoding", new VermeerEncoder());
        
        /**
         * Each value is the camel-case name that toJavaConstantIdentifier maps back to this
         * constant.
         */
        private final String name;
        private final StringTranscoderImpl impl;

        private Transcoding(String name, StringTranscoderImpl impl) {
            this.name = name;
            this.impl = impl;
        }

        public String getName() {
            return this.name;
        }

        public String transcode(String value) {
            return this.impl.transcode(value);
        }
    }

    public static class UriArgToEscapedXml
    implements StringTranscoderImpl {
        private UriArgToEscapedXml() {
        }

        /**
         * Decodes first and then escapes for an XML attribute, so "a%26b" becomes "a&b" and then
         * "a&amp;b".
         */
        @Override
        public String transcode(String value) {
            String decoded = StringTranscoder.safeUrlDecode(value);
            String escaped = XmlEscapers.xmlAttributeEscaper().escape(decoded);
            return escaped;
        }
    }

    public static class UrlDecoder
    implements StringTranscoderImpl {
        private UrlDecoder() {
        }

        @Override
        public String transcode(String value) {
            return StringTranscoder.safeUrlDecode(value);
        }
    }

    public static class VermeerEncoder
    implements StringTranscoderImpl {
        private VermeerEncoder() {
        }

        /**
         * Every "%20" in the UrlUtils output becomes '+'; if UrlUtils throws
         * UnsupportedEncodingException, the input is returned unchanged.
         */
        @Override
        public String transcode(String value) {
            try {
                value = UrlUtils.encodePath(value).replaceAll("%20", "+");
            }
            catch (UnsupportedEncodingException e) {
                // keep the unencoded value
            }
            return value;
        }
    }

}
