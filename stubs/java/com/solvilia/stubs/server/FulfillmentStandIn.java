// STAND-IN, not the real thing: the working replacement for the fulfillment (distribution) server, which cannot be
// had. It answers what the app's DistributionService asks, computed from the sample folio folder (FolioCatalog),
// and lets paid folios out only to tickets the entitlement stand-in entitled.
package com.solvilia.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Origin (/fulfillment) and edge (/edge) of the fulfillment server; every path is below accounts/&lt;accountId&gt;.
 * <pre>
 * GET  /fulfillment/accounts/A/folios?ticket[&amp;targetDimension=1024x768,..][&amp;productId=P]  (If-Modified-Since → 304)
 * GET  /fulfillment/accounts/A/downloadAllowed?ticket
 * GET  /fulfillment/accounts/A/folios/F/entitlement?ticket        (403 for a paid folio not entitled)
 * GET  /fulfillment/accounts/A/folios/F/manifest?ticket
 * GET  /fulfillment/accounts/A/folios/F/metadata?ticket
 * POST /fulfillment/accounts/A/folios/F/downloadComplete?ticket   nonce=N
 * GET  /edge/accounts/A/folios/F/parts/P?version=V&amp;ticket         Range: bytes=o-  (206, 416)
 * GET  /edge/accounts/A/folios/F/preview/portrait|landscape?version=V
 * </pre>
 */
final class FulfillmentStandIn
{
    private final StandInServer.Settings _settings;
    private final FolioCatalog _catalog;
    private final EntitlementStandIn _entitlements;
    /** Nonces of granted entitlements: nonce → folio id. */
    private final Map<String, String> _nonces = new HashMap<String, String>();
    private int _completedDownloads = 0;

    FulfillmentStandIn(StandInServer.Settings settings, FolioCatalog catalog, EntitlementStandIn entitlements)
    {
        _settings = settings;
        _catalog = catalog;
        _entitlements = entitlements;
    }

    /** Product ids of the published paid folios. */
    List<String> paidProductIds() throws IOException
    {
        List<String> paid = new ArrayList<String>();
        for (FolioCatalog.FolioVersion folio : _catalog.published())
        {
            if (!folio.isFree && folio.productId != null && !paid.contains(folio.productId))
            {
                paid.add(folio.productId);
            }
        }
        return paid;
    }

