/*
 * Keeps the device's entitlement state (ticket, auth token, user name, authenticated flag and
 * three queued-action flags) both in fields and in the "EntitlementPrefs" shared preferences. It
 * also calls the entitlement server to register the device, post receipts, fetch entitlements,
 * authenticate and log out. getTicket is the central point: it loads or obtains a ticket, then
 * replays any reregistration, logout or authentication that was left queued as a persisted flag.
 * Successful server responses pass through updateFromTicketResponse, which stores the ticket and
 * the logged-in state. The authentication and token signals fire only when their value actually
 * changes. The network methods block and fetch the ticket before building their request.
 */
package com.solvilia.dpstips.native_.entitlement;

import android.content.SharedPreferences;

import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.exceptions.EntitlementException;
import com.solvilia.dpstips.native_.entitlement.exceptions.EntitlementsRetrievalException;
import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.purchasing.Receipt;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.SharedPreferencesFactory;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * A single shared instance, so these fields are the only in-memory copy of the values mirrored in
 * preferences.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    /**
     * Filled by field injection after the constructor returns, so neither the constructor nor the
     * task it schedules may touch them.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntitlementXmlParser _xmlParser;
    @Inject DeviceUtils _deviceUtils;
    @Inject DirectEntitlementService _directEntitlementService;
    @Inject LoggingService _loggingService;

    /**
     * Supplied through the constructor and used from it, including by the background seeding task.
     */
    SharedPreferencesFactory _sharedPreferencesFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;

    /**
     * Null until it is read from preferences or a registration succeeds. Every write to it goes
     * through the synchronized setTicket or getTicket.
     */
    private String _ticket = null;
    /**
     * Three-state flags: null means the value has not been read from preferences yet. Each
     * isXxxQueued getter loads its flag on first use.
     */
    private Boolean _logoutQueued = null;
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;
    /**
     * Volatile because the background seeding task writes it while callers on other threads read
     * it.
     */
    private volatile Boolean _isAuthenticated = null;
    /**
     * Guards writes to _isAuthenticated, so seeding from preferences cannot overwrite a value
     * already set by setAuthenticationValue.
     */
    private final Object _authenticationLock = new Object();
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;
    private String _token = null;
    private String _userName = null;

    @Inject
    public EntitlementService(final SignalFactory signalFactory,
                              final BackgroundExecutor backgroundExecutor,
                              final SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();

        // Seeding runs off the constructing thread, because it reads preferences. isAuthenticated
        // seeds on demand if a caller gets there first.
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                seedAuthenticationValue();

            }
        });

    }

    /**
     * Returns the ticket that was saved for this device if it exists. If it doesn't exist, the method calls the
     * entitlement server to register the device and get a ticket back. This should not be called from the main UI
     * thread.
     * 
     * @return The ticket if device was registered, or otherwise null.
     */
    public synchronized String getTicket() {
        // The in-memory ticket is loaded from preferences once. After that the field is used
        // directly.
        if (_ticket == null) {
            final SharedPreferences settings =
                    _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
            _ticket = settings.getString("entitlementTicket", null);
        }
        // No stored ticket, so the device is registered from scratch with no previous ticket.
        if (_ticket == null) {
            try {
                // On failure registerDevice returns null, and setTicket throws
                // IllegalArgumentException for null or empty input. On success
                // updateFromTicketResponse has already stored the same ticket, so this call
                // changes nothing.
                setTicket(registerDevice(null));
            } catch (final IllegalArgumentException e) {
                // The ticket was not set; leave it null so that registration is tried again.
                _ticket = null;
            }

        } else if (isReregisterQueued()) {
            // When reregistration fails, registerDevice returns null. The held ticket is kept and
            // the reregister flag stays set, so the next call tries again.
            final String newTicket = registerDevice(_ticket);
            if (newTicket != null) {
                setTicket(newTicket);
            }
        }

        // logout clears the queued flag before it calls getTicket itself, so that nested call does
        // not replay the logout again. With no ticket there is nothing to send, and the flag is
        // simply dropped.
        if (isLogoutQueued()) {
            if (_ticket != null) {
                logout();
            } else {
                setLogoutQueued(false);
            }
        }

        // Skipped while a reregistration is still pending, so the queued authentication survives
        // until a fresh ticket is obtained.
        if (isAuthenticateQueued() && !isReregisterQueued()) {
            if (isAuthenticated()) {
                // Cleared first so the getTicket call inside authenticate does not replay it again;
                // it is queued again when the attempt does not succeed.
                setAuthenticateQueued(false);
                try {
                    if (!this.authenticate(getToken())) {
                        setAuthenticateQueued(true);
                    }
                } catch (final Exception e) {
                    setAuthenticateQueued(true);
                    e.printStackTrace();
                }
            } else {
                // The user is not authenticated, so there is no session to restore and the queued
                // request is discarded.
                setAuthenticateQueued(false);
            }
        }
        return _ticket;
    }
    /**
     * Writes and signals only on change. When the held token is null the branch is always taken,
     * so setting null again still rewrites the preference and dispatches null.
     */
    private void setToken(String token) {
        if (_token == null || !_token.equals( token)) {
            this._token = token;
            final SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString("entitlementToken", token);
            editor.apply();
            _tokenChangedSignal.dispatch(_token);
        }
    }

    /**
     * Same change-only persistence as setToken, but no signal is dispatched for the user name.
     */
    private void setUserName(String userName) {
        if (_userName == null || !_userName.equals( userName)) {
            this._userName = userName;
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("entitlementLoginName", userName);
            editor.apply();
        }
    }

    /**
     * @return String The auth token or null if not authenticated
     */
    public String getToken() {
        // Returns null while logged out even if a token is still stored. The stored value is
        // loaded into the field only on the first authenticated call.
        String token = null;
        if (isAuthenticated()) {
            if (_token == null) {
                SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                        "EntitlementPrefs", 0);

                _token = settings.getString("entitlementToken", null);
            }
            token = _token;
        }

        return token;
    }

    /**
     * @return String The username or null if not authenticated
     */
    public String getUserName() {
        // Same pattern as getToken: null unless authenticated, and read from preferences only
        // once.
        String userName = null;
        if (isAuthenticated()) {
            if (_userName == null) {
                SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                        "EntitlementPrefs", 0);

                _userName = settings.getString("entitlementLoginName", null);
            }
            userName = _userName;
        }

        return userName;
    }

    /**
     * Registers the receipt with the entitlement service.
     * 
     * @param productId
     *            The product id for this receipt.
     * @param receipt
     *            The receipt.
     * @throws EntitlementException
     *             If there was an error registering the receipt.
     * @throws IOException
     */
    public void registerReceipt(final String productId, final Receipt receipt) throws EntitlementException,
            IOException {
        HttpURLConnection con = null;
        final List<NameValuePair> ticketParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
        // getTicket runs first and may itself register the device or replay queued actions over
        // the network before the receipt is sent.
        ticketParams.add(new BasicNameValuePair("ticket", getTicket()));
        bodyParams.add(new BasicNameValuePair("receipt", receipt.toString()));
        try {
            // The path is the origin joined with "/accounts/", then the account id, then
            // "/issues/", the product id and "/receipt".
            final String url =
                    UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
                            "/accounts/") + _settingsService.getString("AccountId") + "/issues/" + productId
                            + "/receipt";
            con = _httpUtils.createConnection(url, ticketParams, bodyParams, "POST");
            // If createConnection returns null, nothing is sent and the method returns normally.
            if (con != null) {
                con.connect();
                if (HttpUtils.isHttpSuccessful(con.getResponseCode())) {
                    // A successful response carries a ticket response, which can update the stored
                    // ticket and the logged-in state.
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(con.getInputStream()));
                } else {
                    _xmlParser.throwReceiptRegistrationError(con.getErrorStream());
                }
            }
        } catch (final EntitlementParserException e) {
            // Parse failures are logged and reported as a client event but not rethrown, so the
            // caller sees a normal return. Building the payload calls getTicket again.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.message = e.getMessage();
            payload.entitlementTicket = this.getTicket();
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .setPayload(payload)
                    .send();
        } finally {
            if (con != null) {
                // Always released, whether the request succeeded, threw or failed to parse.
                con.disconnect();
            }
        }
    }

    /**
     * Registers a subscription receipt with the entitlement service.
     *
     * @param receipt
     *            The receipt.
     * @throws EntitlementException
     *             If there was an error registering the receipt.
     * @throws IOException
     */
    public void registerSubscriptionReceipt(final Receipt receipt) throws EntitlementException,
            IOException {
        HttpURLConnection con = null;
        final List<NameValuePair> ticketParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
        // Same flow as registerReceipt, but for the account-level receipt path with no product id.
        ticketParams.add(new BasicNameValuePair("ticket", getTicket()));
        bodyParams.add(new BasicNameValuePair("receipt", receipt.toString()));
        try {
            final String url =
                    UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
                            "/accounts/") + _settingsService.getString("AccountId") + "/receipt";
            con = _httpUtils.createConnection(url, ticketParams, bodyParams, "POST");
            if (con != null) {
                con.connect();
                if (HttpUtils.isHttpSuccessful(con.getResponseCode())) {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(con.getInputStream()));
                } else {
                    _xmlParser.throwReceiptRegistrationError(con.getErrorStream());
                }
            }
        } catch (final EntitlementParserException e) {
            // Unlike registerReceipt, a parse failure here is only logged and sends no client
            // event.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Returns a list of all the entitlements for this ticket
     * 
     * @return A list of all the entitlements for this ticket
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        // An empty filter adds no productId parameters, so the server is asked for every
        // entitlement.
        return _getEntitlements(new ArrayList<String>());

    }

    /**
     * Returns a list of all the entitlements for this ticket and specified ProductIds
     * 
     * @param productIds
     *            List of productIds to filter entitlements by
     * @return A list of all the entitlements for this ticket
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements(final List<String> productIds) throws EntitlementException {
        // An empty filter returns an empty list without a request. The no-argument overload asks
        // for everything instead.
        return (productIds.isEmpty()) ? new ArrayList<Entitlement>() : _getEntitlements(productIds);
    }

    @Override
    public boolean isAuthenticated() {
        // Seeds synchronously if the background task has not run yet. After seeding the field is
        // never null, so the unboxing below is valid.
        if (_isAuthenticated == null) {
            seedAuthenticationValue();
        }
        return _isAuthenticated;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return this._authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal() {
        return this._tokenChangedSignal;
    }

    @Override
    public void logout() {
        HttpURLConnection con = null;
        // A queued logout is still sent even when the local flag already says logged out, so a
        // server logout that failed earlier gets retried.
        if (isAuthenticated() || this.isLogoutQueued()) {
            // Local state is cleared before the request, so listeners see the logout even if the
            // server call fails.
            this.setAuthenticationValue(false);
            this.setToken(null);
            this.setUserName(null);
            this.setLogoutQueued(false);

            final List<NameValuePair> ticketParams = new ArrayList<NameValuePair>();
            // Safe to call from inside getTicket, because the queued flag was cleared just above.
            ticketParams.add(new BasicNameValuePair("ticket", this.getTicket()));

            try {
                final String url =
                        UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
                                "/user/logout");
                // Logout sends only the ticket query parameter, with no body.
                con = _httpUtils.createConnection(url, ticketParams, null, "POST");
                if (con != null) {
                    con.connect();
                    if (HttpUtils.isHttpSuccessful(con.getResponseCode())) {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(con.getInputStream()));
                    } else {
                        _xmlParser.throwTicketParseError(con.getErrorStream());
                    }
                }
            } catch (final Exception e) {
                // Any failure queues the logout again, so the next getTicket retries it.
                // Exceptions other than the three types logged here are swallowed silently.
                this.setLogoutQueued(true);
                if (e instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                } else if (e instanceof EntitlementParserException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                } else if (e instanceof EntitlementException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

    @Override
    public boolean authenticate(final String userId, final String password, final String token) throws Exception {
        // A non-empty token is used as given and the credentials are ignored. Only when it is
        // empty are the user id and password exchanged for a token.
        String authToken = token;

        if (Strings.isNullOrEmpty(authToken)) {
            if (Strings.isNullOrEmpty(userId) || Strings.isNullOrEmpty(password)) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, 
                        "Empty username or password with empty token", false);
            } else {
                final DirectEntitlementResponse response = _directEntitlementService.getToken(userId, password);
                // Both a successful HTTP status and a non-empty token are required, so a success
                // status with no token still counts as invalid credentials.
                if (HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token)) {
                    setUserName(userId);
                    setToken(response.token);
                    authToken = response.token;
                } else {
                    throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, 
                            "Invalid username and/or password", false);
                }
            }
        }
        // Stores the caller's token. When it came from the exchange above, this repeats an
        // identical setToken and changes nothing.
        setToken(authToken);
        this.authenticate(authToken);

        // The private authenticate's result is not used. The answer is the authenticated flag as
        // updated by the server response.
        return this.isAuthenticated();
    }

    /**
     * Flags the service to reregister the device on next call to getTicket.
     */
    public void queueReregisterDevice() {
        this.setReregisterQueued(true);
    }

    /**
     * Flags the service state so that calling getTicket will trigger authenticate call if previously authenticated.
     */
    public void queueAuthenticate() {
        this.setAuthenticateQueued(true);
    }

    protected synchronized void setTicket(final String ticket) {
        // Setting the same ticket again is a no-op even without validation. A different value must
        // be non-empty, or IllegalArgumentException is thrown and the held ticket is kept.
        if (_ticket == null || !_ticket.equals( ticket)) {
            if (!Strings.isNullOrEmpty(ticket)) {
                _ticket = ticket;
                final SharedPreferences settings =
                        _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
                final SharedPreferences.Editor editor = settings.edit();
                editor.putString("entitlementTicket", _ticket);
                editor.apply();
            } else {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }
        }
    }

    protected String registerDevice(final String prevTicket) {
        String ticket = null;
        HttpURLConnection con = null;
        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Amazon maps to "amazon", Samsung to "samsung", and any other marketplace to "android".
        final String store = _settingsService.getMarketplace() == Marketplace.AMAZON
                ? "amazon"
                : (_settingsService.getMarketplace() == Marketplace.SAMSUNG
                    ? "samsung"
                    : "android");
        params.add(new BasicNameValuePair("store", store));
        params.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));
        final String resolution = _settingsService.getSupportedRenditionsAsServerString();
        // When no supported renditions are reported, the server is asked for all target
        // dimensions.
        if (resolution != null) {
            params.add(new BasicNameValuePair("targetDimension", resolution));
        } else {
            params.add(new BasicNameValuePair("targetDimension", "all"));
        }

        // A previous ticket is sent only when reregistering. First registration from getTicket
        // passes null and omits it.
        if (!Strings.isNullOrEmpty(prevTicket)) {
            params.add(new BasicNameValuePair("ticket", prevTicket));
        }

        try {
            final String url =
                    UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
            con = _httpUtils.createConnection(url, params);
            if (con != null) {
                con.connect();
                if (HttpUtils.isHttpSuccessful(con.getResponseCode())) {
                    // Null if the response has no ticket. An empty, non-null ticket would make
                    // setTicket throw.
                    ticket = updateFromTicketResponse(_xmlParser.parseTicketResponse(con.getInputStream()));
                } else {
                    // An unsuccessful status is reported with its code, and the method returns
                    // null rather than throwing.
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(con.getResponseCode());
                    _loggingService.createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(payload)
                            .send();
                }
            }
        } catch (final IOException e) {
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
        } catch (final EntitlementParserException e) {
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // The reregister flag is cleared only when a ticket came back, so any failure leaves it
        // set for the next getTicket.
        if (ticket != null) {
            this.setReregisterQueued(false);
        }
        return ticket;
    }

    protected String updateFromTicketResponse(final TicketResponse response) {
        // The server already treats the user as logged out, so a pending logout has nothing left
        // to do.
        if (!response.isLoggedIn) {
            setLogoutQueued(false);
        }
        setAuthenticationValue(response.isLoggedIn);
        // A response without a ticket keeps the current one. The returned value is still the
        // response's ticket, which may be null.
        if (response.ticket != null) {
            setTicket(response.ticket);
        }
        return response.ticket;
    }

    protected void updateFromIntegratorDetailsResponse(final List<IntegratorDetails> integratorList) {
        // Only the first integrator's token is used. An empty token is ignored, so this path never
        // clears a stored token.
        if (integratorList != null && integratorList.size() > 0) {
            IntegratorDetails integrator = integratorList.get(0);
            String token = integrator.authToken;
            if (!Strings.isNullOrEmpty(token)) {
                setToken(token);
            }
        }
    }

    private void seedAuthenticationValue() {
        // Preferences are fetched outside the lock. The null check inside the lock lets only the
        // first writer set the value.
        SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                "EntitlementPrefs", 0);
        synchronized (_authenticationLock) {
            if (_isAuthenticated == null) {
                _isAuthenticated = settings.getBoolean("entitlementLoggedIn", false);
            }
        }
    }

    private void setAuthenticationValue(boolean isAuthenticated) {
        // Comparing through isAuthenticated seeds the flag first, so persistence and the signal
        // happen only on a real change. Example: stored false and response true gives a write and
        // dispatch(true); a second true does nothing.
        if (isAuthenticated != this.isAuthenticated()) {
            synchronized (_authenticationLock) {
                this._isAuthenticated = isAuthenticated;
            }
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
            editor.apply();
            _authenticationChangedSignal.dispatch(this._isAuthenticated);
        }
    }
    private boolean isLogoutQueued() {
        // Like the other queue flags, this is read from preferences once and then served from the
        // field.
        if (_logoutQueued == null) {
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            _logoutQueued = settings.getBoolean("entitlementLogoutQueued", false);
        }
        return _logoutQueued;
    }
    private void setLogoutQueued(boolean isQueued) {
        // Writes preferences only when the value changes, so repeated clears cost nothing.
        boolean queued = isLogoutQueued();
        if (isQueued != queued) {
            this._logoutQueued = isQueued;
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
            editor.apply();
        }
    }

    private boolean isAuthenticateQueued() {
        if (_authenticateQueued == null) {
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            _authenticateQueued =
                    settings.getBoolean("entitlementAuthenticateQueued", false);
        }
        return _authenticateQueued;
    }

    private void setAuthenticateQueued(boolean isQueued) {
        // Same change-only write as setLogoutQueued.
        boolean queued = isAuthenticateQueued();
        if (isQueued != queued) {
            this._authenticateQueued = isQueued;
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            editor.apply();
        }
    }

    private boolean isReregisterQueued() {
        if (_reregisterQueued == null) {
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            _reregisterQueued =
                    settings.getBoolean("entitlementReregisterQueued", false);
        }
        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean isQueued) {
        // Same change-only write as the other queue setters.
        boolean queued = isReregisterQueued();
        if (isQueued != queued) {
            this._reregisterQueued = isQueued;
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "EntitlementPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            editor.apply();
        }
    }

    /**
     * Returns a list of entitlements for the specified ProductIds
     * 
     * @param productIds
     *            List of productIds to filter entitlements by
     * @return A list of all the entitlements for this ticket filtered by a list of productIds
     * @throws EntitlementException
     */
    private List<Entitlement> _getEntitlements(final List<String> productIds) throws EntitlementException {
        List<Entitlement> entitlements = null;
        HttpURLConnection con = null;
        final List<NameValuePair> ticketParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> productParams = new ArrayList<NameValuePair>();
        // Each product id becomes its own repeated productId parameter. For example, two ids give
        // two productId entries alongside one ticket parameter.
        ticketParams.add(new BasicNameValuePair("ticket", getTicket()));
        for (final String productId : productIds) {
            productParams.add(new BasicNameValuePair("productId", productId));
        }
        try {
            LinkedList<Header> headers = new LinkedList<Header>();
            // Sent as a request header, not as a query or body parameter.
            headers.add(new BasicHeader("x-api-version", "201402"));

            final String url =
                    UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
                            "/accounts/") + _settingsService.getString("AccountId");

            // If createConnection returns null, the method returns null instead of a list.
            con = _httpUtils.createConnection(url, ticketParams, productParams, headers, "POST");
            if (con != null) {
                con.connect();
                if (HttpUtils.isHttpSuccessful(con.getResponseCode())) {
                    EntitlementsResponse entitlementsResponse = _xmlParser.parseEntitlementsResponse(
                            con.getInputStream());
                    // The ticket part of the entitlements response updates the ticket and login
                    // state. The integrator list can then replace the auth token.
                    updateFromTicketResponse(entitlementsResponse.ticketResponse);
                    updateFromIntegratorDetailsResponse(entitlementsResponse.integrators);
                    entitlements = entitlementsResponse.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
                } else {
                    _xmlParser.throwEntitlementsRetrievalError(con.getErrorStream());
                }
            }
        } catch (final IOException e) {
            // Network and parse failures are both wrapped as retrieval exceptions, unlike the
            // receipt methods, which swallow parse errors.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "IOException while trying to connect to communicate with entitlement server.",
                    e);
        } catch (final EntitlementParserException e) {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "unable to parse entitlements response.",
                    e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return entitlements;
    }

    private boolean authenticate(final String token) throws Exception {
        boolean authenticated = false;
        // An empty token is logged and yields false with no network call and no change to the
        // queued flag.
        if (Strings.isNullOrEmpty(token)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        } else {
            final List<NameValuePair> ticketParams = new ArrayList<NameValuePair>();
            final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
            // When called from getTicket's replay, the authenticate flag is already cleared and no
            // reregistration is pending, so this nested getTicket does not loop.
            ticketParams.add(new BasicNameValuePair("ticket", this.getTicket()));
            bodyParams.add(new BasicNameValuePair("authToken", token));
            bodyParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            bodyParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            HttpURLConnection con = null;
            try {
                try {
                    final String url =
                            UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
                                    "/integrators/");
                    // The path is the origin joined with "/integrators/", then the integrator id,
                    // "/accounts/", the account id and "/tickets".
                    con =
                            _httpUtils.createConnection(
                                    url + _settingsService.getString("IntegratorId") + "/accounts/"
                                            + _settingsService.getString("AccountId") + "/tickets",
                                    ticketParams,
                                    bodyParams,
                                    "POST");
                } catch (final Exception e) {
                    // Failures building or opening the connection are wrapped in
                    // EntitlementException. Exceptions from reading the response code or parsing
                    // propagate unchanged.
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }
                if (con != null) {
                    try {
                        con.connect();
                    } catch (final Exception e) {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);

                    }
                    if (HttpUtils.isHttpSuccessful(con.getResponseCode())) {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(con.getInputStream()));
                    } else {
                        _xmlParser.throwTicketParseError(con.getErrorStream());
                    }
                }
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            // Only a confirmed login clears a queued authentication. Otherwise getTicket's caller
            // decides whether to queue it again.
            if (this.isAuthenticated()) {
                this.setAuthenticateQueued(false);
            }

            authenticated = this.isAuthenticated();
        }
        return authenticated;
    }
}
