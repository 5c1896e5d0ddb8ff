/*
 * Collects event details through chained setters, then sends them through LoggingService. It holds
 * no state beyond its fields, and nothing is sent until send is called. send() uses the long
 * logClientEvent overload, with the metadata and payload. send(String) uses the short overload,
 * where the given string replaces all metadata and the payload.
 */
package com.solvilia.dpstips.native_.logging;

public class LoggingServiceParameterBuilder {

	private LoggingService _service;
	private String _issueId;
	/**
	 * Defaults to "" rather than null, so unless it is set to null the description always contains
	 * "externalErrorCode=".
	 */
	private String _externalErrorCode = "";
	private LoggingService.ClientEvent _event;
	private LoggingService.ClientEventErrorType _errorType;
	private LoggingService.ClientEventUnderlyingReason _reason;
	private LoggingService.ClientEventPayload	_payload;

	// the integrator id and response sizes are never set
	private String _integratorId = null;
	private String _articleId = null;
	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;

	public LoggingServiceParameterBuilder(LoggingService service) {
		_service = service;
	}

	public LoggingServiceParameterBuilder setIssueId(String issueId) {
		_issueId = issueId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
		_event = event;
		return this;
	}

	public LoggingServiceParameterBuilder setExternalErrorCode(String errorCode) {
		_externalErrorCode = errorCode;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
		_errorType = errorType;
		return this;
	}

	public LoggingServiceParameterBuilder setArticleId(String articleId) {
		_articleId = articleId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
		_reason = reason;
		return this;
	}

	public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
		_payload = payload;
		return this;
	}

	/**
	 * The article id, reason and payload set through this builder reach the request only through
	 * this overload.
	 */
	public void send() {
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId,
				_articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
	}

	/**
	 * The given string is used as the description, and the article id, reason and payload are
	 * ignored.
	 */
	public void send(String data) {
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, data);
	}
}
