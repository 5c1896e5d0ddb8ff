package com.solvilia.dpstips.native_.net;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per injection graph; it holds no fields, so callers on any thread share it
 * without locking.
 */
@Singleton
public class HttpUrlConnectionFactory
{
    @Inject
    public HttpUrlConnectionFactory()
    {
    }

    // This method will return null if HttpUrlConnection can't be created.  It will not throw
    // an exception for a malformed URL or an I/O error.
    public HttpURLConnection createConnection(String restUrl)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(restUrl);
            // openConnection does not connect yet; callers still configure and connect the
            // returned connection.
            connection = (HttpURLConnection)url.openConnection();
        }
        catch (MalformedURLException e)
        {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        return connection;
    }
}
