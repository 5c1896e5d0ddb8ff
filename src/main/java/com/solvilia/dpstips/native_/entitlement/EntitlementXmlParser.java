/*
 * Turns entitlement service XML replies into TicketResponse and EntitlementsResponse objects, and
 * turns error replies into thrown EntitlementException subtypes. Each public parse method reads
 * one stream with a pull parser from BaseXmlParser, walks the root element's children in a loop
 * and hands nested elements to private helpers that return on the nested element's end tag. The
 * three throw methods share parseError and throwGenericEntitlementError: caller-specific codes are
 * checked first, then the shared HTTP status table, and anything left becomes UNKNOWN_ERROR. Every
 * public method closes the stream it was given.
 */
package com.solvilia.dpstips.native_.entitlement;

import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.entitlement.exceptions.EntitlementException;
import com.solvilia.dpstips.native_.entitlement.exceptions.EntitlementsRetrievalException;
import com.solvilia.dpstips.native_.entitlement.exceptions.ReceiptRegistrationException;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.logging.LoggingService.ClientEvent;
import com.solvilia.dpstips.native_.logging.LoggingService.ClientEventErrorType;
import com.solvilia.dpstips.native_.logging.LoggingService.ClientEventUnderlyingReason;
import com.solvilia.dpstips.native_.logging.LoggingServiceParameterBuilder;
import com.solvilia.dpstips.native_.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton in the Dagger graph, so one instance serves all callers; the only field is the logging
 * service, and no parse state is kept between calls.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {
	
	@Inject
	public EntitlementXmlParser(LoggingService loggingService) {
		this._loggingService = loggingService;
	}

	/**
	 * Expects a <response> root; ticket and isLoggedIn children fill the result, other children
	 * are skipped, and missing elements leave the defaults null and false. A different root name
	 * makes require throw XmlPullParserException, which surfaces as EntitlementParserException.
	 */
	public TicketResponse parseTicketResponse(InputStream response) throws EntitlementParserException {
		TicketResponse ticketResponse = new TicketResponse();
		try {
			XmlPullParser parser = createParser(response);
			parser.nextTag();	
			parser.require(XmlPullParser.START_TAG, null, "response" );
			// The loop ends at the first END_TAG it meets, which is the root's own only if each
			// branch leaves the parser on its child's end tag; non-start events such as whitespace
			// text are passed over.
			while ( parser.next() != XmlPullParser.END_TAG ) {
				
				if ( parser.getEventType() != XmlPullParser.START_TAG )
		            continue;
		        
		        String name = parser.getName();
		        if ( name.equals( "ticket" ) )
		        	ticketResponse.ticket = readXmlTextNoFail(parser);
		        else if ( name.equals( "isLoggedIn" ) )
		        	ticketResponse.isLoggedIn = readTextAsBoolean( parser, false );
		        else
		        	skipTag(parser);
			}
		} catch ( IOException e ) {
			// I/O and XML errors are wrapped in one checked type; runtime exceptions pass through
			// unwrapped, though the finally block still closes the stream.
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		} finally {
			// Runs on success and failure alike; a failure from close is swallowed so it cannot
			// replace the parsed result or the exception already in flight.
			if ( response != null )
				try{ response.close(); } catch(Exception e) {}
		}
		
		return ticketResponse;
	}
	
	public EntitlementsResponse parseEntitlementsResponse(InputStream response) throws EntitlementParserException {
		EntitlementsResponse entitlementsResponse = new EntitlementsResponse();
		// Created up front so ticket and isLoggedIn can be written straight into it; entitlements
		// and integrators stay null when their elements are absent, which differs from an empty
		// list.
		entitlementsResponse.ticketResponse = new TicketResponse();
		
		try {
			XmlPullParser parser = createParser(response);
			parser.nextTag();	
			// Same child loop as parseTicketResponse, but under an <entitlementsDetailsResponse>
			// root and with two more nested sections.
			parser.require( XmlPullParser.START_TAG, null, "entitlementsDetailsResponse" );
			while ( parser.next() != XmlPullParser.END_TAG ) {
			    if ( parser.getEventType() != XmlPullParser.START_TAG )
		            continue;
		        
		        String name = parser.getName();
		        if ( name.equals( "ticket" ) )
		        	 entitlementsResponse.ticketResponse.ticket = readXmlTextNoFail(parser);
		        else if ( name.equals( "isLoggedIn" ) )
		        	entitlementsResponse.ticketResponse.isLoggedIn = readTextAsBoolean( parser, false );
		        else if ( name.equals("entitlements") )
		        	entitlementsResponse.entitlements = parseEntitlements(parser);
		        else if ( name.equals( "integrators" ) )
		        	entitlementsResponse.integrators = parseIntegrators(parser);
		        else
		        	skipTag(parser);
			}
		} catch ( IOException e ) {
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		} finally {
			if ( response != null )
				try{ response.close(); } catch(Exception e) {}
		}
		
		return entitlementsResponse;
	}
	
	/**
	 * Never returns normally. Example: httpStatus 503 with errorCode STORE_DOWN throws STORE_DOWN;
	 * 503 with another code breaks out and the shared table throws SERVICE_UNAVAILABLE; 400 with
	 * an unlisted code matches neither and ends as UNKNOWN_ERROR.
	 */
	public void throwReceiptRegistrationError( InputStream input ) throws EntitlementException {
		ResponseError error = parseError(input);
		
		LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
		payload.httpStatusCode = error.errorCode;
		
		// The builder is prepared before the switch, but send runs only on a branch that then
		// throws, so a call logs at most one rejection event across this method and the shared
		// one.
		LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
			.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
			.setClientEventErrorType(ClientEventErrorType.ENTITLEMENT)
			.setPayload(payload);
		
		switch (error.responseCode) {
		case 400:
			if ( "INVALID_PURCHASE".equals(error.errorCode) ) {
				builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.INVALID_PURCHACE).send();
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE,error.errorMessage,true);
			}
			else if ( "INVALID_BROKER".equals(error.errorCode) ) {
				builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.INVALID_BROKER).send();
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER,error.errorMessage,true);
			}
			else if ( PUBLICATION_CONFIGURATION.equals(error.errorCode) ) {
				builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION).send();
				throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION,error.errorMessage,true);				
			}
			// Leaving the switch here, or through the empty default, hands the error to the shared
			// status handling below.
			break;
		case 503:
			if ( "STORE_DOWN".equals(error.errorCode) ) {
				builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_CONTACT_STORE).send();
				throw new ReceiptRegistrationException( ViewerExceptionCode.STORE_DOWN,error.errorMessage,true);
			}
			break;
		default:
		}
		
		// Returns only when the shared table has no match, for example status 0 from a missing
		// httpStatus or 400 with an unlisted code, so the throw after it is the catch-all.
		throwGenericEntitlementError(error);
		throw new ReceiptRegistrationException( ViewerExceptionCode.UNKNOWN_ERROR,error.errorMessage);
	}
	
	/**
	 * Only 503 with VERIFICATION_FAILED gets a retrieval-specific code, and that branch sends no
	 * log event; 503 with any other code becomes SERVICE_UNAVAILABLE through the shared table.
	 */
	public void throwEntitlementsRetrievalError( InputStream input ) throws EntitlementException {
		ResponseError error = parseError(input);
		
		switch( error.responseCode ) {
		case 503:
			if ( VERIFICATION_FAILED.equals(error.errorCode) )
				throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, error.errorMessage,true);
			break;
		default:
		}
				
		throwGenericEntitlementError(error);
		throw new EntitlementsRetrievalException( ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	/**
	 * Has no ticket-specific codes: only the shared table applies, and the fallback reuses
	 * EntitlementsRetrievalException.
	 */
	public void throwTicketParseError(InputStream input) throws EntitlementException{
		ResponseError error = parseError(input);
		
		throwGenericEntitlementError(error);
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	/**
	 * Throws an EntitlementException for known statuses, or returns normally when nothing matches
	 * so each caller can throw its own fallback. 401, 404, 500 and 503 send a rejection event
	 * before throwing, while the two 400 codes throw without one. The boolean passed to each
	 * exception here is false only for 401.
	 */
	private void throwGenericEntitlementError( ResponseError error ) throws EntitlementException {
		LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
		payload.httpStatusCode = error.errorCode;
		
		LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
				.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
				.setClientEventErrorType(ClientEventErrorType.ENTITLEMENT)
				.setPayload(payload);
				
		switch(error.responseCode ) {
		case 400:
			if ( "INVALID_TICKET".equals(error.errorCode))
				throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, error.errorMessage,true );
			else if ( "INVALID_ARGUMENTS".equals(error.errorCode) )
				throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage,true);
			// A 400 with any other code falls out of the switch and returns to the caller.
			break;
		case 401:
			builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.USER_NOT_SIGNED_IN).send();
			throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage,false);
		case 404:
			builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
			throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage,true);
		case 500:
			builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage,true);
		case 503:
			builder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
			throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage,true);
		default: 
		}
	}
	
	
	/**
	 * Unlike the success parsers, it does not check the root element's name; it reads httpStatus,
	 * errorCode and errorMessage from whatever the root's direct children are. Missing elements
	 * leave status 0 and empty strings, and status 0 matches no case in any switch, so such a
	 * reply ends as UNKNOWN_ERROR. A malformed document or a non-numeric httpStatus throws
	 * UNKNOWN_ERROR before any classification.
	 */
	private ResponseError parseError( InputStream input ) throws EntitlementException {
		ResponseError error = new ResponseError();
		try {
			XmlPullParser parser = createParser(input);
			parser.nextTag();
			while ( parser.next() != XmlPullParser.END_TAG ) {
				if ( parser.getEventType() != XmlPullParser.START_TAG )
		            continue;
		        String name = parser.getName();
		        if ( name.equals( "httpStatus" ) )
		        	error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
		        else if ( name.equals( "errorCode" ) )
		        	error.errorCode = readXmlTextNoFail(parser);
		        else if ( name.equals( "errorMessage" ) )
		        	error.errorMessage = readXmlTextNoFail(parser);
		        else
		        	skipTag(parser);
			}
		} catch (XmlPullParserException e) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,"Unable to parse server error message" );
		} catch (NumberFormatException e) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,"Unable to parse server error message" );
		} catch (IOException e) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,"Trouble reading server error message");
		} finally {
			if ( input != null )
				try{ input.close(); } catch(Exception e) {}
		}
		return error;
	}
	
	/**
	 * Expects the parser on <entitlements>; it adds one Entitlement per <entitlement> child in
	 * document order and returns an empty list, not null, when there are none.
	 */
	private List<Entitlement> parseEntitlements( XmlPullParser parser ) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG,null,"entitlements");
		List<Entitlement> entitlements = new ArrayList<Entitlement>();
		
		while ( parser.next() != XmlPullParser.END_TAG ) {
			if( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
		
			if ( parser.getName().equals("entitlement") )
				entitlements.add(parseEntitlement(parser));
			else
				skipTag(parser);
		}
		
		return entitlements;
	}
	
	/**
	 * The source element is stored in the type field, and subscriberInfo is flattened onto this
	 * same Entitlement. A repeated child overwrites the earlier value, so the last one wins.
	 */
	private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG,null,"entitlement");
		Entitlement entitlement = new Entitlement();
		while ( parser.next() != XmlPullParser.END_TAG ) {

			if ( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
			String name = parser.getName();
			if ( name.equals( "productId" ) )
				entitlement.productId = readXmlTextNoFail(parser);
			else if ( name.equals( "source" ) )
				entitlement.type = readXmlTextNoFail(parser);
			else if ( name.equals( "subscriberInfo" ) )
				parseSubscriberInfo(entitlement,parser);
			else
				skipTag(parser);
		}
			
		return entitlement;
	}
	
	/**
	 * Same pattern as parseEntitlements, for <integratorDetails> children; the list is empty, not
	 * null, when none are present.
	 */
	private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
		parser.require(XmlPullParser.START_TAG, null, "integrators" );
		while( parser.next() != XmlPullParser.END_TAG ) {
			
			if ( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
			
			if ( parser.getName().equals("integratorDetails") )
				integrators.add(parseIntegratorDetails(parser));
			else
				skipTag(parser);
		}
		return integrators;
	}
	
	/**
	 * integratorId fills id, and either field stays null when its element is missing.
	 */
	private IntegratorDetails parseIntegratorDetails(XmlPullParser parser ) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
		
		IntegratorDetails details = new IntegratorDetails();
		while( parser.next() != XmlPullParser.END_TAG ) {
			
			if( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
			
			String name = parser.getName();
			if ( name.equals("integratorId"))
				details.id = readXmlTextNoFail(parser);
			else if ( name.equals("authToken"))
				details.authToken = readXmlTextNoFail(parser);
			else
				skipTag(parser);
		}
		return details;
	}
	
	/**
	 * Writes into the caller's Entitlement instead of returning a value: id and type become
	 * subscriberId and subscriberType. It returns on </subscriberInfo>, so parseEntitlement's loop
	 * resumes at the next sibling.
	 */
	private void parseSubscriberInfo(Entitlement entitlement,XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG,null,"subscriberInfo");
		while ( parser.next() != XmlPullParser.END_TAG ) {
			
			if( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
			
			String name = parser.getName();
			if ( name.equals("id"))
				entitlement.subscriberId = readXmlTextNoFail(parser);
			else if ( name.equals("type"))
				entitlement.subscriberType = readXmlTextNoFail(parser);
			else
				skipTag(parser);
		}
	}
	
	/**
	 * Defaults apply when a field is absent from the reply: code 0 matches no switch case, and the
	 * empty strings keep messages non-null.
	 */
	private class ResponseError {
		public int responseCode = 0;
		public String errorCode = "";
		public String errorMessage = "";
	}
	
	private LoggingService _loggingService = null;
	/**
	 * Typed Object but holding String values, so the equals calls made on them still compare text.
	 */
	private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
	private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
}
