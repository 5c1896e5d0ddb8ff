package com.solvilia.dpstips.native_.testing;

import com.solvilia.stubs.server.StandInServer;
import com.solvilia.stubs.start.Start;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests of the running app share: the loopback stand-in server for the class (other runs on this machine
 * may hold its fixed port a while, so a busy port is waited for), Start's device before each test and a new process
 * after it (Robolectric keeps statics between tests). With START_LOG set, android Log goes to stdout, as in Start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest
{
    @BeforeClass
    public static void startStandIn() throws Exception
    {
        long end = System.currentTimeMillis() + 300000;
        while (true)
        {
            try
            {
                StandInServer.start(StandInServer.DEFAULT_PORT);
                return;
            }
            catch (BindException e)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopStandIn()
    {
        StandInServer.stop();
        System.clearProperty("solvilia.stubs.data");
    }

    /** A copy of the stand-in's data folder (stubs/data), which the stand-in serves from its next start. */
    protected static Path copyOfData() throws Exception
    {
        Path data = Files.createTempDirectory("stubs-data");
        copy(new File("stubs/data").toPath(), data);
        System.setProperty("solvilia.stubs.data", data.toString());
        return data;
    }

    protected static void copy(Path from, Path to) throws Exception
    {
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy(path, target);
                }
            }
        }
    }

    @Before
    public void startDevice() throws Exception
    {
        if (System.getenv("START_LOG") != null)
        {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Start.device();
    }

    @After
    public void endProcess() throws Exception
    {
        Start.newProcess();
    }
}
