package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.model.vo.SectionDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.signal.collection.SignalingHashMap;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A named group of folio parts that downloads as one unit. Every folio has the default section
 * named "". Sections sort by name with the default section first, so a queue of sections
 * downloads the default one before the others.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements Comparable<Section>
{
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call. The static _persistenceManager must already be injected by
     * then.
     */
    static Dao<Section, String> _dao = null;

    public static Dao<Section, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(Section.class);
        }

        return _dao;
    }

    @DatabaseField(columnName = "name")
    protected String _name = "";

    //set once the folio has been loaded from the database
    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * After an ORMLite load this foreign field holds only the id. _getFolio swaps in the full row
     * on first access.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio = null;

    //set once the parts have been loaded from the database
    private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);

    /**
     * Parts keyed by their local storage id, because an update keeps an old and a new part with
     * the same part id alive together for a while.
     */
    private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

    /**
     * Used when ORMLite loads a row. The folio and the parts are loaded lazily.
     */
    Section()
    {
        super();
    }

    Section(SectionDescriptor sectionDescriptor, Folio folio)
    {
        super(NEW_INSTANCE);
        _haveLoadedFolio.set(true);
        _haveLoadedParts.set(true);

        _folio = folio;
        _name = sectionDescriptor.name == null ? "" : sectionDescriptor.name;
        _currentServerVersion = safeAssign(sectionDescriptor.serverVersion);
    }

    @Override
    public void postConstruct()
    {
        addToCache(Section.class);
        super.postConstruct();
    }

    public String getName()
    {
        _readLock.lock();
        try
        {
            return _name;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Folio getFolio()
    {
        return _getFolio();
    }

    /**
     * On the first call for a loaded row, this replaces the id-only folio with the full row. A
     * failed load is logged and the flag cleared, so the next call tries again.
     */
    protected Folio _getFolio()
    {
        synchronized(_haveLoadedFolio)
        {
            if(!_haveLoadedFolio.getAndSet(true) && _folio != null)
            {
                try
                {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio of section [%s]", this);
                    _haveLoadedFolio.set(false);
                }
            }
        }

        _readLock.lock();
        try
        {
            return _folio;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Makes folio the owner of this section and lists the section in the folio's section map. A
     * null folio is ignored.
     */
    public void associateFolio(Folio folio)
    {
        if(folio == null)
        {
            return;
        }

        Folio oldFolio = _getFolio();
        if(oldFolio != folio)
        {
            if(oldFolio != null)
            {
                oldFolio.removeSection(this);
            }

            _writeLock.lock();
            try
            {
                _folio = folio;
                _persisted.set(false);
            }
            finally
            {
                _writeLock.unlock();
            }
        }

        if(folio.getSections().get(getName()) != this)
        {
            folio.addSection(this);
        }
    }

    /**
     * The parts of this section keyed by local storage id. A row loaded from the database reads its
     * parts from both part tables on first access.
     */
    public SignalingMap<String, FolioPart<?>> getPartsMap()
    {
        loadPartsIfNecessary();
        return _parts;
    }

    private void loadPartsIfNecessary()
    {
        synchronized(_haveLoadedParts)
        {
            if(!_haveLoadedParts.getAndSet(true))
            {
                List<FolioPart<?>> loaded = new ArrayList<FolioPart<?>>();
                try
                {
                    loaded.addAll(Article.getDao().queryForEq("section", this));
                    loaded.addAll(OtherFolioPart.getDao().queryForEq("section", this));
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the parts of [%s]", this);
                    _haveLoadedParts.set(false);
                }

                for(FolioPart<?> part : loaded)
                {
                    if(!_parts.containsKey(part.getLocalStorageId()))
                    {
                        _parts.put(part.getLocalStorageId(), part);
                    }
                }
            }
        }
    }

    /**
     * Adds a part to this section's map. The part's own section reference is set by
     * FolioPart.associateSection, which calls this.
     */
    public void addPart(FolioPart<?> part)
    {
        if(part == null)
        {
            return;
        }

        loadPartsIfNecessary();
        _writeLock.lock();
        try
        {
            if(_parts.get(part.getLocalStorageId()) != part)
            {
                _parts.put(part.getLocalStorageId(), part);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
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

        loadPartsIfNecessary();
        _writeLock.lock();
        try
        {
            if(_parts.get(part.getLocalStorageId()) == part)
            {
                _parts.remove(part.getLocalStorageId());
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * The sum of the download sizes of the parts the server still lists; parts without a known
     * size count as 0.
     */
    @Override
    public long getDownloadSize()
    {
        long size = 0;
        for(FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
        {
            if(part.getCurrentServerVersion() != -1 && part.getDownloadSize() > 0)
            {
                size += part.getDownloadSize();
            }
        }
        return size;
    }

    /**
     * Applies the server version of a manifest section. Returns true when it changed.
     */
    public boolean updateWith(ModificationKey modificationKey, SectionDescriptor sectionDescriptor)
    {
        if(!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if(sectionDescriptor == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
        _writeLock.lock();
        try
        {
            Queue<Object> oldValues = getCalculatedPropertyValues();
            String name = sectionDescriptor.name == null ? "" : sectionDescriptor.name;
            if(!name.equals(_name))
            {
                throw new IllegalArgumentException("A Section cannot be updated with a SectionDescriptor that has a different name");
            }

            if(sectionDescriptor.serverVersion != null && _currentServerVersion != sectionDescriptor.serverVersion)
            {
                changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, sectionDescriptor.serverVersion));
                _currentServerVersion = sectionDescriptor.serverVersion;
            }

            if(!changes.isEmpty())
            {
                _persisted.set(false);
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

        return !changes.isEmpty();
    }

    /**
     * Puts the section back to not installed, as after a cancel or an archive.
     */
    void reset(ModificationKey modificationKey)
    {
        setInstalled(modificationKey, false);
        setInstalledVersion(modificationKey, -1);
    }

    /**
     * A key is accepted if this section or its folio accepts it.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey)
    {
        if(super.validateKey(modificationKey))
        {
            return true;
        }

        Folio folio = _getFolio();
        return folio != null && folio.validateKey(modificationKey);
    }

    /**
     * The default section "" sorts first; the rest by name.
     */
    @Override
    public int compareTo(Section another)
    {
        String name = getName();
        String otherName = another.getName();
        if(name == null)
        {
            name = "";
        }
        if(otherName == null)
        {
            otherName = "";
        }
        return name.compareTo(otherName);
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    public String toString()
    {
        return "[Section '" + _name + "' " + _localStorageId + "]";
    }
}
