/*
 * Sends client events to a remote logging endpoint as HTTP query parameters. The logClientEvent
 * overloads flatten their arguments into "key=value" strings and pass them to
 * sendClientEventInBackground, which runs sendClientEvent on the background executor.
 * sendClientEvent finds the endpoint in SettingsService and adds device, session, version, OS and
 * account parameters. It opens the connection through HttpUtils and records the result in DpsLog.
 * LoggingServiceParameterBuilder offers a fluent way to reach the same overloads.
 */
package com.solvilia.dpstips.native_.logging;

import android.os.Build;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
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
public class LoggingService {
	@Inject BackgroundExecutor _backgroundExecutor;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;

	@Inject
	public LoggingService() {
	}

	/**
	 * The event and error type are sent as their wire strings. A null event gives no code
	 * parameter, and a null error type is dropped by getKeyValuePairsString.
	 */
	public void logClientEvent(final String issueId, final ClientEvent event, final String externalErrorCode, final ClientEventErrorType errorType, final String description) {
		String clientEventName = event == null ? null : event.toString();
		Map<String, String> data = new HashMap<String, String>();
		data.put("externalErrorCode", externalErrorCode);
		data.put("errorType", errorType == null ? null : errorType.toString());

		// The key-value string travels in the description slot and the caller's description in the
		// data slot, so they leave as the "description" and "data" query parameters.
		sendClientEventInBackground(issueId, clientEventName, getKeyValuePairsString(data), description);
	}


	/**
	 * The metadata map goes into the description string first. The payload's pairs, if a payload
	 * is given, are appended after a single space. The result goes to the shorter overload, which
	 * sends it as the data parameter.
	 */
	public void logClientEvent(final String issueId, final ClientEvent event, final String externalErrorCode, final ClientEventErrorType errorType, final String integratorId,
											final String articleId, final String responseSizeExpected, final String responseSizeActual,
											final ClientEventUnderlyingReason underlyingReason, final ClientEventPayload payload) {
		Map<String, String> metaData = new HashMap<String, String>();

		metaData.put("articleId", articleId);
		metaData.put("integratorId", integratorId);
		metaData.put("responseSizeActual", responseSizeActual);
		metaData.put("responseSizeExpected", responseSizeExpected);
		metaData.put("underlayingReason", underlyingReason == null ? null : underlyingReason.toString());

		String description = getKeyValuePairsString(metaData);

		if (payload != null) {
			Map<String, String> payloaData = payload.getPropertiesMap();
			description += " " + getKeyValuePairsString(payloaData);
		}

		logClientEvent(issueId, event, externalErrorCode, errorType, description);
	}

	public LoggingServiceParameterBuilder createLogBuilder() {
		return new LoggingServiceParameterBuilder(this);
	}

	/**
	 * Returns at once. The request runs later on the executor, and its outcome is only logged.
	 */
	public void sendClientEventInBackground(final String issueId, final String code, final String description, final String data) {
		Runnable client = new Runnable() {

			@Override
			public void run() {
				sendClientEvent(issueId, code, description, data);
			}
		};

		_backgroundExecutor.execute(client);
	}

