/*
 * Checks how BSLEngine expands #include lines. Each test writes small files into a fresh temporary
 * folder and compares the merged text with an exact expected string. One test covers nested and
 * repeated includes through preprocess. The other covers a missing file through mergeIncludes.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalronix.bsl.runtime.BSLEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** #include lines are replaced by the included files, merged the same way, each file once. */
class IncludesTest {

    /**
     * JUnit gives each test an empty directory, so file names can repeat between tests.
     */
    @TempDir
    File dir;

    /**
     * Writes the text as UTF-8 under the given name in the temp folder and returns the file.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void includesAreMergedOnceAndNestedOnesToo() throws Exception {
        // main includes a, which includes b, and main then includes b again.
        write("b.bsl", "int b = 2;");
        write("a.bsl", "#include \"b.bsl\"\nint a = 1;");
        File main = write("main.bsl", "#include \"a.bsl\"\n#include \"b.bsl\"\nint m = 0;");

        // main is passed along with its text, and every included file sits in the same folder as
        // main.
        String merged = BSLEngine.preprocess(BSLEngine.readSource(main), main);

        // a's include of b expands first, giving "int b = 2;" then "int a = 1;". main's second
        // include of b is already merged, so it leaves only an empty line before "int m = 0;".
        assertEquals("int b = 2;\nint a = 1;\n\nint m = 0;", merged);
    }

    @Test
    void aMissingIncludeLeavesAComment() throws Exception {
        File main = write("main.bsl", "#include \"nowhere.bsl\"\nint m = 0;");

        // An unresolved include line is swapped for a comment naming the file, and the following
        // code is kept as it was.
        assertEquals("// include not found: nowhere.bsl\nint m = 0;",
                BSLEngine.mergeIncludes(BSLEngine.readSource(main), main));
    }
}
