package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.library.operation.OperationOwner;
import com.solvilia.dpstips.native_.persistence.Persistable;

/**
 * Content that can own operations and be persisted, and that exposes a download size and an
 * application-wide storage id.
 */
public interface Content<T> extends OperationOwner, Persistable {

    /**
     * Returns the download size of this content.
     *
     * @return The download size of this content.
     */
    long getDownloadSize();

    /**
     * The assigned identifier to this object that identifies it
     * in application scope.
     */
    String getLocalStorageId();
}
