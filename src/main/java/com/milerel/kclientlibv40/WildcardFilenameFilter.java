package com.milerel.kclientlibv40;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matching covers the whole name, and it is case-sensitive.
 */
public class WildcardFilenameFilter implements FilenameFilter {
    String pattern;
    Pattern compiledPattern;

    WildcardFilenameFilter(String pattern) {
        // convert the "?" wildcard to the .? form in regex and
        // the "*" wildcard to the .*? form in regex.
        this.pattern = pattern.replace("?", ".?").replace("*", ".*?");
        compiledPattern = Pattern.compile(this.pattern);
    }

    @Override
    public boolean accept(File arg0, String arg1) {
        Matcher result = compiledPattern.matcher(arg1);
        // matches() requires the whole name to fit, so "*.txt" does not accept "a.txt.bak".
        return (result.matches());
    }
}
