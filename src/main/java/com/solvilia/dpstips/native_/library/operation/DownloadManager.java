/*
 * Contract for tracking folio downloads, trimming the queue to its top entry, and archive notices.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.model.Folio;

public interface DownloadManager {
    public void monitor(BaseFolioDownload<?> folioDownload);

    public void clearDownloadQueueExceptTop();

    public void informOfArchive(Folio folio);
}
