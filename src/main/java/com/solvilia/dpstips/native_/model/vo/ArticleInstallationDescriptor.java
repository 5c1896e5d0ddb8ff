/*
 * Adds nullable fields for an article's local install state, version and storage id.
 */
package com.solvilia.dpstips.native_.model.vo;

public class ArticleInstallationDescriptor
    extends ArticleDescriptor
{
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
