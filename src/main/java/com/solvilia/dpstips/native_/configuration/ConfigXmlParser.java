/*
 * Parses the viewer-role XML from the configuration service into one flat map of names to URLs.
 * The root must be a result element. Its endpoints child adds one entry per child element, and its
 * apis child adds an external_signin URL and its version, taken from the highest api version
 * within the supported range. Unexpected elements are logged and skipped, and every XML or I/O
 * failure is rethrown as ConfigParserException after the input stream is closed.
 */
package com.solvilia.dpstips.native_.configuration;

import com.solvilia.dpstips.native_.configuration.exceptions.ConfigParserException;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.BaseXmlParser;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser
{
    /**
     * Inclusive bounds on accepted api version attributes; with these values only versions 1 and 2
     * are used.
     */
    private int _minimumSupportedApiVersion = 1;
    private int _maximumSupportedApiVersion = 2;

    @Inject
    public ConfigXmlParser()
    {
    }

    public Map<String, String> parseViewerRoles( InputStream in ) throws ConfigParserException
    {
        Map<String, String> endpoints = new HashMap<String, String>();

        try
        {
            XmlPullParser parser = createParser( in );
            parser.nextTag();
            // Throws XmlPullParserException, wrapped below, when the document's root is not
            // result.
            parser.require( XmlPullParser.START_TAG, null, "result" );
            while( parser.next() != XmlPullParser.END_TAG )
            {
                if( parser.getEventType() != XmlPullParser.START_TAG )
                {
                    continue;
                }
                String name = parser.getName();
                if( name.equals( "apis" ) )
                {
                    // Both sections merge into one map, so a key that appears in a later section
                    // replaces the same key from an earlier one.
                    endpoints.putAll( parseApis( parser ) );
                }
                else if( name.equals( "endpoints" ) )
                {
                    endpoints.putAll( parseEndpoints( parser ) );
                }
                else
                {
                    DpsLog.e( DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name );
                    skipTag( parser );
                }
            }
        }
        catch( IOException xppe )
        {
            throw new ConfigParserException( xppe );
        }
        catch( XmlPullParserException xppe )
        {
            throw new ConfigParserException( xppe );
        }
        finally
        {
            // Closes the stream on success and on failure alike, so the caller must not reuse it.
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch( Exception e )
                {
                    // Silently eat all errors here.
                }
            }
        }

        return endpoints;
    }

    private Map<String, String> parseEndpoints( XmlPullParser parser ) throws XmlPullParserException, IOException
    {
        Map<String, String> endpoints = new HashMap<String, String>();
        parser.require( XmlPullParser.START_TAG, null, "endpoints" );
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String name = parser.getName();
            // A repeated element name keeps only the last URL read for it.
            String url = readXmlTextNoFail( parser );
            endpoints.put( name, url );
        }

        return endpoints;
    }

    private Map<String, String> parseApis( XmlPullParser parser ) throws XmlPullParserException, IOException,
            ConfigParserException
    {

        Map<String, String> endpoints = new HashMap<String, String>();
        String externalSignInEndpoint = null;
        int externalSignInVersion = 0;
        parser.require( XmlPullParser.START_TAG, null, "apis" );
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String name = parser.getName();
            if( name.equals( "api" ) )
            {
                String apiVersionString = parser.getAttributeValue( null, "version" );
                // Stays -1 when the version attribute is missing or not a number (parseInt throws
                // NumberFormatException for null too), which falls below the minimum, so the api
                // is skipped.
                int apiVersion = -1;
                try
                {
                    apiVersion = Integer.parseInt( apiVersionString );
                }
                catch( NumberFormatException nfe )
                {
                    DpsLog.w( DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", apiVersionString );
                }

                if( _minimumSupportedApiVersion > apiVersion )
                {
                    DpsLog.w( DpsLogCategory.CONFIG, "Received unsupported API version of: %s", apiVersionString );
                    skipTag( parser );
                }
                else if( apiVersion > externalSignInVersion && apiVersion <= _maximumSupportedApiVersion  )
                {
                    // Trace for api versions 1, 3, 2 in that order: 1 is taken (1 > 0), 3 is
                    // skipped as above the maximum, and 2 replaces 1 (2 > 1 and 2 <= 2), so
                    // version 2 wins regardless of document order.
                    externalSignInVersion = apiVersion;
                    // The endpoint from the newer api replaces the earlier one even when parseApi
                    // returns null for it.
                    externalSignInEndpoint = parseApi( parser );
                }
                else
                {
                    // Keep the external sign in version the same, move on to the next api element.
                    skipTag( parser );
                }
            }
            else
            {
                DpsLog.e( DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name );
                skipTag( parser );
            }
        }

        // Both keys are added together or not at all, so external_signin_version is present only
        // alongside a non-empty external_signin.
        if( !Strings.isNullOrEmpty( externalSignInEndpoint ) )
        {
            endpoints.put( "external_signin", externalSignInEndpoint );
            // Stored as a string, e.g. "2", since the map holds only strings.
            endpoints.put( "external_signin_version", Integer.toString( externalSignInVersion ) );
        }
        else
        {
            DpsLog.e( DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl." );
        }

        return endpoints;
    }

    /**
     * Reads the child elements of one api element and returns its auth URL, or null when neither
     * serviceAuthURL nor serviceHost has text.
     */
    private static String parseApi( XmlPullParser parser ) throws XmlPullParserException, IOException
    {

        parser.require( XmlPullParser.START_TAG, null, "api" );
        String serviceHost = null;
        String servicePath = null;
        String serviceAuthURL = null;
        while( parser.next() != XmlPullParser.END_TAG )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String name = parser.getName();
            if( name.equals( "serviceHost" ) )
            {
                serviceHost = readXmlTextNoFail( parser );
            }
            else if( name.equals( "servicePath" ) )
            {
                servicePath = readXmlTextNoFail( parser );
            }
            else if( name.equals( "serviceAuthURL" ) )
            {
                serviceAuthURL = readXmlTextNoFail( parser );
            }
            else
            {
                DpsLog.e( DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name );
                skipTag( parser );
            }
        }

        // An explicit serviceAuthURL takes priority; otherwise the URL is joined from host and
        // path, with a missing path treated as empty.
        if( (Strings.isNullOrEmpty( serviceAuthURL ) && !Strings.isNullOrEmpty( serviceHost )) )
        {
            // Without a serviceAuthURL element, build the auth endpoint from the service host and path.
            servicePath = Strings.nullToEmpty( servicePath );
            serviceAuthURL = UriUtils.combinePathParts( serviceHost, servicePath );
        }
        return (serviceAuthURL);
    }
}
