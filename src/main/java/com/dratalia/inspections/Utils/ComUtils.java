package com.dratalia.inspections.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ComUtils {

    /**
     * The parts of a package name in reverse order, joined by separator, e.g.
     * "com.example.app" with "." gives "app.example.com".
     */
    public static String reversePkg(String pkg, String separator) {
        List<String> parts = Arrays.asList(pkg.split("\\."));
        Collections.reverse(parts);
        return String.join(separator, parts);
    }
}
