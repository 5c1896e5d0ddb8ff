/*
 * A persistable operation that archives one Folio. It stores itself through ORMLite so a pending
 * archive can be reloaded, tells the download and media playback managers about the folio, and
 * resets the folio. In one viewer mode it also removes the folio from the library when no user is
 * signed in. Its row is written in doWork. The row is deleted once the operation succeeds, ends in
 * a state other than FAILED, or fails terminally. The folio is a foreign column that _getFolio
 * loads from the Folio DAO on first need, unless setFolio has already supplied it.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.exceptions.OperationException;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.persistence.Persistable;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable{

	
	/***********************
	* STATIC VARS
	***********************/
	
	 // Injected
    @Inject static PersistenceManager _persistenceManager;

    // Internal
    private static Dao<FolioArchive, String> _dao = null;

	
	/************************
	* STATIC FUNCTIONS
	************************/
	
	public static Dao<FolioArchive, String> getDao() throws java.sql.SQLException
	{
		// Creates the DAO on first use and caches it in the static field. The static
		// PersistenceManager must have been injected before this is called.
		if (null == _dao)
		{
			_dao = _persistenceManager.createDao(FolioArchive.class);
		}
		return _dao;
	}
	
	/******************
	* MEMBERS
	******************/
	
	// Injected
    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject SettingsService _settingsService;
    @Inject LibraryModel _libraryModel;
    @Inject DownloadManager _downloadManager;
    @Inject MediaPlaybackManager _mediaPlaybackManager;

    // Internal
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * Orders createOrUpdate against delete. Because persist rechecks the flag inside this lock, a
     * write can never land after the row has been deleted.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once unpersist sets this, it stays true, and every later persist call does nothing.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * A foreign column holding the folio's id. After a database load only that id may be filled
     * in, which is why _getFolio reloads the full object.
     */
    @DatabaseField(foreign = true, columnName = "folioId")
    private Folio _folio;
	
	/***************
	* CONSTRUCTORS
	***************/
	
	protected FolioArchive()
	{
		super(true);
	}
	
	/***************
	* FUNCTIONS
	***************/
	
	@Override
	public void postConstruct() 
	{
        super.postConstruct();
        // An archive that comes back in the PAUSED state is resumed as soon as postConstruct runs.
        if (getState().equals(OperationState.PAUSED)) 
        {
            resume();
        }
    }
	
	public void setFolio(Folio folio)
	{
		_folio = folio;
		// Marks the folio as loaded so _getFolio will not replace it with a database copy. The
		// folio also becomes the operation's owner.
		_haveLoadedFolio.set(true);
        setOwner(_folio);
	}
	
	@Override
    public void persist() throws SQLException 
	{
        // Checked first without the lock to skip logging and locking after unpersist. Checked
        // again under the lock because unpersist may have run in between.
        if (!_unpersisted.get()) 
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(),
                    _getFolio());
            synchronized (_persistenceLock) 
            {
                if (!_unpersisted.get()) 
                {
                    getDao().createOrUpdate(this);
                }
            }
        }
    }

    @Override
    public void unpersist() throws java.sql.SQLException 
    {
        // getAndSet lets only the first call delete the row. The flag flips before the lock is
        // taken, so a persist waiting on the lock sees it and skips its write.
        if (!_unpersisted.getAndSet(true)) 
        {
            synchronized (_persistenceLock) 
            {
                getDao().delete(this);
            }
        }
    }
    
    /****************************
    * HELPER FUNCTIONS
    ****************************/
    
    /**
     * We do a lazy (read: populate from Folio Dao if (...)) load of the _folio object,
     * because it might not exist at deserialization time
     *
     * @return the Folio that this archive object points to
     */
    protected Folio _getFolio() 
    {
        // Locking on the flag object stops two threads from both querying. The flag is set before
        // the query runs. If the query throws, the error is logged once, no retry happens, and the
        // placeholder folio holding only its id is returned.
        synchronized (_haveLoadedFolio) 
        {
            if (!_haveLoadedFolio.getAndSet(true)) 
            {
                try 
                {
                    // If no folio row has that id, queryForId returns null and setFolio stores
                    // null.
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (java.sql.SQLException e) 
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s",
                    		_folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }
    
    

	@Override
	protected void doWork() throws Throwable 
	{
		// Stores the archive before touching the folio, so the pending work is on record while it
		// runs.
		persist();

        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);

        _folio.reset(_key);

        // remove it if this is the Adobe Content Viewer and we're not signed in
        if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) 
        {
            // removeFolios takes a list, so the single folio is wrapped in one. The folio's own
            // row is then deleted and the library model is saved again.
            List<Folio> folios = new ArrayList<Folio>();
            folios.add(_folio);
            _libraryModel.removeFolios(_key, folios);
            _folio.unpersist();
            _libraryModel.persist();
        }
	}
	
	@Override
    protected void triggerCompletion(final boolean successful) throws OperationException 
	{
        super.triggerCompletion(successful);
        // The row is kept only when the operation ended FAILED with a failure that is not
        // terminal. For example, successful=false, state FAILED and isFailureTerminal() false
        // keeps the row; the same case with isFailureTerminal() true deletes it.
        if (successful || getState() != OperationState.FAILED || isFailureTerminal()) {
            try 
            {
                unpersist();
            }
            catch (java.sql.SQLException e) 
            {
                // A failed delete is logged and not rethrown, so completion still goes through.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

}
