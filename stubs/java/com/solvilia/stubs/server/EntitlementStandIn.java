// STAND-IN, not the real thing: plain replacements for the entitlement server (EntitlementService) and the
// direct-entitlement sign-in server (DirectEntitlementService), which cannot be had. It keeps tickets, sign-ins,
// registered receipts and subscriptions in memory and shares them with the fulfillment replacement, which lets a
// paid folio be downloaded only by a ticket entitled here.
package com.solvilia.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entitlement state and the entitlement and sign-in endpoints.
 * <pre>
 * GET  /entitlement/ticket?store&amp;deviceId&amp;targetDimension[&amp;ticket]        device ticket
 * POST /entitlement/integrators/I/accounts/A/tickets?ticket  authToken=..   sign the ticket in
 * POST /entitlement/user/logout?ticket                                  sign the ticket out
 * POST /entitlement/accounts/A?ticket          productId=..              entitlements
 * POST /entitlement/accounts/A/issues/P/receipt?ticket   receipt=..       single-issue receipt
 * POST /entitlement/accounts/A/receipt?ticket  receipt=..                subscription receipt
 * GET|POST /signin/SignInWithCredentials?appId&amp;appVersion&amp;uuid[&amp;emailAddress&amp;password]  (v2: XML body)
 * </pre>
 * Receipts and subscriptions belong to the device (deviceId of the ticket), so a new ticket of the same device keeps
 * them; a sign-in belongs to the ticket. An expired ticket is replaced in the answer of any call that names it.
 */
final class EntitlementStandIn
{
    static final String SOURCE_FREE = "free";
    static final String SOURCE_RECEIPT = "receipt";
    static final String SOURCE_SUBSCRIPTION = "subscription";
    static final String SOURCE_INTEGRATOR = "integrator";

    private static final class Ticket
    {
        String id;
        String deviceId;
        long issuedAt;
        boolean expired;
        String account;
        String authToken;
    }

    private static final class Device
    {
        final Set<String> receipts = new HashSet<String>();
        String subscription;
    }

    private final StandInServer.Settings _settings;
    private final Map<String, Ticket> _tickets = new HashMap<String, Ticket>();
    private final Map<String, Device> _devices = new HashMap<String, Device>();
    /** Sign-in tokens handed out by the sign-in server, mapped to their account. */
    private final Map<String, String> _authTokens = new HashMap<String, String>();

    EntitlementStandIn(StandInServer.Settings settings)
    {
        _settings = settings;
    }

    // ------------------------------------------------------------------------------------------------ shared state

    /** Whether a known ticket is expired (explicitly, or older than the configured lifetime). */
    synchronized boolean isExpired(String ticketId)
    {
        Ticket ticket = ticketId == null ? null : _tickets.get(ticketId);
        if (ticket == null)
        {
            return false;
        }
        if (!ticket.expired && _settings.ticketLifetimeSeconds > 0
                && System.currentTimeMillis() - ticket.issuedAt > _settings.ticketLifetimeSeconds * 1000L)
        {
            ticket.expired = true;
        }
        return ticket.expired;
    }

    synchronized void expire(String ticketId)
    {
        Ticket ticket = _tickets.get(ticketId);
        if (ticket != null)
        {
            ticket.expired = true;
        }
    }

