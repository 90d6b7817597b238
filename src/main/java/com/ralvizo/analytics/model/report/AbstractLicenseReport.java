package com.ralvizo.analytics.model.report;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * Subclasses supply the template location, the template name and the object whose getters feed the
 * template. Rendering and placeholder replacement are shared here.
 */
public abstract class AbstractLicenseReport {

    protected abstract Object getReportParameters();

    protected abstract String getTemplateName();

    protected abstract String getTemplateResourceRoot();

    /**
     * Generates the report as a string using templated html
     *
     * @return the report data as a formatted string
     */
    public String generateReportString() throws IOException {
        // set up the template and some headers
        MustacheFactory mustacheFactory = new DefaultMustacheFactory(getTemplateResourceRoot());
        // A new factory is built on every call, so compiled templates are not reused between
        // reports. The name resolves relative to the template resource root.
        Mustache mustache = mustacheFactory.compile(getTemplateName());

        StringWriter stringWriter = new StringWriter();
        mustache.execute(stringWriter, getReportParameters()).flush();

        if (stringWriter.toString() != null) {
            return replacePlaceholders(stringWriter.toString());
        }
        return null;
    }

    /**
     * Searches for html comments that indicate text to replace. These strings are
     * replaced with snippets of pre-written html. Unknown commented text is
     * ignored.
     *
     * @param html the html containing placeholders
     * @return html containing replacements for placeholders
     */
    private String replacePlaceholders(String html) throws IOException {
        // This marker must match the comment in the template character for character, identifier
        // included. Otherwise the header is silently left out.
        String sharedHeaderImage = "<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->";

        if (html.contains(sharedHeaderImage)) {
            html = replacePlaceholder(html, sharedHeaderImage, "liquibase/html/liquibase-header-img-snippet.html");
        }

        return html;
    }

    /**
     * Searches for the given text and replaces it with UTF-8 encoded html from the
     * given file path.
     *
     * @param html             the text to be searched for replacement
     * @param placeholderText  the text that indicates replacement should take place
     * @param replacementFilepath   the file path to the replacement html
     * @return the html, with a replacement made for the placeholderText
     * @throws IOException if the replacementFilepath can't be read
     */
    private String replacePlaceholder(String html, String placeholderText, String replacementFilepath) throws IOException {
        // The context class loader resolves the path from the classpath root, not the template
        // root, so the path repeats the "liquibase/html/" prefix.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        try (InputStream stream = classloader.getResourceAsStream(replacementFilepath)) {

            // A missing resource leaves the placeholder comment in the html and throws nothing. Only a
            // failed read raises IOException.
            if (stream != null) {
                String replacement = StreamUtils.copyToString(
                        stream,
                        StandardCharsets.UTF_8);

                // String.replace substitutes every occurrence, not just the first.
                html = html.replace(placeholderText, replacement);
            }
        }

        return html;
    }

}
