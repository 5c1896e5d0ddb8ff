/*
 * Builds the XML credentials body sent to the sign-in endpoint and reads the sign-in reply back
 * into a DirectEntitlementResponse. The service calls createCredentialsPayload before a version 2
 * POST and calls parseSignInResponse on the body of a successful reply. The class keeps no state
 * between calls, so the single injected instance can be shared.
 */
package com.solvilia.dpstips.native_.entitlement;

import com.solvilia.dpstips.native_.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser
{
    @Inject
    DirectEntitlementParser()
    {

    }

    /**
     * A null username or password is sent as an empty element. Each value is XML-escaped, so
     * "a<b&c" becomes "a&lt;b&amp;c" and cannot break the element structure.
     */
    public String createCredentialsPayload(final String username, final String password) throws DirectEntitlementParserException
    {
        final Escaper xmlContentEscaper = XmlEscapers.xmlContentEscaper();
        // A null Locale makes String.format apply no localization to the output.
        return String.format((Locale) null,
                "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
                xmlContentEscaper.escape(username == null ? "" : username),
                xmlContentEscaper.escape(password == null ? "" : password));
    }

    /**
     * With a null stream this returns the defaults untouched. Otherwise it fills fields from the
     * result and authToken elements. The stream is closed on every path, including failures.
     */
    public DirectEntitlementResponse parseSignInResponse(final InputStream inputStream) throws DirectEntitlementParserException
    {
        final DirectEntitlementResponse parsed = new DirectEntitlementResponse();
        try
        {
            if (inputStream != null)
            {
                final XmlPullParser parser = createParser(inputStream);
                // The scan ends at the first END_TAG event it meets, and only START_TAG events are
                // examined.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        continue;
                    }

                    final String name = parser.getName();
                    if (name.equals("result"))
                    {
                        // A missing or non-numeric httpResponseCode attribute makes parseInt throw
                        // NumberFormatException, which is rethrown below as a parser exception.
                        parsed.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                        parsed.errorCode = parser.getAttributeValue(null, "errorCode");
                    }
                    else if (name.equals("authToken"))
                    {
                        parsed.token =  readXmlTextNoFail(parser);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
        }
        catch (final IOException e)
        {
            throw new DirectEntitlementParserException(e);
        }
        catch (final XmlPullParserException e)
        {
            throw new DirectEntitlementParserException(e);
        }
        catch (final NumberFormatException e)
        {
            throw new DirectEntitlementParserException(e);
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    // Close failures are swallowed so they cannot replace the parse result or an
                    // exception already in flight.
                    inputStream.close();
                }
                catch (final Exception ignore)
                {

                }
            }
        }
        return parsed;
    }
}
