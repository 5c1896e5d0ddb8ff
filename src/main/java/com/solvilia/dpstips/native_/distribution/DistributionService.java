/*
 * Talks to the fulfillment server over blocking HTTP. Each public call builds an account or folio
 * URL from settings (host, AccountId, path-encoded folio id), adds the entitlement ticket as a
 * query parameter, opens the connection through openConnection and reads the status. Success
 * bodies go to the nested FulfillmentXmlParser, and error bodies go to parseErrorCode. Failures
 * are logged, reported as client events through sendClientEvent, and then turned into null, false
 * or a typed retrieval exception, depending on the call. Every method that opens a connection
 * disconnects it in finally, and every parser closes the stream it was given.
 */
package com.solvilia.dpstips.native_.distribution;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.library.operation.exceptions.ManifestRetrievalFailedException;
import com.solvilia.dpstips.native_.library.operation.exceptions.MetadataRetrievalFailedException;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.model.DistributionState;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.DownloadPriority;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.model.vo.SectionDescriptor;
import com.solvilia.dpstips.native_.utils.BaseXmlParser;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.Version;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the fulfillment (distribution) server. The origin (Endpoints/FulfillmentOrigin) answers
 * the folio list, entitlement checks, the download quota, manifests, metadata and download
 * completion; the edge (Endpoints/FulfillmentEdge) serves part archives and preview images. Every
 * path is below "accounts/<AccountId>", and the device is identified by the entitlement ticket in
 * the "ticket" query parameter, as in the entitlement calls.
 * <p>
 * Requests (XML answers, dates ISO-8601):
 * <pre>
 * GET  origin/accounts/A/folios?ticket=T[&amp;targetDimension=1024x768,..][&amp;productId=P]  If-Modified-Since
 *      200 &lt;folios lastModified=".."&gt;&lt;folio .../&gt;..&lt;/folios&gt;, 304, 401 &lt;error&gt;..INVALID_TICKET..
 * GET  origin/accounts/A/downloadAllowed?ticket=T              &lt;downloadAllowed allowed="true"/&gt;
 * GET  origin/accounts/A/folios/F/entitlement?ticket=T         &lt;entitlement nonce="N"&gt;&lt;folio .../&gt;&lt;/entitlement&gt;, 403
 * GET  origin/accounts/A/folios/F/manifest?ticket=T            &lt;manifest id="F"&gt;&lt;sections/&gt;&lt;parts/&gt;&lt;/manifest&gt;
 * GET  origin/accounts/A/folios/F/metadata?ticket=T            &lt;folio .../&gt;
 * POST origin/accounts/A/folios/F/downloadComplete?ticket=T    body nonce=N
 * GET  edge/accounts/A/folios/F/parts/P?version=V&amp;ticket=T     Range: bytes=o-   (206, 416)
 * GET  edge/accounts/A/folios/F/preview/portrait|landscape?version=V
 * </pre>
 * Errors come as &lt;error&gt;&lt;httpStatus/&gt;&lt;errorCode/&gt;&lt;errorMessage/&gt;&lt;/error&gt;. Calls block the calling thread.
 */
@Singleton
public class DistributionService
{
    /**
     * The folio list answer. descriptors is null unless a 2xx answer was parsed; a 304 keeps the
     * lastModified that was sent.
     */
    public static class GetFoliosResponse
    {
        /**
         * Also stays null on a 2xx whose body failed to parse, so callers must check descriptors
         * and not only responseCode.
         */
        public List<FolioDescriptor> descriptors = null;
        public String lastModified = null;
        /**
         * Holds -1 only until the status is read; getFolios never returns it unset, because an
         * IOException while reading the status replaces the whole response with null.
         */
        public int responseCode = -1;
        /**
         * Set only on an unsuccessful status, when that status is 401 or the error body's
         * errorCode is INVALID_TICKET.
         */
        public boolean ticketIsExpired = false;

        @Override
        public String toString()
        {
            // Logs the descriptor count, or null when no list was parsed, rather than the whole
            // list.
            return MoreObjects.toStringHelper(this)
                    .add("responseCode", responseCode)
                    .add("lastModified", lastModified)
                    .add("ticketIsExpired", ticketIsExpired)
                    .add("descriptors", descriptors != null ? descriptors.size() : null)
                    .toString();
        }
    }

    /**
     * errorCode value that marks the ticket as expired even when the status is not 401.
     */
    private static final String INVALID_TICKET = "INVALID_TICKET";

    /**
     * The service keeps no mutable state of its own; each call reads the endpoints, account id and
     * ticket afresh from these collaborators, so a settings or sign-in change applies to the next
     * request.
     */
    private final HttpUtils _httpUtils;
    private final SettingsService _settingsService;
    private final EntitlementService _entitlementService;
    private final LoggingService _loggingService;
    private final BitmapFactory _bitmapFactory;