    /**
     * How the ticket is entitled to a paid product: "receipt", "subscription" or "integrator"; null when it is not.
     * An unknown, missing or expired ticket is entitled to nothing paid.
     */
    synchronized String entitlementSource(String ticketId, String productId)
    {
        Ticket ticket = ticketId == null ? null : _tickets.get(ticketId);
        if (ticket == null || productId == null || isExpired(ticketId))
        {
            return null;
        }
        Device device = device(ticket.deviceId);
        if (device.receipts.contains(productId))
        {
            return SOURCE_RECEIPT;
        }
        if (device.subscription != null)
        {
            return SOURCE_SUBSCRIPTION;
        }
        if (ticket.account != null && (_settings.signInEntitlements.contains("*") || _settings.signInEntitlements.contains(productId)))
        {
            return SOURCE_INTEGRATOR;
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------ entitlement

    void handleEntitlement(HttpExchange exchange, StandInServer.Request request, List<String> paid) throws IOException
    {
        List<String> path = request.path;
        String method = request.method;
        if (path.size() == 1 && path.get(0).equals("ticket") && method.equals("GET"))
        {
            registerDevice(exchange, request);
        }
        else if (path.size() == 2 && path.get(0).equals("user") && path.get(1).equals("logout") && method.equals("POST"))
        {
            logout(exchange, request);
        }
        else if (path.size() == 5 && path.get(0).equals("integrators") && path.get(2).equals("accounts") && path.get(4).equals("tickets")
                && method.equals("POST"))
        {
            if (!path.get(1).equals(_settings.integratorId) || !path.get(3).equals(_settings.accountId))
            {
                StandInServer.sendError(exchange, 404, "NOT_FOUND", "Unknown integrator or account");
                return;
            }
            authenticate(exchange, request);
        }
        else if (path.size() >= 2 && path.get(0).equals("accounts") && method.equals("POST"))
        {
            if (!path.get(1).equals(_settings.accountId))
            {
                StandInServer.sendError(exchange, 404, "NOT_FOUND", "Unknown account " + path.get(1));
                return;
            }
            if (path.size() == 2)
            {
                entitlements(exchange, request, paid);
            }
            else if (path.size() == 5 && path.get(2).equals("issues") && path.get(4).equals("receipt"))
            {
                registerReceipt(exchange, request, path.get(3), paid);
            }
            else if (path.size() == 3 && path.get(2).equals("receipt"))
            {
                registerSubscription(exchange, request);
            }
            else
            {
                StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such entitlement call");
            }
        }
        else
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such entitlement call");
        }
    }

    private void registerDevice(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        String deviceId = request.param("deviceId");
        if (deviceId == null || deviceId.isEmpty())
        {
            StandInServer.sendError(exchange, 400, "INVALID_ARGUMENTS", "deviceId is required");
            return;
        }
        Ticket ticket;
        synchronized (this)
        {
            String previous = request.param("ticket");
            ticket = previous == null ? null : _tickets.get(previous);
            if (ticket == null || isExpired(previous) || !deviceId.equals(ticket.deviceId))
            {
                ticket = newTicket(deviceId, ticket);
            }
        }
        sendTicket(exchange, ticket);
    }

    private void logout(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        Ticket ticket;
        synchronized (this)
        {
            ticket = currentTicket(request.param("ticket"));
            if (ticket == null)
            {
                StandInServer.sendError(exchange, 400, "INVALID_TICKET", "A ticket is required");
                return;
            }
            ticket.account = null;
            ticket.authToken = null;
        }
        sendTicket(exchange, ticket);
    }

    private void authenticate(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        Ticket ticket;
        synchronized (this)
        {
            ticket = currentTicket(request.param("ticket"));
            if (ticket == null)
            {
                StandInServer.sendError(exchange, 400, "INVALID_TICKET", "A ticket is required");
                return;
            }
            String token = request.param("authToken");
            String account = token == null ? null : _authTokens.get(token);
            if (account == null)
            {
                StandInServer.sendError(exchange, 401, "UNAUTHORIZED", "The sign-in token is not valid");
                return;
            }
            ticket.account = account;
            ticket.authToken = token;
        }
        sendTicket(exchange, ticket);
    }

    private void entitlements(HttpExchange exchange, StandInServer.Request request, List<String> paid) throws IOException
    {
        StringBuilder xml = new StringBuilder();
        synchronized (this)
        {
            Ticket ticket = currentTicket(request.param("ticket"));
            if (ticket == null)
            {
                StandInServer.sendError(exchange, 400, "INVALID_TICKET", "A ticket is required");
                return;
            }
            List<String> wanted = request.params("productId");
            Set<String> products = new TreeSet<String>(paid);
            products.addAll(device(ticket.deviceId).receipts);
            xml.append("<entitlementsDetailsResponse>");
            appendTicket(xml, ticket);
            xml.append("<entitlements>");
            for (String productId : products)
            {
                if (!wanted.isEmpty() && !wanted.contains(productId))
                {
                    continue;
                }
                String source = entitlementSource(ticket.id, productId);
                if (source != null)
                {
                    xml.append("<entitlement><productId>").append(StandInServer.esc(productId)).append("</productId><source>")
                            .append(source).append("</source>");
                    if (source.equals(SOURCE_SUBSCRIPTION))
                    {
                        appendSubscriber(xml, device(ticket.deviceId).subscription, "store");
                    }
                    else if (source.equals(SOURCE_INTEGRATOR))
                    {
                        appendSubscriber(xml, ticket.account, SOURCE_INTEGRATOR);
                    }
                    xml.append("</entitlement>");
                }
            }
            xml.append("</entitlements>");
            if (ticket.account != null)
            {
                xml.append("<integrators><integratorDetails><integratorId>").append(StandInServer.esc(_settings.integratorId))
                        .append("</integratorId><authToken>").append(StandInServer.esc(ticket.authToken))
                        .append("</authToken></integratorDetails></integrators>");
            }
            xml.append("</entitlementsDetailsResponse>");
        }
        StandInServer.sendXml(exchange, 200, xml.toString());
    }

    private void registerReceipt(HttpExchange exchange, StandInServer.Request request, String productId, List<String> paid) throws IOException
    {
        Ticket ticket;
        synchronized (this)
        {
            ticket = currentTicket(request.param("ticket"));
            if (ticket == null)
            {
                StandInServer.sendError(exchange, 400, "INVALID_TICKET", "A ticket is required");
                return;
            }
            if (!paid.contains(productId))
            {
                StandInServer.sendError(exchange, 404, "NOT_FOUND", "No paid folio has product id " + productId);
                return;
            }
            Receipt receipt = Receipt.parse(request.param("receipt"));
            if (receipt == null || !receipt.valid || (receipt.productId != null && !receipt.productId.equals(productId)))
            {
                StandInServer.sendError(exchange, 400, "INVALID_PURCHASE", "The receipt does not show a purchase of " + productId);
                return;
            }
            device(ticket.deviceId).receipts.add(productId);
        }
        sendTicket(exchange, ticket);
    }

    private void registerSubscription(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        Ticket ticket;
        synchronized (this)
        {
            ticket = currentTicket(request.param("ticket"));
            if (ticket == null)
            {
                StandInServer.sendError(exchange, 400, "INVALID_TICKET", "A ticket is required");
                return;
            }
            Receipt receipt = Receipt.parse(request.param("receipt"));
            if (receipt == null || !receipt.valid
                    || (receipt.productId != null && !_settings.subscriptionProductIds.contains(receipt.productId)))
            {
                StandInServer.sendError(exchange, 400, "INVALID_PURCHASE", "The receipt does not show a subscription");
                return;
            }
            device(ticket.deviceId).subscription = receipt.productId != null ? receipt.productId : receipt.token;
        }
        sendTicket(exchange, ticket);
    }

    // ------------------------------------------------------------------------------------------------ sign-in

    void handleSignIn(HttpExchange exchange, StandInServer.Request request) throws IOException
    {
        if (request.path.size() != 1 || !request.path.get(0).equals("SignInWithCredentials"))
        {
            StandInServer.sendError(exchange, 404, "NOT_FOUND", "No such sign-in call");
            return;
        }
        String email = request.param("emailAddress");
        String password = request.param("password");
        if (request.method.equals("POST"))
        {
            // Version 2: <credentials><emailAddress>..</emailAddress><password>..</password></credentials>
            email = StandInServer.xmlElementText(request.body, "emailAddress");
            password = StandInServer.xmlElementText(request.body, "password");
        }
        boolean accepted = email != null && password != null
                && email.trim().equalsIgnoreCase(_settings.signInEmail) && password.equals(_settings.signInPassword);
        if (accepted)
        {
            String token = "auth-" + UUID.randomUUID();
            synchronized (this)
            {
                _authTokens.put(token, _settings.signInEmail);
            }
            StandInServer.sendXml(exchange, 200, "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + token + "</authToken></result>");
        }
        else
        {
            StandInServer.sendXml(exchange, 401, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"></result>");
        }
    }

    // ------------------------------------------------------------------------------------------------ helpers

    /** A ticket the app holds; one this server does not know (it was restarted) is taken on as a new device's. */
    private Ticket knownTicket(String ticketId)
    {
        if (ticketId == null || ticketId.isEmpty())
        {
            return null;
        }
        Ticket ticket = _tickets.get(ticketId);
        if (ticket == null)
        {
            ticket = new Ticket();
            ticket.id = ticketId;
            ticket.deviceId = "adopted-" + ticketId;
            ticket.issuedAt = System.currentTimeMillis();
            _tickets.put(ticketId, ticket);
        }
        return ticket;
    }

    /**
     * The ticket a call names. An expired one is replaced by a fresh, signed-out ticket of the same device, which
     * the answer carries (the app takes any new ticket an entitlement answer gives); only the fulfillment server
     * answers an expired ticket with INVALID_TICKET, which makes the app sign out.
     */
    private Ticket currentTicket(String ticketId)
    {
        Ticket ticket = knownTicket(ticketId);
        if (ticket != null && isExpired(ticket.id))
        {
            ticket = newTicket(ticket.deviceId, null);
        }
        return ticket;
    }

    /** A ticket for a device; the sign-in of a replaced ticket carries over unless it expired. */
    private Ticket newTicket(String deviceId, Ticket previous)
    {
        Ticket ticket = new Ticket();
        ticket.id = "tkt-" + UUID.randomUUID();
        ticket.deviceId = deviceId;
        ticket.issuedAt = System.currentTimeMillis();
        if (previous != null && !previous.expired && deviceId.equals(previous.deviceId))
        {
            ticket.account = previous.account;
            ticket.authToken = previous.authToken;
        }
        _tickets.put(ticket.id, ticket);
        return ticket;
    }

    private Device device(String deviceId)
    {
        Device device = _devices.get(deviceId);
        if (device == null)
        {
            device = new Device();
            _devices.put(deviceId, device);
        }
        return device;
    }

    private void sendTicket(HttpExchange exchange, Ticket ticket) throws IOException
    {
        StringBuilder xml = new StringBuilder("<response>");
        appendTicket(xml, ticket);
        xml.append("</response>");
        StandInServer.sendXml(exchange, 200, xml.toString());
    }

    private static void appendTicket(StringBuilder xml, Ticket ticket)
    {
        xml.append("<ticket>").append(StandInServer.esc(ticket.id)).append("</ticket><isLoggedIn>")
                .append(ticket.account != null).append("</isLoggedIn>");
    }

    private static void appendSubscriber(StringBuilder xml, String id, String type)
    {
        xml.append("<subscriberInfo><id>").append(StandInServer.esc(id)).append("</id><type>").append(type).append("</type></subscriberInfo>");
    }

    /**
     * What the stand-in can check of a store receipt (Receipt.toString of the app): Google
     * {"signedData":"{..productId..purchaseState..}","signature":".."}, Amazon {"purchaseToken":..,"userId":..},
     * Samsung Base64 of {"adobeProductId":..,"purchaseId":..}. Signatures cannot be checked here; a receipt must
     * carry a signature or token and, where it names one, a purchased state.
     */
    static final class Receipt
    {
        String productId;
        String token;
        boolean valid;

        static Receipt parse(String text)
        {
            if (text == null || text.trim().isEmpty())
            {
                return null;
            }
            String json = text.trim();
            if (!json.startsWith("{"))
            {
                try
                {
                    json = new String(Base64.getMimeDecoder().decode(json), StandardCharsets.UTF_8).trim();
                }
                catch (IllegalArgumentException e)
                {
                    return null;
                }
            }
            Receipt receipt = new Receipt();
            String signedData = jsonString(json, "signedData");
            if (signedData != null)
            {
                String signature = jsonString(json, "signature");
                String state = jsonNumber(signedData, "purchaseState");
                receipt.productId = jsonString(signedData, "productId");
                receipt.token = jsonString(signedData, "purchaseToken");
                receipt.valid = signature != null && !signature.isEmpty() && receipt.productId != null
                        && (state == null || state.equals("0"));
            }
            else if (jsonString(json, "adobeProductId") != null)
            {
                receipt.productId = jsonString(json, "adobeProductId");
                receipt.token = jsonString(json, "purchaseId");
                receipt.valid = receipt.token != null && !receipt.token.isEmpty();
            }
            else
            {
                receipt.token = jsonString(json, "purchaseToken");
                receipt.valid = receipt.token != null && !receipt.token.isEmpty();
            }
            return receipt;
        }

        /** The string value of a top-level key, unescaped; null when absent. */
        private static String jsonString(String json, String key)
        {
            Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"").matcher(json);
            if (!matcher.find())
            {
                return null;
            }
            StringBuilder value = new StringBuilder();
            for (int i = matcher.end(); i < json.length(); i++)
            {
                char c = json.charAt(i);
                if (c == '"')
                {
                    return value.toString();
                }
                if (c == '\\' && i + 1 < json.length())
                {
                    char next = json.charAt(++i);
                    switch (next)
                    {
                        case 'n': value.append('\n'); break;
                        case 't': value.append('\t'); break;
                        case 'r': value.append('\r'); break;
                        case 'b': value.append('\b'); break;
                        case 'f': value.append('\f'); break;
                        case 'u':
                            value.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        default: value.append(next);
                    }
                }
                else
                {
                    value.append(c);
                }
            }
            return null;
        }

        private static String jsonNumber(String json, String key)
        {
            Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?[0-9]+)").matcher(json);
            return matcher.find() ? matcher.group(1) : null;
        }
    }
}
