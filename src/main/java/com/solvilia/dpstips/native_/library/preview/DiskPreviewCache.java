/*
 * Caches preview bitmaps as JPEG files in one directory, and keeps a database row for each file
 * that RecordManager looks up by folio id, orientation, width and height. cachePreview first
 * writes the image under a fresh random name ending in .part. It then renames the file to .jpg,
 * saves or updates the row, and only after that deletes the file the row used to name. getPreview
 * finds a row whose version matches the folio's current preview version for that orientation, then
 * decodes that file after releasing the lock. Every change to a row or a file happens while the
 * instance lock is held, which keeps the table and the directory in step. When the cache is built,
 * a background task deletes any directory entry that no row names.
 */
package com.solvilia.dpstips.native_.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps previews as image files in one directory, with a database record for each naming the
 * folio, orientation, size and preview version it shows. A folio has at most one file per size and
 * orientation; a newer preview version replaces the older file.
 */
class DiskPreviewCache implements PreviewCache
{
  private static final String IMAGE_SUFFIX = ".jpg";
  /**
   * A file with this suffix is still being written; one left behind has no row, so the startup
   * sweep removes it.
   */
  private static final String PARTIAL_SUFFIX = ".part";
  /**
   * Quality passed to Bitmap.compress, on its 0 to 100 scale.
   */
  private static final int JPEG_QUALITY = 90;

  /**
   * Holds both finished images and partial files; the sweep deletes any entry here that no row
   * names.
   */
  private final File _cacheDir;
  private final RecordManager _recordManager;
  private final FileUtils _fileUtils;
  private final StreamFactory _streamFactory;
  private final BitmapFactory _bitmapFactory;