    @Inject
    public DistributionService(HttpUtils httpUtils, SettingsService settingsService, EntitlementService entitlementService,
                               LoggingService loggingService, BitmapFactory bitmapFactory)
    {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _entitlementService = entitlementService;
        _loggingService = loggingService;
        _bitmapFactory = bitmapFactory;
    }

    public boolean isAuthenticated()
    {
        // Passes straight through; nothing here caches the answer.
        return _entitlementService.isAuthenticated();
    }

    /**
     * The whole folio list. Returns null when the server cannot be reached; the callers treat that
     * as a failed update.
     *
     * @param lastModified the lastModified of the previous answer, or null; an unchanged list is then answered by 304
     * @param supportedRenditions "1024x768,2048x1536" or null for all renditions
     */
    public GetFoliosResponse getFolios(String lastModified, String supportedRenditions)
    {
        // No productId filter, so the whole list comes back; here the caller chooses the
        // renditions string.
        return requestFolios(lastModified, supportedRenditions, null);
    }

    /**
     * The renditions of the folio with the given product id. An empty descriptor list means the
     * server no longer offers it. Returns null when the server cannot be reached.
     */
    public GetFoliosResponse getFolio(String productId)
    {
        // No lastModified is sent, so no If-Modified-Since header goes out and the answer is the
        // full current list for that product, limited to the renditions the settings report.
        return requestFolios(null, _settingsService.getSupportedRenditionsAsServerString(), productId);
    }

    /**
     * Shared body of getFolios and getFolio. It returns null only on an IOException; otherwise the
     * fields follow the status: success fills descriptors and lastModified, 304 echoes the sent
     * lastModified, and any other status sets ticketIsExpired where it applies and reports a
     * client event.
     */
    private GetFoliosResponse requestFolios(String lastModified, String supportedRenditions, String productId)
    {
        GetFoliosResponse response = null;
        HttpURLConnection con = null;
        // Starts from the ticket list, which may be empty, and appends the optional filters, e.g.
        // ticket=T&targetDimension=1024x768&productId=P.
        List<NameValuePair> queryParams = createTicketParams();
        // An empty renditions string is treated like null: no targetDimension filter is sent.
        if (!Strings.isNullOrEmpty(supportedRenditions))
        {
            queryParams.add(new BasicNameValuePair("targetDimension", supportedRenditions));
        }
        // Only null skips this filter; an empty productId is still sent.
        if (productId != null)
        {
            queryParams.add(new BasicNameValuePair("productId", productId));
        }
        List<Header> headers = new ArrayList<Header>();
        // Without a previous lastModified no conditional header is sent, so the answer cannot be a
        // 304.
        if (!Strings.isNullOrEmpty(lastModified))
        {
            headers.add(new BasicHeader("If-Modified-Since", lastModified));
        }

        try
        {
            con = openConnection(getAccountUrl(getOrigin()) + "/folios", queryParams, null, headers, "GET");
            // Created only after the connection opened, so a connect failure leaves response null
            // for the IOException branch.
            response = new GetFoliosResponse();
            response.responseCode = con.getResponseCode();
            if (HttpUtils.isHttpSuccessful(response.responseCode))
            {
                FulfillmentXmlParser.FolioList folioList = FulfillmentXmlParser.parseFolioList(con.getInputStream());
                String lastModifiedHeader = con.getHeaderField("Last-Modified");
                // The HTTP Last-Modified header wins over the root's lastModified attribute; e.g.
                // with no header and <folios lastModified="X">, the result is X, which the caller
                // can send back as lastModified next time.
                response.lastModified = !Strings.isNullOrEmpty(lastModifiedHeader) ? lastModifiedHeader : folioList.lastModified;
                response.descriptors = folioList.descriptors;
            }
            else if (response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                // The list is unchanged, so the caller's stored value stays valid; descriptors
                // stays null.
                response.lastModified = lastModified;
            }
            else
            {
                // parseErrorCode never throws and gives null for a missing or unreadable body, so
                // a bare 401 still counts as expired.
                String errorCode = FulfillmentXmlParser.parseErrorCode(con.getErrorStream());
                // An expired or unknown ticket makes the callers sign the user out.
                response.ticketIsExpired = response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || INVALID_TICKET.equals(errorCode);
                // No folio id is attached, since the list request concerns the whole account.
                sendClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED, null, con, errorCode);
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to retrieve the folio list.");
            // Reset because the object may already exist when the status or body read fails, and
            // callers treat null as the network failure case.
            response = null;
        }
        catch (FulfillmentParseException e)
        {
            // The response keeps its 2xx code and null descriptors, which the callers report.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to parse the folio list.");
            sendClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR, LoggingService.ClientEventErrorType.XML_PARSE,
                    LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE, null, con, e.getMessage());
        }
        finally
        {
            // con is null when openConnection threw, so there is nothing to release.
            if (con != null)
            {
                con.disconnect();
            }
        }