	public void sendClientEvent(String issueId, String code, String description, String data) {
		String serviceUrl = getServiceUrl();
		// Without a configured endpoint the event is dropped silently, and no connection is made.
		if (Strings.isNullOrEmpty(serviceUrl)) return;

		HttpURLConnection connection = null;
		try {
			List<NameValuePair> queryParams = getDefaultQueryParams();

			// Null or empty values are left out of the query rather than sent as empty parameters.
			if (!Strings.isNullOrEmpty(issueId)) {
				queryParams.add(new BasicNameValuePair("issueId", issueId));
			}

			if (!Strings.isNullOrEmpty(code)) {
				queryParams.add(new BasicNameValuePair("code", code));
			}

			if (!Strings.isNullOrEmpty(description)) {
				queryParams.add(new BasicNameValuePair("description", description));
			}

			if (!Strings.isNullOrEmpty(data)) {
				queryParams.add(new BasicNameValuePair("data", data));
			}

			final String url = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
			connection = _httpUtils.createConnection(url, queryParams);

			// createConnection can return null, in which case nothing is sent and no error is
			// logged.
			if (connection != null) {
				// A 5000 ms read timeout keeps a slow server from holding the executor thread for
				// long.
				connection.setReadTimeout(5000);

				connection.connect();

				int responseCode = connection.getResponseCode();

				if (HttpUtils.isHttpSuccessful(responseCode)) {
					DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
				} else {
					DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
		} finally {
			// The connection is closed on success, on an error status and on an IOException.
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	protected String getClientVersion() {
		return _deviceUtils.getClientVersion();
	}

	/**
	 * Returns a fresh list on each call, so sendClientEvent can append event-specific parameters
	 * without changing shared state.
	 */
	protected List<NameValuePair> getDefaultQueryParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
		list.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		list.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		list.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
		list.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		return list;
	}

	/**
	 * The dedicated logging endpoint takes priority. If it is null or empty, the fulfillment
	 * origin is used as is, without the "loggingservice" segment. A dedicated endpoint that does
	 * not already end in that segment has it appended through UriUtils.combinePathParts.
	 */
	protected String getServiceUrl() {
		String loggingServiceUrl = _settingsService.getString("Endpoints/LoggingService");
		if (Strings.isNullOrEmpty(loggingServiceUrl)) {
			loggingServiceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
		} else {
			// append the service path part if the endpoint does not end with it
			if (!loggingServiceUrl.endsWith("loggingservice")) {
				loggingServiceUrl = UriUtils.combinePathParts(loggingServiceUrl, "loggingservice");
			}
		}
		return loggingServiceUrl;
	}
	
	/**
	 * Joins the non-null entries as "key=value" with single spaces and drops the trailing space.
	 * For example, {a=1, b=null, c=3} gives "a=1 c=3", though the order follows HashMap iteration
	 * and is not fixed. An empty map, or one with only null values, gives "".
	 */
	protected String getKeyValuePairsString(Map<String, String> values) {
		String pairs = "";
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() != null) {
				pairs += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
			}
		}

		return (!Strings.isNullOrEmpty(pairs)) ? pairs.substring(0, pairs.length() - 1) : pairs;
	}

	/**
	 * toString returns the wire name that is sent as the code parameter.
	 */
	public enum ClientEvent {
		VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
		VIEWER_CATALOG_ERROR("ViewerCatalogError"),
		VIEWER_MANIFEST_ERROR("ViewerManifestError"),
		VIEWER_ARTICLE_ERROR("ViewerArticleError"),
		VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
		VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
		VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
		VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
		ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");

		private String _event;
		private ClientEvent(String event) {
			_event = event;
		}

		@Override
		public String toString() {
			return _event;
		}
	}

	public static enum ClientEventErrorType {
		XML_PARSE("xmlParse"),
		JSON_PARSE("jsonParse"),
		INCOMPLETE_DOWNLOAD("jsonParse"),
		ENTITLEMENT("entitlement"),
		FAILURE_RESPONSE("failureResponse"),
		MISSING_DATA("missingData"),
		EXTRACTION("extraction"),
		VALIDATE("validate"),
		UNAVAILABLE("unavailable"),
		UNCATELOGED("uncateloged"),
		REGISTER_DEVICE("registerDevice");

		private String _type;
		private ClientEventErrorType(String type) {
			_type = type;
		}

		@Override
		public String toString() {
			return _type;
		}
	}

	public static enum ClientEventUnderlyingReason {
		CANNOT_PARSE_RESPONSE("CannotParseResponse"),
		REQUEST_FAILED("RequestFailed"),
		MD5_MISMATCH("MD5Mismatch"),
		ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
		CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
		ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
		FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
		ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),
		CANNOT_ADD_RECEIPT("CannotAddReceipt"),
		PURCHASE_FAILED("PurchaseFailed"),
		CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
		MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
		WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
		USER_NOT_SIGNED_IN("UserNotSignedIn"),
		PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
		CANNOT_CONTACT_STORE("CannotContactStore"),
		CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
		CANNOT_FIND_RECEIPT("CannotFindReceipt"),
		BILLING_SERVICE_FAILURE("BillingServiceFailure"),
		INVALID_BROKER("InvalidBroker"),
		ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
		PUBLICATION_CONFIGURATION("PublicationConfiguration"),
		UNKNOWN("unknown"),
		INVALID_PURCHACE("InvalidPurchace");

		private String _reason;
		private ClientEventUnderlyingReason(String reason) {
			_reason = reason;
		}

		@Override
		public String toString() {
			return _reason;
		}
	}

	/**
	 * Null fields are still placed in the map, but getKeyValuePairsString leaves them out of the
	 * output.
	 */
	public static class ClientEventPayload {
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		public Map<String, String> getPropertiesMap() {
			Map<String, String> map = new HashMap<String, String>();

			map.put("httpStatusCode", httpStatusCode);
			map.put("httpStatusString", httpStatusString);
			map.put("message", message);
			map.put("requestUrl", requestUrl);
			map.put("entitlementTicket", entitlementTicket);

			return map;
		}
	}
}
