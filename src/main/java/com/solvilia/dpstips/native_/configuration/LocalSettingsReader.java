/*
 * Loads the app's bundled settings XML into a map keyed by element path. Only elements under
 * Android are read. A leaf with text is stored under its slash-joined path below Android, and a
 * leaf without text is descended into as a container. Rendition elements inside
 * SupportedRenditions are gathered into a collection of TargetDimension, and a GooglePlay, Amazon
 * or Samsung element inside Marketplace stores its own name under the Marketplace key. Parse or
 * lookup failures are logged, and whatever was read so far is returned.
 */
package com.solvilia.dpstips.native_.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the application-settings.xml raw resource and provides a map of setting keys and values.
 * Supported renditions are collected as TargetDimension objects.
 */
@Singleton
class LocalSettingsReader
{
    private Context _context;

    @Inject
    public LocalSettingsReader( Context context )
    {
        _context = context;
    }

    public Map<String, Object> getSettings()
    {
        // The parser writes straight into this map, so after a failure it holds the entries parsed
        // before the error rather than being empty.
        Map<String, Object> settingsMap = new HashMap<String, Object>();
        try
        {
            Resources res = _context.getResources();
            // Raw resource id of application-settings.xml
            InputStream appSettings = res.openRawResource( R.raw.application_settings );
            // The stream is closed inside the parser's finally block, not here.
            AppSettingsXmlParser.parseAppSettingsXml( appSettings, settingsMap );
        }
        catch( Resources.NotFoundException e )
        {
            DpsLog.e( DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e );
        }
        catch( XmlPullParserException e )
        {
            DpsLog.e( DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e );
        }
        catch( IOException e )
        {
            DpsLog.e( DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e );
        }

        return settingsMap;
    }

    private static class AppSettingsXmlParser extends BaseXmlParser
    {
        public static void parseAppSettingsXml( InputStream appSettings, Map<String, Object> settings ) throws
                XmlPullParserException, IOException
        {
            XmlPullParser parser = createParser( appSettings );

            // Moves to the root start tag, so the loop begins there.
            parser.nextTag();
            try
            {
                int eventType = parser.getEventType();
                // Ends at the first END_TAG seen at this level. The Settings wrapper is not
                // skipped, so the next event walks into its children, and its own end tag finishes
                // the loop.
                while( eventType != XmlPullParser.END_TAG )
                {
                    if( parser.getEventType() == XmlPullParser.START_TAG )
                    {
                        String name = parser.getName();
                        if( "Settings".equals( name ) )
                        {
                            // Skip this tag, it is just a wrapper
                        }
                        else if( "Android".equals( name ) )
                        {
                            processAndroidTag( parser, settings );
                        }
                        else
                        {
                            // we only care about the android tags, so skip anything else
                            skipTag( parser );
                        }
                    }
                    eventType = parser.next();
                }
            }
            finally
            {
                //noinspection ConstantConditions
                if( appSettings != null )
                {
                    try
                    {
                        appSettings.close();
                    }
                    catch( Exception e )
                    {
                        // Silently eat all errors here.
                    }
                }
            }
        }

        private static void processAndroidTag( XmlPullParser parser, Map<String, Object> settings ) throws
                XmlPullParserException, IOException
        {
            // Steps past the Android start tag so its children are read with an empty path prefix.
            parser.next();
            processSubTag( parser, settings, "" );
        }

        private static void processSubTag( XmlPullParser parser, Map<String, Object> settings, String subNode ) throws
                XmlPullParserException, IOException
        {
            // Each call consumes events until an END_TAG, which closes the element whose children
            // this level reads; nested containers recurse with a longer prefix.
            int eventType = parser.getEventType();
            while( eventType != XmlPullParser.END_TAG )
            {
                if( parser.getEventType() == XmlPullParser.START_TAG )
                {
                    String name = parser.getName();

                    // If we're inside the supported renditions, process any found rendition tags
                    if( subNode.startsWith( "SupportedRenditions" ) && name.equals( "Rendition" ) )
                    {
                        // Must run while the parser is still on the Rendition start tag, because
                        // attributes can only be read there and the text read below moves the
                        // parser on.
                        processRenditionTag( parser, settings );
                    }

                    // Whitespace-only text trims to empty, so such an element is treated as a
                    // container below.
                    String value = readXmlTextNoFail( parser ).trim();

                    if( subNode.startsWith( "Marketplace" ) &&
                            (name.equals( "GooglePlay" ) || name.equals( "Amazon" ) || name.equals( "Samsung" )))
                    {
                        // Example: an Amazon element under Marketplace stores Marketplace =
                        // Amazon, in addition to any path key its text produces.
                        settings.put( "Marketplace", name );
                    }

                    if( !Strings.isNullOrEmpty( value ) )
                    {
                        // Example: Android > Library > Title with text X is stored as
                        // Library/Title = X.
                        settings.put( subNode + name, value );
                    }
                    else
                    {
                        processSubTag( parser, settings, subNode + (name + "/") );
                    }
                }
                eventType = parser.next();
            }
        }

        private static void processRenditionTag( XmlPullParser parser, Map<String, Object> settings )
        {
            // A rendition missing either attribute, or with a non-integer value, is silently
            // ignored.
            String shortEdgeString = parser.getAttributeValue( null, "ShortEdge" );
            String longEdgeString = parser.getAttributeValue( null, "LongEdge" );

            if( shortEdgeString != null && longEdgeString != null )
            {
                Integer shortEdge = Ints.tryParse( shortEdgeString );
                Integer longEdge = Ints.tryParse( longEdgeString );

                if( shortEdge != null && longEdge != null )
                {
                    // The collection is created on the first valid rendition, so the key is absent
                    // when none are found.
                    Collection<TargetDimension> renditions = (Collection<TargetDimension>) settings.get(
                            "SupportedRenditions" );
                    if( renditions == null )
                    {
                        renditions = new ArrayList<TargetDimension>();
                        settings.put( "SupportedRenditions", renditions );
                    }

                    try
                    {
                        // The long edge goes first; dimensions the constructor rejects are logged
                        // and dropped without stopping the parse.
                        renditions.add( new TargetDimension( longEdge, shortEdge ) );
                    }
                    catch( IllegalArgumentException e )
                    {
                        // the rendition dimensions were rejected
                        DpsLog.e( DpsLogCategory.SETTINGS, e );
                    }
                }
            }
        }
    }
}
