package com.example.gz2edapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The sample project of src/test/resources/conf.pj, and waiting on the app's threads. */
public class TestProjects {

    public static String conf(int port) throws IOException {
        try (InputStream in = TestProjects.class.getResourceAsStream("/conf.pj")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("PORT", String.valueOf(port));
        }
    }

    /** Writes app_web/pjs/name/conf.pj, as a received project lies. */
    public static File writeProject(Context context, String name, int port) throws IOException {
        File dir = new File(context.getDir("web", Context.MODE_PRIVATE), "pjs/" + name);
        dir.mkdirs();
        File conf = new File(dir, "conf.pj");
        try (FileOutputStream out = new FileOutputStream(conf)) {
            out.write(conf(port).getBytes(StandardCharsets.UTF_8));
        }
        return conf;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
