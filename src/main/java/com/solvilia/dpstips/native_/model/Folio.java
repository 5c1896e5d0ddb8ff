package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.model.vo.SectionDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.signal.collection.SignalingArrayList;
import com.solvilia.dpstips.native_.signal.collection.SignalingHashMap;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.solvilia.dpstips.native_.utils.Version;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * One issue (one rendition of it) in the library: its metadata and commerce state from the server,
 * its sections and parts from the manifest, and the reader's position in it. Build it through
 * FolioFactory, or let ORMLite load it; the sections and parts of a loaded row are read from their
 * tables on first access. Library operations may change it with the library's key, download
 * operations with the key this folio hands them.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio>
{
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call. The static _persistenceManager must already be injected by
     * then.
     */
    static Dao<Folio, String> _dao = null;

    public static Dao<Folio, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(Folio.class);
        }

        return _dao;
    }

    /**
     * Sorts articles into screen order: by index, reversed for right binding so that the first
     * article to read sits at the end of the list.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article>
    {
        private final boolean _isRightBinding;

        public ArticleComparatorByIndex(boolean isRightBinding)
        {
            _isRightBinding = isRightBinding;
        }

        @Override
        public int compare(Article lhs, Article rhs)
        {
            int lhsIndex = lhs.getIndex();
            int rhsIndex = rhs.getIndex();
            int result = lhsIndex < rhsIndex ? -1 : (lhsIndex == rhsIndex ? 0 : 1);
            return _isRightBinding ? -result : result;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Fields">
    /**
     * Library operations hold the library's key, and may change folios with it.
     */
    @Inject
    LibraryModel _libraryModel;

    /**
     * Builds the sections and parts a manifest lists.
     */
    @Inject
    FolioFactory _folioFactory;

    @DatabaseField(columnName = "id")
    protected String _id = null;

    @DatabaseField(columnName = "productId")
    protected String _productId = null;

    @DatabaseField(columnName = "issueId")
    protected String _issueId = null;

    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1;

    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    protected Version _formatVersion = null;

    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    protected Version _targetViewerVersion = null;

    @DatabaseField(columnName = "orientation")
    protected SupportedOrientations _orientation = null;

    @DatabaseField(columnName = "isRightBinding")
    protected boolean _isRightBinding = false;

    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    protected TargetDimension _targetDimensions = null;

    @DatabaseField(columnName = "date")
    protected Date _date = null;

    @DatabaseField(columnName = "lastUpdated")
    protected Date _lastUpdated = null;

    @DatabaseField(columnName = "coverDate")
    protected Date _coverDate = null;

    @DatabaseField(columnName = "magazineTitle")
    protected String _magazineTitle = null;

    @DatabaseField(columnName = "folioNumber")
    protected String _folioNumber = null;

    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    protected String _description = null;

    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    protected String _storeDescription = null;

    @DatabaseField(columnName = "issueTitle")
    protected String _issueTitle = null;

    /**
     * Not empty for a stage (preview) folio.
     */
    @DatabaseField(columnName = "subpath")
    protected String _subpath = null;

    @DatabaseField(columnName = "filter")
    protected String _filter = null;

    @DatabaseField(columnName = "hasSections")
    protected boolean _hasSections = false;

    @DatabaseField(columnName = "distributionState")
    protected DistributionState _distributionState = null;

    @DatabaseField(columnName = "portraitPreviewVersion")
    protected int _portraitPreviewVersion = -1;

    @DatabaseField(columnName = "landscapePreviewVersion")
    protected int _landscapePreviewVersion = -1;

    @DatabaseField(columnName = "isFree")
    protected boolean _isFree = false;

    @DatabaseField(columnName = "price")
    protected String _price = null;

    @DatabaseField(columnName = "priceAmountMicros")
    protected String _priceAmountMicros = null;

    @DatabaseField(columnName = "priceCurrencyCode")
    protected String _priceCurrencyCode = null;

    /**
     * How the user is entitled: "", "free", "receipt", "subscription", "integrator", "promotion",
     * or "UNSYNCED" for a purchase the entitlement server has not yet registered.
     */
    @DatabaseField(columnName = "entitlementType")
    protected String _entitlementType = null;

    /**
     * The entitlement the installed copy was downloaded under.
     */
    @DatabaseField(columnName = "downloadEntitlementType")
    protected String _downloadEntitlementType = null;

    @DatabaseField(columnName = "subscriberId")
    protected String _subscriberId = null;

    @DatabaseField(columnName = "subscriberType")
    protected String _subscriberType = null;

    @DatabaseField(columnName = "isViewable")
    protected boolean _isViewable = false;

    @DatabaseField(columnName = "isInstantViewable")
    protected boolean _isInstantViewable = false;

    @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
    protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Set once the sections and parts are in memory: at once for a new folio, on first access for
     * a loaded row.
     */
    private final AtomicBoolean _haveLoadedStructure = new AtomicBoolean(false);

    /**
     * Guards changes to the three collections below.
     */
    private final Object _structureLock = new Object();

    /**
     * Sections keyed by name; the default section is "".
     */
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();

    /**
     * All parts keyed by local storage id, because an update keeps an old and a new part with the
     * same part id alive together for a while.
     */
    private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

    /**
     * The articles in screen order, see ArticleComparatorByIndex.
     */
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    /**
     * The size HTML articles are scaled to when they fill the screen; set by the reader, not
     * stored.
     */
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructors">
    /**
     * Used when ORMLite loads a row. The sections and parts are loaded on first access.
     */
    Folio()
    {
        super();
    }

    /**
     * A new folio from a server or manifest descriptor. It gets the default section "" and the
     * sections and parts the descriptor lists.
     */
    Folio(FolioDescriptor folioDescriptor, FolioFactory folioFactory)
    {
        super(NEW_INSTANCE);
        _haveLoadedStructure.set(true);
        _folioFactory = folioFactory;

        if(folioDescriptor == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        applyDescriptor(folioDescriptor, new ArrayList<PropertyChange<Folio>>());
        if(folioDescriptor.root != null)
        {
            _root = folioDescriptor.root;
        }

        SectionDescriptor defaultSection = new SectionDescriptor();
        defaultSection.name = "";
        defaultSection.serverVersion = folioDescriptor.serverVersion;
        putSection(_folioFactory.createSection(defaultSection, this));

        updateStructureWith(null, folioDescriptor);
    }
    //</editor-fold>

    @Override
    public void postConstruct()
    {
        addToCache(Folio.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    //<editor-fold defaultstate="collapsed" desc="Getters">
    public String getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getProductId()
    {
        _readLock.lock();
        try
        {
            return _productId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getIssueId()
    {
        _readLock.lock();
        try
        {
            return _issueId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getMagazineTitle()
    {
        _readLock.lock();
        try
        {
            return _magazineTitle;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getFolioNumber()
    {
        _readLock.lock();
        try
        {
            return _folioNumber;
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

    public String getStoreDescription()
    {
        _readLock.lock();
        try
        {
            return _storeDescription;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getIssueTitle()
    {
        _readLock.lock();
        try
        {
            return _issueTitle;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSubpath()
    {
        _readLock.lock();
        try
        {
            return _subpath;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getFilter()
    {
        _readLock.lock();
        try
        {
            return _filter;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getDate()
    {
        _readLock.lock();
        try
        {
            return _date;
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

    public Date getCoverDate()
    {
        _readLock.lock();
        try
        {
            return _coverDate;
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

    public SupportedOrientations getSupportedOrientations()
    {
        _readLock.lock();
        try
        {
            return _orientation;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isRightBinding()
    {
        _readLock.lock();
        try
        {
            return _isRightBinding;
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

    public boolean hasSections()
    {
        _readLock.lock();
        try
        {
            return _hasSections;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public DistributionState getDistributionState()
    {
        _readLock.lock();
        try
        {
            return _distributionState;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getPortraitPreviewVersion()
    {
        _readLock.lock();
        try
        {
            return _portraitPreviewVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getLandscapePreviewVersion()
    {
        _readLock.lock();
        try
        {
            return _landscapePreviewVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isFree()
    {
        _readLock.lock();
        try
        {
            return _isFree;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getPrice()
    {
        _readLock.lock();
        try
        {
            return _price;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getPriceAmountMicros()
    {
        _readLock.lock();
        try
        {
            return _priceAmountMicros;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getPriceCurrencyCode()
    {
        _readLock.lock();
        try
        {
            return _priceCurrencyCode;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getEntitlementType()
    {
        _readLock.lock();
        try
        {
            return _entitlementType;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getDownloadEntitlementType()
    {
        _readLock.lock();
        try
        {
            return _downloadEntitlementType;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSubscriberId()
    {
        _readLock.lock();
        try
        {
            return _subscriberId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSubscriberType()
    {
        _readLock.lock();
        try
        {
            return _subscriberType;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isViewable()
    {
        _readLock.lock();
        try
        {
            return _isViewable;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isInstantViewable()
    {
        _readLock.lock();
        try
        {
            return _isInstantViewable;
        }
        finally
        {
            _readLock.unlock();
        }
    }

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

    @Override
    public long getDownloadSize()
    {
        _readLock.lock();
        try
        {
            return _downloadSize;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * A stage folio is a preview from the publisher's staging area; its parts skip the MD5 check.
     */
    public boolean isStage()
    {
        return !Strings.isNullOrEmpty(getSubpath());
    }

    /**
     * False when the folio needs a newer viewer than this one.
     */
    public boolean isCompatible()
    {
        Version targetViewerVersion = getTargetViewerVersion();
        return targetViewerVersion == null || targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    /**
     * True while a download or an update of this folio is the current state changing operation.
     */
    public boolean isDownloading()
    {
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    /**
     * The space the unpacked parts take: the sum of the parts' uncompressed sizes.
     */
    public long calculateUncompressedSize()
    {
        long size = 0;
        for(FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
        {
            if(part.getCurrentServerVersion() != -1 && part.getUncompressedSize() > 0)
            {
                size += part.getUncompressedSize();
            }
        }
        return size;
    }

    public Dimension getScaleHtmlArticlesToFillDimension()
    {
        _readLock.lock();
        try
        {
            return _scaleHtmlArticlesToFillDimension;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setScaleHtmlArticlesToFillDimension(Dimension dimension)
    {
        _writeLock.lock();
        try
        {
            _scaleHtmlArticlesToFillDimension = dimension;
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Structure">
    public SignalingArrayList<Article> getArticles()
    {
        loadStructureIfNecessary();
        return _articles;
    }

    public SignalingMap<String, Section> getSections()
    {
        loadStructureIfNecessary();
        return _sections;
    }

    public SignalingMap<String, FolioPart<?>> getPartsMap()
    {
        loadStructureIfNecessary();
        return _parts;
    }

    /**
     * Reads the sections and parts of a stored folio from their tables, once. A failed load is
     * logged and the flag cleared, so the next access tries again.
     */
    private void loadStructureIfNecessary()
    {
        synchronized(_haveLoadedStructure)
        {
            if(!_haveLoadedStructure.getAndSet(true))
            {
                try
                {
                    for(Section section : Section.getDao().queryForEq("folioId", this))
                    {
                        putSection(section);
                    }

                    List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
                    parts.addAll(Article.getDao().queryForEq("folioId", this));
                    parts.addAll(OtherFolioPart.getDao().queryForEq("folioId", this));
                    for(FolioPart<?> part : parts)
                    {
                        putPart(part);
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections and parts of [%s]", this);
                    _haveLoadedStructure.set(false);
                }
            }
        }
    }

    private void putSection(Section section)
    {
        synchronized(_structureLock)
        {
            if(!_sections.containsKey(section.getName()))
            {
                _sections.put(section.getName(), section);
            }
        }
    }

    private void putPart(FolioPart<?> part)
    {
        synchronized(_structureLock)
        {
            if(_parts.get(part.getLocalStorageId()) != part)
            {
                _parts.put(part.getLocalStorageId(), part);
            }

            if(part instanceof Article && !containsArticle((Article) part))
            {
                Article article = (Article) part;
                ArticleComparatorByIndex comparator = new ArticleComparatorByIndex(isRightBinding());
                int position = 0;
                while(position < _articles.size() && comparator.compare(_articles.get(position), article) <= 0)
                {
                    position++;
                }
                _articles.add(position, article);
            }
        }
    }

    /**
     * Identity test; Article does not override equals, but this does not rely on it.
     */
    private boolean containsArticle(Article article)
    {
        for(Article candidate : _articles)
        {
            if(candidate == article)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists a part in this folio, and an article also in the article list at its place. The
     * part's own folio reference is set by FolioPart.associateFolio, which calls this.
     */
    public void addPart(FolioPart<?> part)
    {
        if(part == null)
        {
            return;
        }

        loadStructureIfNecessary();
        putPart(part);
    }

    /**
     * Removes this very part. Another part that shares its id stays.
     */
    public void removePart(FolioPart<?> part)
    {
        if(part == null)
        {
            return;
        }

        loadStructureIfNecessary();
        synchronized(_structureLock)
        {
            if(_parts.get(part.getLocalStorageId()) == part)
            {
                _parts.remove(part.getLocalStorageId());
            }

            if(part instanceof Article)
            {
                for(int i = 0; i < _articles.size(); i++)
                {
                    if(_articles.get(i) == part)
                    {
                        _articles.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lists a section under its name, unless another section already has that name. Called by
     * Section.associateFolio.
     */
    public void addSection(Section section)
    {
        if(section == null)
        {
            return;
        }

        loadStructureIfNecessary();
        putSection(section);
    }

    public void removeSection(Section section)
    {
        if(section == null)
        {
            return;
        }

        loadStructureIfNecessary();
        synchronized(_structureLock)
        {
            if(_sections.get(section.getName()) == section)
            {
                _sections.remove(section.getName());
            }
        }
    }

    /**
     * Puts the article list back in screen order, after the binding changed.
     */
    private void sortArticles()
    {
        synchronized(_structureLock)
        {
            List<Article> sorted = new ArrayList<Article>(_articles);
            Collections.sort(sorted, new ArticleComparatorByIndex(isRightBinding()));
            if(!sorted.equals(_articles))
            {
                _articles.clear();
                _articles.addAll(sorted);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Scroll position">
    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
    {
        return _scrollPositionChangedSignal;
    }

    /**
     * Moves the reader's position. Listeners get the old and new position and the sender, so they
     * can ignore their own changes. An unchanged position is dispatched only when forceDispatch is
     * set, as for a jump that the views must carry out even if the model already holds it.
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
            oldPosition = _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;
            changed = !scrollPosition.equals(oldPosition);
            _scrollPosition = scrollPosition;
            if(changed)
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        if((changed || forceDispatch) && _scrollPositionChangedSignal != null)
        {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Setters">
    /**
     * Viewable means enough is installed to open the folio, which can be before the download ends.
     * Dispatched as "isViewable".
     */
    public void setViewable(ModificationKey key, boolean viewable)
    {
        setBooleanState(key, "isViewable", viewable);
    }

    public void setInstantViewable(ModificationKey key, boolean instantViewable)
    {
        setBooleanState(key, "isInstantViewable", instantViewable);
    }

    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType)
    {
        if(!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try
        {
            if(!Strings.nullToEmpty(_downloadEntitlementType).equals(Strings.nullToEmpty(downloadEntitlementType))
                    || (_downloadEntitlementType == null) != (downloadEntitlementType == null))
            {
                changes.add(new PropertyChange<Folio>(this, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType));
                _downloadEntitlementType = downloadEntitlementType;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
            if(!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }
    }

    private void setBooleanState(ModificationKey key, String propertyName, boolean value)
    {
        if(!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try
        {
            boolean oldValue = "isViewable".equals(propertyName) ? _isViewable : _isInstantViewable;
            if(oldValue != value)
            {
                Queue<Object> oldValues = getCalculatedPropertyValues();
                if("isViewable".equals(propertyName))
                {
                    _isViewable = value;
                }
                else
                {
                    _isInstantViewable = value;
                }
                _persisted.set(false);
                changes.add(new PropertyChange<Folio>(this, propertyName, oldValue, value));
                changes.addAll(getCalculatedChanges(oldValues));
            }
        }
        finally
        {
            _writeLock.unlock();
            if(!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Applies a descriptor from the server: the library list, an entitlement answer, a manifest,
     * metadata, or a one-field update such as a new entitlementType. Only fields the descriptor
     * sets (non-null) and that differ are taken, each reported as a PropertyChange under the
     * model's name for it. A descriptor that lists parts is a manifest: missing sections and parts
     * are created, present ones updated, and parts the manifest no longer lists are marked for
     * deletion. An empty part list changes nothing, since library descriptors carry none.
     * Returns true when anything changed.
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor folioDescriptor)
    {
        if(!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if(folioDescriptor == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        boolean bindingChanged = false;
        _writeLock.lock();
        try
        {
            Queue<Object> oldValues = getCalculatedPropertyValues();
            boolean oldBinding = _isRightBinding;
            applyDescriptor(folioDescriptor, changes);
            bindingChanged = oldBinding != _isRightBinding;

            if(!changes.isEmpty())
            {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        boolean structureChanged = false;
        try
        {
            structureChanged = updateStructureWith(key, folioDescriptor);
            if(bindingChanged)
            {
                sortArticles();
            }
        }
        finally
        {
            if(!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }

        return !changes.isEmpty() || structureChanged;
    }

    /**
     * Copies the set fields of the descriptor that differ. Called with the write lock held, or
     * from the constructor.
     */
    private void applyDescriptor(FolioDescriptor d, List<PropertyChange<Folio>> changes)
    {
        _id = change(changes, "id", _id, d.id);
        _downloadSize = change(changes, "downloadSize", _downloadSize, d.downloadSize);
        _formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _orientation = change(changes, "orientation", _orientation, d.orientation);
        _isRightBinding = change(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
        _targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _date = change(changes, "date", _date, d.date);
        _lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
        _coverDate = change(changes, "coverDate", _coverDate, d.coverDate);
        _magazineTitle = change(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
        _folioNumber = change(changes, "folioNumber", _folioNumber, d.folioNumber);
        _description = change(changes, "description", _description, d.description);
        _storeDescription = change(changes, "storeDescription", _storeDescription, d.storeDescription);
        _issueTitle = change(changes, "issueTitle", _issueTitle, d.issueTitle);
        _subpath = change(changes, "subpath", _subpath, d.subpath);
        _filter = change(changes, "filter", _filter, d.filter);
        _productId = change(changes, "productId", _productId, d.productId);
        _isFree = change(changes, "isFree", _isFree, d.isFree);
        _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
        _hasSections = change(changes, "hasSections", _hasSections, d.hasSections);
        _distributionState = change(changes, "distributionState", _distributionState, d.distributionState);
        _landscapePreviewVersion = change(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
        _portraitPreviewVersion = change(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
        _issueId = change(changes, "issueId", _issueId, d.issueId);
        _price = change(changes, "price", _price, d.price);
        _priceAmountMicros = change(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
        _priceCurrencyCode = change(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
        _entitlementType = change(changes, "entitlementType", _entitlementType, d.entitlementType);
        _subscriberId = change(changes, "subscriberId", _subscriberId, d.subscriberId);
        _subscriberType = change(changes, "subscriberType", _subscriberType, d.subscriberType);
    }

    /**
     * Returns newValue, and records the change, when it is set and differs from oldValue;
     * otherwise returns oldValue.
     */
    private <V> V change(List<PropertyChange<Folio>> changes, String propertyName, V oldValue, V newValue)
    {
        if(newValue != null && !newValue.equals(oldValue))
        {
            changes.add(new PropertyChange<Folio>(this, propertyName, oldValue, newValue));
            return newValue;
        }
        return oldValue;
    }

    /**
     * Creates or updates the sections and parts a manifest lists. With a null key (the
     * constructor) present items are left alone and nothing is marked for deletion. Sections
     * created while a download of this folio runs are handed to it, so they are downloaded too.
     */
    private boolean updateStructureWith(ModificationKey key, FolioDescriptor d)
    {
        boolean changed = false;
        List<Section> newSections = new ArrayList<Section>();

        if(d.sectionDescriptors != null)
        {
            for(SectionDescriptor sectionDescriptor : d.sectionDescriptors)
            {
                String name = Strings.nullToEmpty(sectionDescriptor.name);
                Section section = getSections().get(name);
                if(section == null)
                {
                    section = _folioFactory.createSection(sectionDescriptor, this);
                    putSection(section);
                    newSections.add(section);
                    changed = true;
                }
                else if(key != null)
                {
                    changed = section.updateWith(key, sectionDescriptor) || changed;
                }
            }
        }

        if(d.articleDescriptors != null && !d.articleDescriptors.isEmpty())
        {
            // Every section a part names must exist before the part is made, or the part would be
            // left without a section.
            for(ArticleDescriptor articleDescriptor : d.articleDescriptors)
            {
                String name = Strings.nullToEmpty(articleDescriptor.section);
                if(!getSections().containsKey(name))
                {
                    SectionDescriptor sectionDescriptor = new SectionDescriptor();
                    sectionDescriptor.name = name;
                    sectionDescriptor.serverVersion = d.serverVersion;
                    Section section = _folioFactory.createSection(sectionDescriptor, this);
                    putSection(section);
                    newSections.add(section);
                    changed = true;
                }
            }

            Map<String, FolioPart<?>> existing = new HashMap<String, FolioPart<?>>();
            for(FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
            {
                existing.put(part.getId(), part);
            }

            Set<String> listed = new HashSet<String>();
            for(ArticleDescriptor articleDescriptor : d.articleDescriptors)
            {
                if(articleDescriptor.id == null)
                {
                    DpsLog.w(DpsLogCategory.MODEL, "Skipping a part without an id in the manifest of [%s]", this);
                    continue;
                }

                listed.add(articleDescriptor.id);
                FolioPart<?> part = existing.get(articleDescriptor.id);
                if(part == null)
                {
                    // Articles carry a reading index; other parts, such as shared HTML
                    // resources, do not.
                    if(articleDescriptor.index != null)
                    {
                        part = _folioFactory.createArticle(articleDescriptor, this);
                    }
                    else
                    {
                        part = _folioFactory.createOtherFolioPart(articleDescriptor, this);
                    }
                    part.associateFolio(this);
                    changed = true;
                }
                else if(key != null)
                {
                    changed = part.updateWith(key, articleDescriptor) || changed;
                }
            }

            if(key != null)
            {
                for(FolioPart<?> part : existing.values())
                {
                    if(!listed.contains(part.getId()) && part.getCurrentServerVersion() != -1)
                    {
                        part.markForDeletion(key);
                        changed = true;
                    }
                }
            }
        }

        if(!newSections.isEmpty())
        {
            Operation<?> operation = getCurrentStateChangingOperation();
            if(operation instanceof BaseFolioDownload)
            {
                for(Section section : newSections)
                {
                    ((BaseFolioDownload<?>) operation).addSection(section);
                }
            }
        }

        return changed;
    }

    /**
     * Takes the folio back to "not downloaded" after a cancel or an archive: deletes its files,
     * puts every section and part back to not installed, unloads the article manifests, and
     * clears the volume and the reading position. Then persists.
     */
    public void reset(ModificationKey key)
    {
        if(!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<File> filesToDelete = new ArrayList<File>();
        File root = getRoot();
        if(root != null)
        {
            filesToDelete.add(root);
        }

        for(FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
        {
            try
            {
                part.setInstalled(key, false);
                part.setInstalledVersion(key, -1);
                part.setReadyToBeParsed(false);
                if(part instanceof Article)
                {
                    ((Article) part).reset();
                }
            }
            catch (IllegalArgumentException e)
            {
                DpsLog.e(DpsLogCategory.MODEL, e, "Unable to reset [%s] of [%s]", part, this);
            }
            releaseFiles(part, filesToDelete);
        }

        for(Section section : new ArrayList<Section>(getSections().values()))
        {
            section.reset(key);
            releaseFiles(section, filesToDelete);
        }

        setInstalled(key, false);
        setInstalledVersion(key, -1);
        setViewable(key, false);
        setInstantViewable(key, false);
        setVolumeId(key, null);
        releaseFiles(this, filesToDelete);
        setScrollPosition(ScrollPosition.BEGINNING, this, false);

        for(File file : filesToDelete)
        {
            if(file.exists())
            {
                _fileUtils.recursiveDelete(file, null);
            }
        }

        try
        {
            persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s] after reset", this);
        }
    }

    /**
     * Forgets the temp file and the cached root of content, adding them to files for deletion.
     */
    private static void releaseFiles(ContentImpl<?> content, List<File> files)
    {
        content._writeLock.lock();
        try
        {
            if(content._tempFile != null)
            {
                files.add(content._tempFile);
                content._tempFile = null;
                content._persisted.set(false);
            }
            if(content._root != null)
            {
                files.add(content._root);
                content._root = null;
                content._persisted.set(false);
            }
        }
        finally
        {
            content._writeLock.unlock();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Entitlement">
    private boolean isEntitled()
    {
        _readLock.lock();
        try
        {
            return _isFree || !Strings.isNullOrEmpty(_entitlementType);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Besides the content rules, a folio can only be downloaded when it is free or the user is
     * entitled to it. The server checks the entitlement again before it hands out the content.
     */
    @Override
    public boolean canDownload()
    {
        return super.canDownload() && isEntitled();
    }

    /**
     * True for a paid folio the user has no entitlement for and no operation is working on.
     */
    public boolean canPurchase()
    {
        boolean allowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try
        {
            return allowed
                    && !_isInstalled
                    && _installedVersion == -1
                    && !_isFree
                    && Strings.isNullOrEmpty(_entitlementType)
                    && !Strings.isNullOrEmpty(_productId);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Adds canPurchase and isCompatible after the three flags of ContentImpl.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues()
    {
        Queue<Object> values = super.getCalculatedPropertyValues();
        values.add(canPurchase());
        values.add(isCompatible());
        return values;
    }

    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues)
    {
        List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);

        Object oldCanPurchase = oldValues.poll();
        boolean canPurchase = canPurchase();
        if(oldCanPurchase != null && safeAssign((Boolean) oldCanPurchase) != canPurchase)
        {
            changes.add(new PropertyChange<Folio>(this, "canPurchase", oldCanPurchase, canPurchase));
        }

        Object oldIsCompatible = oldValues.poll();
        boolean isCompatible = isCompatible();
        if(oldIsCompatible != null && safeAssign((Boolean) oldIsCompatible) != isCompatible)
        {
            changes.add(new PropertyChange<Folio>(this, "isCompatible", oldIsCompatible, isCompatible));
        }

        return changes;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Access">
    /**
     * A key is accepted if it is this folio's own or the library's.
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Persistence">
    /**
     * Persists the folio and, once they are in memory, its sections and parts, since the library
     * and the reader only persist folios.
     */
    @Override
    public void persist() throws SQLException
    {
        super.persist();

        if(_haveLoadedStructure.get())
        {
            for(Section section : new ArrayList<Section>(_sections.values()))
            {
                section.persist();
            }
            for(FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
            {
                part.persist();
            }
        }
    }

    /**
     * Removes the rows of the folio, its sections and its parts. The files stay; reset deletes
     * them.
     */
    @Override
    public void unpersist() throws SQLException
    {
        for(FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
        {
            part.unpersist();
        }
        for(Section section : new ArrayList<Section>(getSections().values()))
        {
            section.unpersist();
        }

        super.unpersist();
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException
    {
        return getDao();
    }
    //</editor-fold>

    @Override
    public String toString()
    {
        return "[Folio " + _id + " '" + _magazineTitle + "' " + _folioNumber + "]";
    }
}
