package com.zendabex.util.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI template with {name} variables. generate fills the variables the map has a value for,
 * percent-encoding every character of a value outside A-Z a-z 0-9 - . _ ~, so "a|b c" becomes
 * "a%7Cb%20c". Variables without a value are left in place for a later pass.
 */
public class URITemplate {
    private static final Pattern VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

    private final String template;

    public URITemplate(String template) {
        this.template = template;
    }

    public String generate(Map<String, String> parameters) {
        Matcher matcher = VARIABLE.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = parameters.get(matcher.group(1));
            String replacement = value == null ? matcher.group() : encode(value);
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder leaves only A-Z a-z 0-9 - . _ * alone and writes a space as "+".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