        // Logged for every outcome, including null; productId is null for a full list request.
        DpsLog.d(DpsLogCategory.DISTRIBUTION, "Folio list request for product [%s]: %s", productId, response);
        return response;
    }

    /**
     * Asks whether the publisher account may serve another download. Any failure counts as not
     * allowed, so a download never starts unchecked.
     */
    public boolean verifyDownloadAllowed() throws Exception
    {
        // Only a parsed true answer changes this, so every other path, including both catch
        // blocks, returns false.
        boolean allowed = false;
        HttpURLConnection con = null;
        try
        {
            // Account-level check: the URL has no folio segment.
            con = openConnection(getAccountUrl(getOrigin()) + "/downloadAllowed", createTicketParams(), null, null, "GET");
            int responseCode = con.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode))
            {
                allowed = FulfillmentXmlParser.parseDownloadAllowed(con.getInputStream());
                if (!allowed)
                {
                    // A readable refusal is reported as the publisher quota being exceeded, unlike
                    // a failed request, which is reported below as REQUEST_FAILED.
                    sendClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION, LoggingService.ClientEventErrorType.ENTITLEMENT,
                            LoggingService.ClientEventUnderlyingReason.PUBLISHER_QUOTA_EXCEEDED, null, con, null);
                }
            }
            else
            {
                String errorCode = FulfillmentXmlParser.parseErrorCode(con.getErrorStream());
                sendClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED, null, con, errorCode);
            }
        }
        catch (IOException e)
        {
            // Network and parse failures are only logged, with no client event, and the method
            // still returns false.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to verify that downloads are allowed.");
        }
        catch (FulfillmentParseException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to parse the download quota answer.");
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
        return allowed;
    }

    /**
     * Asks the server whether this device (ticket) may download the folio. A free folio is always
     * entitled; a paid one only through a receipt, subscription or integrator entitlement the
     * entitlement server recorded. Returns null when the folio is not entitled or the check fails,
     * so a download never starts unchecked.
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) throws Exception
    {
        // Stays null unless the status and all three checks below succeed.
        EntitlementVerificationResponse result = null;
        HttpURLConnection con = null;
        try
        {
            con = openConnection(getFolioUrl(getOrigin(), folio) + "/entitlement", createTicketParams(), null, null, "GET");
            int responseCode = con.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode))
            {
                EntitlementVerificationResponse response = FulfillmentXmlParser.parseEntitlement(con.getInputStream());
                // Accepted only if the answer names this very folio and carries a nonce, which
                // sendDownloadComplete needs later; e.g. a descriptor for another id, or nonce="",
                // is rejected.
                if (response.folioDescriptor != null && folio.getId().equals(response.folioDescriptor.id)
                        && !Strings.isNullOrEmpty(response.downloadCompleteNonce))
                {
                    result = response;
                }
                else
                {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Entitlement answer for %s is incomplete: %s", folio.getId(), response);
                }
            }
            else
            {
                String errorCode = FulfillmentXmlParser.parseErrorCode(con.getErrorStream());
                DpsLog.w(DpsLogCategory.DISTRIBUTION, "Folio %s is not entitled: %d %s", folio.getId(), responseCode, errorCode);
                // A 401 is reported as the user not being signed in; any other refusal, such as
                // 403, is reported as a failed request.
                sendClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION, LoggingService.ClientEventErrorType.ENTITLEMENT,
                        responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ? LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN
                                : LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED, folio.getId(), con, errorCode);
            }
        }
        catch (IOException e)
        {
            // A network failure is only logged, with no client event, and null is returned as for
            // a refusal.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to verify the entitlement of %s.", folio.getId());
        }
        catch (FulfillmentParseException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to parse the entitlement of %s.", folio.getId());
            sendClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION, LoggingService.ClientEventErrorType.XML_PARSE,
                    LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE, folio.getId(), con, e.getMessage());
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * The folio's sections and parts (articles have an index; shared resources have none).
     */
    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException
    {
        HttpURLConnection con = null;
        try
        {
            con = openConnection(getFolioUrl(getOrigin(), folio) + "/manifest", createTicketParams(), null, null, "GET");
            int responseCode = con.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(responseCode))
            {
                String errorCode = FulfillmentXmlParser.parseErrorCode(con.getErrorStream());
                sendClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED, folio.getId(), con, errorCode);
                // Status 500 and above maps to INTERNAL_SERVER_ERROR; any other unsuccessful
                // status, e.g. 404, maps to BAD_RESPONSE.
                throw new ManifestRetrievalFailedException(responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR
                        ? ViewerExceptionCode.INTERNAL_SERVER_ERROR : ViewerExceptionCode.BAD_RESPONSE);
            }
            FolioDescriptor manifest = FulfillmentXmlParser.parseManifest(con.getInputStream());
            // A manifest for another folio is thrown as a parse failure, so it takes the same
            // event and PARSE_ERROR path below.
            if (!folio.getId().equals(manifest.id))
            {
                throw new FulfillmentParseException("Manifest of " + manifest.id + " received for folio " + folio.getId());
            }
            return manifest;
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to retrieve the manifest of %s.", folio.getId());
            // Any IOException, including failing to create or connect, is reported as the network
            // being unavailable.
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        }
        catch (FulfillmentParseException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to parse the manifest of %s.", folio.getId());
            // con is always set here, because parsing happens only after connecting, so the event
            // carries the request URL and status.
            sendClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR, LoggingService.ClientEventErrorType.XML_PARSE,
                    LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE, folio.getId(), con, e.getMessage());
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
    }

    /**
     * The folio's current library metadata, the same descriptor the folio list carries.
     */
    public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException
    {
        HttpURLConnection con = null;
        try
        {
            con = openConnection(getFolioUrl(getOrigin(), folio) + "/metadata", createTicketParams(), null, null, "GET");
            int responseCode = con.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(responseCode))
            {
                String errorCode = FulfillmentXmlParser.parseErrorCode(con.getErrorStream());
                sendClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED, folio.getId(), con, errorCode);
                // Same status mapping as retrieveManifest: 500 and above is a server error,
                // anything else is a bad response.
                throw new MetadataRetrievalFailedException(responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR
                        ? ViewerExceptionCode.INTERNAL_SERVER_ERROR : ViewerExceptionCode.BAD_RESPONSE);
            }
            FolioDescriptor metadata = FulfillmentXmlParser.parseMetadata(con.getInputStream());
            // Same id check as the manifest: a descriptor for another folio counts as a parse
            // error.
            if (!folio.getId().equals(metadata.id))
            {
                throw new FulfillmentParseException("Metadata of " + metadata.id + " received for folio " + folio.getId());
            }
            return metadata;
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to retrieve the metadata of %s.", folio.getId());
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        }
        catch (FulfillmentParseException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to parse the metadata of %s.", folio.getId());
            // Metadata problems are reported as catalog errors, not as manifest errors.
            sendClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR, LoggingService.ClientEventErrorType.XML_PARSE,
                    LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE, folio.getId(), con, e.getMessage());
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
    }

    /**
     * Tells the server the download finished, with the nonce of the entitlement check. Returns true
     * only when the server accepts it.
     */
    public boolean sendDownloadComplete(Folio folio, String downloadCompleteNonce)
    {
        boolean accepted = false;
        HttpURLConnection con = null;
        List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
        // A null nonce is sent as an empty value rather than omitted, so the body always has a
        // nonce field.
        bodyParams.add(new BasicNameValuePair("nonce", Strings.nullToEmpty(downloadCompleteNonce)));
        try
        {
            // The ticket goes in the query string and the nonce in the POST body, which
            // openConnection writes before the status is read.
            con = openConnection(getFolioUrl(getOrigin(), folio) + "/downloadComplete", createTicketParams(), bodyParams, null, "POST");
            int responseCode = con.getResponseCode();
            // Any successful status counts as accepted; the success body is not read.
            accepted = HttpUtils.isHttpSuccessful(responseCode);
            if (!accepted)
            {
                String errorCode = FulfillmentXmlParser.parseErrorCode(con.getErrorStream());
                DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download complete of %s refused: %d %s", folio.getId(), responseCode, errorCode);
            }
        }
        catch (IOException e)
        {
            // Only IOException needs catching, because parseErrorCode does not throw; a network
            // failure just returns false.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to send download complete for %s.", folio.getId());
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
        return accepted;
    }

    /**
     * An unconnected request for the part's archive from byteOffset on (a Range header is always
     * sent). The caller connects and checks the status and content type.
     */
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long byteOffset) throws IOException
    {
        Folio folio = part.getFolio();
        // version comes first, then the ticket, e.g. ?version=3&ticket=T, so each server version
        // of a part has its own URL.
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair("version", Integer.toString(part.getCurrentServerVersion())));
        queryParams.addAll(createTicketParams());

        // Parts come from the edge host, not the origin, and the part id is path-encoded, so a
        // space becomes %20.
        String url = getFolioUrl(getEdge(), folio) + "/parts/" + encodePathSegment(part.getId());
        // Unlike openConnection, nothing connects here; connecting, reading and disconnecting
        // belong to the caller.
        HttpURLConnection con = _httpUtils.createConnection(url, queryParams, byteOffset);
        // A null from createConnection becomes an IOException, so the caller handles it like any
        // other network failure.
        if (con == null)
        {
            throw new IOException("No connection could be created for " + url);
        }
        return con;
    }

    /**
     * The preview image URL for an orientation. It carries the preview version, so a new preview
     * gets a new URL (and a new image-cache entry), and no ticket, so it stays the same across
     * sign-ins.
     */
    public String getLibraryPreviewURL(Folio folio, Orientation orientation)
    {
        // Any orientation other than LANDSCAPE takes the portrait version.
        int previewVersion = orientation == Orientation.LANDSCAPE ? folio.getLandscapePreviewVersion() : folio.getPortraitPreviewVersion();
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair("version", Integer.toString(previewVersion)));
        // The path segment is the enum name lowercased with Locale.US, e.g. LANDSCAPE becomes
        // landscape whatever the device locale, so a locale such as Turkish cannot change the
        // letters.
        return getFolioUrl(getEdge(), folio) + "/preview/" + orientation.name().toLowerCase(Locale.US) + "?"
                + _httpUtils.encodeUrlParameters(queryParams);
    }

    /**
     * Downloads and decodes the full-size preview image. Returns null when it cannot be had.
     */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException
    {
        RefCountedBitmap bitmap = null;
        HttpURLConnection con = null;
        InputStream in = null;
        String url = getLibraryPreviewURL(folio, orientation);
        try
        {
            // No query params are passed because the URL already carries its encoded version
            // query.
            con = openConnection(url, null, null, null, "GET");
            int responseCode = con.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode))
            {
                in = con.getInputStream();
                // The whole body is buffered in memory, then copied once by toByteArray, before
                // decoding.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1)
                {
                    // Checked after each chunk of up to 8192 bytes; Thread.interrupted clears the
                    // flag, and the InterruptedException leaves the method while finally still
                    // closes the stream and disconnects.
                    if (Thread.interrupted())
                    {
                        throw new InterruptedException("Preview download of " + folio.getId() + " was interrupted");
                    }
                    buffer.write(chunk, 0, read);
                }
                byte[] bytes = buffer.toByteArray();
                bitmap = _bitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            else
            {
                // An unsuccessful status is only logged, and null is returned.
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "Preview %s answered %d", url, responseCode);
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to download preview %s", url);
        }
        finally
        {
            // The stream is closed before disconnecting, and a close error is ignored because the
            // result is already decided.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // Nothing more to do with the stream.
                }
            }
            if (con != null)
            {
                con.disconnect();
            }
        }
        return bitmap;
    }

    // ************************************************************************
    // Support functions
    // ************************************************************************

    private String getOrigin()
    {
        // Read on every call, so a changed endpoint takes effect on the next request.
        return _settingsService.getString("Endpoints/FulfillmentOrigin");
    }

    private String getEdge()
    {
        // Host for part archives and previews; all other requests go to the origin.
        return _settingsService.getString("Endpoints/FulfillmentEdge");
    }

    private String getAccountUrl(String baseUrl)
    {
        // The account id is path-encoded before it is appended, e.g. an id "a b" is appended as
        // a%20b.
        return UriUtils.combinePathParts(baseUrl, "/accounts/") + encodePathSegment(_settingsService.getString("AccountId"));
    }

    private String getFolioUrl(String baseUrl, Folio folio)
    {
        // Folio URLs nest under the account URL as .../accounts/A/folios/F, with F path-encoded
        // the same way.
        return getAccountUrl(baseUrl) + "/folios/" + encodePathSegment(folio.getId());
    }

    private List<NameValuePair> createTicketParams()
    {
        // A fresh mutable list each time, because callers append their own parameters to it.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String ticket = _entitlementService.getTicket();
        // Without a ticket (the device could not register yet) the server answers as for a new
        // device: free folios only.
        if (!Strings.isNullOrEmpty(ticket))
        {
            params.add(new BasicNameValuePair("ticket", ticket));
        }
        return params;
    }

    /**
     * Creates and connects the request. A POST writes its form body while being created.
     */
    private HttpURLConnection openConnection(String url, List<NameValuePair> queryParams, List<NameValuePair> bodyParams,
                                             List<Header> headers, String method) throws IOException
    {
        // Query params, body and headers may each be null; in this class method is always "GET" or
        // "POST".
        HttpURLConnection con = _httpUtils.createConnection(url, queryParams, bodyParams, headers, method);
        if (con == null)
        {
            throw new IOException("No connection could be created for " + url);
        }
        // Connecting here means callers only read the status and the streams.
        con.connect();
        return con;
    }

    private static String encodePathSegment(String segment)
    {
        try
        {
            // URLEncoder does form encoding, which turns spaces into +; replacing + with %20 makes
            // the result valid in a path. A literal + in the input was already encoded as %2B, so
            // only spaces are affected, and a null segment becomes empty.
            return URLEncoder.encode(Strings.nullToEmpty(segment), "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            // Java requires every JVM to support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    private void sendClientEvent(LoggingService.ClientEvent event, LoggingService.ClientEventErrorType errorType,
                                 LoggingService.ClientEventUnderlyingReason reason, String issueId, HttpURLConnection con, String message)
    {
        // message holds the server's errorCode or the parse exception's text, and may be null.
        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.message = message;
        if (con != null)
        {
            // With a connection, the event also records the request URL and, if it can be read,
            // the status.
            payload.requestUrl = con.getURL().toExternalForm();
            try
            {
                // The status was already read by the caller, so HttpURLConnection returns the
                // stored code here rather than making a new request.
                payload.httpStatusCode = Integer.toString(con.getResponseCode());
            }
            catch (IOException e)
            {
                // The status is unknown; the event goes without it.
            }
        }
        // issueId is null for account-level calls such as the folio list and the download quota.
        _loggingService.createLogBuilder()
                .setIssueId(issueId)
                .setClientEvent(event)
                .setClientEventErrorType(errorType)
                .setClientEventUnderlyingReason(reason)
                .setPayload(payload)
                .send();
    }

    /**
     * Checked exception for unreadable or inconsistent answers; the callers turn it into logging,
     * a client event, null or a PARSE_ERROR.
     */
    static class FulfillmentParseException extends Exception
    {
        private static final long serialVersionUID = 1L;

        FulfillmentParseException(String message)
        {
            super(message);
        }

        FulfillmentParseException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Reads the fulfillment server's XML answers.
     */
    static class FulfillmentXmlParser extends BaseXmlParser
    {
        /**
         * Parsed root of the folio list: the root's lastModified attribute and the folio elements
         * in document order.
         */
        static class FolioList
        {
            String lastModified = null;
            /**
             * Starts empty, so a <folios/> root with no children yields an empty list rather than
             * null.
             */
            List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
        }

        static FolioList parseFolioList(InputStream in) throws FulfillmentParseException
        {
            // Each parse method wraps pull-parser and I/O errors into FulfillmentParseException
            // and closes the stream in finally, whether or not parsing succeeded.
            FolioList folioList = new FolioList();
            try
            {
                XmlPullParser parser = createParser(in);
                // nextTag moves past the prolog and whitespace to the root start tag; require then
                // fails on any other root name.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "folios");
                folioList.lastModified = parser.getAttributeValue(null, "lastModified");
                // The loop stops at the root's end tag, because parseFolio reads each folio up to
                // its own end tag and other children go through skipTag.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        continue;
                    }
                    if (parser.getName().equals("folio"))
                    {
                        folioList.descriptors.add(parseFolio(parser));
                    }
                    else
                    {
                        // Unknown child elements are skipped rather than rejected.
                        skipTag(parser);
                    }
                }
            }
            catch (XmlPullParserException e)
            {
                throw new FulfillmentParseException(e);
            }
            catch (IOException e)
            {
                throw new FulfillmentParseException(e);
            }
            finally
            {
                close(in);
            }
            return folioList;
        }

        static FolioDescriptor parseMetadata(InputStream in) throws FulfillmentParseException
        {
            try
            {
                // There is no root-name check here; parseFolio itself requires a folio start tag.
                XmlPullParser parser = createParser(in);
                parser.nextTag();
                return parseFolio(parser);
            }
            catch (XmlPullParserException e)
            {
                throw new FulfillmentParseException(e);
            }
            catch (IOException e)
            {
                throw new FulfillmentParseException(e);
            }
            finally
            {
                close(in);
            }
        }

        static EntitlementVerificationResponse parseEntitlement(InputStream in) throws FulfillmentParseException
        {
            EntitlementVerificationResponse response = new EntitlementVerificationResponse();
            try
            {
                XmlPullParser parser = createParser(in);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "entitlement");
                // A missing nonce stays null, and verifyEntitlement rejects such an answer.
                response.downloadCompleteNonce = parser.getAttributeValue(null, "nonce");
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        continue;
                    }
                    if (parser.getName().equals("folio"))
                    {
                        // If several folio children appear, the last one is kept.
                        response.folioDescriptor = parseFolio(parser);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            catch (XmlPullParserException e)
            {
                throw new FulfillmentParseException(e);
            }
            catch (IOException e)
            {
                throw new FulfillmentParseException(e);
            }
            finally
            {
                close(in);
            }
            return response;
        }

        static boolean parseDownloadAllowed(InputStream in) throws FulfillmentParseException
        {
            try
            {
                XmlPullParser parser = createParser(in);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "downloadAllowed");
                // Only an attribute that converts to true allows the download; a missing one gives
                // the default false.
                return convertToBoolean(parser.getAttributeValue(null, "allowed"), false);
            }
            catch (XmlPullParserException e)
            {
                throw new FulfillmentParseException(e);
            }
            catch (IOException e)
            {
                throw new FulfillmentParseException(e);
            }
            finally
            {
                close(in);
            }
        }

        static FolioDescriptor parseManifest(InputStream in) throws FulfillmentParseException
        {
            FolioDescriptor manifest = new FolioDescriptor();
            try
            {
                XmlPullParser parser = createParser(in);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "manifest");
                // The manifest id must be present and non-empty; retrieveManifest then compares it
                // with the requested folio.
                manifest.id = requireAttribute(parser, "id");
                // Optional: it stays null when absent, and a non-numeric value throws
                // NumberFormatException, which is caught below as IllegalArgumentException.
                manifest.downloadSize = longAttribute(parser, "downloadSize");
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals("sections"))
                    {
                        manifest.sectionDescriptors.addAll(parseSections(parser));
                    }
                    else if (name.equals("parts"))
                    {
                        manifest.articleDescriptors.addAll(parseParts(parser));
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            catch (XmlPullParserException e)
            {
                throw new FulfillmentParseException(e);
            }
            catch (IOException e)
            {
                throw new FulfillmentParseException(e);
            }
            catch (IllegalArgumentException e)
            {
                // Catches number and enum conversion errors from manifest and part attributes,
                // which parseParts and parseSections do not wrap the way parseFolio does.
                throw new FulfillmentParseException(e);
            }
            finally
            {
                close(in);
            }
            return manifest;
        }

        /**
         * An error body's errorCode, or null when there is none or it cannot be read.
         */
        static String parseErrorCode(InputStream in)
        {
            // Best effort: the result feeds logs, client events and the INVALID_TICKET check, so
            // any read error yields null instead of an exception.
            String errorCode = null;
            // getErrorStream can return null, for example when the error answer has no body.
            if (in != null)
            {
                try
                {
                    XmlPullParser parser = createParser(in);
                    parser.nextTag();
                    // The root name is not checked; an errorCode child directly under the root is
                    // taken, and with several, the last one wins.
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }
                        if (parser.getName().equals("errorCode"))
                        {
                            errorCode = readXmlTextNoFail(parser);
                        }
                        else
                        {
                            skipTag(parser);
                        }
                    }
                }
                catch (XmlPullParserException e)
                {
                    DpsLog.w(DpsLogCategory.DISTRIBUTION, e, "Unreadable error answer.");
                }
                catch (IOException e)
                {
                    DpsLog.w(DpsLogCategory.DISTRIBUTION, e, "Unreadable error answer.");
                }
                finally
                {
                    close(in);
                }
            }
            return errorCode;
        }

        /**
         * Reads one folio element (on its start tag) up to its end tag. isFree is always set; a
         * folio that does not say it is free counts as paid.
         */
        private static FolioDescriptor parseFolio(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            parser.require(XmlPullParser.START_TAG, null, "folio");
            FolioDescriptor descriptor = new FolioDescriptor();
            try
            {
                // id is the only required attribute; every other absent attribute leaves its field
                // at the descriptor's default, except isFree.
                descriptor.id = requireAttribute(parser, "id");
                descriptor.issueId = parser.getAttributeValue(null, "issueId");
                // An empty productId is normalised to null, while issueId and the titles keep an
                // empty string as given.
                descriptor.productId = emptyToNull(parser.getAttributeValue(null, "productId"));
                // Becomes serverVersion; e.g. version=" 7 " parses to 7 because intAttribute
                // trims.
                descriptor.serverVersion = intAttribute(parser, "version");
                descriptor.isFree = convertToBoolean(parser.getAttributeValue(null, "isFree"), false);
                String targetDimensions = parser.getAttributeValue(null, "targetDimensions");
                if (targetDimensions != null)
                {
                    descriptor.targetDimensions = TargetDimension.fromString(targetDimensions);
                }
                descriptor.magazineTitle = parser.getAttributeValue(null, "magazineTitle");
                descriptor.folioNumber = parser.getAttributeValue(null, "folioNumber");
                descriptor.issueTitle = parser.getAttributeValue(null, "issueTitle");
                descriptor.date = dateAttribute(parser, "date");
                descriptor.coverDate = dateAttribute(parser, "coverDate");
                descriptor.lastUpdated = dateAttribute(parser, "lastUpdated");
                String orientation = parser.getAttributeValue(null, "orientation");
                if (orientation != null)
                {
                    descriptor.orientation = SupportedOrientations.fromString(orientation);
                }
                String rightBinding = parser.getAttributeValue(null, "rightBinding");
                if (rightBinding != null)
                {
                    descriptor.isRightBinding = convertToBoolean(rightBinding);
                }
                String formatVersion = parser.getAttributeValue(null, "formatVersion");
                if (formatVersion != null)
                {
                    descriptor.formatVersion = Version.fromString(formatVersion);
                }
                String targetViewerVersion = parser.getAttributeValue(null, "targetViewerVersion");
                if (targetViewerVersion != null)
                {
                    descriptor.targetViewerVersion = Version.fromString(targetViewerVersion);
                }
                descriptor.downloadSize = longAttribute(parser, "downloadSize");
                descriptor.portraitPreviewVersion = intAttribute(parser, "portraitPreviewVersion");
                descriptor.landscapePreviewVersion = intAttribute(parser, "landscapePreviewVersion");
                descriptor.subpath = parser.getAttributeValue(null, "subpath");
                descriptor.filter = parser.getAttributeValue(null, "filter");
                String hasSections = parser.getAttributeValue(null, "hasSections");
                if (hasSections != null)
                {
                    descriptor.hasSections = convertToBoolean(hasSections);
                }
                String distributionState = parser.getAttributeValue(null, "distributionState");
                if (distributionState != null)
                {
                    descriptor.distributionState = DistributionState.fromString(distributionState);
                }
            }
            catch (IllegalArgumentException e)
            {
                // Also covers NumberFormatException and unknown enum strings.
                throw new XmlPullParserException("Bad folio attribute: " + e.getMessage(), parser, e);
            }
            catch (ParseException e)
            {
                // Bad dates are rethrown as pull-parser errors too, so callers see them through
                // the same FulfillmentParseException path.
                throw new XmlPullParserException("Bad folio date: " + e.getMessage(), parser, e);
            }

            // Children are read only after all attributes; only description is kept, and every
            // other child is skipped.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }
                if (parser.getName().equals("description"))
                {
                    descriptor.description = readXmlTextNoFail(parser);
                }
                else
                {
                    skipTag(parser);
                }
            }
            return descriptor;
        }

        private static List<SectionDescriptor> parseSections(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            List<SectionDescriptor> sections = new ArrayList<SectionDescriptor>();
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }
                if (parser.getName().equals("section"))
                {
                    SectionDescriptor section = new SectionDescriptor();
                    // A missing name becomes the empty string, which matches a part with no
                    // section attribute, also normalised to empty.
                    section.name = Strings.nullToEmpty(parser.getAttributeValue(null, "name"));
                    section.serverVersion = intAttribute(parser, "version");
                    sections.add(section);
                }
                // Runs for every start tag, section or not: a section's attributes are read on its
                // start tag, then skipTag consumes the element so the loop reaches the next
                // sibling.
                skipTag(parser);
            }
            return sections;
        }

        /**
         * A part with an index is an article; one without (e.g. HTMLResources) is another folio part.
         */
        private static List<ArticleDescriptor> parseParts(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            List<ArticleDescriptor> parts = new ArrayList<ArticleDescriptor>();
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }
                if (parser.getName().equals("part"))
                {
                    ArticleDescriptor part = new ArticleDescriptor();
                    // A part without an id fails the whole manifest.
                    part.id = requireAttribute(parser, "id");
                    part.serverId = parser.getAttributeValue(null, "serverId");
                    // When serverId is absent it defaults to id, so every parsed part has one.
                    if (part.serverId == null)
                    {
                        part.serverId = part.id;
                    }
                    part.serverVersion = intAttribute(parser, "version");
                    part.index = intAttribute(parser, "index");
                    part.section = Strings.nullToEmpty(parser.getAttributeValue(null, "section"));
                    part.downloadSize = longAttribute(parser, "downloadSize");
                    part.uncompressedSize = longAttribute(parser, "uncompressedSize");
                    part.md5 = parser.getAttributeValue(null, "md5");
                    // priority is passed as given, possibly null, and DownloadPriority.fromString
                    // decides what a missing value means.
                    part.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "priority"));
                    parts.add(part);
                }
                skipTag(parser);
            }
            return parts;
        }

        private static String requireAttribute(XmlPullParser parser, String name) throws XmlPullParserException
        {
            String value = parser.getAttributeValue(null, name);
            // An empty value counts as missing, e.g. id="" fails like no id at all.
            if (Strings.isNullOrEmpty(value))
            {
                throw new XmlPullParserException("Missing attribute " + name + " on " + parser.getName(), parser, null);
            }
            return value;
        }

        private static Integer intAttribute(XmlPullParser parser, String name)
        {
            String value = parser.getAttributeValue(null, name);
            // Absent or empty gives null rather than 0; surrounding spaces are trimmed, and any
            // other non-numeric text throws NumberFormatException.
            return Strings.isNullOrEmpty(value) ? null : Integer.valueOf(value.trim());
        }

        private static Long longAttribute(XmlPullParser parser, String name)
        {
            String value = parser.getAttributeValue(null, name);
            // Same rules as intAttribute, for values that can exceed the int range, such as byte
            // sizes.
            return Strings.isNullOrEmpty(value) ? null : Long.valueOf(value.trim());
        }

        private static Date dateAttribute(XmlPullParser parser, String name) throws ParseException
        {
            // A malformed date throws ParseException, which parseFolio converts into a pull-parser
            // error.
            return parseDateString(parser.getAttributeValue(null, name));
        }

        private static String emptyToNull(String value)
        {
            return Strings.isNullOrEmpty(value) ? null : value;
        }

        private static void close(InputStream in)
        {
            // Accepts null and swallows every close error, so calling it from finally never
            // replaces the parse result or the exception already being thrown.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    // Silently eat all errors here.
                }
            }
        }
    }
}
