package com.solvilia.dpstips.native_.web;

import android.content.res.AssetManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeAssetsTest {
    @Test
    public void probe() throws Exception {
        AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        System.out.println("before: " + Arrays.toString(am.list("library")) + " " + Arrays.toString(am.list("webview")));
        File zip = File.createTempFile("lib", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/library/index.html"));
            out.write("<html></html>".getBytes());
            out.closeEntry();
        }
        java.lang.reflect.Method m = AssetManager.class.getMethod("addAssetPath", String.class);
        Object r = m.invoke(am, zip.getPath());
        System.out.println("added " + r + " after: " + Arrays.toString(am.list("library")) + " " + Arrays.toString(am.list("webview")));
        System.out.println("same? " + (RuntimeEnvironment.getApplication().getResources().getAssets() == am));
        File dir = new File(System.getProperty("java.io.tmpdir"), "libdir" + System.nanoTime());
        new File(dir, "assets/banner").mkdirs();
        java.nio.file.Files.write(new File(dir, "assets/banner/index.html").toPath(), "<html/>".getBytes());
        try { Object r2 = m.invoke(am, dir.getPath()); System.out.println("dir added " + r2 + " " + Arrays.toString(am.list("banner"))); } catch (Exception e) { e.printStackTrace(System.out); }
    }
}
