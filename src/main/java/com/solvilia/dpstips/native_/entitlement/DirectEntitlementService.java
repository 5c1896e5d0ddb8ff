/*
 * Signs a user in against the direct entitlement endpoint and returns the token or error the
 * server reports. Settings supply the endpoint URL and the protocol version, and DeviceUtils
 * supplies the app and device identity. HttpUtils opens the connection, and
 * DirectEntitlementParser both builds the version 2 request body and reads a successful reply.
 */
package com.solvilia.dpstips.native_.entitlement;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService
{
    private DeviceUtils _deviceUtils;
    private HttpUtils _httpUtils;
    private SettingsService _settingsService;
    private DirectEntitlementParser _xmlParser;

    @Inject
    public DirectEntitlementService(final SignalFactory signalFactory,
                                    final HttpUtils httpUtils,
                                    final SettingsService settingsService,
                                    final DeviceUtils deviceUtils,
                                    final DirectEntitlementParser xmlParser)
    {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * Always returns a response object. Empty or missing credentials, an empty endpoint setting or
     * no connection leave the defaults, and an unsuccessful status records only its code. Failures
     * from connecting or parsing propagate to the caller after the connection is closed.
     */
    public DirectEntitlementResponse getToken(final String username, final String password) throws Exception
    {
        HttpURLConnection conn = null;
        DirectEntitlementResponse result = new DirectEntitlementResponse();

        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
        {
            String postData = null;
            String requestMethod = "GET";
            List<NameValuePair> uriParams = new ArrayList<NameValuePair>();
            // Version 1 sends the credentials as query parameters on a GET, and version 2 posts
            // them as an XML body. Any other value sends a GET with only the app and device
            // parameters.
            int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
            if (version == 1)
            {
                uriParams.add(new BasicNameValuePair("emailAddress", username));
                uriParams.add(new BasicNameValuePair("password", password));
            }
            else if (version == 2)
            {
                requestMethod = "POST";
                postData = _xmlParser.createCredentialsPayload(username, password);
            }
            // These identity parameters are added for every version, after any credential
            // parameters.
            uriParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            uriParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            uriParams.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            try
            {
                String url = _settingsService.getString("Endpoints/DirectEntitlement");
                if (!Strings.isNullOrEmpty(url))
                {
                    List<Header> headers = new ArrayList<Header>();
                    // Both Accept and Content-Type are XML for every version, even a GET with no
                    // body.
                    headers.add(new BasicHeader("Accept", "application/xml"));

                    conn = _httpUtils.createConnection(UriUtils.combinePathParts(url, "/SignInWithCredentials"),
                            uriParams,
                            postData,
                            headers,
                            "application/xml",  // Content-Type should be application/xml regardless
                            requestMethod,
                            0L);
                    if (conn != null)
                    {
                        conn.connect();
                        int responseCode = conn.getResponseCode();

                        // Only a reply that HttpUtils reports as successful is parsed. Its
                        // httpResponseCode then comes from the result element in the body, not
                        // from the HTTP status.
                        if (HttpUtils.isHttpSuccessful(responseCode))
                        {
                            result = _xmlParser.parseSignInResponse(conn.getInputStream());

                        }
                        else
                        {
                            // For a failed status the token and errorCode stay null, and only the
                            // status code is kept.
                            result.httpResponseCode = responseCode;
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
                        }
                    }
                    else
                    {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", url);
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
            }
            finally
            {
                // Disconnect runs even when parsing throws, so the connection is released on every
                // path that opened one.
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
        else
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }
        // Keeps the return value non-null even if the parser yields null.
        if (result == null)
        {
            result = new DirectEntitlementResponse();
        }

        return result;
    }


}
