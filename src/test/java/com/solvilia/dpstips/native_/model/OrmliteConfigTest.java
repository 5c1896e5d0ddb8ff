package com.solvilia.dpstips.native_.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ViewerDatabaseConfigUtil, run as the README says, writes the ORMLite table config the app ships.
 */
public class OrmliteConfigTest
{
    private static final String[] PERSISTED_CLASSES = {
        "library.preview.FolioPreviewRecord", "model.Folio", "model.Article", "model.Section", "model.OtherFolioPart",
        "library.operation.SectionDownload", "library.operation.FolioDownload", "library.operation.FolioUpdate",
        "library.operation.FolioArchive", "library.operation.SectionUpdate", "model.Subscription" };

    @Test
    public void configUtilWritesAllElevenClasses() throws Exception
    {
        // Run as the README says: main() of the command-line tool in a working directory holding res/raw.
        File dir = Files.createTempDirectory("ormlite-config").toFile();
        File raw = new File(dir, "res/raw");
        assertTrue(raw.mkdirs());
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
                .directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(output, 0, process.exitValue());

        String written = new String(Files.readAllBytes(new File(raw, "ormlite_config.txt").toPath()));
        String shipped = new String(Files.readAllBytes(new File("src/main/res/raw/ormlite_config.txt").toPath()));
        for (String name : PERSISTED_CLASSES)
        {
            assertTrue(name, written.contains("dataClass=com.solvilia.dpstips.native_." + name + "\n"));
        }
        assertEquals(11, written.split("# --table-start--").length - 1);
        // The shipped raw resource is this output (all but its date line).
        assertEquals(withoutDate(written), withoutDate(shipped));
    }

    private static String withoutDate(String config)
    {
        return config.replaceAll("(?m)^# generated on .*$", "");
    }
}
