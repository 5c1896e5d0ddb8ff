/*
 * Serializable value object with a folio's metadata, preview, billing and subscriber fields, plus
 * the article and section descriptors it contains. Scalar fields start null to mean unset, while
 * the two descriptor lists start empty so callers can add to them without a null check. Nothing
 * here checks that hasSections agrees with sectionDescriptors or that the lists are consistent
 * with any other field.
 */
package com.solvilia.dpstips.native_.model.vo;

import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.model.DistributionState;
import com.solvilia.dpstips.native_.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor
    implements Serializable
{
    /**
     * A primitive boolean, unlike the nullable Boolean fields, so it cannot be unset and reads
     * false until assigned.
     */
    public boolean updateOnly = false;
    public String id = null;
    public Long downloadSize = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;
    public TargetDimension targetDimensions = null;
    public Date date = null;
    public Date lastUpdated = null;
    public File root = null;
    /**
     * Assigning null here would remove the empty-list guarantee that lets callers add without
     * checking.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    public String magazineTitle = null;
    public String folioNumber = null;
    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;

    // Preview and distribution fields
    public DistributionState distributionState = null;
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;

    // Billing fields
    public String issueId = null;
    public String price = null;
    /**
     * Price values are kept as strings; any arithmetic on the micros amount needs parsing first.
     */
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;

    // Subscriber fields
    public String subscriberId = null;
    public String subscriberType = null;
}
