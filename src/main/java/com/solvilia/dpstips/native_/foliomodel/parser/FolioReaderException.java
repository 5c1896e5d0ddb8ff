/*
 * A checked exception for folio reading failures. Its message or cause is logged under the folio
 * processing category as soon as it is constructed.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {
    private static final long serialVersionUID = -857706129862830410L;

    public FolioReaderException(String msg) {
        super(msg);
        // Logging happens in the constructor, so every instance that is created is logged, even
        // one that is never thrown.
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, msg);
    }

    public FolioReaderException(Throwable t) {
        super(t);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, t);
    }
}
