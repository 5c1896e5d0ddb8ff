/*
 * Creates StorageLocation objects for this package, turning a failed directory setup into a null
 * result instead of an IOException.
 */
package com.solvilia.dpstips.native_.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

	@Inject
	public StorageLocationFactory() {
	}

	StorageLocation createStorageLocation(File f) {
		StorageLocation retval = null;
		try {
			retval = new StorageLocation(f);
		} catch (IOException e) {
			// Callers must check for null, since any IOException from writing .volumeid or
			// .nomedia ends here.
			retval = null;
		}
		return retval;
	}

    StorageLocation createStorageLocation(String volId, long totalBytes) {
        return new StorageLocation(volId, totalBytes);
    }
}
