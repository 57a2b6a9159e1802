/*
 * Produces a file name that passes a caller-supplied existence test by inserting a bracketed
 * counter before the extension. The generic helper works on plain name strings or on File objects
 * through conversion functions.
 */
package com.syratec.agentconsole.util;

import java.io.File;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Matches an optional [n] counter plus the trailing run of dot-led segments. So report.pdf
     * becomes report[1].pdf and then report[2].pdf, a.tar.gz becomes a[1].tar.gz, and notes
     * becomes notes[1].
     */
    private static final Pattern COUNTER_AND_EXTENSION = Pattern.compile("(\\[[0-9]+\\])?((?:\\.[^.]*)+)?$");

    private static <T> T generateFileWithUniqueName(T file, Function<String, T> toObject, Function<T, String> toString,
                                                    Predicate<T> existenceCheck) {
        int counter = 0;
        while (existenceCheck.test(file)) {
            // Gives up once 500 candidates have all been taken; the counter restarts at 1 on every
            // call, whatever number the incoming name already has.
            if (counter == 500) {
                throw new IllegalStateException("Cannot generate unique file name");
            }
            String replacementString = "[" + (++counter) + "]$2";
            String fileName = COUNTER_AND_EXTENSION.matcher(toString.apply(file)).replaceFirst(replacementString);
            file = toObject.apply(fileName);
        }
        return file;
    }

    public static String generateFileWithUniqueName(String fileName, Predicate<String> existenceCheck) {
        return generateFileWithUniqueName(fileName, Function.identity(), Function.identity(), existenceCheck);
    }

    public static File generateFileWithUniqueName(File file) {
        // Every candidate stays in the original file's parent directory.
        return generateFileWithUniqueName(file, name -> new File(file.getParentFile(), name), File::getName, File::exists);
    }
}
