/*
 * Builds configured HttpURLConnection objects for GET, POST and other requests. The public
 * overloads fill in defaults and all reach the private overload, which takes the base URL,
 * optional query and body parameters, extra headers, the method and a download offset. That
 * overload appends the encoded query string, gets the connection from the injected factory, sets
 * timeouts, the method and headers, and writes any form body. The static helpers sort HTTP status
 * codes. The _httpFactory field must be injected before any createConnection call.
 */
package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.net.HttpUrlConnectionFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils
{
    /**
     * True for 200 through 299.
     */
    public static boolean isHttpSuccessful(int httpStatusCode) {
        return httpStatusCode >= HttpURLConnection.HTTP_OK && httpStatusCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * True for 400 through 599, covering both client and server errors.
     */
    public static boolean isHttpError(int httpStatusCode) {
        return httpStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST && httpStatusCode < 600;
    }
    
    /**
     * Only 206 Partial Content counts as a ranged reply.
     */
    public static boolean canSupportRange(int httpStatusCode) {
        return httpStatusCode == HttpURLConnection.HTTP_PARTIAL;
    }
    
    @Inject
    public HttpUtils() {
    }
    
    /**
     * Download form: always GET, and isDownloadRequest is true, so a Range header is sent even at
     * offset 0 ("bytes=0-").
     */
    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, long fileDownloadOffset)
    {
        return this.createConnection(urlStr, queryParams, null, null, null, "GET", fileDownloadOffset, true);
    }

    /**
     * Passes "GET", so the 125 overload moves postParams into the query string instead of a body.
     */
    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> postParams)
    {
        return this.createConnection(urlStr, null, postParams, "GET");
    }

    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, List<NameValuePair> postParams, List<Header> headers, String method)
    {
        return this.createConnection(urlStr, queryParams, postParams, headers, method, 0);
    }
    
    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, List<NameValuePair> postParams, String method)
    {
        return createConnection(urlStr, queryParams, postParams, method, 0);
    }

    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, List<NameValuePair> postParams, String method, long fileDownloadOffset)
    {
        return createConnection(urlStr, queryParams, postParams, null, method, fileDownloadOffset);
    }

    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, List<NameValuePair> postParams, List<Header> headers, String method, long fileDownloadOffset)
    {
        HttpURLConnection urlConnection = null;
        // POST, or no body parameters, keeps them as a body string; encodeUrlParameters gives ""
        // for null, and an empty string means no body is written. Any other method with body
        // parameters merges them into the query, body parameters first, so GET with post [a=1] and
        // query [b=2] yields "?a=1&b=2".
        if (method.equals("POST") || postParams == null || postParams.isEmpty())
        {
            urlConnection = createConnection(urlStr, queryParams, this.encodeUrlParameters(postParams), headers, method, fileDownloadOffset);
        }
        else
        {
            // non-POST requests send the parameters in the query string
            //
            List<NameValuePair> bothParams = new ArrayList<NameValuePair>();
            bothParams.addAll(postParams);
            if (queryParams != null)
            {
                bothParams.addAll(queryParams);
            }
            // The empty postString makes the private overload skip the body.
            urlConnection = createConnection(urlStr, bothParams, "", headers, method, fileDownloadOffset);
        }
        return urlConnection;
    }

    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, String postString, List<Header> headers, String method, long fileDownloadOffset)
    {
        // Defaults the body type to form encoding.
        return createConnection(urlStr, queryParams, postString, headers, "application/x-www-form-urlencoded", method, fileDownloadOffset);
    }
    
    public HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, String postString, List<Header> headers, String contentTypeString, String method, long fileDownloadOffset)
    {
        return createConnection(urlStr, queryParams, postString, headers, contentTypeString, method, fileDownloadOffset, false);
    }
    
    private HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams, String postString, List<Header> headers, String contentTypeString,String method, long fileDownloadOffset, boolean isDownloadRequest)
    {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", urlStr);
        String queryPart = this.encodeUrlParameters(queryParams);
        String fullUrl = urlStr + (queryPart != null && !queryPart.isEmpty() ? "?" + queryPart : "");
        HttpURLConnection urlConnection = _httpFactory.createConnection(fullUrl);
        OutputStream os = null;
        // If the factory returns null, null is returned with no setup.
        if (urlConnection != null) {
            try {
                // 10 second connect timeout and 60 second read timeout, both in milliseconds.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setRequestMethod(method);
                
                // Asks for the bytes from the offset to the end; offset 500 sends "bytes=500-".
                if (fileDownloadOffset > 0 || isDownloadRequest) {
                    urlConnection.addRequestProperty("Range", "bytes=" + fileDownloadOffset + "-");
                }
                
                if (headers != null) {
                    for (Header header : headers) {
                        // addRequestProperty appends, so a header with a repeated name is sent
                        // more than once instead of replacing the earlier one.
                        urlConnection.addRequestProperty(header.getName(), header.getValue());
                    }
                }
                
                if (!(Strings.isNullOrEmpty(postString))) {
                    String contentType = Strings.isNullOrEmpty(contentTypeString) ? "application/x-www-form-urlencoded" : contentTypeString;
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", contentType); 
                    // Length is counted from getBytes(), which uses the same default charset as
                    // the write below, so it matches the bytes sent.
                    urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                    // Opening the output stream connects, so all request properties must be set
                    // before this point.
                    os = urlConnection.getOutputStream();
                    os.write(postString.getBytes());
                    os.flush();
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e1) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }
        
        return urlConnection;
    }

    public String encodeUrlParameters(List<NameValuePair> postParams)
    {
        // Null gives ""; otherwise pairs are UTF-8 form-encoded, for example "a=1&b=2".
        String encodedParams = "";
        if (postParams != null) {
            encodedParams = URLEncodedUtils.format(postParams, "utf-8");
        }
        
        return encodedParams;
    }
    
    @Inject HttpUrlConnectionFactory _httpFactory;
}