  /**
   * The sweep runs under the same instance lock as cachePreview, so it waits while a partial file
   * is being written rather than deleting it.
   */
  DiskPreviewCache(File cacheDir, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
      BitmapFactory bitmapFactory, BackgroundExecutor executor)
  {
    _cacheDir = cacheDir;
    _recordManager = recordManager;
    _fileUtils = fileUtils;
    _streamFactory = streamFactory;
    _bitmapFactory = bitmapFactory;

    // Files without a record (a write cut short, a record lost) are swept once, off the caller's
    // thread.
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        removeOrphanFiles();
      }
    });
  }

  /**
   * @return a new reference the caller releases, or null if the preview is not cached.
   */
  @Override
  public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException
  {
    File imageFile;
    synchronized (this)
    {
      // Only the row lookup needs the lock; the file path is copied out so the decode below runs
      // without holding it.
      FolioPreviewRecord record = findCurrentRecord(descriptor);
      if (record == null)
      {
        return null;
      }
      imageFile = record.cachedImageFile;
    }

    // Checked between the lookup and the decode, so a caller that was cancelled does not pay for
    // decoding.
    if (Thread.interrupted())
    {
      throw new InterruptedException();
    }

    RefCountedBitmap bitmap = _bitmapFactory.decodeFile(imageFile.getAbsolutePath());
    // A null result with the file gone means a trim or a replace removed it in the meantime;
    // findCurrentRecord then drops or skips the row on the next lookup.
    if (bitmap == null && imageFile.exists())
    {
      // The file is there but unreadable: forget it, so the preview is fetched again.
      DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Unreadable cached preview %s removed.", descriptor, imageFile);
      synchronized (this)
      {
        // Passing the file read earlier means a row that cachePreview has since pointed at a new
        // file is left alone.
        removeRecordFor(descriptor, imageFile);
      }
    }
    return bitmap;
  }

  @Override
  public synchronized boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor)
  {
    // A missing bitmap gives false rather than an exception, so the caller simply treats the
    // preview as not cached.
    if (bitmapRefCounter == null || bitmapRefCounter.getBitmap() == null)
    {
      return false;
    }

    if (_fileUtils.ensureDirExists(_cacheDir) == null)
    {
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] Cache directory %s can't be created.", _cacheDir);
      return false;
    }

    // Each write gets a fresh random name, so a new image never overwrites the file the current
    // row still names.
    String name = UUID.randomUUID().toString();
    File partialFile = new File(_cacheDir, name + PARTIAL_SUFFIX);
    File imageFile = new File(_cacheDir, name + IMAGE_SUFFIX);

    // The caller holds its reference to the bitmap until this returns.
    if (!writeImage(bitmapRefCounter.getBitmap(), partialFile) || !partialFile.renameTo(imageFile))
    {
      // After a failed write or rename, only the partial file is removed; the existing row and its
      // image stay as they were.
      partialFile.delete();
      return false;
    }

    try
    {
      // Keeps one row per folio, orientation, width and height: a row found here is updated rather
      // than duplicated.
      FolioPreviewRecord record = _recordManager.find(descriptor.folio.getId(), descriptor.orientation,
          descriptor.dimensions.width, descriptor.dimensions.height);
      File replacedFile = null;
      if (record == null)
      {
        record = new FolioPreviewRecord();
        record.folioId = descriptor.folio.getId();
        record.orientation = descriptor.orientation;
        record.width = descriptor.dimensions.width;
        record.height = descriptor.dimensions.height;
      }
      else
      {
        replacedFile = record.cachedImageFile;
      }
      // Stores the folio's current preview version for this orientation, which is the value
      // findCurrentRecord later checks.
      record.version = getVersion(descriptor);
      record.cachedImageFile = imageFile;
      _recordManager.save(record);

      // The old file is deleted only once the row names the new one, so readers never see a row
      // pointing at a deleted image.
      if (replacedFile != null && !replacedFile.equals(imageFile))
      {
        replacedFile.delete();
      }
      DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Cached in %s.", descriptor, imageFile.getName());
      return true;
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Unable to record the cached preview.", descriptor);
      // No saved row names the new file, so it is removed now rather than being left for the next
      // startup sweep.
      imageFile.delete();
      return false;
    }
  }

  @Override
  public synchronized boolean isCached(PreviewDescriptor descriptor)
  {
    return findCurrentRecord(descriptor) != null;
  }

  /**
   * Removes the previews of every folio not in the collection.
   */
  @Override
  public synchronized void trimCache(Collection<Folio> folios) throws InterruptedException
  {
    // Folios are matched by id only. An empty collection therefore removes every row and its file.
    Set<String> keptFolioIds = new HashSet<String>(folios.size());
    for (Folio folio : folios)
    {
      keptFolioIds.add(folio.getId());
    }

    List<FolioPreviewRecord> records;
    try
    {
      records = _recordManager.findAll();
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Unable to read the cache records for trimming.");
      return;
    }

    int removed = 0;
    for (FolioPreviewRecord record : records)
    {
      // Interruption is checked once per row; rows already removed stay removed.
      if (Thread.interrupted())
      {
        throw new InterruptedException();
      }

      if (!keptFolioIds.contains(record.folioId))
      {
        removeRecord(record);
        removed++;
      }
    }

    if (removed > 0)
    {
      DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] Trimmed %d previews.", removed);
    }
  }

  // --- Helpers -------------------------------------

  private static int getVersion(PreviewDescriptor descriptor)
  {
    // Portrait uses the portrait preview version, and every other orientation uses the landscape
    // one.
    return descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion()
        : descriptor.folio.getLandscapePreviewVersion();
  }

  /**
   * The record of this preview if it is of the folio's current preview version and its file is
   * there. Holds the lock.
   */
  private FolioPreviewRecord findCurrentRecord(PreviewDescriptor descriptor)
  {
    try
    {
      FolioPreviewRecord record = _recordManager.find(descriptor.folio.getId(), descriptor.orientation,
          descriptor.dimensions.width, descriptor.dimensions.height);
      // A row for an older version counts as absent but is kept; the next cachePreview for the
      // same key reuses the row and deletes its old file.
      if (record == null || record.version != getVersion(descriptor))
      {
        return null;
      }
      // A row whose file has vanished is dropped, so isCached and getPreview agree with what is on
      // disk.
      if (record.cachedImageFile == null || !record.cachedImageFile.isFile())
      {
        removeRecord(record);
        return null;
      }
      return record;
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Unable to look up the cached preview.", descriptor);
      return null;
    }
  }

  /**
   * Removes the record of this preview if it still names the file. Holds the lock.
   */
  private void removeRecordFor(PreviewDescriptor descriptor, File imageFile)
  {
    try
    {
      FolioPreviewRecord record = _recordManager.find(descriptor.folio.getId(), descriptor.orientation,
          descriptor.dimensions.width, descriptor.dimensions.height);
      if (record != null && imageFile.equals(record.cachedImageFile))
      {
        removeRecord(record);
      }
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Unable to remove the cached preview.", descriptor);
    }
  }

  /**
   * Holds the lock.
   */
  private void removeRecord(FolioPreviewRecord record)
  {
    try
    {
      // The row is deleted first. If that throws, the file is kept, so the row still points at an
      // existing image.
      _recordManager.delete(record);
      if (record.cachedImageFile != null)
      {
        record.cachedImageFile.delete();
      }
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Unable to remove the record of %s.", record.cachedImageFile);
    }
  }

  private boolean writeImage(Bitmap bitmap, File file)
  {
    OutputStream out = null;
    try
    {
      out = _streamFactory.createFileOutputStream(file, false);
      // compress reports whether encoding succeeded; a false here makes cachePreview remove the
      // partial file.
      boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
      out.flush();
      return written;
    }
    catch (IOException e)
    {
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Unable to write %s.", file);
      return false;
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (IOException e)
        {
          DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Unable to close %s.", file);
        }
      }
    }
  }

  /**
   * Holds the lock so it cannot delete a partial file that cachePreview is writing at the same
   * moment.
   */
  private synchronized void removeOrphanFiles()
  {
    if (!_cacheDir.isDirectory())
    {
      return;
    }

    final Set<File> recordedFiles = new HashSet<File>();
    try
    {
      for (FolioPreviewRecord record : _recordManager.findAll())
      {
        if (record.cachedImageFile != null)
        {
          // Paths are made absolute on both sides, so a row holding a relative path still matches
          // what listFiles returns.
          recordedFiles.add(record.cachedImageFile.getAbsoluteFile());
        }
      }
    }
    catch (SQLException e)
    {
      // Without the records nothing can be told to be an orphan.
      DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Unable to read the cache records.");
      return;
    }

    File[] files = _cacheDir.listFiles();
    if (files == null)
    {
      return;
    }
    for (File file : files)
    {
      if (!recordedFiles.contains(file.getAbsoluteFile()))
      {
        _fileUtils.recursiveDelete(file, new FileFilter()
        {
          @Override
          public boolean accept(File candidate)
          {
            return true;
          }
        });
      }
    }
  }

  /**
   * The database records of the cache.
   */
  static class RecordManager
  {
    private final ApplicationOpenHelper _helper;
    private Dao<FolioPreviewRecord, Integer> _dao = null;

    RecordManager(ApplicationOpenHelper helper)
    {
      _helper = helper;
    }

    /**
     * Creates the table on first use, so callers need no setup step; synchronized so that
     * concurrent first calls build one DAO.
     */
    private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException
    {
      if (_dao == null)
      {
        ConnectionSource connectionSource = _helper.getConnectionSource();
        TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);
        _dao = DaoManager.createDao(connectionSource, FolioPreviewRecord.class);
      }
      return _dao;
    }

    FolioPreviewRecord find(String folioId, Orientation orientation, int width, int height) throws SQLException
    {
      QueryBuilder<FolioPreviewRecord, Integer> query = getDao().queryBuilder();
      // SelectArg binds each value as a query argument; queryForFirst returns the first matching
      // row or null.
      query.where().eq("folioId", new SelectArg(folioId))
          .and().eq("orientation", new SelectArg(orientation))
          .and().eq("width", new SelectArg(width))
          .and().eq("height", new SelectArg(height));
      return query.queryForFirst();
    }

    List<FolioPreviewRecord> findAll() throws SQLException
    {
      return getDao().queryForAll();
    }

    void save(FolioPreviewRecord record) throws SQLException
    {
      // createOrUpdate inserts a new row and updates one whose id already exists, which is how
      // cachePreview reuses a found row.
      getDao().createOrUpdate(record);
    }

    void delete(FolioPreviewRecord record) throws SQLException
    {
      getDao().delete(record);
    }
  }
}
