/*
 * Fetches the viewer-role endpoint configuration over HTTP and parses the XML body into a
 * name-to-URL map through ConfigXmlParser. A caller can pass the Last-Modified value from an
 * earlier response, so the server may answer 304, in which case nothing is parsed. Network and
 * parse failures are logged and swallowed. The caller always gets a ViewerRoleResponse, with an
 * empty map unless a successful reply was parsed. A flag records whether any call has parsed
 * endpoints successfully.
 */
package com.solvilia.dpstips.native_.configuration;

import com.solvilia.dpstips.native_.configuration.exceptions.ConfigParserException;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigService
{
    private ConfigXmlParser _configParser;
    private HttpUtils _httpUtils;

    private boolean _hasRetrievedEndpoints = false;

    @Inject
    public ConfigService( ConfigXmlParser configXmlParser, HttpUtils httpUtils )
    {
        _configParser = configXmlParser;
        _httpUtils = httpUtils;
    }

    public ViewerRoleResponse getViewerRoleEndpoints( String baseUrl, String signInId, String integratorId, String lastModifiedDate )
    {
        HttpURLConnection connection = null;
        ViewerRoleResponse response = new ViewerRoleResponse();
        List<NameValuePair> arguments = new ArrayList<NameValuePair>();
        arguments.add( new BasicNameValuePair( "role", "viewer" ) );
        if( !Strings.isNullOrEmpty( integratorId ) )
        {
            arguments.add( new BasicNameValuePair( "integratorId", integratorId ) );
        }

        try
        {
            // For a baseUrl X and a signInId abc the path is X/1/accounts/abc; with no signInId it
            // is just X/1.
            String url = baseUrl + "/1";
            if( !Strings.isNullOrEmpty( signInId ) )
            {
                url += "/accounts/" + signInId;
            }

            connection = _httpUtils.createConnection( url, arguments );
            if( (connection != null) )
            {
                // Five-second read timeout; a slow server ends in an IOException that is logged
                // below.
                connection.setReadTimeout( 5000 );
                if( !Strings.isNullOrEmpty( lastModifiedDate ) )
                {
                    connection.setRequestProperty( "If-Modified-Since", lastModifiedDate );
                }

                connection.connect();
                int responseCode = connection.getResponseCode();
                if( HttpUtils.isHttpSuccessful( responseCode ) )
                {
                    response.endpoints = _configParser.parseViewerRoles( connection.getInputStream() );
                    response.lastModifiedDate = connection.getHeaderField( "Last-Modified" );
                    // Set only here and never reset, so it stays true after the first successful
                    // parse even if later calls fail.
                    _hasRetrievedEndpoints = true;
                }
                else if( 304 == responseCode )
                {
                    // Leaves the response at its defaults: an empty map and a null date.
                    DpsLog.i( DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked." );
                }
            }
        }
        catch( IOException e )
        {
            // If parsing throws, endpoints was never assigned, so the response still holds the
            // empty default map.
            DpsLog.e( DpsLogCategory.CONFIG, e, "Error while fetching config endpoints." );
        }
        catch( ConfigParserException e )
        {
            DpsLog.e( DpsLogCategory.CONFIG, e, "Error while fetching config endpoints." );
        }
        finally
        {
            if( connection != null )
            {
                connection.disconnect();
            }
        }

        return response;
    }

    public boolean hasRetrievedEndpoints()
    {
        return _hasRetrievedEndpoints;
    }

    class ViewerRoleResponse
    {
        String lastModifiedDate = null;
        Map<String, String> endpoints = new HashMap<String, String>( 0 );
    }
}
