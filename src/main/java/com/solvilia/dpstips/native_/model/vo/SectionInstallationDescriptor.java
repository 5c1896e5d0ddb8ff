/*
 * Adds a nullable install flag, installed version and local storage id to a section.
 */
package com.solvilia.dpstips.native_.model.vo;

public class SectionInstallationDescriptor
    extends SectionDescriptor
{
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
