package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers that format purchase, price, orientation and context values for analytics events.
 */
public class AnalyticsEventHelper {
    /**
     * Builds products string for folio transactions
     *
     * @param event event/event data
     * @return products string in the form "purchaseType;productId.marketplace;units;price",
     *         or null if the event is not a folio purchase event
     */
    public static String getProductsString(final TrackEvent event) {
        String productsString = null;
        if ((event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START))
            || (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))) {
            // For example, type "single", product "issue1", marketplace "androidStore", 1 unit and
            // price "1.99" give "single;issue1.androidStore;1;1.99".
            String purchaseTypeProductIdMarketPlace = String.format(Locale.US, "%s;%s",
                event.purchaseType, event.productId);
            if (event.marketplace != null &&
                !Strings.isNullOrEmpty(event.marketplace.toString())) {
                purchaseTypeProductIdMarketPlace = String.format(Locale.US, "%s.%s",
                    purchaseTypeProductIdMarketPlace, event.marketplace.toString());
            }

            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                productsString = String.format(Locale.US, "%s;%d;%s",
                    purchaseTypeProductIdMarketPlace,
                    event.units, Strings.nullToEmpty(event.price));
            } else {
                // Purchase starts carry no unit count or price, only the product part.
                productsString = purchaseTypeProductIdMarketPlace;
            }
        }
        return productsString;
    }

    /**
     * Returns a price given a priceAmountMicros value.<br>
     *     PriceAmountMicros = price * 10^6
     *
     * @param priceAmountMicros a string represented in micros
     * @return price
     */
    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        double priceInMicros = Double.parseDouble(priceAmountMicros);
        // For example, "1990000" becomes 1.99, and "1000000" prints as "1" because the pattern
        // drops trailing zeros.
        double price = priceInMicros / 1000000;
        // DecimalFormat uses US symbols, so the decimal separator is always a dot regardless of the
        // device locale.
        DecimalFormat priceFormatter = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
        return priceFormatter.format(price);
    }

    /**
     * Given a price with a currency symbol ("$1.20" or "1,20€"), return the
     * Locale whose currency symbol matches.  It iterates through all of the
     * Locales available on the device, returning the first match.  If no
     * match is found, it returns the app context Locale.
     *
     * @param formattedPrice a price with a currency symbol
     * @return The Locale of {@code formattedPrice}
     */
    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        Locale localeToTry = MainApplication.getAppContext().getResources().getConfiguration().locale;
        if (formattedPrice != null) {
            // Strips digits, separators, whitespace and '+', leaving the currency symbol, such as
            // "€" from "2,10 €".
            String symbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
            Locale[] installedLocales = NumberFormat.getAvailableLocales();
            for (Locale currentLocale : installedLocales) {
                String currencySymbol = NumberFormat
                    .getCurrencyInstance(currentLocale).getCurrency()
                    .getSymbol(currentLocale);
                // Matches either the symbol localised for that locale or the symbol in the default
                // locale. The first locale in the platform's list wins, so a symbol shared by
                // several currencies resolves to whichever comes first.
                if (currencySymbol.equals(symbol) ||
                    NumberFormat.getCurrencyInstance(currentLocale).getCurrency().getSymbol().equals(symbol)) {
                    return currentLocale;
                }
            }

            // A null price returns the fallback silently. Only an unmatched symbol is logged.
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.",
                    formattedPrice, localeToTry.toString());
        }
        return localeToTry;
    }

    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        Locale locale = getLocaleOfFormattedPrice(formattedPrice);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        return format.getCurrency().getCurrencyCode();
    }

    /**
     * Parses a formatted Price string to retrieve the Price in the appropriate format.
     * <p/>
     * i.e. '1€', 2,10€, $1.00 would all return as 1, 2.10, 1.00 respectively
     *
     * @param formattedPrice a String representing a Formatted Price.
     * @return the price without currency symbol, or null if {@code formattedPrice} is null
     */
    public static String getPriceFromFormattedPrice(String formattedPrice) {
        if (formattedPrice == null) {
            return null;
        }

        formattedPrice = formattedPrice.trim();

        String allCurrencySymbols = formattedPrice.replaceAll("[0-9.,\\s+]",""); //Currency Symbol
        String priceString = "";

        // For example, "$1.00" has the symbol at index 0, so the text after it is kept. With
        // "2,10€" the symbol is at index 4, so "2,10" is kept and becomes "2.10".
        int index = formattedPrice.indexOf(allCurrencySymbols);
        if(index == 0) {
            priceString = formattedPrice.substring(allCurrencySymbols.length()).trim();
        } else {
            priceString = formattedPrice.substring(0, index).trim();
        }

        // Every comma becomes a dot, so a grouped value like "1,000.50" turns into "1.000.50".
        priceString = priceString.replaceAll(",", ".");

        return priceString;
    }

    /**
     * Converts relative orientation to Portrait or Landscape w/ rotation
     * @param folioSupportedOrientations the {@link SupportedOrientations} for the Folio
     *                                   that we are requesting an orientation for.
     * @param cachedEventOrientation the cached orientation
     * @return AnalyticsOrientation corresponding to Portrait or Landscape w/ rotation
     */
    public static AnalyticsOrientation getOrientationForFolio(
            final SupportedOrientations folioSupportedOrientations,
            final AnalyticsOrientation cachedEventOrientation) {
        final AnalyticsOrientation orientation;

        if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            // cachedEventOrientation must be non-null for single-orientation folios. The flip
            // state is kept and the axis is forced to the folio's only orientation.
            if (cachedEventOrientation.isFlipped()) {
                orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.LANDSCAPE;
            }
        } else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            if (cachedEventOrientation.isFlipped()) {
                orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.PORTRAIT;
            }
        } else {
            //Must be dual orientation, return the cached orientation
            orientation = cachedEventOrientation;
        }

        return orientation;
    }

    /**
     * Since events cached when the library has been downloading the folio could
     * not populate the folio's orientation and network info, that info needs to
     * be filled out from what was available when the events were cached.
     *
     * @param eventWithoutFolioInfo The event that is missing the network and folio orientation info
     * @param eventWithInitialFolioInfo The first cached event that was created when the folio was being
     *                                  downloaded, which included the state of the network and orientation
     *                                  at the time that download began.
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent eventWithoutFolioInfo, TrackEvent eventWithInitialFolioInfo) {
        eventWithoutFolioInfo.networkStatus = eventWithInitialFolioInfo.networkStatus;
        // Only the first event type decides, so eventTypes must not be empty.
        if (TrackEventType.isFolioRelatedEvent(eventWithoutFolioInfo.eventTypes.get(0))) {
            eventWithoutFolioInfo.orientation = getOrientationForFolio(
                    eventWithoutFolioInfo.folioSupportedOrientations, eventWithInitialFolioInfo.orientation);
        } else {
            eventWithoutFolioInfo.orientation = eventWithInitialFolioInfo.orientation;
        }
    }

    public static String getOmniturePageName(TrackEvent trackEvent) {
        String omniturePageName = trackEvent.getName();

        // The stack title wins over the stack id. Neither is appended without a folio name.
        // Example: "Name | Folio | Stack".
        if(trackEvent.folioName != null && !Strings.isNullOrEmpty(trackEvent.folioName)) {
            omniturePageName += " | " + trackEvent.folioName;

            if(trackEvent.stackTitle != null && !Strings.isNullOrEmpty(trackEvent.stackTitle)) {
                omniturePageName += " | " + trackEvent.stackTitle;
            }
            else if(trackEvent.stackId != null && !Strings.isNullOrEmpty(trackEvent.stackId)) {
                omniturePageName += " | " + trackEvent.stackId;
            }
        }

        return omniturePageName;
    }

    public static String getEventContext(TrackEvent trackEvent) {
        // eventTypes must not be empty. A null or empty short name makes the whole method return
        // null.
        String eventName = trackEvent.eventTypes.get(0).getShortEventName();
        String eventContext = null;
        if(eventName != null && eventName.length() > 0) {
            //Prefix with the short event name, trimmed to 10 bytes
            eventContext = trim(eventName, 10);

            if(trackEvent.folioName != null && !Strings.isNullOrEmpty(trackEvent.folioName)) {
                //Append folio info after Event Name
                //Append Folio Name, trimmed to 27 bytes
                final int maxFolioNameLength = 27;

                eventContext += " | " +
                        trim(trackEvent.folioName, maxFolioNameLength);

                if (trackEvent.stackTitle != null && !Strings.isNullOrEmpty(trackEvent.stackTitle)) {
                    //Append Stack Title, trimmed to 25 bytes
                    final int maxStackTitleLength = 25;

                    eventContext += " | " +
                        trim(trackEvent.stackTitle, maxStackTitleLength);
                } else if (trackEvent.stackId != null && !Strings.isNullOrEmpty(trackEvent.stackId)) {
                    //Append Stack ID, trimmed to 25 bytes
                    final int maxStackLength = 25;

                    eventContext += " | " +
                        trim(trackEvent.stackId, maxStackLength);
                } else {
                    //No need to check screenID or overlay name as those are only appended if the
                    //stack title (or id) is already present
                    return eventContext;
                }

                if (trackEvent.screenId != null && !Strings.isNullOrEmpty(trackEvent.screenId)) {
                    //Append Screen ID, trimmed to 3 bytes
                    final int maxScreenIDLength = 3;

                    eventContext += " | " +
                        trim(trackEvent.screenId, maxScreenIDLength);
                }

                if (trackEvent.overlayName != null && !Strings.isNullOrEmpty(trackEvent.overlayName)) {
                    //Append Overlay Name, trimmed to 25 bytes
                    final int maxOverlayNameLength = 25;

                    eventContext += " | " +
                        trim(trackEvent.overlayName, maxOverlayNameLength);
                }
            }
        }
        return eventContext;
    }

    /**
     * Trim String to fit max bytes.
     *
     * @param text the text to trim
     * @param maxBytes the maximum number of UTF-8 bytes
     * @return the trimmed text, or an empty string if UTF-8 is not supported
     */
    private static String trim(String text, int maxBytes) {
        try {
            byte[] utf8Bytes = text.getBytes("UTF-8");

            if (utf8Bytes.length > maxBytes) {
                int index = 0;
                int resultByteCount = 0;

                do {
                    if ((utf8Bytes[index] & 0b10000000) == 0) {
                        index++;
                    } else if ((utf8Bytes[index] & 0b11100000) == 0b11000000) {
                        index += 2;
                    } else if ((utf8Bytes[index] & 0b11110000) == 0b11100000) {
                        index += 3;
                    } else {
                        index += 4;
                    }

                    if (index <= maxBytes) {
                        resultByteCount = new String(utf8Bytes, 0, index, "UTF-8").length();
                    }
                } while (index <= maxBytes);

                // The cut is made by character count, so the result holds the first
                // resultByteCount chars of the text.
                text = text.substring(0, resultByteCount);
            }

            return text;
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * True only for the seven listed type codes. Any other value is not persisted.
     */
    public static boolean isPersistedData(int eventType){
        boolean persistedData = (eventType == 2
                            ||  eventType == 30
                            ||  eventType == 18
                            ||  eventType == 3
                            ||  eventType == 33
                            ||  eventType == 42
                            ||  eventType == 25);
        return persistedData;
    }
}