    void handleOrigin(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        List<String> path = request.path;
        if (!checkAccount(exchange, path))
        {
            return;
        }
        String ticket = request.param("ticket");
        if (_entitlements.isExpired(ticket))
        {
            StandInServer.sendError(exchange, 401, "INVALID_TICKET", "The ticket has expired");
            return;
        }
        if (path.size() == 3 && path.get(2).equals("folios") && request.method.equals("GET"))
        {
            folioList(exchange, request);
        }
        else if (path.size() == 3 && path.get(2).equals("downloadAllowed") && request.method.equals("GET"))
        {
            boolean allowed;
            synchronized (this)
            {
                allowed = _settings.downloadQuota < 0 || _completedDownloads < _settings.downloadQuota;
            }
            StandInServer.sendXml(exchange, 200, "<downloadAllowed allowed=\"" + allowed + "\"/>");
        }
        else if (path.size() == 5 && path.get(2).equals("folios"))
        {
            FolioCatalog.FolioVersion folio = _catalog.published(path.get(3));
            if (folio == null)
            {
                StandInServer.sendError(exchange, 404, "NOT_FOUND", "No folio " + path.get(3));
                return;
            }
            String call = path.get(4);
            if (call.equals("metadata") && request.method.equals("GET"))
            {
                StandInServer.sendXml(exchange, 200, folioXml(folio));
            }
            else if (call.equals("entitlement") && request.method.equals("GET"))
            {
                entitlement(exchange, folio, ticket);
            }
            else if (call.equals("manifest") && request.method.equals("GET"))
            {
                if (source(folio, ticket) == null)
                {
                    StandInServer.sendError(exchange, 403, "NOT_ENTITLED", "Folio " + folio.id + " is not entitled to this ticket");
                    return;
                }
                StandInServer.sendXml(exchange, 200, manifestXml(folio));
            }
            else if (call.equals("downloadComplete") && request.method.equals("POST"))
            {
                boolean accepted;
                synchronized (this)
                {
                    String nonce = request.param("nonce");
                    accepted = nonce != null && folio.id.equals(_nonces.remove(nonce));
                    if (accepted)
                    {
                        _completedDownloads++;
                    }
                }
                if (accepted)
                {
                    StandInServer.sendXml(exchange, 200, "<downloadComplete accepted=\"true\"/>");
                }
                else
                {
                    StandInServer.sendError(exchange, 400, "INVALID_NONCE", "No open download of " + folio.id + " has this nonce");
                }
            }
            else
            {
                StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such fulfillment call");
            }
        }
        else
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such fulfillment call");
        }
    }

    void handleEdge(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        List<String> path = request.path;
        if (!checkAccount(exchange, path))
        {
            return;
        }
        if (!request.method.equals("GET") || path.size() != 6 || !path.get(2).equals("folios"))
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such edge call");
            return;
        }
        FolioCatalog.FolioVersion published = _catalog.published(path.get(3));
        if (published == null)
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No folio " + path.get(3));
            return;
        }
        if (path.get(4).equals("parts"))
        {
            part(exchange, request, published, path.get(5));
        }
        else if (path.get(4).equals("preview") && (path.get(5).equals("portrait") || path.get(5).equals("landscape")))
        {
            FolioCatalog.FolioVersion folio = published;
            String version = request.param("version");
            if (version != null && version.matches("[0-9]+"))
            {
                FolioCatalog.FolioVersion asked = _catalog.version(published.id, Integer.parseInt(version));
                folio = asked != null ? asked : published;
            }
            File image = folio.preview(path.get(5));
            if (image == null)
            {
                StandInServer.sendError(exchange, 404, "NOT_FOUND", "No " + path.get(5) + " preview of " + folio.id);
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Last-Modified", httpDate(image.lastModified()));
            StandInServer.send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()), headers);
        }
        else
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such edge call");
        }
    }

    // ------------------------------------------------------------------------------------------------ calls

    private void folioList(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        String productId = request.param("productId");
        long lastModified = _catalog.lastModified() / 1000L * 1000L;
        String ifModifiedSince = request.header("If-Modified-Since");
        if (productId == null && ifModifiedSince != null)
        {
            Date since = parseHttpDate(ifModifiedSince);
            if (since != null && lastModified <= since.getTime())
            {
                StandInServer.send(exchange, 304, null, null, null);
                return;
            }
        }

        Set<String> dimensions = null;
        String targetDimension = request.param("targetDimension");
        if (targetDimension != null && !targetDimension.isEmpty() && !targetDimension.equals("all"))
        {
            dimensions = new HashSet<String>();
            for (String dimension : targetDimension.split(","))
            {
                dimensions.add(normalizeDimension(dimension.trim()));
            }
        }

        StringBuilder xml = new StringBuilder();
        xml.append("<folios lastModified=\"").append(StandInServer.esc(httpDate(lastModified))).append("\">");
        for (FolioCatalog.FolioVersion folio : _catalog.published())
        {
            if ((productId == null || productId.equals(folio.productId))
                    && (dimensions == null || dimensions.contains(folio.targetDimensions)))
            {
                xml.append(folioXml(folio));
            }
        }
        xml.append("</folios>");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Last-Modified", httpDate(lastModified));
        StandInServer.send(exchange, 200, "application/xml; charset=utf-8", StandInServer.utf8(xml.toString()), headers);
    }

    private void entitlement(HttpExchange exchange, FolioCatalog.FolioVersion folio, String ticket) throws IOException
    {
        String source = source(folio, ticket);
        if (source == null)
        {
            StandInServer.sendError(exchange, 403, "NOT_ENTITLED", "Folio " + folio.id + " is not entitled to this ticket");
            return;
        }
        String nonce = "nonce-" + UUID.randomUUID();
        synchronized (this)
        {
            _nonces.put(nonce, folio.id);
        }
        StandInServer.sendXml(exchange, 200, "<entitlement nonce=\"" + nonce + "\" source=\"" + source + "\">" + folioXml(folio) + "</entitlement>");
    }

    private void part(HttpExchange exchange, StandInServer.Request request, FolioCatalog.FolioVersion published, String partId) throws IOException
    {
        if (source(published, request.param("ticket")) == null)
        {
            StandInServer.sendError(exchange, 403, "NOT_ENTITLED", "Folio " + published.id + " is not entitled to this ticket");
            return;
        }
        // The version asked for, from the published folio if it has it, else from another version folder of the folio.
        FolioCatalog.Part part = published.part(partId);
        String version = request.param("version");
        if (part != null && version != null && !version.equals(Integer.toString(part.version)))
        {
            part = null;
            for (FolioCatalog.FolioVersion other : _catalog.readAll().get(published.id))
            {
                FolioCatalog.Part candidate = other.part(partId);
                if (candidate != null && version.equals(Integer.toString(candidate.version)))
                {
                    part = candidate;
                }
            }
        }
        if (part == null)
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No part " + partId + " version " + version + " in " + published.id);
            return;
        }

        StandInServer.awaitPart(partId);
        byte[] zip = _catalog.archive(part).bytes;
        String contentType = part.index != null ? "application/vnd.adobe.article+zip" : "application/vnd.adobe.folio+zip";
        long offset = 0L;
        boolean ranged = false;
        String range = request.header("Range");
        if (range != null && range.trim().startsWith("bytes="))
        {
            String spec = range.trim().substring("bytes=".length());
            int dash = spec.indexOf('-');
            if (dash > 0 && spec.substring(0, dash).trim().matches("[0-9]+"))
            {
                offset = Long.parseLong(spec.substring(0, dash).trim());
                ranged = true;
            }
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Ranges", "bytes");
        if (ranged && offset >= zip.length)
        {
            headers.put("Content-Range", "bytes */" + zip.length);
            StandInServer.send(exchange, 416, contentType, new byte[0], headers);
        }
        else if (ranged)
        {
            headers.put("Content-Range", "bytes " + offset + "-" + (zip.length - 1) + "/" + zip.length);
            StandInServer.send(exchange, 206, contentType, Arrays.copyOfRange(zip, (int) offset, zip.length), headers);
        }
        else
        {
            StandInServer.send(exchange, 200, contentType, zip, headers);
        }
    }

    // ------------------------------------------------------------------------------------------------ XML

    /** The folio element of the list, the metadata and the entitlement answer. */
    private String folioXml(FolioCatalog.FolioVersion folio) throws IOException
    {
        StringBuilder xml = new StringBuilder("<folio");
        attribute(xml, "id", folio.id);
        attribute(xml, "issueId", folio.issueId);
        attribute(xml, "productId", folio.productId);
        attribute(xml, "version", Integer.toString(folio.serverVersion));
        attribute(xml, "isFree", Boolean.toString(folio.isFree));
        attribute(xml, "targetDimensions", folio.targetDimensions);
        attribute(xml, "magazineTitle", folio.magazineTitle);
        attribute(xml, "folioNumber", folio.folioNumber);
        attribute(xml, "date", folio.date);
        attribute(xml, "coverDate", folio.coverDate);
        attribute(xml, "lastUpdated", folio.lastUpdated);
        attribute(xml, "orientation", folio.orientation);
        attribute(xml, "rightBinding", Boolean.toString(folio.rightBinding));
        attribute(xml, "formatVersion", folio.formatVersion);
        attribute(xml, "targetViewerVersion", folio.targetViewer);
        attribute(xml, "downloadSize", Long.toString(_catalog.downloadSize(folio)));
        attribute(xml, "portraitPreviewVersion", folio.preview("portrait") != null ? Integer.toString(folio.serverVersion) : null);
        attribute(xml, "landscapePreviewVersion", folio.preview("landscape") != null ? Integer.toString(folio.serverVersion) : null);
        attribute(xml, "filter", folio.filter);
        attribute(xml, "hasSections", Boolean.toString(folio.sections().size() > 1));
        attribute(xml, "distributionState", "production");
        xml.append(">");
        if (folio.description != null)
        {
            xml.append("<description>").append(StandInServer.esc(folio.description)).append("</description>");
        }
        return xml.append("</folio>").toString();
    }

    private String manifestXml(FolioCatalog.FolioVersion folio) throws IOException
    {
        StringBuilder xml = new StringBuilder("<manifest");
        attribute(xml, "id", folio.id);
        attribute(xml, "version", Integer.toString(folio.serverVersion));
        attribute(xml, "downloadSize", Long.toString(_catalog.downloadSize(folio)));
        xml.append("><sections>");
        for (String section : folio.sections())
        {
            xml.append("<section");
            attribute(xml, "name", section);
            attribute(xml, "version", Integer.toString(folio.serverVersion));
            xml.append("/>");
        }
        xml.append("</sections><parts>");
        for (FolioCatalog.Part part : folio.parts)
        {
            FolioCatalog.Archive archive = _catalog.archive(part);
            xml.append("<part");
            attribute(xml, "id", part.id);
            attribute(xml, "serverId", part.id);
            attribute(xml, "version", Integer.toString(part.version));
            attribute(xml, "index", part.index != null ? part.index.toString() : null);
            attribute(xml, "section", part.section);
            attribute(xml, "downloadSize", Integer.toString(archive.bytes.length));
            attribute(xml, "uncompressedSize", Long.toString(archive.uncompressedSize));
            attribute(xml, "md5", archive.md5);
            attribute(xml, "priority", part.priority);
            xml.append("/>");
        }
        return xml.append("</parts></manifest>").toString();
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private boolean checkAccount(HttpExchange exchange, List<String> path) throws IOException
    {
        if (path.size() < 3 || !path.get(0).equals("accounts"))
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such call");
            return false;
        }
        if (!path.get(1).equals(_settings.accountId))
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "Unknown account " + path.get(1));
            return false;
        }
        return true;
    }

    /** "free" for a free folio, else how the ticket is entitled to it (null: not entitled). */
    private String source(FolioCatalog.FolioVersion folio, String ticket)
    {
        return folio.isFree ? EntitlementStandIn.SOURCE_FREE : _entitlements.entitlementSource(ticket, folio.productId);
    }

    private static void attribute(StringBuilder xml, String name, String value)
    {
        if (value != null)
        {
            xml.append(' ').append(name).append("=\"").append(StandInServer.esc(value)).append('"');
        }
    }

    private static String normalizeDimension(String dimension)
    {
        String[] sides = dimension.split("x");
        if (sides.length == 2 && sides[0].matches("[0-9]+") && sides[1].matches("[0-9]+"))
        {
            int a = Integer.parseInt(sides[0]);
            int b = Integer.parseInt(sides[1]);
            return Math.max(a, b) + "x" + Math.min(a, b);
        }
        return dimension;
    }

    static String httpDate(long millis)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static Date parseHttpDate(String text)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try
        {
            return format.parse(text.trim());
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
