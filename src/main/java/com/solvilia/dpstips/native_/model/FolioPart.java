package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.ArticleInstallationDescriptor;
import com.solvilia.dpstips.native_.model.vo.DownloadPriority;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>>
{
    /**
     * Not a column, so every object read back from the database starts with this false.
     */
    private boolean _readyToBeParsed = false;
    
    @DatabaseField(columnName = "id")
    protected String _id = null;

    protected String _serverId = null;

    //set once the folio has been loaded from the database
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * As a foreign column, a row read from the database yields a Folio with only its id filled
     * until _getFolio swaps in the full row.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio = null;

    //set once the section has been loaded from the database
    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    
    /**
     * Foreign column like _folio; _getSection replaces the id-only Section with the full row on
     * first access.
     */
    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section = null;

    /**
     * Stays at -1 until a descriptor supplies a size.
     */
    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1;

    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize = -1;

    @DatabaseField(columnName = "md5")
    protected String _md5 = null;

    @DatabaseField(columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority = DownloadPriority.LOW;
    
    /**
     * No-arg path for rows read from the database; it leaves both load flags false, so the first
     * _getFolio and _getSection calls fetch the full parents.
     */
    FolioPart()
    {
        super();
    }
    
    /**
     * A part built in memory already holds real Folio and Section objects, so both flags are set
     * and no database reload happens for them.
     */
    public FolioPart(NewInstanceKey key)
    {
        super(key);
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }
    
    /**
     * Tries the Article table first, then the OtherFolioPart table, and returns null when neither
     * has the id; an SQLException from either query propagates to the caller.
     */
    public static FolioPart<?> queryForId(String id) throws SQLException
    {
        FolioPart<?> retVal = Article.getDao().queryForId(id);
        
        if(retVal == null)
        {
            retVal = OtherFolioPart.getDao().queryForId(id);
        
            if(retVal == null)
            {
                retVal = null;
            }
        }
        
        return retVal;
    }

    /**
     * Links this part to section, skipping the field write when it is already the current one; a
     * null section does nothing. With updateSectionParts true, a different previous section drops
     * this part and the new one gains it. With false, the caller must reconcile the parents' maps
     * itself, as OtherFolioPart.updateWith does after releasing its lock.
     */
    public void associateSection(Section section, boolean updateSectionParts)
    {
        if(section != null)
        {
            boolean sectionChanged = true;
            Section oldSection = null;
            
            // _section is read directly, so an id-only parent loaded from the database counts as
            // set, and the next branch's _getSection call loads the full row.
            if(_section == null)
            {
                sectionChanged = true;
            }
            else if(_getSection() != section)
            {
                // The old section is kept only when the maps are to be updated, since
                // updateSectionParts is its only consumer.
                oldSection = (updateSectionParts && _getSection() != null) ? _getSection() : null;
            }
            else
            {
                sectionChanged = false;
            }
            
            if(sectionChanged)
            {
                _writeLock.lock();
                try
                {
                    _section = section;
                    _haveLoadedSection.set(true);
                    _persisted.set(false);
                }
                finally
                {
                    _writeLock.unlock();
                }
            }
            
            // Runs even when the section did not change, so a part missing from its section's
            // parts map is added again.
            if(updateSectionParts)
            {
                updateSectionParts(oldSection);
            }
        }
    }
    
    /**
     * Moves this part under folio. It is removed from a different previous folio, the field is
     * updated under the write lock, and then it is added to the folio's parts map unless already
     * present, so repeated calls with the same folio leave one entry. A null folio is ignored.
     */
    public void associateFolio(Folio folio)
    {
        if(folio != null)
        {
            boolean changed = true;
            
            if(_folio == null)
            {
                changed = true;
            }
            else if(_getFolio() != folio)
            {
                if(_getFolio() != null)
                {
                    _getFolio().removePart(this);
                }
            }
            else
            {
                changed = false;
            }
            
            if(changed)
            {
                _writeLock.lock();
                try
                {
                    _folio = folio;
                    _haveLoadedFolio.set(true);
                    _persisted.set(false);
                }
                finally
                {
                    _writeLock.unlock();
                }
            }
            
            // _getFolio now returns the argument, so this check and the add run against the new
            // folio.
            if(!_getFolio().getPartsMap().containsValue(this))
            {
                _getFolio().addPart(this);
            }
        }
    }
    
    /**
     * Applies the subclass updateWith for server fields, then installedVersion, localStorageId and
     * isInstalled, each only when the descriptor value is non-null and differs. Returns true if
     * anything changed. The key is checked before the null check, and each failure throws
     * IllegalArgumentException. updateWith runs while this method already holds the write lock.
     */
    public boolean updateInstallationWith(final ModificationKey modificationKey, final ArticleInstallationDescriptor descriptor)
    {
        boolean updated = false;
        
        if(!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        if(descriptor != null)
        {
            _writeLock.lock();
            try
            {
                updated = updateWith(modificationKey, descriptor);
                
                if(descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion)
                {
                    _installedVersion = descriptor.installedVersion;
                    _persisted.set(false);
                    updated = true;
                }
                if(descriptor.localStorageId != null && _localStorageId != descriptor.localStorageId)
                {
                    _localStorageId = descriptor.localStorageId;
                    _persisted.set(false);
                    updated = true;
                }
                if(descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled)
                {
                    _isInstalled = descriptor.isInstalled;
                    _persisted.set(false);
                    updated = true;
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
        else
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }
        
        return updated;
    }

    public abstract boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor)  ;

    public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallState);

    /**
     * True only when a new state-changing operation is allowed and the installed version differs
     * from the server version. The permission is read before the read lock is taken.
     */
    @Override
    public boolean canUpdate()
    {
        boolean result = false;
        final boolean newStateChangingOperationAllowed = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try
        {
            if(newStateChangingOperationAllowed)
            {
                // An update is only possible when the installed version
                // differs from the server version
                if(_installedVersion != _currentServerVersion)
                {
                    result = true;
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }

        return result;
    }
    
    /**
     * Detaches this part from both parents. For each, the parent's removePart runs first, then the
     * field is cleared under the write lock. Reading a parent through _getSection or _getFolio may
     * load it from the database first, and a parent that is already null is skipped.
     */
    public void orphan()
    {
        if(_getSection() != null)
        {
            _getSection().removePart(this);
            _writeLock.lock();
            try
            {
                _section = null;
                _persisted.set(false);
            }
            finally
            {
                _writeLock.unlock();
            }
        }
        
        if(_getFolio() != null)
        {
            _getFolio().removePart(this);
            _writeLock.lock();
            try
            {
                _folio = null;
                _persisted.set(false);
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }
    
    /**
     * This getter and the ones below read their field under the read lock, so a read waits while a
     * writer holds the write lock.
     */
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
    
    public String getServerId()
    {
        _readLock.lock();
        try
        {
            return _serverId;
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
    
    public long getUncompressedSize()
    {
        _readLock.lock();
        try
        {
            return _uncompressedSize;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getMd5()
    {
        _readLock.lock();
        try
        {
            return _md5;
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
     * Synchronizing on the flag makes concurrent first callers wait for that single load.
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
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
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

    public Section getSection()
    {
        return _getSection();
    }
    /**
     * Same lazy load as _getFolio, except that a failed query is only logged: the flag stays set,
     * so later calls return the id-only Section and do not query again.
     */
    protected Section _getSection()
    {
        synchronized(_haveLoadedSection)
        {
            if(!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try
                {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        
        _readLock.lock();
        try
        {
            return _section;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public DownloadPriority getDownloadPriority()
    {
        _readLock.lock();
        try
        {
            return _downloadPriority;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Collects whichever of the temp file and root directory exist and removes the row through
     * unpersist, both under the write lock. The recursive file deletes happen after the lock is
     * released. A database failure is only logged, and the files are still deleted.
     */
    public void delete() throws SQLException
    {
        // Room for the two candidates: the temp file and the root.
        List<File> filesToDelete = new ArrayList<File>(2);
        
        _writeLock.lock();
        try
        {
            if(_tempFile != null && _tempFile.exists())
            {
                filesToDelete.add(_tempFile);
            }
            if(_root != null && _root.exists())
            {
                filesToDelete.add(_root);
            }

            try
            {
            	unpersist();
            }
            catch(SQLException e)
            {
            	//Log the error
            	DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        
        for(File fileToDelete : filesToDelete)
        {
            _fileUtils.recursiveDelete(fileToDelete, null);
        }
    }
    
    /**
     * Compares the other part's priority to this one's, which reverses enum declaration order. For
     * example, this at ordinal 0 against another at ordinal 2 gives 2, so this part sorts after. A
     * null priority here sorts before a non-null other. When the other part or its priority is
     * null, the result is 1, or 0 if this priority is also null.
     */
    @Override
    public int compareTo(FolioPart<?> another)
    {
        int compareResult = 0;
        
        if(another != null && another.getDownloadPriority() != null)
        {
            if(_downloadPriority == null)
            {
                compareResult = -1;
            }
            else
            {
                compareResult = another.getDownloadPriority().compareTo(_downloadPriority);
            }
        }
        else if(_downloadPriority == null)
        {
            compareResult = 0;
        }
        else
        {
            compareResult = 1;
        }
        
        return compareResult;
    }
    
    /**
     * Accepts a key valid for this part itself or for its section, so a section's key also unlocks
     * its parts. The section is consulted only when the part's own check fails, and it must then
     * be non-null; reading it may load it from the database under the read lock.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey)
    {
        boolean isValid = false;

        _readLock.lock();
        try
        {
            isValid = (super.validateKey( modificationKey ) || _getSection().validateKey(modificationKey));
        }
        finally
        {
            _readLock.unlock();
        }

        return isValid;
    }

    /**
     * Removes this part from oldSection unless that is still the current section, then adds it to
     * the current section's parts map if absent. Passing null performs only the add.
     */
    protected void updateSectionParts(Section oldSection)
    {        
        //remove this part from the old section
        if(oldSection != null && oldSection != _getSection())
        {
            oldSection.removePart(this);
        }
        
        //Add this part to the current section
        if(_getSection() != null && !_getSection().getPartsMap().containsValue(this))
        {
            _getSection().addPart(this);
        }        
    }

    public boolean isReadyToBeParsed()
    {
        return _readyToBeParsed;
    }
    
    public void setReadyToBeParsed(boolean readyToBeParsed)
    {
        this._readyToBeParsed = readyToBeParsed;
    }
}
