/*
 * Holds one article of a folio as a database row, plus page data kept in memory only. Its fields
 * come from ArticleDescriptor values: the constructor copies them, and updateWith later merges new
 * ones under the write lock. For each field that changes, updateWith collects a PropertyChange and
 * dispatches the whole list on _changedSignal after unlocking. Getters take the read lock, while
 * the scroll-position and anchor setters take the write lock and fire their own signals once it is
 * released. reset clears the tiles, the reading position and the anchor, and
 * createArticleInstallationDescriptor turns the fields back into a descriptor.
 */
package com.solvilia.dpstips.native_.model;

import android.net.Uri;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.ArticleInstallationDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.solvilia.dpstips.native_.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * A folio part that is read: one article with its own Folio.xml at its root. The folio manifest
 * gives its download data and index; the article's own manifest, parsed when the folio is opened,
 * gives its pages (tiles), which are kept in memory only. Build it through FolioFactory so
 * instance members are injected.
 */
@DatabaseTable
public class Article extends FolioPart<Article>
{
    /**
     * Static, so one injection serves every Article; getDao cannot work before it has happened.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call. The static _persistenceManager must already be injected by
     * then.
     */
    static Dao<Article, String> _dao = null;

    /**
     * Lazily creates the DAO that getInternalDao returns, and with it the persistence of every
     * Article.
     */
    public static Dao<Article, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(Article.class);
        }

        return _dao;
    }

    //<editor-fold defaultstate="collapsed" desc="Fields">
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Like the other descriptor-backed fields, this is replaced only by a non-null descriptor
     * value that differs, so once set it cannot be cleared back to null through updateWith.
     */
    @DatabaseField(columnName = "orientations")
    protected SupportedOrientations _orientations = null;

    @DatabaseField(columnName = "title")
    protected String _title = null;

    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    protected String _description = null;

    @DatabaseField(columnName = "author")
    protected String _author = null;

    @DatabaseField(columnName = "kicker")
    protected String _kicker = null;

    @DatabaseField(columnName = "hasPhoto")
    protected boolean _hasPhoto = false;

    @DatabaseField(columnName = "hasVideo")
    protected boolean _hasVideo = false;

    @DatabaseField(columnName = "hasAudio")
    protected boolean _hasAudio = false;

    @DatabaseField(columnName = "hasSlideshow")
    protected boolean _hasSlideshow = false;

    @DatabaseField(columnName = "isAdvertisement")
    protected boolean _isAdvertisement = false;

    @DatabaseField(columnName = "hideFromToc")
    protected boolean _hideFromToc = false;

    /**
     * -1 until the article manifest tells.
     */
    @DatabaseField(columnName = "portraitPages")
    protected int _portraitPages = -1;

    @DatabaseField(columnName = "landscapePages")
    protected int _landscapePages = -1;

    @DatabaseField(columnName = "portraitSmoothScrolling")
    protected boolean _portraitSmoothScrolling = false;

    @DatabaseField(columnName = "landscapeSmoothScrolling")
    protected boolean _landscapeSmoothScrolling = false;

    /**
     * This and the two Version fields are stored as Java-serialized blobs, so their classes must
     * stay compatible with the serialized form for existing rows to load.
     */
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    protected TargetDimension _targetDimensions = null;

    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    protected Version _formatVersion = null;

    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    protected Version _targetViewerVersion = null;

    /**
     * Both orientation thumbnails and the TOC thumbnail are written into installation descriptors
     * only when install state is requested.
     */
    @DatabaseField(columnName = "portraitThumbnail")
    protected String _portraitThumbnail = null;

    @DatabaseField(columnName = "landscapeThumbnail")
    protected String _landscapeThumbnail = null;

    /**
     * A file path, absolute or relative to the article root.
     */
    @DatabaseField(columnName = "tocThumbnail")
    protected String _tocThumbnail = null;

    @DatabaseField(columnName = "lastUpdated")
    protected Date _lastUpdated = null;

    @DatabaseField(columnName = "alwaysDisplayOverlays")
    protected boolean _alwaysDisplayOverlays = false;

    @DatabaseField(columnName = "enableZooming")
    protected boolean _enableZooming = false;

    /**
     * The analytics data collected for this article: the pages viewed, as a comma separated list
     * of page indices.
     */
    @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
    protected String _collectionData = null;

    /**
     * The reading position among the articles of the folio, 0 for the first.
     */
    @DatabaseField(columnName = "index")
    protected int _index = -1;

    @DatabaseField(columnName = "isTrustedContent")
    protected boolean _isTrustedContent = false;

    // The article manifest, parsed again each time the folio is opened.
    private List<Tile> _portraitTiles = null;
    /**
     * Not a database field, so an article loaded from the database starts with no tiles until its
     * manifest is parsed again.
     */
    private List<Tile> _landscapeTiles = null;
    private LayoutType _portraitLayoutPolicy = null;
    private LayoutType _landscapeLayoutPolicy = null;
    /**
     * Set to true by applyMetadata once either tile list is present, and set back to false only by
     * reset.
     */
    private boolean _isArticleManifestLoaded = false;

    /**
     * Decoded from _collectionData on first use.
     */
    private BitSet _pagesViewed = null;

    /**
     * A named anchor inside an HTML article to go to once it shows.
     */
    private String _namedAnchor = null;

    /**
     * Created in postConstruct, so they are null before it runs; setScrollPosition and
     * setNamedAnchor check for that before dispatching.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructors">
    Article()
    {
        // ORMLite needs a no-argument constructor to build the rows it loads; the fields are then
        // filled from the database.
        super();
    }

    /**
     * The folio must be non-null because its section map is read here. A null section name takes
     * the default section "".
     */
    Article(ArticleDescriptor articleDescriptor, Folio folio)
    {
        super(NEW_INSTANCE);

        // Assigned directly, so this part is not added to the folio's part map here.
        _folio = folio;

        _id = articleDescriptor.id;
        _serverId = articleDescriptor.serverId;
        _currentServerVersion = safeAssign(articleDescriptor.serverVersion);
        _downloadSize = safeAssign(articleDescriptor.downloadSize);
        _uncompressedSize = safeAssign(articleDescriptor.uncompressedSize);
        _md5 = articleDescriptor.md5;
        // Optional descriptor values leave the field defaults in place when they are null.
        if(articleDescriptor.downloadPriority != null)
        {
            _downloadPriority = articleDescriptor.downloadPriority;
        }
        if(articleDescriptor.root != null)
        {
            _root = articleDescriptor.root;
        }

        // The collected changes are thrown away: a newly built article dispatches nothing for its
        // initial values.
        applyMetadata(articleDescriptor, new ArrayList<PropertyChange<Article>>());

        // get returns null for a section name the folio lacks, and that null is what
        // associateSection receives.
        associateSection(_folio.getSections().get(articleDescriptor.section != null ? articleDescriptor.section : ""), true);
    }
    //</editor-fold>

    @Override
    public void postConstruct()
    {
        // _signalFactory is used here, so instance injection must be done before postConstruct
        // runs.
        addToCache(Article.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
        _namedAnchorChangedSignal = _signalFactory.createSignal();
    }

    //<editor-fold defaultstate="collapsed" desc="Getters">
    public int getIndex()
    {
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getTitle()
    {
        _readLock.lock();
        try
        {
            return _title;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getDescription()
    {
        _readLock.lock();
        try
        {
            return _description;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAuthor()
    {
        _readLock.lock();
        try
        {
            return _author;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getKicker()
    {
        _readLock.lock();
        try
        {
            return _kicker;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasPhoto()
    {
        _readLock.lock();
        try
        {
            return _hasPhoto;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasVideo()
    {
        _readLock.lock();
        try
        {
            return _hasVideo;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasAudio()
    {
        _readLock.lock();
        try
        {
            return _hasAudio;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasSlideshow()
    {
        _readLock.lock();
        try
        {
            return _hasSlideshow;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement()
    {
        _readLock.lock();
        try
        {
            return _isAdvertisement;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hideFromToc()
    {
        _readLock.lock();
        try
        {
            return _hideFromToc;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isTrustedContent()
    {
        _readLock.lock();
        try
        {
            return _isTrustedContent;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isAlwaysDisplayOverlays()
    {
        _readLock.lock();
        try
        {
            return _alwaysDisplayOverlays;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isEnableZooming()
    {
        _readLock.lock();
        try
        {
            return _enableZooming;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getOrientations()
    {
        _readLock.lock();
        try
        {
            return _orientations;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public TargetDimension getTargetDimensions()
    {
        _readLock.lock();
        try
        {
            return _targetDimensions;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Version getFormatVersion()
    {
        _readLock.lock();
        try
        {
            return _formatVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Version getTargetViewerVersion()
    {
        _readLock.lock();
        try
        {
            return _targetViewerVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getPortraitPages()
    {
        _readLock.lock();
        try
        {
            return _portraitPages;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getLandscapePages()
    {
        _readLock.lock();
        try
        {
            return _landscapePages;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isPortraitSmoothscrolling()
    {
        _readLock.lock();
        try
        {
            return _portraitSmoothScrolling;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isLandscapeSmoothscrolling()
    {
        _readLock.lock();
        try
        {
            return _landscapeSmoothScrolling;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public LayoutType getPortraitLayoutPolicy()
    {
        _readLock.lock();
        try
        {
            return _portraitLayoutPolicy;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public LayoutType getLandscapeLayoutPolicy()
    {
        _readLock.lock();
        try
        {
            return _landscapeLayoutPolicy;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<Tile> getPortraitTiles()
    {
        _readLock.lock();
        try
        {
            return _portraitTiles;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<Tile> getLandscapeTiles()
    {
        _readLock.lock();
        try
        {
            return _landscapeTiles;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getPortraitThumbnail()
    {
        _readLock.lock();
        try
        {
            return _portraitThumbnail;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getLandscapeThumbnail()
    {
        _readLock.lock();
        try
        {
            return _landscapeThumbnail;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getLastUpdated()
    {
        _readLock.lock();
        try
        {
            return _lastUpdated;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isArticleManifestLoaded()
    {
        _readLock.lock();
        try
        {
            return _isArticleManifestLoaded;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * The table of contents thumbnail as a file Uri, or null.
     */
    public Uri getTocThumbnail()
    {
        String tocThumbnail;
        _readLock.lock();
        try
        {
            tocThumbnail = _tocThumbnail;
        }
        finally
        {
            _readLock.unlock();
        }

        if(tocThumbnail == null || tocThumbnail.isEmpty())
        {
            return null;
        }

        // A value with no scheme and no leading separator is taken as relative to the article
        // root. For example, "toc.png" with root /data/f/a1 becomes a file Uri for
        // /data/f/a1/toc.png; an absolute path or a value with a scheme is returned as parsed.
        Uri uri = Uri.parse(tocThumbnail);
        if(uri.getScheme() == null && !tocThumbnail.startsWith(File.separator))
        {
            File root = getRoot();
            // With no root, the relative value is returned as parsed, without a scheme.
            if(root != null)
            {
                return Uri.fromFile(new File(root, tocThumbnail));
            }
        }
        return uri;
    }

    public File getRoot()
    {
        // Defaults to a child of the folio root, named by the part id.
        if(_root == null)
        {
            // The root computed here is kept in _root, so later calls return it even if the folio
            // root changes.
            File folioRoot = _getFolio().getRoot();
            if(folioRoot == null)
            {
                // Nothing is stored while the folio has no root, so a later call tries again.
                return null;
            }
            _root = _fileUtils.createFile(folioRoot, getId());
        }

        return _root;
    }

    public String getVolumeId()
    {
        return getFolio().getVolumeId();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Scroll position and anchors">
    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try
        {
            // A row stored without a position reads back as null.
            return _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
    {
        return _scrollPositionChangedSignal;
    }

    /**
     * Moves the reading position inside the article. An unchanged position is dispatched only
     * when forceDispatch is set.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean forceDispatch)
    {
        if(scrollPosition == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        ScrollPosition oldPosition;
        boolean changed;
        _writeLock.lock();
        try
        {
            // A stored null is treated as BEGINNING, as in getScrollPosition. So going from null
            // to BEGINNING counts as no change and dispatches only when forced.
            oldPosition = _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;
            changed = !scrollPosition.equals(oldPosition);
            // Assigned even when equal, so the stored object is always the one the caller passed.
            _scrollPosition = scrollPosition;
            if(changed)
            {
                // Only a real change marks the row unsaved, so repeated equal positions cause no
                // database write.
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        // Dispatched after the lock is released, so listeners run without it held.
        if((changed || forceDispatch) && _scrollPositionChangedSignal != null)
        {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
        }
    }

    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal()
    {
        return _namedAnchorChangedSignal;
    }

    /**
     * Asks the article's HTML view to go to the anchor. The view that shows it takes it with
     * getAndResetNamedAnchor.
     */
    public void setNamedAnchor(String namedAnchor)
    {
        String oldAnchor;
        _writeLock.lock();
        try
        {
            oldAnchor = _namedAnchor;
            // Not a database field, so a pending anchor does not survive a reload.
            _namedAnchor = namedAnchor;
        }
        finally
        {
            _writeLock.unlock();
        }

        // Dispatches on every call, even for the same anchor or for null, unlike
        // setScrollPosition.
        if(_namedAnchorChangedSignal != null)
        {
            _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, namedAnchor, this));
        }
    }

    public String getAndResetNamedAnchor()
    {
        _writeLock.lock();
        try
        {
            // Reading and clearing under one lock means that, of two callers, only one receives
            // the anchor.
            String namedAnchor = _namedAnchor;
            _namedAnchor = null;
            return namedAnchor;
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Pages viewed">
    /**
     * The pages of this article the reader has seen, for analytics. Never null; the caller sets
     * bits in it and then calls pagesViewedWasModified so they are stored.
     */
    public BitSet getPagesViewed()
    {
        // Takes the write lock, not the read lock, because the first call fills _pagesViewed.
        _writeLock.lock();
        try
        {
            if(_pagesViewed == null)
            {
                _pagesViewed = new BitSet();
                if(_collectionData != null && !_collectionData.isEmpty())
                {
                    for(String page : _collectionData.split(","))
                    {
                        try
                        {
                            // For example, "0, 2,5" sets bits 0, 2 and 5; an entry such as "x" is
                            // logged and skipped, and the rest are still read.
                            _pagesViewed.set(Integer.parseInt(page.trim()));
                        }
                        catch (NumberFormatException e)
                        {
                            DpsLog.w(DpsLogCategory.MODEL, "Ignoring a bad page index '%s' stored for [%s]", page, this);
                        }
                    }
                }
            }
            return _pagesViewed;
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public void pagesViewedWasModified()
    {
        // Called before locking, so the stored list is decoded first if this is the first use.
        BitSet pagesViewed = getPagesViewed();
        _writeLock.lock();
        try
        {
            StringBuilder builder = new StringBuilder();
            // Writes the set bits in ascending order, in the format getPagesViewed parses: bits 0,
            // 2 and 5 give "0,2,5", and an empty set gives "".
            for(int page = pagesViewed.nextSetBit(0); page >= 0; page = pagesViewed.nextSetBit(page + 1))
            {
                if(builder.length() > 0)
                {
                    builder.append(',');
                }
                builder.append(page);
            }
            _collectionData = builder.toString();
            // Marks the row unsaved on every call, even when the text is unchanged.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Updates">
    /**
     * Merges a part entry of the folio manifest or the article's own manifest. Only set fields
     * that differ are applied, each reported as a PropertyChange. Tiles mean the article manifest
     * is loaded, dispatched as "isArticleManifestLoaded". Returns true when anything changed.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor)
    {
        if(!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if(articleDescriptor == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        // Reading these here runs any first-time database load before the write lock is taken.
        Section currentSection = _getSection();
        // An article with no section counts as being in the default section "", so a descriptor
        // naming "" is then no change.
        String oldSectionName = currentSection == null ? "" : currentSection.getName();
        Section oldSection = null;
        SignalingMap<String, Section> sections = _getFolio().getSections();
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

        _writeLock.lock();
        try
        {
            // Snapshot taken before any field changes, so getCalculatedChanges can compare against
            // it afterwards; it is consulted only when some field changed.
            Queue<Object> oldValues = getCalculatedPropertyValues();

            if(articleDescriptor.id != null && !articleDescriptor.id.equals(_id))
            {
                // The article manifest may name the article by its content id; the part keeps
                // the id the folio manifest gave it.
                DpsLog.w(DpsLogCategory.MODEL, "Article manifest id %s differs from part id %s", articleDescriptor.id, _id);
            }

            // change keeps the current value for null descriptor fields, so a descriptor that
            // leaves fields unset does not clear the stored ones.
            _serverId = change(changes, "serverId", _serverId, articleDescriptor.serverId);
            _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, articleDescriptor.serverVersion);
            _downloadSize = change(changes, "downloadSize", _downloadSize, articleDescriptor.downloadSize);
            _uncompressedSize = change(changes, "uncompressedSize", _uncompressedSize, articleDescriptor.uncompressedSize);
            _md5 = change(changes, "md5", _md5, articleDescriptor.md5);
            _downloadPriority = change(changes, "downloadPriority", _downloadPriority, articleDescriptor.downloadPriority);
            applyMetadata(articleDescriptor, changes);

            // Section maps are fixed after unlocking. A section the folio does not have is
            // ignored.
            if(articleDescriptor.section != null && !oldSectionName.equals(articleDescriptor.section)
                    && sections.get(articleDescriptor.section) != null)
            {
                Section newSection = sections.get(articleDescriptor.section);
                associateSection(newSection, false);
                // The section change is reported with the Section objects themselves as its old
                // and new values.
                changes.add(new PropertyChange<Article>(this, "section", currentSection, newSection));
                oldSection = currentSection;
            }

            if(!changes.isEmpty())
            {
                _persisted.set(false);
                // Derived-property changes are added only when a direct field changed; otherwise
                // nothing is dispatched and the row stays unsaved-free.
                changes.addAll(getCalculatedChanges(oldValues));
            }
        }
        finally
        {
            // Unlocking in finally means a thrown exception still releases the lock before any
            // signal work starts.
            _writeLock.unlock();

            if(oldSection != null)
            {
                updateSectionParts(oldSection);
            }

            if(!changes.isEmpty())
            {
                // Listeners get every change of this update in one dispatch, made with the lock
                // already released.
                _changedSignal.dispatch(changes);
            }
        }

        // True exactly when the dispatched list was non-empty.
        return !changes.isEmpty();
    }

    /**
     * Copies the set article fields that differ. Called with the write lock held, or from the
     * constructor.
     */
    private void applyMetadata(ArticleDescriptor d, List<PropertyChange<Article>> changes)
    {
        // The order of these calls sets the order of PropertyChange entries that listeners
        // receive.
        _index = change(changes, "index", _index, d.index);
        _title = change(changes, "title", _title, d.title);
        _description = change(changes, "description", _description, d.description);
        _author = change(changes, "author", _author, d.author);
        _kicker = change(changes, "kicker", _kicker, d.kicker);
        _hasPhoto = change(changes, "hasPhoto", _hasPhoto, d.hasPhoto);
        _hasVideo = change(changes, "hasVideo", _hasVideo, d.hasVideo);
        _hasAudio = change(changes, "hasAudio", _hasAudio, d.hasAudio);
        _hasSlideshow = change(changes, "hasSlideshow", _hasSlideshow, d.hasSlideshow);
        _isAdvertisement = change(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
        _hideFromToc = change(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
        _isTrustedContent = change(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
        _alwaysDisplayOverlays = change(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, d.alwaysDisplayOverlays);
        _enableZooming = change(changes, "enableZooming", _enableZooming, d.enableZooming);
        _orientations = change(changes, "orientations", _orientations, d.orientations);
        _targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _portraitThumbnail = change(changes, "portraitThumbnail", _portraitThumbnail, d.portraitThumbnail);
        _landscapeThumbnail = change(changes, "landscapeThumbnail", _landscapeThumbnail, d.landscapeThumbnail);
        _tocThumbnail = change(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
        _lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
        _portraitPages = change(changes, "portraitPages", _portraitPages, d.portraitPages);
        _landscapePages = change(changes, "landscapePages", _landscapePages, d.landscapePages);
        // Property names follow the getter names rather than the field names; for example, this
        // one is "isPortraitSmoothscrolling", and listeners match on these strings.
        _portraitSmoothScrolling = change(changes, "isPortraitSmoothscrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling);
        _landscapeSmoothScrolling = change(changes, "isLandscapeSmoothscrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling);
        _portraitLayoutPolicy = change(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, d.portraitLayoutPolicy);
        _landscapeLayoutPolicy = change(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, d.landscapeLayoutPolicy);

        // Tiles are compared by identity: a parse always yields new lists.
        if(d.portraitTiles != null && d.portraitTiles != _portraitTiles)
        {
            changes.add(new PropertyChange<Article>(this, "portraitTiles", _portraitTiles, d.portraitTiles));
            _portraitTiles = d.portraitTiles;
        }
        if(d.landscapeTiles != null && d.landscapeTiles != _landscapeTiles)
        {
            changes.add(new PropertyChange<Article>(this, "landscapeTiles", _landscapeTiles, d.landscapeTiles));
            _landscapeTiles = d.landscapeTiles;
        }
        // The first parse that yields, say, only portrait tiles reports a portraitTiles change
        // followed by isArticleManifestLoaded going from false to true. Later parses report only
        // the new tile lists.
        if(!_isArticleManifestLoaded && (_portraitTiles != null || _landscapeTiles != null))
        {
            changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", false, true));
            _isArticleManifestLoaded = true;
        }
    }

    /**
     * Returns newValue, and records the change, when it is set and differs from oldValue;
     * otherwise returns oldValue.
     */
    private <V> V change(List<PropertyChange<Article>> changes, String propertyName, V oldValue, V newValue)
    {
        // Compared with equals, so an equal value in a new object, such as a Date with the same
        // time, is not reported. A null newValue means "unset", so no field can be cleared through
        // this.
        if(newValue != null && !newValue.equals(oldValue))
        {
            changes.add(new PropertyChange<Article>(this, propertyName, oldValue, newValue));
            return newValue;
        }
        return oldValue;
    }

    /**
     * Forgets the article manifest and the reading state, after the folio was archived or its
     * download cancelled.
     */
    void reset()
    {
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        _writeLock.lock();
        try
        {
            // Only the manifest flag is reported; the cleared tiles, reading position and anchor
            // send no signal.
            if(_isArticleManifestLoaded)
            {
                changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", true, false));
            }
            _isArticleManifestLoaded = false;
            _portraitTiles = null;
            _landscapeTiles = null;
            // The reading position returns to BEGINNING without a scroll-position signal.
            _scrollPosition = ScrollPosition.BEGINNING;
            _namedAnchor = null;
            // Always marks the row unsaved, so the reset reading position is written on the next
            // persist.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
            if(!changes.isEmpty() && _changedSignal != null)
            {
                _changedSignal.dispatch(changes);
            }
        }
    }

    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallState)
    {
        // This is read before locking, and the part must have a section.
        String sectionName = _getSection().getName();

        _readLock.lock();
        try
        {
            // Checked under the lock, after the section name has been read.
            if(_id == null)
            {
                throw new IllegalArgumentException("Invalid Article because its ID is null");
            }

            ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
            descriptor.id = _id;
            descriptor.serverId = _serverId;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.downloadSize = _downloadSize;
            descriptor.uncompressedSize = _uncompressedSize;
            descriptor.md5 = _md5;
            descriptor.downloadPriority = _downloadPriority;
            descriptor.section = sectionName;
            descriptor.index = _index;
            descriptor.title = _title;
            descriptor.description = _description;
            descriptor.author = _author;
            descriptor.kicker = _kicker;
            descriptor.hasPhoto = _hasPhoto;
            descriptor.hasVideo = _hasVideo;
            descriptor.hasAudio = _hasAudio;
            descriptor.hasSlideshow = _hasSlideshow;
            descriptor.isAdvertisement = _isAdvertisement;
            descriptor.hideFromToc = _hideFromToc;
            descriptor.isTrustedContent = _isTrustedContent;
            descriptor.alwaysDisplayOverlays = _alwaysDisplayOverlays;
            descriptor.enableZooming = _enableZooming;
            descriptor.orientations = _orientations;
            descriptor.targetDimensions = _targetDimensions;
            descriptor.formatVersion = _formatVersion;
            descriptor.targetViewerVersion = _targetViewerVersion;
            descriptor.lastUpdated = _lastUpdated;

            // Root, installed version, install flag, storage id and the file paths of the
            // installed copy are included only on request.
            if(includeInstallState)
            {
                descriptor.root = _root;
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;
                descriptor.portraitThumbnail = _portraitThumbnail;
                descriptor.landscapeThumbnail = _landscapeThumbnail;
                descriptor.tocThumbnail = _tocThumbnail;
            }

            return descriptor;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    //</editor-fold>

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    /**
     * Other parts go before articles at the same priority, as OtherFolioPart.compareTo has it;
     * articles of the same priority go in reading order.
     */
    @Override
    public int compareTo(FolioPart<?> another)
    {
        // The parent comparison decides first; type and index only break its ties.
        int compareResult = super.compareTo(another);

        if(compareResult == 0)
        {
            if(another instanceof OtherFolioPart)
            {
                // Positive: this article sorts after an OtherFolioPart of equal standing.
                compareResult = 1;
            }
            else if(another instanceof Article)
            {
                int index = getIndex();
                int otherIndex = ((Article) another).getIndex();
                // Compares without subtraction. For example, index 2 against 5 gives -1, and an
                // unset index of -1 sorts before 0.
                compareResult = index < otherIndex ? -1 : (index == otherIndex ? 0 : 1);
            }
        }

        return compareResult;
    }

    @Override
    public String toString()
    {
        // Reads _index directly rather than through getIndex, so this part of toString takes no
        // lock.
        return "[Article " + getId() + " #" + _index + "]";
    }
}
