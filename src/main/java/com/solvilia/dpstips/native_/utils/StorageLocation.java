/*
 * Represents one directory used for storage, identified by its file together with a volume id. The
 * file constructor injects its helpers from the application graph and creates the directory. For
 * any directory other than the app's external files directory, it reads or creates a random
 * .volumeid file and a .nomedia marker; the app's own directory instead gets the fixed id
 * "internal". A second constructor builds a location from an id and a byte total with no file.
 * Equality and hashing compare the file and the volume id together.
 */
package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * immutable object identifying a storage location.
 * 
 */
public class StorageLocation {
    @Inject
	StorageUtils _storageUtils;
	@Inject
	FileUtils _fileUtils;
	private final File _file;
	private final boolean _isInternal;
	private String _volumeId = null;
	private Long _totalBytes = null;

	/**
	 * Constructs a StorageLocation object.
	 * 
	 * @param file
	 *            represents this storage location.
	 * @throws IOException
	 *             if file is not writable (to write .volumeid or .nomedia)
	 */
	StorageLocation(final File file) throws IOException {
        // Injection must come before anything else, because _fileUtils is used below and the
        // fields stay unset for objects made with new unless injected here.
        MainApplication.getApplication().getApplicationGraph().inject(this);
		if (file == null) {
			throw new NullPointerException("file must not be null");
		}
		_file = file;
        // "Internal" means exactly the app-specific external files directory; any other directory
        // is treated as a separate volume that needs an id file.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));
		_fileUtils.ensureDirExists(_file);
		if (!_isInternal) {
			boolean mustWriteVolumeId = false;
			File volFile = _fileUtils.createFile(_file, ".volumeid");
			if (volFile.exists()) {
				try {
					String volId = _fileUtils.readFirstLine(volFile, Charsets.UTF_8);
					// A null first line is treated like a missing file, so a new id is generated
					// and written.
					if (volId == null) {
						mustWriteVolumeId = true;
					}
					else {
						_volumeId = volId;
					}
				} catch (IOException ex) {
					DpsLog.e(DpsLogCategory.UTILS,"Can't read volume id file");
					// An unreadable id file is replaced rather than failing construction; only a
					// failed write of the id or of .nomedia aborts with an IOException.
					mustWriteVolumeId = true;
				}
			}
			else {
				mustWriteVolumeId = true;
			}
			if (mustWriteVolumeId) {
				// The random UUID is stored in the file, so later constructions for the same
				// directory read back the same id.
				String volId = UUID.randomUUID().toString();
				try {
					_fileUtils.write(volId.getBytes(Charsets.UTF_8), volFile);
					_volumeId = volId;
				} catch (IOException ex) {
					DpsLog.e(DpsLogCategory.UTILS,"Can't write .volumeid file");
					throw ex;
				}
			}
			// A .nomedia file keeps the Android media scanner from indexing this directory.
			File nomedia = _fileUtils.createFile(_file, ".nomedia");
			if (!nomedia.exists()) {
				try {
					_fileUtils.touch(nomedia);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS,"Can't write .nomedia file");
					throw e;
				}
			}
		}
        else {
            _volumeId = "internal";
        }
	}

    /**
     * Constructs a StorageLocation object without a backing file.
     */
    StorageLocation(String volId, long totalBytes) {
        // Same injection as the file constructor; with no file, getFreeBytes returns 0 and
        // getTotalBytes returns the value given here.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _volumeId = volId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

	public boolean canWrite(){
		return _fileUtils.canWriteCompat(_file);
	}

	public String getVolumeId() {
		return _volumeId;
	}
	
	public long getTotalBytes() {
		if (_totalBytes == null) {
            // Reached only for file-backed locations, because the other constructor always sets
            // _totalBytes; the value is cached after the first call.
            _totalBytes = (_file == null ? 0 : _file.getTotalSpace());
        }
        return _totalBytes;
	}
	
	public long getFreeBytes() {
		// Not cached, so each call reports the current usable space.
		return _file == null ? 0 : _file.getUsableSpace();
	}
	
	public File getFile() {
		return _file;
	}
	
	public boolean isInternal(){
		return _isInternal;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, keeping the two methods consistent.
		return Objects.hashCode(_file, _volumeId);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean retval = false;
		if (other instanceof StorageLocation) {
			StorageLocation sl = (StorageLocation)other;
			retval = Objects.equal(this._file, sl._file)
					&& Objects.equal(this._volumeId, sl._volumeId);
		}
		return retval;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			    .add("file", _file)
			    .add("volumedId", _volumeId)
			    .toString();
	}
	
}
