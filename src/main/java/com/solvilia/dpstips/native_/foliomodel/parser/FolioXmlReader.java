/*
 * Turns folio XML manifests into descriptors: readTopLevelFolioXml builds a Folio from the folder
 * manifest, and readArticleFolioXml builds one ArticleDescriptor from an article manifest. Both
 * walk the document with a pull parser, and nextInElement is the single loop primitive: every
 * branch that meets a start tag must consume that whole element, either with a reader or with
 * skipTag, before the loop moves on. The article path runs in two phases. First the XML is
 * collected into a ContentStack plus per-element holders (ParsedOverlay, OverlayAsset,
 * AssetRendition). Then these are converted into model objects: tiles with article coordinates,
 * slideshows and containers rewritten as multi-state overlays or scrollable frames, and
 * scrollable-frame chunk grids.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.AudioOverlay;
import com.solvilia.dpstips.native_.foliomodel.BaseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.BindableOverlay;
import com.solvilia.dpstips.native_.foliomodel.ButtonOverlay;
import com.solvilia.dpstips.native_.foliomodel.ChangeStateOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HorizontalJustification;
import com.solvilia.dpstips.native_.foliomodel.HtmlAsset;
import com.solvilia.dpstips.native_.foliomodel.HyperlinkOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImageOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImagePanOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImageSequenceOverlay;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.MatchOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.MultiStateOverlay;
import com.solvilia.dpstips.native_.foliomodel.NextStateOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OpenLinkAction;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;
import com.solvilia.dpstips.native_.foliomodel.OverlayActionGroup;
import com.solvilia.dpstips.native_.foliomodel.OverlayEvent;
import com.solvilia.dpstips.native_.foliomodel.PauseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.PlaySlideshowOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.foliomodel.ResetOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.ScalingBehavior;
import com.solvilia.dpstips.native_.foliomodel.ScrollableFrameOverlay;
import com.solvilia.dpstips.native_.foliomodel.SetPropertyOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.SleepOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StartOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StopOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.foliomodel.VerticalJustification;
import com.solvilia.dpstips.native_.foliomodel.VideoOverlay;
import com.solvilia.dpstips.native_.foliomodel.WebviewOverlay;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.model.vo.SectionDescriptor;
import com.solvilia.dpstips.native_.utils.BaseXmlParser;
import com.solvilia.dpstips.native_.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the folio manifests: the top-level Folio.xml of a folio folder (one entry per article) and
 * the Folio.xml of one article (pages, assets and overlays). The format is described in the
 * README ("Folio format").
 *
 * Every XML, I/O or value error is reported as a FolioReaderException, and so is a folio whose
 * format version is below MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION. The given stream is
 * always closed.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {
    /**
     * Property name a multi-state overlay reports its current state under. The match bindings made
     * for slideshow buttons compare against it.
     */
    static final String STATE_PROPERTY = "state";

    /**
     * Button attribute a slideshow button's match binding sets.
     */
    static final String SELECTED_ATTRIBUTE = "selected";

    /**
     * Matches a PDF object dictionary entry "/Type /Page" with optional whitespace between the two
     * names. The negative lookahead rejects a following letter, so the "/Type /Pages" tree nodes
     * are not counted. pageCountFor counts the matches when the XML names no page count.
     */
    private static final Pattern PDF_PAGE_PATTERN = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    /**
     * Only readTopLevelFolioXml needs it; a reader made with new (ArticleCacheUtilities) reads
     * articles only.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Fields are injected only when the reader comes from the injector, after this constructor has
     * run. A reader created with new therefore keeps _folioFactory null.
     */
    @Inject
    public FolioXmlReader() {
    }

    // ---------------------------------------------------------------------------------------------
    // Top level

    /**
     * Reads a folio folder's top-level Folio.xml into a Folio with one article per content stack.
     * folioRoot is the folder holding the manifest; article roots are its sub-folders named by the
     * article ids.
     */
    public Folio readTopLevelFolioXml(InputStream in, Uri folioRoot) throws FolioReaderException {
        // The descriptor is parsed and validated completely before the factory check, so a
        // malformed manifest is reported as a parse error even on a reader that has no factory.
        FolioDescriptor descriptor = readTopLevelFolioDescriptor(in, folioRoot);

        if (_folioFactory == null) {
            throw new FolioReaderException("No folio factory to create the folio " + descriptor.id);
        }

        return _folioFactory.createFolio(descriptor);
    }

    /**
     * The descriptor half of readTopLevelFolioXml.
     */
    FolioDescriptor readTopLevelFolioDescriptor(InputStream in, Uri folioRoot) throws FolioReaderException {
        // There is nothing to close on a null stream, so the method throws before the try block
        // whose finally closes the stream.
        if (in == null) {
            throw new FolioReaderException("No folio manifest to read");
        }

        // The root stays null when no Uri or Uri path is given. Article roots and
        // table-of-contents thumbnails are then not resolved at all, rather than being resolved
        // against a bogus folder.
        File root = null;
        if (folioRoot != null && folioRoot.getPath() != null) {
            root = new File(folioRoot.getPath());
        }

        FolioDescriptor descriptor = new FolioDescriptor();

        try {
            XmlPullParser parser = createParser(in);
            // nextTag skips the XML declaration, whitespace and comments. require then fails with
            // an XmlPullParserException, which is wrapped below, unless the document element is
            // named folio.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "folio");
            // The attributes must be read while the parser still sits on the folio start tag. The
            // first nextInElement call moves past it, after which they can no longer be read.
            readFolioAttributes(parser, descriptor);
            descriptor.root = root;

            // Each iteration sees one direct child event of folio. Text and end tags of nested
            // elements never reach this loop, because each branch consumes its child element
            // completely.
            while (nextInElement(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Recognised sections may come in any order. Content stacks copy
                // descriptor.targetDimensions as they are read, so a targetDimensions element
                // placed after contentStacks leaves the articles read before it without
                // dimensions.
                if (name.equals("targetDimensions")) {
                    descriptor.targetDimensions = readTargetDimensions(parser);
                } else if (name.equals("metadata")) {
                    readFolioMetadata(parser, descriptor);
                } else if (name.equals("contentStacks")) {
                    readTopLevelContentStacks(parser, descriptor, root);
                } else {
                    // Unknown top-level elements are skipped whole, so new manifest elements do
                    // not break older readers.
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        } finally {
            // The finally block closes the stream on success and on every exception path. Callers
            // must not rely on reading more from it.
            closeQuietly(in);
        }

        // This check runs only after the stream is closed and the whole document has been read.
        // The sections below are built only for a folio that has dimensions.
        if (descriptor.targetDimensions == null) {
            throw new FolioReaderException("Folio " + descriptor.id + " names no target dimensions");
        }

        // One section per section name used by the articles; "" is the default section.
        Set<String> sectionNames = new LinkedHashSet<String>();
        // The default section is added first, so it is always the first SectionDescriptor even
        // when no article uses it. The LinkedHashSet keeps the other names in the order of their
        // first article and drops duplicates. For example, articles in "", "News", "News" give two
        // sections.
        sectionNames.add("");
        for (ArticleDescriptor article : descriptor.articleDescriptors) {
            sectionNames.add(article.section);
        }
        for (String sectionName : sectionNames) {
            SectionDescriptor section = new SectionDescriptor();
            section.name = sectionName;
            descriptor.sectionDescriptors.add(section);
        }
        // The count includes the default section. Folios whose articles all use "" get one section
        // and hasSections false, while any named section makes it true.
        descriptor.hasSections = sectionNames.size() > 1;

        return descriptor;
    }

    /**
     * Only three text children are kept; the rest are skipped. A later element of the same name
     * overwrites an earlier one.
     */
    private void readFolioMetadata(XmlPullParser parser, FolioDescriptor descriptor)
            throws XmlPullParserException, IOException {
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("magazineTitle")) {
                descriptor.magazineTitle = readXmlTextNoFail(parser);
            } else if (name.equals("folioNumber")) {
                descriptor.folioNumber = readXmlTextNoFail(parser);
            } else if (name.equals("description")) {
                descriptor.description = readXmlTextNoFail(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Reads each contentStack child into an ArticleDescriptor. Folio-wide values (dimensions,
     * versions, default orientation) are copied into each article, so they must already be set on
     * the descriptor when this runs.
     */
    private void readTopLevelContentStacks(XmlPullParser parser, FolioDescriptor descriptor, File root)
            throws XmlPullParserException, IOException, FolioReaderException {
        // The set exists only to detect repeated ids. The article order itself comes from
        // descriptor.articleDescriptors.
        Set<String> ids = new LinkedHashSet<String>();
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!parser.getName().equals("contentStack")) {
                skipTag(parser);
                continue;
            }

            ArticleDescriptor article = new ArticleDescriptor();
            article.id = requiredAttribute(parser, "id");
            // Set.add returns false for an id already seen, so a second contentStack with the same
            // id fails the whole folio instead of producing two articles sharing one folder.
            if (!ids.add(article.id)) {
                throw new FolioReaderException("Folio " + descriptor.id + " lists article " + article.id + " twice");
            }
            // The index is the article's position in the list, taken before the add below. The
            // first article gets 0, the second 1, and so on.
            article.index = descriptor.articleDescriptors.size();
            String orientation = parser.getAttributeValue(null, "orientation");
            // An article without its own orientation inherits the folio's. readFolioAttributes has
            // already defaulted that to BOTH when the folio names none.
            article.orientations = orientation != null ? SupportedOrientations.fromString(orientation) : descriptor.orientation;
            String section = parser.getAttributeValue(null, "section");
            // This attribute value is only the first guess. A non-empty section element in the
            // metadata read below replaces it.
            article.section = section != null ? section : "";
            article.targetDimensions = descriptor.targetDimensions;
            article.formatVersion = descriptor.formatVersion;
            article.targetViewerVersion = descriptor.targetViewerVersion;
            // Each article's files live in a sub-folder of the folio root named after the article
            // id.
            File articleRoot = root != null ? new File(root, article.id) : null;
            article.root = articleRoot;

            // A ContentStack is used here only as a holder for the metadata children; its other
            // fields are ignored on this path.
            ContentStack metadata = new ContentStack();
            while (nextInElement(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("metadata")) {
                    readContentStackMetadata(parser, metadata);
                } else if (name.equals("tocImage")) {
                    // The thumbnail is resolved against the article folder, not the folio folder.
                    // When the root is unknown the source is dropped. skipTag runs in both cases
                    // so the element is still consumed.
                    String source = parser.getAttributeValue(null, "source");
                    if (source != null && articleRoot != null) {
                        article.tocThumbnail = resolveFile(articleRoot, source).getAbsolutePath();
                    }
                    skipTag(parser);
                } else {
                    skipTag(parser);
                }
            }

            article.title = metadata.title;
            article.kicker = metadata.kicker;
            article.author = metadata.author;
            article.description = metadata.description;
            article.isAdvertisement = metadata.isAdvertisement;
            article.hideFromToc = metadata.hideFromToc;
            // An empty section element does not clear the section chosen from the attribute,
            // because only a non-empty metadata section overrides it.
            if (metadata.section != null && metadata.section.length() > 0) {
                article.section = metadata.section;
            }

            descriptor.articleDescriptors.add(article);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Shared pieces

    /**
     * Reads the attributes of a folio element: id, format version (refused when too old), target
     * viewer version, orientation, binding direction and dates.
     */
    private void readFolioAttributes(XmlPullParser parser, FolioDescriptor descriptor) throws FolioReaderException {
        // A missing id is allowed here and stays null; the messages below then show "null".
        descriptor.id = parser.getAttributeValue(null, "id");

        String formatVersion = parser.getAttributeValue(null, "version");
        if (formatVersion == null) {
            throw new FolioReaderException("Folio " + descriptor.id + " names no format version");
        }
        // parseVersion throws for a missing or malformed value, so the version comparison below
        // always has a non-null Version.
        descriptor.formatVersion = parseVersion(formatVersion);
        // Manifests older than the application's minimum are refused outright, before any other
        // attribute or child element is read.
        if (descriptor.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
            throw new FolioReaderException("Folio " + descriptor.id + " has format version " + descriptor.formatVersion
                    + ", below the minimum parseable version " + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION);
        }

        String targetViewer = parser.getAttributeValue(null, "targetViewer");
        // A folio that names no target viewer gets the parser's default target viewer version
        // instead of null.
        descriptor.targetViewerVersion = targetViewer != null ? parseVersion(targetViewer) : FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;

        String orientation = parser.getAttributeValue(null, "orientation");
        descriptor.orientation = orientation != null ? SupportedOrientations.fromString(orientation) : SupportedOrientations.BOTH;

        String bindingDirection = parser.getAttributeValue(null, "bindingDirection");
        // A missing binding direction means left binding. Matching is case-insensitive ("Right" is
        // right binding). Any other word fails the read instead of guessing.
        if (bindingDirection == null || bindingDirection.equalsIgnoreCase("left")) {
            descriptor.isRightBinding = false;
        } else if (bindingDirection.equalsIgnoreCase("right")) {
            descriptor.isRightBinding = true;
        } else {
            throw new FolioReaderException("Unknown binding direction " + bindingDirection);
        }

        // Dates are optional; readDateAttribute gives null when the attribute is absent or empty,
        // and throws only for text that does not parse.
        descriptor.date = readDateAttribute(parser, "date");
        descriptor.lastUpdated = readDateAttribute(parser, "lastUpdated");
    }

    /**
     * Version.fromString may signal bad input either by throwing or by returning null. Both paths
     * become the same FolioReaderException. The value is trimmed first, so surrounding whitespace
     * is accepted.
     */
    private static Version parseVersion(String value) throws FolioReaderException {
        Version version;
        try {
            version = Version.fromString(value.trim());
        } catch (RuntimeException e) {
            throw new FolioReaderException("Malformed version " + value);
        }
        if (version == null) {
            throw new FolioReaderException("Malformed version " + value);
        }
        return version;
    }

    /**
     * An empty attribute is treated like a missing one, so date="" yields null instead of a parse
     * error.
     */
    private static Date readDateAttribute(XmlPullParser parser, String name) throws FolioReaderException {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            return parseDateString(value);
        } catch (ParseException e) {
            throw new FolioReaderException("Malformed date " + value);
        }
    }

    /**
     * The first targetDimension counts; the others are skipped.
     */
    private static TargetDimension readTargetDimensions(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only the first targetDimension element is used. Every child, used or not, is consumed by
        // the skipTag below, so the loop always ends on the closing tag of targetDimensions.
        TargetDimension result = null;
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("targetDimension") && result == null) {
                int wide = convertToInt(parser.getAttributeValue(null, "wideDimension"));
                int narrow = convertToInt(parser.getAttributeValue(null, "narrowDimension"));
                // The two attributes are ordered by value, so swapped attributes still give the
                // larger side first. For example, wideDimension 768 and narrowDimension 1024 give
                // TargetDimension(1024, 768).
                result = new TargetDimension(Math.max(wide, narrow), Math.min(wide, narrow));
            }
            skipTag(parser);
        }
        return result;
    }

    /**
     * The same reader fills the top-level metadata holder and the article's ContentStack. Repeated
     * scalar elements overwrite, while tags and intents accumulate in the stack's lists.
     */
    private static void readContentStackMetadata(XmlPullParser parser, ContentStack stack)
            throws XmlPullParserException, IOException {
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                stack.title = readXmlTextNoFail(parser);
            } else if (name.equals("kicker")) {
                stack.kicker = readXmlTextNoFail(parser);
            } else if (name.equals("author")) {
                stack.author = readXmlTextNoFail(parser);
            } else if (name.equals("description")) {
                stack.description = readXmlTextNoFail(parser);
            } else if (name.equals("isAdvertisement")) {
                stack.isAdvertisement = readTextAsBoolean(parser);
            } else if (name.equals("hideFromToc")) {
                stack.hideFromToc = readTextAsBoolean(parser);
            } else if (name.equals("section")) {
                stack.section = readXmlTextNoFail(parser);
            } else if (name.equals("hasPhoto")) {
                stack.hasPhoto = readTextAsBoolean(parser);
            } else if (name.equals("hasVideo")) {
                stack.hasVideo = readTextAsBoolean(parser);
            } else if (name.equals("hasAudio")) {
                stack.hasAudio = readTextAsBoolean(parser);
            } else if (name.equals("hasSlideshow")) {
                stack.hasSlideshow = readTextAsBoolean(parser);
            } else if (name.equals("tags")) {
                readStringList(parser, "tag", stack.tags);
            } else if (name.equals("intents")) {
                readStringList(parser, "intent", stack.intents);
            } else if (name.equals("other")) {
                // The name attribute must be read before readXmlTextNoFail, because reading the
                // text moves the parser past the start tag. The text is read even when the key is
                // missing, so the element is still consumed; an entry without a name is then
                // dropped.
                String key = parser.getAttributeValue(null, "name");
                String value = readXmlTextNoFail(parser);
                if (key != null) {
                    stack.otherMetadata.put(key, value);
                }
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Appends the text of each itemName child to the given list and skips any other child. Items
     * whose text reads as null are left out, so the list never holds null.
     */
    private static void readStringList(XmlPullParser parser, String itemName, List<String> list)
            throws XmlPullParserException, IOException {
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(itemName)) {
                String value = readXmlText(parser);
                if (value != null) {
                    list.add(value);
                }
            } else {
                skipTag(parser);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Article

    /**
     * Reads one article's Folio.xml. articleRoot is the folder holding it; every relative source
     * is resolved against it into an absolute file:// Uri. isRightBinding is the folio's binding
     * direction: a right-bound horizontal article gets its pages in reverse screen order.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding)
            throws FolioReaderException {
        // As in the top-level reader, a null stream throws before the try block, which would
        // otherwise close it.
        if (in == null) {
            throw new FolioReaderException("No article manifest to read");
        }
        if (articleRoot == null) {
            // This check runs before the try block, so the stream must be closed here by hand;
            // otherwise a missing root would leak it.
            closeQuietly(in);
            throw new FolioReaderException("No article root for the article manifest");
        }

        ContentStack stack = new ContentStack();
        boolean contentStackRead = false;
        // Page counts named by paginated renditions; AssetRendition has no field for them.
        Map<AssetRendition, Integer> pageCounts = new HashMap<AssetRendition, Integer>();

        try {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "folio");
            // ContentStack is a FolioDescriptor subtype, so the folio attributes (id, versions,
            // binding direction, dates) land in the FolioDescriptor part of the stack.
            readFolioAttributes(parser, stack);
            // readFolioAttributes has already defaulted a missing orientation to BOTH. Resetting
            // it to null lets createArticleDescriptor derive the orientations from the pages that
            // exist, unless the content stack names one.
            if (parser.getAttributeValue(null, "orientation") == null) {
                // Without a named orientation the article supports the orientations it has pages for.
                stack.orientation = null;
            }

            while (nextInElement(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("targetDimensions")) {
                    stack.targetDimensions = readTargetDimensions(parser);
                } else if (name.equals("contentStacks")) {
                    while (nextInElement(parser)) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        // Only the first content stack of an article manifest is read; any later
                        // one, or any other child, is logged and skipped. contentStackRead records
                        // whether a stack was found, which is checked after parsing.
                        if (parser.getName().equals("contentStack") && !contentStackRead) {
                            readArticleContentStack(parser, stack, articleRoot, pageCounts);
                            contentStackRead = true;
                        } else {
                            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping %s in article manifest %s", parser.getName(), stack.id);
                            skipTag(parser);
                        }
                    }
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        } finally {
            closeQuietly(in);
        }

        // A manifest without a content stack would give an article with no pages and default
        // values, so it is refused here after the stream has been closed.
        if (!contentStackRead) {
            throw new FolioReaderException("Article manifest " + stack.id + " has no content stack");
        }

        try {
            // Tile and descriptor building can still fail with IllegalArgumentException from the
            // model constructors. It is wrapped just like parse errors, so callers only ever see
            // FolioReaderException.
            return createArticleDescriptor(stack, articleRoot, isRightBinding, pageCounts);
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        }
    }

    /**
     * Fills the stack from the contentStack start tag and its children. The attributes must all be
     * read before the first nextInElement call, which leaves the start tag.
     */
    private void readArticleContentStack(XmlPullParser parser, ContentStack stack, File articleRoot,
                                         Map<AssetRendition, Integer> pageCounts)
            throws XmlPullParserException, IOException, FolioReaderException {
        String id = parser.getAttributeValue(null, "id");
        if (id != null) {
            // A missing id keeps the stack's current contentId. createArticleDescriptor then falls
            // back to the folio id, and after that to the folder name.
            stack.contentId = id;
        }
        String layout = parser.getAttributeValue(null, "layout");
        if (layout != null) {
            stack.layout = LayoutType.fromString(layout);
        }
        String smoothScrolling = parser.getAttributeValue(null, "smoothScrolling");
        if (smoothScrolling != null) {
            stack.smoothScrolling = SupportedOrientations.fromString(smoothScrolling);
        }
        String orientation = parser.getAttributeValue(null, "orientation");
        if (orientation != null) {
            stack.orientation = SupportedOrientations.fromString(orientation);
        }
        // The current field value is passed as the default, so an absent attribute leaves the
        // stack's prior value unchanged instead of resetting it.
        stack.alwaysDisplayOverlays = convertToBoolean(parser.getAttributeValue(null, "alwaysDisplayOverlays"), stack.alwaysDisplayOverlays);
        stack.enableZooming = convertToBoolean(parser.getAttributeValue(null, "enableZooming"), stack.enableZooming);
        stack.isTrustedContent = convertToBoolean(parser.getAttributeValue(null, "trustedContent"), stack.isTrustedContent);
        // This date goes into ContentStack's own lastUpdated field, which is separate from the
        // folio-level lastUpdated that readFolioAttributes set. A missing value keeps the earlier
        // value of that field.
        Date lastUpdated = readDateAttribute(parser, "lastUpdated");
        if (lastUpdated != null) {
            stack.lastUpdated = lastUpdated;
        }
        // The section is cleared so that only a section element in this stack's metadata sets it.
        // Fresh lists are created so assets and overlays from any earlier state are not mixed in.
        stack.section = null;
        stack.portraitAssets = new ArrayList<ContentStackAsset>();
        stack.landscapeAssets = new ArrayList<ContentStackAsset>();
        stack.portraitOverlays = new ArrayList<Overlay>();
        stack.landscapeOverlays = new ArrayList<Overlay>();

        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("metadata")) {
                readContentStackMetadata(parser, stack);
            } else if (name.equals("tocImage")) {
                String source = parser.getAttributeValue(null, "source");
                if (source != null) {
                    stack.toc = resolveUri(articleRoot, source);
                }
                skipTag(parser);
            } else if (name.equals("content")) {
                // Assets and overlays go into the lists created above. readContent must therefore
                // run after those assignments, which the attribute-reading code guarantees.
                readContent(parser, stack, articleRoot, pageCounts);
            } else {
                skipTag(parser);
            }
        }
    }

    private void readContent(XmlPullParser parser, ContentStack stack, File articleRoot,
                             Map<AssetRendition, Integer> pageCounts)
            throws XmlPullParserException, IOException, FolioReaderException {
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("assets")) {
                readAssets(parser, stack, articleRoot, pageCounts);
            } else if (name.equals("overlays")) {
                // Overlays are sorted into the orientation lists by which bounds they have, so an
                // overlay with both bounds ends up in both lists as the same object. createTiles
                // therefore only ever sees overlays whose bounds in its orientation are non-null.
                List<Overlay> overlays = readOverlayList(parser, articleRoot);
                for (Overlay overlay : overlays) {
                    if (overlay.portraitBounds != null) {
                        stack.portraitOverlays.add(overlay);
                    }
                    if (overlay.landscapeBounds != null) {
                        stack.landscapeOverlays.add(overlay);
                    }
                    // An overlay without any bounds cannot be placed on a page, so it is reported
                    // and left out of both lists instead of failing the article.
                    if (overlay.portraitBounds == null && overlay.landscapeBounds == null) {
                        DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Overlay %s has no bounds and is left out", overlay.id);
                    }
                }
            } else {
                skipTag(parser);
            }
        }
    }

    private void readAssets(XmlPullParser parser, ContentStack stack, File articleRoot,
                            Map<AssetRendition, Integer> pageCounts)
            throws XmlPullParserException, IOException, FolioReaderException {
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!parser.getName().equals("asset")) {
                skipTag(parser);
                continue;
            }

            // The landscape attribute is read from the asset start tag before the inner loop moves
            // past it, and it decides which page list the asset joins.
            boolean landscape = convertToBoolean(parser.getAttributeValue(null, "landscape"));
            ContentStackAsset asset = new ContentStackAsset();
            while (nextInElement(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!parser.getName().equals("assetRendition")) {
                    skipTag(parser);
                    continue;
                }
                String role = parser.getAttributeValue(null, "role");
                AssetRendition rendition = readAssetRendition(parser, articleRoot, pageCounts);
                // A rendition without a role counts as the page content. When several renditions
                // share a role, the last one wins. Renditions with an unknown role are still read,
                // which consumes their elements, but their values are dropped.
                if (role == null || role.equals("content")) {
                    asset.content = rendition;
                } else if (role.equals("thumbnail")) {
                    asset.thumbnail = rendition;
                } else if (role.equals("scrubber")) {
                    asset.scrubber = rendition;
                } else {
                    DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping asset rendition with role %s", role);
                }
            }

            // Every page needs a content rendition with a size, because createTiles takes each
            // page's width and height from it. Checking here reports the broken page instead of
            // failing later on a null size.
            if (asset.content == null) {
                throw new FolioReaderException("Article " + stack.id + " has a page without a content rendition");
            }
            if (asset.content.size == null) {
                throw new FolioReaderException("Page " + asset.content.source + " of article " + stack.id + " has no size");
            }
            (landscape ? stack.landscapeAssets : stack.portraitAssets).add(asset);
        }
    }

    /**
     * Reads an assetRendition element (attributes only). A pageCount attribute goes into
     * pageCounts (see pageCountFor).
     */
    private static AssetRendition readAssetRendition(XmlPullParser parser, File articleRoot,
                                                     Map<AssetRendition, Integer> pageCounts)
            throws XmlPullParserException, IOException, FolioReaderException {
        // Only attributes are read; skipTag then consumes the element and any children. A missing
        // type means a raster image, and source is required and resolved to an absolute file Uri
        // under the article root.
        AssetRendition rendition = new AssetRendition();
        String type = parser.getAttributeValue(null, "type");
        rendition.type = type != null ? AssetType.fromString(type) : AssetType.RASTER;
        rendition.source = resolveUri(articleRoot, requiredAttribute(parser, "source"));
        rendition.size = readSizeAttributes(parser);
        rendition.paginated = convertToBoolean(parser.getAttributeValue(null, "paginated"));
        rendition.includesOverlays = convertToBoolean(parser.getAttributeValue(null, "includesOverlays"));
        String pageCount = parser.getAttributeValue(null, "pageCount");
        if (pageCount != null) {
            // Only renditions whose XML names a page count get an entry. pageCountFor then uses it
            // if positive and otherwise counts the PDF pages itself.
            pageCounts.put(rendition, convertToInt(pageCount));
        }
        skipTag(parser);
        return rendition;
    }

    /**
     * Both attributes must be present; when either is missing the result is null. This is how
     * callers distinguish "no size given" from a zero size.
     */
    private static Dimension readSizeAttributes(XmlPullParser parser) {
        String width = parser.getAttributeValue(null, "width");
        String height = parser.getAttributeValue(null, "height");
        if (width == null || height == null) {
            return null;
        }
        return new Dimension(convertToInt(width), convertToInt(height));
    }

    // ---------------------------------------------------------------------------------------------
    // Article descriptor

    private ArticleDescriptor createArticleDescriptor(ContentStack stack, File articleRoot, boolean isRightBinding,
                                                      Map<AssetRendition, Integer> pageCounts)
            throws FolioReaderException {
        ArticleDescriptor article = new ArticleDescriptor();

        // The id preference is: content stack id, then folio id, then the folder name. The
        // mismatch below is only logged, so an article whose id differs from its folder still
        // loads.
        article.id = stack.contentId != null ? stack.contentId : stack.id;
        if (article.id == null) {
            article.id = articleRoot.getName();
        }
        if (!article.id.equals(articleRoot.getName())) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Article id %s differs from its folder %s", article.id, articleRoot.getName());
        }
        article.root = articleRoot;
        article.formatVersion = stack.formatVersion;
        article.targetViewerVersion = stack.targetViewerVersion;
        // ContentStack has its own lastUpdated (content stack attribute) beside the folio one.
        article.lastUpdated = stack.lastUpdated != null ? stack.lastUpdated : ((FolioDescriptor) stack).lastUpdated;

        article.title = stack.title;
        article.description = stack.description;
        article.author = stack.author;
        article.kicker = stack.kicker;
        article.isAdvertisement = stack.isAdvertisement;
        article.hideFromToc = stack.hideFromToc;
        article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        article.enableZooming = stack.enableZooming;
        article.isTrustedContent = stack.isTrustedContent;
        article.tags = stack.tags;
        article.intents = stack.intents;
        article.otherMetadata = stack.otherMetadata;
        if (stack.section != null) {
            article.section = stack.section;
        }
        if (stack.toc != null) {
            // The stack holds the table-of-contents image as a file Uri; the descriptor stores its
            // path.
            article.tocThumbnail = stack.toc.getPath();
        }

        // Each orientation is tiled separately from its own assets and overlays. For a right-bound
        // horizontal article, createTiles moves the overlays' bounds in place, so it must run
        // exactly once per orientation.
        article.portraitTiles = createTiles(stack.portraitAssets, stack.portraitOverlays, stack.layout, false, isRightBinding, pageCounts);
        article.landscapeTiles = createTiles(stack.landscapeAssets, stack.landscapeOverlays, stack.layout, true, isRightBinding, pageCounts);
        article.portraitPages = article.portraitTiles.size();
        article.landscapePages = article.landscapeTiles.size();
        article.portraitLayoutPolicy = stack.layout;
        article.landscapeLayoutPolicy = stack.layout;
        // smoothScrolling names the orientations in which the article scrolls smoothly. BOTH turns
        // it on for both flags, and a missing value (null) leaves both false.
        article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        // The thumbnails of the first page in reading order (the last tile of a right-bound
        // horizontal article).
        boolean reversed = isRightBinding && stack.layout == LayoutType.HORIZONTAL;
        // The thumbnails are read before the empty-article check below, which works because
        // firstThumbnailPath returns null for an empty tile list.
        article.portraitThumbnail = firstThumbnailPath(article.portraitTiles, reversed);
        article.landscapeThumbnail = firstThumbnailPath(article.landscapeTiles, reversed);

        // An article with no pages in either orientation is refused. This check runs after tiling
        // because a paginated PDF can turn a single asset into many tiles.
        if (article.portraitTiles.isEmpty() && article.landscapeTiles.isEmpty()) {
            throw new FolioReaderException("Article " + article.id + " has no pages");
        }

        // The orientation named in the XML wins; otherwise the orientations that have pages.
        if (stack.orientation != null) {
            article.orientations = stack.orientation;
        } else if (article.landscapeTiles.isEmpty()) {
            article.orientations = SupportedOrientations.PORTRAIT_ONLY;
        } else if (article.portraitTiles.isEmpty()) {
            article.orientations = SupportedOrientations.LANDSCAPE_ONLY;
        } else {
            article.orientations = SupportedOrientations.BOTH;
        }

        if (stack.targetDimensions != null) {
            article.targetDimensions = stack.targetDimensions;
        } else {
            // Dimensions are taken from the first tile, with portrait preferred. The check above
            // ensures at least one list is non-empty, so the get cannot fail. For example, a 768
            // by 1024 tile gives TargetDimension(1024, 768).
            Tile first = !article.portraitTiles.isEmpty() ? article.portraitTiles.get(0) : article.landscapeTiles.get(0);
            int w = first.bounds.width();
            int h = first.bounds.height();
            article.targetDimensions = new TargetDimension(Math.max(w, h), Math.min(w, h));
        }

        // Each media flag is true when the metadata sets it or when an overlay in the orientation
        // lists is of the matching type. Slideshows are counted through MultiStateOverlay because
        // convertSlideshow has already replaced them.
        boolean hasVideo = stack.hasVideo;
        boolean hasAudio = stack.hasAudio;
        boolean hasSlideshow = stack.hasSlideshow;
        boolean hasPhoto = stack.hasPhoto;
        List<Overlay> all = new ArrayList<Overlay>(stack.portraitOverlays);
        all.addAll(stack.landscapeOverlays);
        // An overlay present in both orientations appears twice in this list; with |= that changes
        // nothing.
        for (Overlay overlay : all) {
            hasVideo |= overlay instanceof VideoOverlay;
            hasAudio |= overlay instanceof AudioOverlay;
            hasSlideshow |= overlay instanceof MultiStateOverlay;
            hasPhoto |= overlay instanceof ImageOverlay || overlay instanceof ImagePanOverlay;
        }
        article.hasVideo = hasVideo;
        article.hasAudio = hasAudio;
        article.hasSlideshow = hasSlideshow;
        article.hasPhoto = hasPhoto;

        return article;
    }

    /**
     * Returns the browse thumbnail path of the page read first. For a reversed (right-bound
     * horizontal) article that page is the last tile. An empty list, or a first page without a
     * thumbnail, gives null.
     */
    private static String firstThumbnailPath(List<Tile> tiles, boolean reversed) {
        if (tiles.isEmpty()) {
            return null;
        }
        Tile first = tiles.get(reversed ? tiles.size() - 1 : 0);
        return first.browseThumbnail != null ? first.browseThumbnail.uri.getPath() : null;
    }

    /**
     * Makes one tile per page (a paginated PDF gives one per PDF page) with bounds in article
     * coordinates: stacked for a vertical layout, side by side for a horizontal one. A right-bound
     * horizontal article puts its last page first (leftmost) and moves its overlays with their
     * pages. Each overlay then goes on every tile its bounds meet.
     */
    private static List<Tile> createTiles(List<ContentStackAsset> assets, List<Overlay> overlays, LayoutType layout,
                                          boolean landscape, boolean isRightBinding,
                                          Map<AssetRendition, Integer> pageCounts) throws FolioReaderException {
        // Each entry is {content, browse thumbnail, scrubber}. A paginated PDF asset repeats the
        // same thumbnail and scrubber assets for every one of its pages.
        List<Asset[]> pages = new ArrayList<Asset[]>();
        for (ContentStackAsset asset : assets) {
            Asset browse = asset.thumbnail != null ? createRenditionAsset(asset.thumbnail, 1) : null;
            Asset scrubber = asset.scrubber != null ? createRenditionAsset(asset.scrubber, 1) : null;
            int pageCount = 1;
            // Only a paginated PDF content rendition expands into several pages; a raster, HTML or
            // non-paginated PDF asset always gives one. Page numbers passed to
            // createRenditionAsset start at 1.
            if (asset.content.type == AssetType.PDF && asset.content.paginated) {
                pageCount = pageCountFor(asset.content, pageCounts);
            }
            for (int page = 1; page <= pageCount; page++) {
                pages.add(new Asset[] { createRenditionAsset(asset.content, page), browse, scrubber });
            }
        }

        // Bounds in reading order.
        List<Rect> readingBounds = new ArrayList<Rect>();
        // offset is the running sum of widths for a horizontal layout, or of heights otherwise.
        // For example, widths 100, 200 and 300 give the bounds 0-100, 100-300 and 300-600.
        int offset = 0;
        for (Asset[] page : pages) {
            Dimension size = page[0].size;
            Rect bounds;
            if (layout == LayoutType.HORIZONTAL) {
                bounds = new Rect(offset, 0, offset + size.width, size.height);
                offset += size.width;
            } else {
                bounds = new Rect(0, offset, size.width, offset + size.height);
                offset += size.height;
            }
            readingBounds.add(bounds);
        }

        List<Tile> tiles = new ArrayList<Tile>();
        // Mirroring applies only to a right-bound horizontal article with more than one page. A
        // single page needs no reordering, and vertical layouts are never mirrored.
        if (layout == LayoutType.HORIZONTAL && isRightBinding && pages.size() > 1) {
            // total is the full article width. Continuing the example above, total is 600, and
            // page 0 (0-100) moves to 500-600 while page 2 (300-600) moves to 0-300.
            int total = offset;
            // Screen order is the reverse of reading order; page i moves to total - its right edge.
            for (Overlay overlay : overlays) {
                // The page an overlay belongs to is chosen by its left edge in reading
                // coordinates. The shift dx keeps the overlay at the same place within its page.
                // For example, an overlay at left 150 on page 1 (100-300) gets dx = (600 - 300) -
                // 100 = 200, so it moves to 350, which is 50 into the mirrored page at 300-500.
                Rect bounds = landscape ? overlay.landscapeBounds : overlay.portraitBounds;
                int pageIndex = pageIndexOf(readingBounds, bounds.left);
                Rect page = readingBounds.get(pageIndex);
                int dx = (total - page.right) - page.left;
                // The shifted copy replaces the overlay's bounds for this orientation only; the
                // other orientation's bounds are untouched.
                Rect moved = new Rect(bounds);
                moved.offset(dx, 0);
                if (landscape) {
                    overlay.landscapeBounds = moved;
                } else {
                    overlay.portraitBounds = moved;
                }
            }
            // Walking the pages from last to first gives screen order. Using tiles.size() as the
            // index numbers the tiles 0, 1, 2 from left to right, not by reading order.
            for (int i = pages.size() - 1; i >= 0; i--) {
                Rect page = readingBounds.get(i);
                Rect bounds = new Rect(total - page.right, 0, total - page.left, page.bottom);
                Asset[] assetsOfPage = pages.get(i);
                tiles.add(new Tile(tiles.size(), assetsOfPage[0], bounds, assetsOfPage[1], assetsOfPage[2]));
            }
        } else {
            for (int i = 0; i < pages.size(); i++) {
                Asset[] assetsOfPage = pages.get(i);
                tiles.add(new Tile(i, assetsOfPage[0], readingBounds.get(i), assetsOfPage[1], assetsOfPage[2]));
            }
        }

        // Placement runs after any mirroring, so it uses the moved bounds. An overlay that spans a
        // page boundary is added to every tile it meets, not just one.
        for (Overlay overlay : overlays) {
            Rect bounds = landscape ? overlay.landscapeBounds : overlay.portraitBounds;
            boolean placed = false;
            for (Tile tile : tiles) {
                if (meets(tile.bounds, bounds)) {
                    tile.overlays.add(overlay);
                    placed = true;
                }
            }
            if (!placed) {
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Overlay %s lies outside every %s page", overlay.id,
                        landscape ? "landscape" : "portrait");
            }
        }

        return tiles;
    }

    /**
     * True when the overlay bounds share area with the tile, or, for an overlay without area, when
     * its top-left corner lies in the tile.
     */
    private static boolean meets(Rect tile, Rect overlay) {
        // A zero or negative width or height never intersects anything, so a point-like overlay is
        // instead placed on the tile that contains its top-left corner.
        if (overlay.width() <= 0 || overlay.height() <= 0) {
            return tile.contains(overlay.left, overlay.top);
        }
        return Rect.intersects(tile, overlay);
    }

    /**
     * Returns the first page whose right edge lies beyond x, so a negative x gives page 0. An x
     * past the last page falls back to the last page, which keeps an overlay beyond the content on
     * a real page.
     */
    private static int pageIndexOf(List<Rect> readingBounds, int x) {
        for (int i = 0; i < readingBounds.size(); i++) {
            if (x < readingBounds.get(i).right) {
                return i;
            }
        }
        return readingBounds.size() - 1;
    }

    /**
     * The page number is used only for PDF renditions. A rendition without a recognised type falls
     * back to a raster asset through the default case.
     */
    private static Asset createRenditionAsset(AssetRendition rendition, int page) {
        switch (rendition.type) {
            case PDF:
                return new PdfAsset(rendition.source, page, rendition.size);
            case HTML:
                return new HtmlAsset(rendition.source, rendition.size);
            case RASTER:
            default:
                return new RasterAsset(rendition.source, rendition.size);
        }
    }

    /**
     * The pageCount the XML names, else the number of page objects in the PDF file, at least 1.
     */
    private static int pageCountFor(AssetRendition rendition, Map<AssetRendition, Integer> pageCounts)
            throws FolioReaderException {
        // A missing, zero or negative page count from the XML falls through to counting the pages
        // in the file itself.
        Integer named = pageCounts.get(rendition);
        if (named != null && named > 0) {
            return named;
        }

        // The rendition source was resolved to a file Uri by resolveUri, so its path names the
        // file inside the article folder.
        File file = new File(rendition.source.getPath());
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is read into memory because the page objects can appear anywhere in
            // it, so the pattern has to see every byte.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // ISO-8859-1 maps each byte to exactly one character without decoding errors, so
            // binary PDF streams still turn into a string in which the ASCII "/Type /Page" markers
            // appear as written.
            Matcher matcher = PDF_PAGE_PATTERN.matcher(new String(bytes.toByteArray(), "ISO-8859-1"));
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            // A PDF in which no page marker is found still gives one page. This keeps the asset
            // visible as a single tile instead of letting it disappear.
            return Math.max(count, 1);
        } catch (IOException e) {
            // A missing or unreadable PDF fails the whole article, with the absolute path in the
            // message.
            throw new FolioReaderException("Cannot count the pages of " + file.getAbsolutePath() + ": " + e.getMessage());
        } finally {
            closeQuietly(in);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Overlays

    /**
     * Reads the overlay elements inside the current element. A slideshow gives its multi-state
     * overlay followed by the buttons of its layouts.
     */
    private List<Overlay> readOverlayList(XmlPullParser parser, File articleRoot)
            throws XmlPullParserException, IOException, FolioReaderException {
        // Each overlay element may expand into several model overlays (a slideshow gives its
        // multi-state overlay plus buttons), so the results are added with addAll in document
        // order.
        List<Overlay> overlays = new ArrayList<Overlay>();
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("overlay")) {
                overlays.addAll(readOverlay(parser, articleRoot));
            } else {
                skipTag(parser);
            }
        }
        return overlays;
    }

    /**
     * What one overlay element holds before it becomes model objects.
     */
    private static final class ParsedOverlay {
        /**
         * The declared type from the XML. finishOverlay switches on it, not on the runtime class
         * of the overlay.
         */
        OverlayType type;
        /**
         * Created as soon as the id and type are read, so the data and binding readers can fill
         * its fields directly.
         */
        Overlay overlay;
        /**
         * Overlay assets are kept raw until finishOverlay, because an asset without its own size
         * takes the overlay's bounds, which may appear after the data element in the XML.
         */
        final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        /**
         * Converted children from a nested children element; they are split by orientation only
         * when the parent is finished.
         */
        final List<Overlay> children = new ArrayList<Overlay>();
        /**
         * Buttons from all layouts of a slideshow, in document order, each with the orientation of
         * its layout.
         */
        final List<SlideshowLayoutButton> slideshowButtons = new ArrayList<SlideshowLayoutButton>();
        /**
         * A slideshow's image area, relative to the slideshow's own bounds; the last layout of
         * each orientation wins. When unset, sizeRect uses the whole overlay.
         */
        Rect portraitDisplayBounds;
        Rect landscapeDisplayBounds;
    }

    /**
     * Pairs a parsed slideshow button with the orientation of the layout element it came from,
     * which the button element itself does not carry.
     */
    private static final class SlideshowLayoutButton {
        boolean landscape;
        SlideshowOverlay.Button button;
    }

    private List<Overlay> readOverlay(XmlPullParser parser, File articleRoot)
            throws XmlPullParserException, IOException, FolioReaderException {
        ParsedOverlay parsed = new ParsedOverlay();
        // id and type are required. The type is parsed before any child is read, so an unsupported
        // type fails at once in createOverlay.
        String id = requiredAttribute(parser, "id");
        parsed.type = OverlayType.fromString(requiredAttribute(parser, "type"));
        parsed.overlay = createOverlay(parsed.type, id);
        // Read here because the attribute belongs to the overlay start tag, which the loop below
        // leaves.
        parsed.overlay.contentDescriptionForAutomation = parser.getAttributeValue(null, "contentDescription");

        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("portraitBounds")) {
                parsed.overlay.portraitBounds = readRect(parser);
            } else if (name.equals("landscapeBounds")) {
                parsed.overlay.landscapeBounds = readRect(parser);
            } else if (name.equals("data")) {
                readOverlayData(parser, parsed, articleRoot);
            } else if (name.equals("children")) {
                // Nested overlays are read with the same list reader, so containers and frames can
                // hold any overlay type, including further containers.
                parsed.children.addAll(readOverlayList(parser, articleRoot));
            } else if (name.equals("bindings")) {
                // Only overlays that can hold bindings take them. For other types the bindings
                // element is logged and skipped whole, so the walk stays aligned.
                if (parsed.overlay instanceof BindableOverlay) {
                    readBindings(parser, (BindableOverlay) parsed.overlay);
                } else {
                    DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Overlay %s of type %s takes no bindings", id, parsed.type);
                    skipTag(parser);
                }
            } else {
                skipTag(parser);
            }
        }

        // Conversion runs only after the closing overlay tag, when bounds, data, children and
        // bindings are all known.
        return finishOverlay(parsed, articleRoot);
    }

    private static Overlay createOverlay(OverlayType type, String id) throws FolioReaderException {
        switch (type) {
            case IMAGE:
                return new ImageOverlay(id);
            case HYPERLINK:
                return new HyperlinkOverlay(id);
            case BUTTON:
                return new ButtonOverlay(id);
            case WEBVIEW:
                return new WebviewOverlay(id);
            case VIDEO:
                return new VideoOverlay(id);
            case AUDIO:
                return new AudioOverlay(id);
            case IMAGE_PAN:
                return new ImagePanOverlay(id);
            case IMAGE_SEQUENCE:
                return new ImageSequenceOverlay(id);
            case SLIDESHOW:
                return new SlideshowOverlay(id);
            case CONTAINER:
                return new ContainerOverlay(id);
            case SCROLLABLE_FRAME:
                return new ScrollableFrameOverlay(id);
            default:
                // Reached only for a type without a case above. Failing here, before the children
                // are read, stops the whole article.
                throw new FolioReaderException("Overlay type " + type + " is not supported (overlay " + id + ")");
        }
    }

    private void readOverlayData(XmlPullParser parser, ParsedOverlay parsed, File articleRoot)
            throws XmlPullParserException, IOException, FolioReaderException {
        // Data elements differ per overlay type. overlayAsset is accepted for every type and
        // checked first; any other element goes to the reader for the overlay's class, and each
        // reader consumes or skips its element.
        Overlay overlay = parsed.overlay;
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("overlayAsset")) {
                parsed.assets.add(readOverlayAsset(parser));
            } else if (overlay instanceof ImageOverlay) {
                readImageData(parser, name, (ImageOverlay) overlay);
            } else if (overlay instanceof HyperlinkOverlay) {
                readHyperlinkData(parser, name, (HyperlinkOverlay) overlay);
            } else if (overlay instanceof ButtonOverlay) {
                // The button's only data value besides its assets; everything else is logged and
                // skipped.
                if (name.equals("stateTransitionDuration")) {
                    ((ButtonOverlay) overlay).stateTransitionDuration = readTextAsInt(parser);
                } else {
                    skipUnknown(parser, overlay);
                }
            } else if (overlay instanceof WebviewOverlay) {
                readWebviewData(parser, name, (WebviewOverlay) overlay, articleRoot);
            } else if (overlay instanceof VideoOverlay) {
                readVideoData(parser, name, (VideoOverlay) overlay, articleRoot);
            } else if (overlay instanceof AudioOverlay) {
                readAudioData(parser, name, (AudioOverlay) overlay, articleRoot);
            } else if (overlay instanceof ImagePanOverlay) {
                readImagePanData(parser, name, (ImagePanOverlay) overlay);
            } else if (overlay instanceof ImageSequenceOverlay) {
                readImageSequenceData(parser, name, (ImageSequenceOverlay) overlay);
            } else if (overlay instanceof SlideshowOverlay) {
                readSlideshowData(parser, name, parsed);
            } else if (overlay instanceof ContainerOverlay) {
                readContainerData(parser, name, (ContainerOverlay) overlay);
            } else if (overlay instanceof ScrollableFrameOverlay) {
                readScrollableFrameData(parser, name, (ScrollableFrameOverlay) overlay);
            } else {
                skipUnknown(parser, overlay);
            }
        }
    }

    /**
     * Logs and consumes one unrecognised data element, so unknown elements are tolerated rather
     * than fatal.
     */
    private static void skipUnknown(XmlPullParser parser, Overlay overlay) throws XmlPullParserException, IOException {
        DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping unknown element %s of overlay %s", parser.getName(), overlay.id);
        skipTag(parser);
    }

    /**
     * Reads only attributes, then skips to the end of the element. id, type, tag and size may be
     * missing; source is required but is resolved against the article root only later, in
     * createOverlayAsset or finishOverlay.
     */
    private static OverlayAsset readOverlayAsset(XmlPullParser parser) throws XmlPullParserException, IOException, FolioReaderException {
        OverlayAsset asset = new OverlayAsset();
        asset.id = parser.getAttributeValue(null, "id");
        asset.isLandscape = convertToBoolean(parser.getAttributeValue(null, "landscape"));
        asset.source = requiredAttribute(parser, "source");
        asset.size = readSizeAttributes(parser);
        String type = parser.getAttributeValue(null, "type");
        if (type != null) {
            asset.type = AssetType.fromString(type);
        }
        asset.tag = parser.getAttributeValue(null, "tag");
        skipTag(parser);
        return asset;
    }

    private static void readImageData(XmlPullParser parser, String name, ImageOverlay overlay)
            throws XmlPullParserException, IOException {
        if (name.equals("backgroundColor")) {
            // Color.parseColor accepts forms such as #RRGGBB and colour names, and throws
            // IllegalArgumentException for other text; that exception becomes a
            // FolioReaderException in readArticleFolioXml.
            overlay.backgroundColor = Color.parseColor(readXmlText(parser).trim());
        } else if (name.equals("pdfBackgroundColor")) {
            overlay.pdfBackgroundColor = Color.parseColor(readXmlText(parser).trim());
        } else if (name.equals("scalingBehavior")) {
            overlay.scalingBehavior = ScalingBehavior.fromString(readXmlText(parser));
        } else if (name.equals("verticalJustification")) {
            overlay.verticalJustification = VerticalJustification.fromString(readXmlText(parser));
        } else if (name.equals("horizontalJustification")) {
            overlay.horizontalJustification = HorizontalJustification.fromString(readXmlText(parser));
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readHyperlinkData(XmlPullParser parser, String name, HyperlinkOverlay overlay)
            throws XmlPullParserException, IOException {
        if (name.equals("url")) {
            String url = readXmlText(parser);
            // The url is parsed as written (trimmed), without resolving it against the article
            // folder. That differs from the web view, video and audio readers, which use
            // resolveLinkUri.
            overlay.uri = url != null ? Uri.parse(url.trim()) : null;
        } else if (name.equals("uriDescription")) {
            overlay.uriDescription = readXmlText(parser);
        } else if (name.equals("requestNavigationConfirmation")) {
            overlay.requestNavigationConfirmation = readTextAsBoolean(parser);
        } else if (name.equals("openInApp")) {
            overlay.openInApplication = readTextAsBoolean(parser);
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readWebviewData(XmlPullParser parser, String name, WebviewOverlay overlay, File articleRoot)
            throws XmlPullParserException, IOException {
        if (name.equals("url")) {
            // An empty or missing url becomes null, and finishOverlay then refuses the overlay. A
            // relative url becomes a file Uri under the article root.
            overlay.uri = resolveLinkUri(articleRoot, readXmlText(parser));
        } else if (name.equals("hasSoftBottom")) {
            overlay.hasSoftBottom = readTextAsBoolean(parser);
        } else if (name.equals("autoStart")) {
            overlay.autoStart = readTextAsBoolean(parser);
        } else if (name.equals("autoStartDelay")) {
            // The XML gives seconds, which are converted to whole milliseconds. For example, 1.5
            // becomes 1500 and an empty element becomes 0.
            overlay.autoStartDelay = Math.round(readTextAsFloat(parser, 0f) * 1000);
        } else if (name.equals("useTransparentBackground")) {
            overlay.useTransparentBackground = readTextAsBoolean(parser);
        } else if (name.equals("userInteractionEnabled")) {
            // The second argument is the default used when the text is absent, so interaction
            // stays enabled unless the XML turns it off.
            overlay.userInteractionEnabled = readTextAsBoolean(parser, true);
        } else if (name.equals("scaleContentToFit")) {
            overlay.scaleContentToFit = readTextAsBoolean(parser);
        } else if (name.equals("isTrustedContent")) {
            overlay.isTrustedContent = readTextAsBoolean(parser);
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readVideoData(XmlPullParser parser, String name, VideoOverlay overlay, File articleRoot)
            throws XmlPullParserException, IOException {
        if (name.equals("url")) {
            overlay.uri = resolveLinkUri(articleRoot, readXmlText(parser));
        } else if (name.equals("playInContext")) {
            // playInContext, hideWhenFinishedPlaying and allowPause default to true, while the
            // other flags default to false.
            overlay.playInContext = readTextAsBoolean(parser, true);
        } else if (name.equals("showControlsByDefault")) {
            overlay.showControlsByDefault = readTextAsBoolean(parser);
        } else if (name.equals("autoStart")) {
            overlay.autoStart = readTextAsBoolean(parser);
        } else if (name.equals("autoStartDelay")) {
            overlay.autoStartDelay = Math.round(readTextAsFloat(parser, 0f) * 1000);
        } else if (name.equals("hideWhenFinishedPlaying")) {
            overlay.hideWhenFinishedPlaying = readTextAsBoolean(parser, true);
        } else if (name.equals("allowPause")) {
            overlay.allowPause = readTextAsBoolean(parser, true);
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readAudioData(XmlPullParser parser, String name, AudioOverlay overlay, File articleRoot)
            throws XmlPullParserException, IOException {
        if (name.equals("url")) {
            overlay.uri = resolveLinkUri(articleRoot, readXmlText(parser));
        } else if (name.equals("autoStart")) {
            overlay.autoStart = readTextAsBoolean(parser);
        } else if (name.equals("autoStartDelay")) {
            // Seconds to milliseconds, as for the web view. For example, 0.25 becomes 250.
            overlay.autoStartDelay = Math.round(readTextAsFloat(parser, 0f) * 1000);
        } else if (name.equals("continuePlayingInBackground")) {
            overlay.continuePlayingInBackground = readTextAsBoolean(parser);
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readImagePanData(XmlPullParser parser, String name, ImagePanOverlay overlay)
            throws XmlPullParserException, IOException {
        if (name.equals("portraitInitialViewport")) {
            overlay.portraitInitialViewport = readRect(parser);
        } else if (name.equals("landscapeInitialViewport")) {
            overlay.landscapeInitialViewport = readRect(parser);
        } else if (name.equals("anchorPoint")) {
            // The anchor is given as x and y attributes; a missing attribute means the centre
            // (0.5). skipTag is called by hand here because the value comes from attributes, not
            // from text.
            float x = convertToFloat(parser.getAttributeValue(null, "x"), 0.5f);
            float y = convertToFloat(parser.getAttributeValue(null, "y"), 0.5f);
            overlay.anchorPoint = new PointF(x, y);
            skipTag(parser);
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readImageSequenceData(XmlPullParser parser, String name, ImageSequenceOverlay overlay)
            throws XmlPullParserException, IOException {
        if (name.equals("circularViewEnabled")) {
            overlay.circularViewEnabled = readTextAsBoolean(parser, true);
        } else if (name.equals("swipeEnabled")) {
            overlay.swipeEnabled = readTextAsBoolean(parser, true);
        } else if (name.equals("tapEnabled")) {
            overlay.tapEnabled = readTextAsBoolean(parser, true);
        } else if (name.equals("framesPerSecond")) {
            // The overlay's current frame rate is the default, so an empty element keeps the
            // initial value rather than setting 0.
            overlay.framesPerSecond = readTextAsFloat(parser, overlay.framesPerSecond);
        } else if (name.equals("autoStart")) {
            overlay.autoStart = readTextAsBoolean(parser);
        } else if (name.equals("autoStartDelay")) {
            // Converted to milliseconds here, unlike the slideshow's autoStartDelay, which stays
            // in seconds until convertSlideshow.
            overlay.autoStartDelay = Math.round(readTextAsFloat(parser, 0f) * 1000);
        } else if (name.equals("loopCount")) {
            overlay.loopCount = readTextAsInt(parser);
        } else if (name.equals("autoPlayStopAtLast")) {
            overlay.autoPlayStopAtLast = readTextAsBoolean(parser);
        } else if (name.equals("reverseImageOrder")) {
            overlay.reverseImageOrder = readTextAsBoolean(parser);
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readSlideshowData(XmlPullParser parser, String name, ParsedOverlay parsed)
            throws XmlPullParserException, IOException, FolioReaderException {
        // The slideshow reader gets the whole ParsedOverlay because layouts add display bounds and
        // buttons to it, not to the overlay.
        SlideshowOverlay overlay = (SlideshowOverlay) parsed.overlay;
        if (name.equals("crossFadeImages")) {
            overlay.crossFadeImages = readTextAsBoolean(parser, true);
        } else if (name.equals("crossFadeImageDelay")) {
            overlay.crossFadeImageDelay = readTextAsFloat(parser, overlay.crossFadeImageDelay);
        } else if (name.equals("defaultSelected")) {
            overlay.defaultSelected = readTextAsBoolean(parser, true);
        } else if (name.equals("autoStart")) {
            overlay.autoStart = readTextAsBoolean(parser);
        } else if (name.equals("autoStartDelay")) {
            // Kept in seconds; convertSlideshow multiplies by 1000 when it builds the sleep
            // action.
            overlay.autoStartDelay = readTextAsFloat(parser, 0f);
        } else if (name.equals("loopCount")) {
            overlay.loopCount = readTextAsInt(parser);
        } else if (name.equals("reverseImageOrder")) {
            overlay.reverseImageOrder = readTextAsBoolean(parser);
        } else if (name.equals("tapEnabled")) {
            overlay.tapEnabled = readTextAsBoolean(parser, true);
        } else if (name.equals("swipeEnabled")) {
            overlay.swipeEnabled = readTextAsBoolean(parser, true);
        } else if (name.equals("swipeStop")) {
            overlay.swipeStop = readTextAsBoolean(parser);
        } else if (name.equals("autoTransitionDuration")) {
            overlay.autoTransitionDuration = readTextAsFloat(parser, overlay.autoTransitionDuration);
        } else if (name.equals("autoPlayStopAtLast")) {
            overlay.autoPlayStopAtLast = readTextAsBoolean(parser);
        } else if (name.equals("layout")) {
            // One layout per orientation is expected. The orientation is read before descending,
            // and it is attached to each display bound and button inside the layout.
            boolean landscape = convertToBoolean(parser.getAttributeValue(null, "landscape"));
            while (nextInElement(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("displayBounds")) {
                    Rect displayBounds = readRect(parser);
                    if (landscape) {
                        parsed.landscapeDisplayBounds = displayBounds;
                    } else {
                        parsed.portraitDisplayBounds = displayBounds;
                    }
                } else if (parser.getName().equals("button")) {
                    SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                    // Button bounds are relative to the slideshow. convertSlideshow moves them
                    // into article coordinates by the slideshow's top-left corner.
                    button.bounds = rectFromAttributes(parser);
                    button.targetId = requiredAttribute(parser, "target");
                    button.defaultId = parser.getAttributeValue(null, "default");
                    button.selectedId = parser.getAttributeValue(null, "selected");
                    // Tapping a button stops the running slideshow unless stopEnabled is
                    // explicitly false.
                    button.stopEnabled = convertToBoolean(parser.getAttributeValue(null, "stopEnabled"), true);
                    SlideshowLayoutButton layoutButton = new SlideshowLayoutButton();
                    layoutButton.landscape = landscape;
                    layoutButton.button = button;
                    parsed.slideshowButtons.add(layoutButton);
                    // The button's values come only from attributes, so the element is skipped
                    // after they are read.
                    skipTag(parser);
                } else {
                    skipTag(parser);
                }
            }
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readContainerData(XmlPullParser parser, String name, ContainerOverlay overlay)
            throws XmlPullParserException, IOException {
        if (name.equals("layoutPolicy")) {
            overlay.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(readXmlText(parser));
        } else if (name.equals("showScrollIndicators")) {
            overlay.showScrollIndicators = readTextAsBoolean(parser, true);
        } else if (name.equals("hiddenUntilTriggered")) {
            overlay.hiddenUntilTriggered = readTextAsBoolean(parser);
        } else if (name.equals("circularViewEnabled")) {
            overlay.circularViewEnabled = readTextAsBoolean(parser);
        } else if (name.equals("stateTransitionDuration")) {
            overlay.stateTransitionDuration = readTextAsInt(parser);
        } else if (name.equals("defaultState")) {
            overlay.defaultState = readXmlText(parser);
        } else if (name.equals("states")) {
            while (nextInElement(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!parser.getName().equals("state")) {
                    skipTag(parser);
                    continue;
                }
                // Each state lists its children by id. The LinkedHashSet drops repeated ids and
                // keeps their order. A state without a name is read but dropped, and a repeated
                // name replaces the earlier set through Map.put.
                String stateName = parser.getAttributeValue(null, "name");
                Set<String> childIds = new LinkedHashSet<String>();
                while (nextInElement(parser)) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("child")) {
                        String childId = parser.getAttributeValue(null, "id");
                        if (childId != null) {
                            childIds.add(childId);
                        }
                    }
                    // skipTag runs for every child, both child and unknown elements, so the inner
                    // loop always ends on the state's closing tag.
                    skipTag(parser);
                }
                if (stateName != null) {
                    overlay.overlayStates.put(stateName, childIds);
                }
            }
        } else if (name.equals("events")) {
            while (nextInElement(parser)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("event")) {
                    // Events are collected raw; convertContainer later reads their handler and
                    // type to set swipe or scroll behaviour.
                    OverlayEvent event = new OverlayEvent();
                    event.type = OverlayEvent.Type.fromString(parser.getAttributeValue(null, "type"));
                    event.handler = OverlayEvent.Handler.fromString(parser.getAttributeValue(null, "handler"));
                    event.reverseDirection = convertToBoolean(parser.getAttributeValue(null, "reverseDirection"));
                    overlay.overlayEvents.add(event);
                }
                skipTag(parser);
            }
        } else {
            skipUnknown(parser, overlay);
        }
    }

    private static void readScrollableFrameData(XmlPullParser parser, String name, ScrollableFrameOverlay overlay)
            throws XmlPullParserException, IOException {
        if (name.equals("showScrollIndicators")) {
            overlay.showScrollIndicators = readTextAsBoolean(parser, true);
        } else if (name.equals("allowVerticalScroll")) {
            overlay.allowVerticalScroll = readTextAsBoolean(parser);
        } else if (name.equals("allowHorizontalScroll")) {
            overlay.allowHorizontalScroll = readTextAsBoolean(parser);
        } else if (name.equals("portraitScrollableBounds")) {
            // Scrollable bounds given in the XML are kept. finishScrollableFrame computes them
            // only when they are missing.
            overlay.portraitScrollableBounds = readRect(parser);
        } else if (name.equals("landscapeScrollableBounds")) {
            overlay.landscapeScrollableBounds = readRect(parser);
        } else {
            skipUnknown(parser, overlay);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bindings and actions

    private void readBindings(XmlPullParser parser, BindableOverlay overlay)
            throws XmlPullParserException, IOException, FolioReaderException {
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("onEvent")) {
                // The binding type is required. The target is optional, and the actions come from
                // the element's children, so reading them consumes the onEvent element.
                OnEventOverlayBinding binding = new OnEventOverlayBinding(
                        OnEventOverlayBinding.Type.fromString(requiredAttribute(parser, "type")));
                binding.target = parser.getAttributeValue(null, "target");
                List<BaseOverlayAction> actions = readActions(parser);
                // A single action is used directly. Any other count, including none, is wrapped in
                // a SEQUENCE group, so an onEvent with no actions gives an empty sequence rather
                // than a null action.
                if (actions.size() == 1) {
                    binding.action = actions.get(0);
                } else {
                    OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                    group.actions = actions;
                    binding.action = group;
                }
                overlay.bindings.add(binding);
            } else if (name.equals("match")) {
                MatchOverlayBinding binding = new MatchOverlayBinding();
                binding.target = parser.getAttributeValue(null, "target");
                binding.attributeToMatch = requiredAttribute(parser, "attributeToMatch");
                binding.valueToMatch = parser.getAttributeValue(null, "valueToMatch");
                binding.attributeToSet = requiredAttribute(parser, "attributeToSet");
                binding.valueToSetIfMatch = parser.getAttributeValue(null, "valueToSetIfMatch");
                binding.valueToSetIfNoMatch = parser.getAttributeValue(null, "valueToSetIfNoMatch");
                overlay.bindings.add(binding);
                // A match binding has only attributes, so its element is skipped after they are
                // read.
                skipTag(parser);
            } else {
                skipUnknown(parser, overlay);
            }
        }
    }

    /**
     * Reads the action and group elements inside the current element.
     */
    private List<BaseOverlayAction> readActions(XmlPullParser parser)
            throws XmlPullParserException, IOException, FolioReaderException {
        List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
        while (nextInElement(parser)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("group")) {
                OverlayActionGroup group = new OverlayActionGroup(
                        OverlayActionGroup.Type.fromString(requiredAttribute(parser, "type")));
                group.loopCount = convertToInt(parser.getAttributeValue(null, "loopCount"), group.loopCount);
                group.actions = readActions(parser);
                actions.add(group);
            } else if (name.equals("action")) {
                // readAction only reads attributes and does not move the parser, so the element
                // must be skipped here to consume it.
                actions.add(readAction(parser));
                skipTag(parser);
            } else {
                skipTag(parser);
            }
        }
        return actions;
    }

    /**
     * Builds one action from the attributes of the current element. target and loopCount are set
     * after the switch because they apply to every action type. An unknown type fails the whole
     * article rather than being ignored.
     */
    private static OverlayAction readAction(XmlPullParser parser) throws FolioReaderException {
        String type = requiredAttribute(parser, "type");
        OverlayAction action;
        if (type.equals("changeState")) {
            ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
            changeState.state = requiredAttribute(parser, "state");
            action = changeState;
        } else if (type.equals("nextState") || type.equals("previousState")) {
            // previousState is always backwards. nextState is forwards unless its forward
            // attribute is explicitly false, so a nextState with forward="false" behaves like
            // previousState.
            boolean forward = type.equals("nextState") && convertToBoolean(parser.getAttributeValue(null, "forward"), true);
            NextStateOverlayAction nextState = new NextStateOverlayAction(forward);
            nextState.stopAtEnd = convertToBoolean(parser.getAttributeValue(null, "stopAtEnd"));
            action = nextState;
        } else if (type.equals("start")) {
            StartOverlayAction start = new StartOverlayAction();
            start.stopAtEnd = convertToBoolean(parser.getAttributeValue(null, "stopAtEnd"));
            action = start;
        } else if (type.equals("stop")) {
            action = new StopOverlayAction();
        } else if (type.equals("pause")) {
            action = new PauseOverlayAction();
        } else if (type.equals("reset")) {
            action = new ResetOverlayAction();
        } else if (type.equals("sleep")) {
            SleepOverlayAction sleep = new SleepOverlayAction();
            // A missing timeInMs is passed to convertToInt with no default, so its result decides
            // the sleep time.
            sleep.timeInMs = convertToInt(parser.getAttributeValue(null, "timeInMs"));
            action = sleep;
        } else if (type.equals("setProperty")) {
            SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
            setProperty.propertyName = requiredAttribute(parser, "propertyName");
            setProperty.propertyValue = parser.getAttributeValue(null, "propertyValue");
            action = setProperty;
        } else if (type.equals("openLink")) {
            String url = requiredAttribute(parser, "url");
            action = new OpenLinkAction(Uri.parse(url.trim()),
                    convertToBoolean(parser.getAttributeValue(null, "requestConfirmation")),
                    convertToBoolean(parser.getAttributeValue(null, "openInApp")));
        } else if (type.equals("playSlideshow")) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.stopAtEnd = convertToBoolean(parser.getAttributeValue(null, "stopAtEnd"));
            // The action's initialised delay is the default when the attribute is missing. A
            // missing transition duration means 0 ms.
            play.delayInMs = convertToInt(parser.getAttributeValue(null, "delayInMs"), play.delayInMs);
            play.reverseDirection = convertToBoolean(parser.getAttributeValue(null, "reverseDirection"));
            play.toggle = convertToBoolean(parser.getAttributeValue(null, "toggle"));
            play.stateTransitionDurationInMs = convertToInt(parser.getAttributeValue(null, "stateTransitionDurationInMs"), 0);
            action = play;
        } else {
            throw new FolioReaderException("Unknown overlay action " + type);
        }
        action.target = parser.getAttributeValue(null, "target");
        // The action's initial loopCount is kept unless the attribute is present.
        action.loopCount = convertToInt(parser.getAttributeValue(null, "loopCount"), action.loopCount);
        return action;
    }

    // ---------------------------------------------------------------------------------------------
    // From parsed overlays to model overlays

    private List<Overlay> finishOverlay(ParsedOverlay parsed, File articleRoot) throws FolioReaderException {
        // Most types give one overlay. A slideshow gives several, which is why the result is a
        // list.
        List<Overlay> result = new ArrayList<Overlay>();
        Overlay overlay = parsed.overlay;

        switch (parsed.type) {
            case IMAGE: {
                ImageOverlay image = (ImageOverlay) overlay;
                for (OverlayAsset asset : parsed.assets) {
                    Asset model = createOverlayAsset(asset, overlay, articleRoot);
                    // An asset tagged thumbnail becomes the PDF thumbnail; any other tag, or none,
                    // becomes the image itself. A later asset for the same orientation and role
                    // replaces an earlier one.
                    boolean thumbnail = "thumbnail".equals(asset.tag);
                    if (asset.isLandscape) {
                        if (thumbnail) {
                            image.landscapePdfThumbnail = model;
                        } else {
                            image.landscapeAsset = model;
                        }
                    } else {
                        if (thumbnail) {
                            image.portraitPdfThumbnail = model;
                        } else {
                            image.portraitAsset = model;
                        }
                    }
                }
                result.add(image);
                break;
            }
            case HYPERLINK: {
                HyperlinkOverlay hyperlink = (HyperlinkOverlay) overlay;
                for (OverlayAsset asset : parsed.assets) {
                    // Hyperlink images have no orientation or size: tag "down" sets the pressed
                    // image and anything else sets the normal one. Only the Uri is kept, so no
                    // Asset is built.
                    Uri uri = resolveUri(articleRoot, asset.source);
                    if ("down".equals(asset.tag)) {
                        hyperlink.downStateAssetUri = uri;
                    } else {
                        hyperlink.upStateAssetUri = uri;
                    }
                }
                result.add(hyperlink);
                break;
            }
            case BUTTON: {
                ButtonOverlay button = (ButtonOverlay) overlay;
                for (OverlayAsset asset : parsed.assets) {
                    setButtonAsset(button, asset.tag, asset.isLandscape, createOverlayAsset(asset, overlay, articleRoot));
                }
                result.add(button);
                break;
            }
            case AUDIO: {
                AudioOverlay audio = (AudioOverlay) overlay;
                // The four lists are created here, so an audio overlay always has
                // non-empty-or-empty lists rather than null ones, whatever assets it has. An asset
                // tagged pause goes to the pause list and any other goes to the play list.
                audio.portraitPlayAssets = new ArrayList<Asset>();
                audio.portraitPauseAssets = new ArrayList<Asset>();
                audio.landscapePlayAssets = new ArrayList<Asset>();
                audio.landscapePauseAssets = new ArrayList<Asset>();
                for (OverlayAsset asset : parsed.assets) {
                    Asset model = createOverlayAsset(asset, overlay, articleRoot);
                    boolean pause = "pause".equals(asset.tag);
                    if (asset.isLandscape) {
                        (pause ? audio.landscapePauseAssets : audio.landscapePlayAssets).add(model);
                    } else {
                        (pause ? audio.portraitPauseAssets : audio.portraitPlayAssets).add(model);
                    }
                }
                // The url is checked only after the assets are converted, so an asset without a
                // size is reported before a missing url.
                if (audio.uri == null) {
                    throw new FolioReaderException("Audio overlay " + audio.id + " has no url");
                }
                result.add(audio);
                break;
            }
            case VIDEO: {
                if (((VideoOverlay) overlay).uri == null) {
                    throw new FolioReaderException("Video overlay " + overlay.id + " has no url");
                }
                result.add(overlay);
                break;
            }
            case WEBVIEW: {
                if (((WebviewOverlay) overlay).uri == null) {
                    throw new FolioReaderException("Web view overlay " + overlay.id + " has no url");
                }
                result.add(overlay);
                break;
            }
            case IMAGE_PAN: {
                ImagePanOverlay pan = (ImagePanOverlay) overlay;
                for (OverlayAsset asset : parsed.assets) {
                    Asset model = createOverlayAsset(asset, overlay, articleRoot);
                    if (asset.isLandscape) {
                        pan.landscapeAsset = model;
                    } else {
                        pan.portraitAsset = model;
                    }
                }
                result.add(pan);
                break;
            }
            case IMAGE_SEQUENCE: {
                ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
                sequence.portraitAssets = new ArrayList<Asset>();
                sequence.landscapeAssets = new ArrayList<Asset>();
                for (OverlayAsset asset : parsed.assets) {
                    (asset.isLandscape ? sequence.landscapeAssets : sequence.portraitAssets)
                            .add(createOverlayAsset(asset, overlay, articleRoot));
                }
                result.add(sequence);
                break;
            }
            case SLIDESHOW:
                result.addAll(convertSlideshow(parsed, articleRoot));
                break;
            case CONTAINER:
                result.add(convertContainer(parsed));
                break;
            case SCROLLABLE_FRAME: {
                ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
                // The children are split by orientation before finishScrollableFrame, which needs
                // the orientation lists to compute content bounds and chunk grids.
                addChildren(parsed.children, frame.portraitChildren, frame.landscapeChildren);
                finishScrollableFrame(frame);
                result.add(frame);
                break;
            }
            default:
                throw new FolioReaderException("Overlay type " + parsed.type + " is not supported (overlay " + overlay.id + ")");
        }

        return result;
    }

    /**
     * The tag picks the button state: down, selected, disabled, or normal for anything else
     * (including no tag). The landscape flag picks the orientation. A later asset for the same
     * slot replaces an earlier one.
     */
    private static void setButtonAsset(ButtonOverlay button, String tag, boolean landscape, Asset asset) {
        if ("down".equals(tag)) {
            if (landscape) {
                button.landscapeDownAsset = asset;
            } else {
                button.portraitDownAsset = asset;
            }
        } else if ("selected".equals(tag)) {
            if (landscape) {
                button.landscapeSelectedAsset = asset;
            } else {
                button.portraitSelectedAsset = asset;
            }
        } else if ("disabled".equals(tag)) {
            if (landscape) {
                button.landscapeDisabledAsset = asset;
            } else {
                button.portraitDisabledAsset = asset;
            }
        } else {
            if (landscape) {
                button.landscapeNormalAsset = asset;
            } else {
                button.portraitNormalAsset = asset;
            }
        }
    }

    /**
     * An overlay asset without a size takes the size of its overlay's bounds in its orientation.
     */
    private static Asset createOverlayAsset(OverlayAsset asset, Overlay overlay, File articleRoot)
            throws FolioReaderException {
        Dimension size = asset.size;
        if (size == null) {
            // For example, an asset without size on an overlay with bounds (10, 20, 110, 70) gets
            // a size of 100 by 50. An asset whose orientation has no bounds cannot be sized, so it
            // fails the article.
            Rect bounds = asset.isLandscape ? overlay.landscapeBounds : overlay.portraitBounds;
            if (bounds == null) {
                throw new FolioReaderException("Asset " + asset.source + " of overlay " + overlay.id + " has no size");
            }
            size = new Dimension(bounds.width(), bounds.height());
        }
        Uri uri = resolveUri(articleRoot, asset.source);
        switch (asset.type) {
            case PDF:
                // An overlay PDF asset always shows page 1; overlays never paginate.
                return new PdfAsset(uri, 1, size);
            case HTML:
                return new HtmlAsset(uri, size);
            case RASTER:
            default:
                return new RasterAsset(uri, size);
        }
    }

    /**
     * A child is added to every orientation in which it has bounds, so the same object may appear
     * in both lists.
     */
    private static void addChildren(List<Overlay> children, List<Overlay> portraitChildren, List<Overlay> landscapeChildren) {
        for (Overlay child : children) {
            if (child.portraitBounds != null) {
                portraitChildren.add(child);
            }
            if (child.landscapeBounds != null) {
                landscapeChildren.add(child);
            }
        }
    }

    /**
     * A slideshow becomes a multi-state overlay with one state per slide (each holding one image
     * overlay at the display bounds) plus one button overlay per layout button. Tapping, swiping
     * and auto play become bindings of the multi-state overlay; each button changes to its slide on
     * click and shows itself selected while its slide is the current state.
     */
    private List<Overlay> convertSlideshow(ParsedOverlay parsed, File articleRoot) throws FolioReaderException {
        SlideshowOverlay slideshow = (SlideshowOverlay) parsed.overlay;
        // Insertion-ordered maps keep the slides in document order, which later decides the state
        // order and the default state.
        slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
        slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
        Map<String, Asset> portraitButtonAssets = new HashMap<String, Asset>();
        Map<String, Asset> landscapeButtonAssets = new HashMap<String, Asset>();

        // The sizing overlay only carries the slide area, relative to the slideshow, so that
        // createOverlayAsset can size slides that name no size. It is never added to the result.
        Overlay sizing = new ImageOverlay(slideshow.id);
        sizing.portraitBounds = sizeRect(parsed.portraitDisplayBounds, slideshow.portraitBounds);
        sizing.landscapeBounds = sizeRect(parsed.landscapeDisplayBounds, slideshow.landscapeBounds);

        int index = 0;
        for (OverlayAsset asset : parsed.assets) {
            // Slides without an id are named by their position among all the slideshow's assets,
            // buttons included. For example, a third asset without an id is named "slide2".
            String assetId = asset.id != null ? asset.id : "slide" + index;
            index++;
            // Assets tagged button are kept apart by id. The layout buttons later pick their
            // normal and selected images from these maps by id.
            if ("button".equals(asset.tag)) {
                // Button images name their own size (the stand-in overlay has no bounds).
                (asset.isLandscape ? landscapeButtonAssets : portraitButtonAssets).put(assetId,
                        createOverlayAsset(asset, new ImageOverlay(slideshow.id), articleRoot));
            } else {
                (asset.isLandscape ? slideshow.landscapeAssets : slideshow.portraitAssets).put(assetId,
                        createOverlayAsset(asset, sizing, articleRoot));
            }
        }

        MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
        multiState.portraitBounds = slideshow.portraitBounds;
        multiState.landscapeBounds = slideshow.landscapeBounds;
        multiState.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
        multiState.circularViewEnabled = true;
        // The cross-fade delay is given in seconds. For example, 0.5 gives a 500 ms transition;
        // with cross-fading off the change is instant (0).
        multiState.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        if (slideshow.swipeEnabled) {
            multiState.swipeBehavior = slideshow.reverseImageOrder
                    ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
        }

        // The slide ids are the portrait ids followed by any landscape-only ids, so a slide that
        // exists in only one orientation still becomes a state.
        Set<String> slideIds = new LinkedHashSet<String>(slideshow.portraitAssets.keySet());
        slideIds.addAll(slideshow.landscapeAssets.keySet());
        if (slideIds.isEmpty()) {
            throw new FolioReaderException("Slideshow " + slideshow.id + " has no slides");
        }
        for (String slideId : slideIds) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(slideId, multiState);
            ImageOverlay image = new ImageOverlay(slideshow.id + "." + slideId);
            image.portraitAsset = slideshow.portraitAssets.get(slideId);
            image.landscapeAsset = slideshow.landscapeAssets.get(slideId);
            // A slide image is added to an orientation only when it has an asset for it and the
            // slideshow has bounds there. Its bounds are the slide area relative to the
            // multi-state overlay.
            if (image.portraitAsset != null && multiState.portraitBounds != null) {
                image.portraitBounds = sizing.portraitBounds;
                state.portraitChildren.add(image);
            }
            if (image.landscapeAsset != null && multiState.landscapeBounds != null) {
                image.landscapeBounds = sizing.landscapeBounds;
                state.landscapeChildren.add(image);
            }
            multiState.states.put(slideId, state);
        }
        // The empty check above guarantees at least one state, so the first slide in id order is
        // the default state.
        multiState.defaultState = multiState.states.values().iterator().next();

        if (slideshow.tapEnabled) {
            OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            // A tap steps forward, or backward when the images are in reverse order.
            NextStateOverlayAction next = new NextStateOverlayAction(!slideshow.reverseImageOrder);
            next.target = slideshow.id;
            tap.action = next;
            multiState.bindings.add(tap);
        }
        if (slideshow.autoStart) {
            OnEventOverlayBinding enter = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.target = slideshow.id;
            // The transition duration in seconds becomes the play delay in milliseconds. For
            // example, 3 seconds gives 3000 ms between slides.
            play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            play.reverseDirection = slideshow.reverseImageOrder;
            play.loopCount = slideshow.loopCount;
            play.stateTransitionDurationInMs = multiState.stateTransitionDuration;
            // A start delay (in seconds) wraps the play in a sequence that sleeps first. For
            // example, 2 seconds gives sleep 2000 ms, then play.
            if (slideshow.autoStartDelay > 0) {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.target = slideshow.id;
                sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                group.actions = new ArrayList<BaseOverlayAction>();
                group.actions.add(sleep);
                group.actions.add(play);
                enter.action = group;
            } else {
                enter.action = play;
            }
            multiState.bindings.add(enter);
        }

        List<Overlay> result = new ArrayList<Overlay>();
        // The multi-state overlay comes first, ahead of its buttons.
        result.add(multiState);

        int buttonIndex = 0;
        for (SlideshowLayoutButton layoutButton : parsed.slideshowButtons) {
            SlideshowOverlay.Button source = layoutButton.button;
            Rect parentBounds = layoutButton.landscape ? multiState.landscapeBounds : multiState.portraitBounds;
            // A button from a layout whose orientation has no slideshow bounds cannot be placed,
            // so it is dropped without an error.
            if (parentBounds == null) {
                continue;
            }
            // Buttons must point at an existing slide; a button for an unknown slide fails the
            // article rather than producing a dead button.
            if (!multiState.states.containsKey(source.targetId)) {
                throw new FolioReaderException("Slideshow " + slideshow.id + " has a button for the unknown slide " + source.targetId);
            }
            // Button ids are derived from the slideshow id and a running number over the buttons
            // actually kept.
            ButtonOverlay button = new ButtonOverlay(slideshow.id + ".button" + buttonIndex++);
            Rect bounds = new Rect(source.bounds);
            // Slideshow-relative bounds become article coordinates. For example, a button at (10,
            // 10, 60, 40) in a slideshow whose top-left is (100, 200) ends at (110, 210, 160,
            // 240).
            bounds.offset(parentBounds.left, parentBounds.top);
            Map<String, Asset> buttonAssets = layoutButton.landscape ? landscapeButtonAssets : portraitButtonAssets;
            // An id not found in the button map gives null, so that image is left unset on the
            // button.
            Asset normal = source.defaultId != null ? buttonAssets.get(source.defaultId) : null;
            Asset selected = source.selectedId != null ? buttonAssets.get(source.selectedId) : null;
            if (layoutButton.landscape) {
                button.landscapeBounds = bounds;
                button.landscapeNormalAsset = normal;
                button.landscapeSelectedAsset = selected;
                // The selected image also serves as the pressed image.
                button.landscapeDownAsset = selected;
            } else {
                button.portraitBounds = bounds;
                button.portraitNormalAsset = normal;
                button.portraitSelectedAsset = selected;
                button.portraitDownAsset = selected;
            }

            OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
            changeState.target = slideshow.id;
            changeState.state = source.targetId;
            // With stopEnabled the click first stops any auto play and then changes the slide, in
            // that order within the sequence.
            if (source.stopEnabled) {
                StopOverlayAction stop = new StopOverlayAction();
                stop.target = slideshow.id;
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                group.actions = new ArrayList<BaseOverlayAction>();
                group.actions.add(stop);
                group.actions.add(changeState);
                click.action = group;
            } else {
                click.action = changeState;
            }
            button.bindings.add(click);

            // Keeps the button's selected attribute in step with the slideshow: it is true while
            // the slideshow's state property equals this button's slide id, and false otherwise.
            MatchOverlayBinding match = new MatchOverlayBinding();
            match.target = slideshow.id;
            match.attributeToMatch = STATE_PROPERTY;
            match.valueToMatch = source.targetId;
            match.attributeToSet = SELECTED_ATTRIBUTE;
            match.valueToSetIfMatch = "true";
            match.valueToSetIfNoMatch = "false";
            button.bindings.add(match);

            result.add(button);
        }

        return result;
    }

    /**
     * The display bounds if given, else the whole overlay, as a rectangle relative to the overlay.
     */
    private static Rect sizeRect(Rect displayBounds, Rect overlayBounds) {
        if (displayBounds != null) {
            return displayBounds;
        }
        if (overlayBounds != null) {
            // Without display bounds the slide area is the whole overlay at the origin. For
            // example, bounds (100, 200, 400, 500) give (0, 0, 300, 300). With neither rectangle
            // the result is null.
            return new Rect(0, 0, overlayBounds.width(), overlayBounds.height());
        }
        return null;
    }

    /**
     * A container with states becomes a multi-state overlay whose states hold the named children;
     * a container without states becomes a scrollable frame holding all its children.
     */
    private Overlay convertContainer(ParsedOverlay parsed) throws FolioReaderException {
        ContainerOverlay container = (ContainerOverlay) parsed.overlay;
        addChildren(parsed.children, container.portraitChildren, container.landscapeChildren);

        // Any named state makes the container a multi-state overlay; only a container without
        // states becomes a scrollable frame.
        if (!container.overlayStates.isEmpty()) {
            MultiStateOverlay multiState = new MultiStateOverlay(container.id);
            multiState.portraitBounds = container.portraitBounds;
            multiState.landscapeBounds = container.landscapeBounds;
            multiState.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
            multiState.circularViewEnabled = container.circularViewEnabled;
            multiState.stateTransitionDuration = container.stateTransitionDuration;
            multiState.bindings.addAll(container.bindings);
            // Only events handled by CHANGE_STATE set the swipe direction. Horizontal swipes give
            // horizontal behaviour and every other type gives vertical; when several such events
            // exist, the last one decides.
            for (OverlayEvent event : container.overlayEvents) {
                if (event.handler != OverlayEvent.Handler.CHANGE_STATE) {
                    continue;
                }
                if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                    multiState.swipeBehavior = event.reverseDirection
                            ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                } else {
                    multiState.swipeBehavior = event.reverseDirection
                            ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                }
            }
            for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
                MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
                for (Overlay child : container.portraitChildren) {
                    // A child joins each state whose id set names it. A child named by no state is
                    // not shown in any state, and an id naming no child is ignored.
                    if (entry.getValue().contains(child.id)) {
                        state.portraitChildren.add(child);
                    }
                }
                for (Overlay child : container.landscapeChildren) {
                    if (entry.getValue().contains(child.id)) {
                        state.landscapeChildren.add(child);
                    }
                }
                multiState.states.put(entry.getKey(), state);
            }
            if (container.defaultState != null) {
                // A named default state must exist. Otherwise the first state in the map's
                // iteration order becomes the default.
                multiState.defaultState = multiState.states.get(container.defaultState);
                if (multiState.defaultState == null) {
                    throw new FolioReaderException("Container " + container.id + " names the unknown default state " + container.defaultState);
                }
            } else {
                multiState.defaultState = multiState.states.values().iterator().next();
            }
            return multiState;
        }

        ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
        frame.portraitBounds = container.portraitBounds;
        frame.landscapeBounds = container.landscapeBounds;
        frame.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
        frame.showScrollIndicators = container.showScrollIndicators;
        frame.bindings.addAll(container.bindings);
        frame.portraitChildren.addAll(container.portraitChildren);
        frame.landscapeChildren.addAll(container.landscapeChildren);
        // Scroll events, when present, decide the scroll axes: a horizontal swipe enables
        // horizontal scrolling and any other type enables vertical.
        boolean scrollEvents = false;
        for (OverlayEvent event : container.overlayEvents) {
            if (event.handler == OverlayEvent.Handler.SCROLL) {
                scrollEvents = true;
                if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                    frame.allowHorizontalScroll = true;
                } else {
                    frame.allowVerticalScroll = true;
                }
            }
        }
        // The scrollable bounds and chunk grids are computed before the fallback below, because
        // the fallback compares the content size with the frame.
        finishScrollableFrame(frame);
        if (!scrollEvents) {
            // Without scroll events a container scrolls along the axes its content overflows.
            Rect content = frame.portraitScrollableBounds != null ? frame.portraitScrollableBounds : frame.landscapeScrollableBounds;
            Rect bounds = frame.portraitBounds != null ? frame.portraitBounds : frame.landscapeBounds;
            if (content != null && bounds != null) {
                frame.allowHorizontalScroll = content.width() > bounds.width();
                frame.allowVerticalScroll = content.height() > bounds.height();
            }
        }
        return frame;
    }

    /**
     * Fills in missing scrollable bounds (the frame's own size joined with its children's bounds,
     * which are relative to the scrollable content) and the chunk grids: the content cut into
     * frame-sized chunks, grid[row][column] holding the children that meet that chunk.
     */
    private static void finishScrollableFrame(ScrollableFrameOverlay frame) {
        if (frame.portraitBounds != null) {
            if (frame.portraitScrollableBounds == null) {
                frame.portraitScrollableBounds = contentBounds(frame.portraitBounds, frame.portraitChildren, false);
            }
            // The grid is rebuilt even when the XML named the scrollable bounds, so it always
            // matches the frame and its children for this orientation.
            frame.portraitOverlayChunkGrid = chunkGrid(frame.portraitBounds, frame.portraitScrollableBounds, frame.portraitChildren, false);
        }
        if (frame.landscapeBounds != null) {
            if (frame.landscapeScrollableBounds == null) {
                frame.landscapeScrollableBounds = contentBounds(frame.landscapeBounds, frame.landscapeChildren, true);
            }
            frame.landscapeOverlayChunkGrid = chunkGrid(frame.landscapeBounds, frame.landscapeScrollableBounds, frame.landscapeChildren, true);
        }
    }

    private static Rect contentBounds(Rect frameBounds, List<Overlay> children, boolean landscape) {
        // The content starts at the frame's own size at the origin and grows to cover every child.
        // For example, a 300 by 200 frame with a child at (250, 50, 600, 150) gives (0, 0, 600,
        // 200). The children come from the orientation lists, so their bounds here are non-null.
        Rect content = new Rect(0, 0, frameBounds.width(), frameBounds.height());
        for (Overlay child : children) {
            content.union(landscape ? child.landscapeBounds : child.portraitBounds);
        }
        return content;
    }

    private static Overlay[][][] chunkGrid(Rect frameBounds, Rect content, List<Overlay> children, boolean landscape) {
        // Clamping to 1 avoids division by zero for a frame with no width or height.
        int chunkWidth = Math.max(frameBounds.width(), 1);
        int chunkHeight = Math.max(frameBounds.height(), 1);
        // Rounds up, so a partial chunk at the edge still gets a column. For example, content 700
        // wide in chunks of 300 gives (700 + 299) / 300 = 3 columns. An empty content still gets
        // one row and one column.
        int columns = Math.max((content.width() + chunkWidth - 1) / chunkWidth, 1);
        int rows = Math.max((content.height() + chunkHeight - 1) / chunkHeight, 1);
        Overlay[][][] grid = new Overlay[rows][columns][];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Chunks are laid out from the content's top-left, which can be negative when a
                // child lies left of or above the frame origin.
                Rect chunk = new Rect(content.left + column * chunkWidth, content.top + row * chunkHeight,
                        content.left + (column + 1) * chunkWidth, content.top + (row + 1) * chunkHeight);
                List<Overlay> inChunk = new ArrayList<Overlay>();
                for (Overlay child : children) {
                    if (meets(chunk, landscape ? child.landscapeBounds : child.portraitBounds)) {
                        inChunk.add(child);
                    }
                }
                // Every cell holds an array, which is empty when no child meets the chunk, so
                // readers of the grid never see null cells.
                grid[row][column] = inChunk.toArray(new Overlay[inChunk.size()]);
            }
        }
        return grid;
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    private static String requiredAttribute(XmlPullParser parser, String name) throws FolioReaderException {
        // Centralises the required-attribute check; the message names the element and the parser's
        // position.
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            throw new FolioReaderException("Element " + parser.getName() + " lacks the attribute " + name
                    + " (line " + parser.getLineNumber() + ")");
        }
        return value;
    }

    /**
     * Reads x, y, width and height attributes of the current element and skips past its end.
     */
    private static Rect readRect(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Rectangles are given by attributes only, so the element is skipped after reading them to
        // keep the walk aligned.
        Rect rect = rectFromAttributes(parser);
        skipTag(parser);
        return rect;
    }

    private static Rect rectFromAttributes(XmlPullParser parser) {
        int x = convertToInt(parser.getAttributeValue(null, "x"));
        int y = convertToInt(parser.getAttributeValue(null, "y"));
        int width = convertToInt(parser.getAttributeValue(null, "width"));
        int height = convertToInt(parser.getAttributeValue(null, "height"));
        // x, y, width and height become left, top, right and bottom. For example, x 10, y 20,
        // width 100 and height 50 give (10, 20, 110, 70).
        return new Rect(x, y, x + width, y + height);
    }

    private static float convertToFloat(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // A missing value gives the default. Text that is not a number throws
        // NumberFormatException, which becomes a FolioReaderException in the public readers.
        return Float.parseFloat(value.trim());
    }

    private static float readTextAsFloat(XmlPullParser parser, float defaultValue) throws XmlPullParserException, IOException {
        return convertToFloat(readXmlText(parser), defaultValue);
    }

    /**
     * A relative path resolved against the article root, with "." and ".." segments removed.
     */
    private static File resolveFile(File articleRoot, String source) {
        // An absolute source is kept; a relative one is taken under the article root. Normalising
        // removes dot segments, so "img/../a.png" under the root becomes root/a.png.
        File file = new File(source);
        if (!file.isAbsolute()) {
            file = new File(articleRoot, source);
        }
        URI normalized = file.toURI().normalize();
        return new File(normalized.getPath());
    }

    private static Uri resolveUri(File articleRoot, String source) {
        // The source is trimmed first, so whitespace around a path in the XML does not end up in
        // the file name.
        return Uri.fromFile(resolveFile(articleRoot, source.trim()));
    }

    /**
     * A url with a scheme (http, navto, file...) is kept as written; a relative one names a file
     * under the article root.
     */
    private static Uri resolveLinkUri(File articleRoot, String url) {
        // Null, empty and blank urls all give null; the overlay checks in finishOverlay rely on
        // this.
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        // Any scheme marks an external or special link, which is kept exactly as parsed. Only
        // scheme-less urls become file Uris under the article root.
        if (uri.getScheme() != null) {
            return uri;
        }
        return resolveUri(articleRoot, url);
    }

    /**
     * Moves to the next event inside the current element: false at its end tag. A document that
     * ends before its elements are closed is malformed (the parser would report END_DOCUMENT for
     * ever).
     */
    private static boolean nextInElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Callers must stand on a start tag. Text, comments and nested start tags return true; the
        // matching end tag returns false. This only lines up if every nested start tag is consumed
        // to its own end by the caller.
        int type = parser.next();
        if (type == XmlPullParser.END_DOCUMENT) {
            // Without this check a truncated document would make every caller's loop spin, because
            // END_DOCUMENT is neither an end tag nor progress.
            throw new XmlPullParserException("Unexpected end of document", parser, null);
        }
        return type != XmlPullParser.END_TAG;
    }

    private static void closeQuietly(InputStream in) {
        // A null stream is accepted, which the finally block in pageCountFor needs when the file
        // fails to open.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing to do; the manifest has been read or has failed already.
            }
        }
    }
}
