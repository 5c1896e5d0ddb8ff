/*
 * Models a folio part that is not an article, stored in its own ORMLite table. A new part copies
 * an ArticleDescriptor and joins a section of its folio. updateWith later merges descriptor
 * fields, records each difference as a PropertyChange, and dispatches them once the lock is
 * released. createArticleInstallationDescriptor writes the state back out. The DAO is static and
 * created on demand from the statically injected PersistenceManager.
 */
package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.ArticleInstallationDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart>
{

    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Shared by all instances and filled on the first getDao call.
     */
    static com.j256.ormlite.dao.Dao<OtherFolioPart, String> _dao = null;
    
    /**
     * Creates the DAO on first use and returns the same one afterwards. The static injection must
     * have run first, or _persistenceManager is null here.
     */
    public static com.j256.ormlite.dao.Dao<OtherFolioPart, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        
        return _dao;
    }

    OtherFolioPart()
    {
        super();
    }

    /**
     * Copies ids, versions, sizes, checksum and priority from the descriptor, then joins the named
     * section of folio. _folio is assigned before associateSection so the lookup and _getSection
     * use it, and because NEW_INSTANCE marks both parents as loaded, nothing is read from the
     * database.
     */
    OtherFolioPart(ArticleDescriptor otherFolioPartDescriptor, Folio folio)
    {
        super(NEW_INSTANCE);
        
        _folio = folio;
        
        _id = otherFolioPartDescriptor.id;       
        _serverId = otherFolioPartDescriptor.serverId;
        _currentServerVersion = safeAssign(otherFolioPartDescriptor.serverVersion);
        _downloadSize = safeAssign(otherFolioPartDescriptor.downloadSize);
        _uncompressedSize = safeAssign(otherFolioPartDescriptor.uncompressedSize);
        _md5 = otherFolioPartDescriptor.md5;
        _downloadPriority = otherFolioPartDescriptor.downloadPriority;
        
        if(otherFolioPartDescriptor.section != null)
        {
            // associateSection ignores a null result, so a section name missing from the folio's
            // map leaves the part without a section.
            associateSection(_folio.getSections().get(otherFolioPartDescriptor.section), true);
        }
        else
        {
            // With no section name given, the same lookup runs with an empty name and the same
            // null handling.
            associateSection(_folio.getSections().get(""), true);
        }
    }

    @Override
    public void postConstruct()
    {
        // Registers in the class cache before the superclass hook runs.
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor otherFolioPartDescriptor)
    {
        if(!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        Section currentSection = _getSection();
        String oldSectionName = currentSection == null ? "" : currentSection.getName();
        Section oldSection = null;
        Section newSection = null;
        boolean changed = false;
        List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();

        SignalingMap<String, Section> sections = _getFolio().getSections();

        _writeLock.lock();
        try
        {
            // Snapshot taken before any field is edited; getCalculatedChanges compares against it
            // once the direct edits are done.
            Queue<Object> oldValues = getCalculatedPropertyValues();
           
            if(!_id.equals(otherFolioPartDescriptor.id))
            {
                throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
            }
            
            if(otherFolioPartDescriptor.serverId != null && (_serverId == null || !_serverId.equals(otherFolioPartDescriptor.serverId)))
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, "serverId", _serverId, otherFolioPartDescriptor.serverId));
                _serverId = otherFolioPartDescriptor.serverId;
            }
            if(otherFolioPartDescriptor.serverVersion != null && _currentServerVersion != otherFolioPartDescriptor.serverVersion)
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, "currentServerVersion", _currentServerVersion, otherFolioPartDescriptor.serverVersion));
                _currentServerVersion = otherFolioPartDescriptor.serverVersion;
            }
            if(otherFolioPartDescriptor.downloadSize != null && _downloadSize != otherFolioPartDescriptor.downloadSize)
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, "downloadSize", _downloadSize, otherFolioPartDescriptor.downloadSize));
                _downloadSize = otherFolioPartDescriptor.downloadSize;
            }
            if(otherFolioPartDescriptor.uncompressedSize != null && _uncompressedSize != otherFolioPartDescriptor.uncompressedSize)
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, "uncompressedSize", _uncompressedSize, otherFolioPartDescriptor.uncompressedSize));
                _uncompressedSize = otherFolioPartDescriptor.uncompressedSize;
            }
            if(otherFolioPartDescriptor.md5 != null && (_md5 == null || !_md5.equals(otherFolioPartDescriptor.md5)))
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, "md5", _md5, otherFolioPartDescriptor.md5));
                _md5 = otherFolioPartDescriptor.md5;
            }
            if(otherFolioPartDescriptor.downloadPriority != null && (_downloadPriority == null || !_downloadPriority.equals(otherFolioPartDescriptor.downloadPriority)))
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, "downloadPriority", _downloadPriority, otherFolioPartDescriptor.downloadPriority));
                _downloadPriority = otherFolioPartDescriptor.downloadPriority;
            }
            if(otherFolioPartDescriptor.section != null && !oldSectionName.equals(otherFolioPartDescriptor.section))
            {
                newSection = sections.get(otherFolioPartDescriptor.section);
                
                // Passing false defers the parents' map edits until after the write lock is
                // released, where updateSectionParts(oldSection) runs in the finally block.
                associateSection(newSection, false);
                
                changes.add(new PropertyChange<OtherFolioPart>(this, "section", currentSection, newSection));

                oldSection = currentSection;
            }
            
            // _persisted is cleared and the calculated changes appended only when at least one
            // direct field changed, so the batch lists direct changes first.
            if(!changes.isEmpty())
            {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
                changed = true;
            }
        }
        finally
        {
            _writeLock.unlock();
            
            // Both steps run in finally, outside the write lock, and only when a section move or a
            // change was recorded before any exception.
            if(oldSection != null || newSection != null)
            {
                updateSectionParts(oldSection);
            }
            
            if(!changes.isEmpty())
            {
                // Listeners receive the whole batch in one dispatch.
                _changedSignal.dispatch(changes);
            }
        }
                
        return changed;
    }

    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallState)
    {
        String sectionName = _getSection().getName();
        
        _readLock.lock();
        try
        {
            if(_id == null)
            {
                throw new IllegalArgumentException("Invalid OtherFolioPart because its ID is null");
            }

            ArticleInstallationDescriptor articleInstallationDescriptor = new ArticleInstallationDescriptor();
            articleInstallationDescriptor.id = _id;
            articleInstallationDescriptor.serverId = _serverId;
            articleInstallationDescriptor.serverVersion = _currentServerVersion;
            articleInstallationDescriptor.downloadSize = _downloadSize;
            articleInstallationDescriptor.uncompressedSize = _uncompressedSize;
            articleInstallationDescriptor.md5 = _md5;
            articleInstallationDescriptor.downloadPriority = _downloadPriority;
            articleInstallationDescriptor.section = sectionName;
            
            if(includeInstallState)
            {
                articleInstallationDescriptor.root = _root;
                articleInstallationDescriptor.installedVersion = _installedVersion;
                articleInstallationDescriptor.isInstalled = _isInstalled;
                articleInstallationDescriptor.localStorageId = _localStorageId;
            }

            return articleInstallationDescriptor;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * On first call, builds the root as a child of the folio's root named by the part id and keeps
     * it in _root, so later calls and delete see the same file.
     */
    public File getRoot()
    {
        if(_root == null)
        {
            _root = _fileUtils.createFile(_getFolio().getRoot(), getId());
        }
        
        return _root;
    }

    public String getVolumeId()
    {
        return getFolio().getVolumeId();
    }
    
    /**
     * Requires a valid modification key, then replaces the root under the write lock and clears
     * _persisted.
     */
    public void setRoot(ModificationKey modificationKey, File root)
    {
        if(!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            _root = root;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    /**
     * Returns the same static DAO as getDao.
     */
    @Override
    protected com.j256.ormlite.dao.Dao<OtherFolioPart, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    /**
     * Breaks a priority tie with an Article by returning -1, so this part sorts ahead of articles
     * of equal priority; ties with other kinds stay 0.
     */
    @Override
    public int compareTo(FolioPart<?> another)
    {
        int compareResult = super.compareTo(another);
        
        if(compareResult == 0)
        {
            if(another instanceof Article)
            {
                compareResult = -1;
            }
        }
        
        return compareResult;
    }
    
    @Override
    public String toString()
    {
        return "[OtherFolioPart " + getId() + "]";
    }
}
