/*
 * Adds local install state to folio metadata, plus per-article and per-section install lists that
 * start empty.
 */
package com.solvilia.dpstips.native_.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor
    extends FolioDescriptor
{
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
    /**
     * Kept apart from the inherited articleDescriptors and sectionDescriptors; nothing in this
     * class keeps the two lists in step.
     */
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors
        = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors
        = new ArrayList<SectionInstallationDescriptor>();
}
