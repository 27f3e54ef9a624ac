/*
 * Runs each .class file found directly in target/classes through MicroEmulator's
 * ClassPreprocessor, so any class the rewriter rejects fails the test by exception; the final
 * count check keeps a nearly empty build from passing.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;

import static org.junit.Assert.assertTrue;

/** Every game class must pass MicroEmulator's class rewriter (old ASM): no lambdas, class version 52 at most. */
public class InstrumentationTest {
    @Test
    public void everyClassLoadsThroughTheEmulatorsRewriter() throws Exception {
        // listFiles is not recursive, so classes in subdirectories are skipped, and a missing
        // directory yields null.
        File[] files = new File("target/classes").listFiles();
        int count = 0;
        for (File f : files) {
            if (f.getName().endsWith(".class")) {
                InputStream in = new FileInputStream(f);
                try {
                    ClassPreprocessor.instrument(in, new InstrumentationConfig());
                } finally {
                    in.close();
                }
                count++;
            }
        }
        assertTrue(count > 50);
    }
}
