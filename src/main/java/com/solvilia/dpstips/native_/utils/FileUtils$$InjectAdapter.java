package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@link javax.inject.Inject @Inject} annotated constructors and fields for
 * {@link FileUtils}.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils>
{

    public FileUtils$$InjectAdapter()
    {
        super("com.solvilia.dpstips.native_.utils.FileUtils", "members/com.solvilia.dpstips.native_.utils.FileUtils", true, FileUtils.class);
    }

    /**
     * Returns a fully injected instance of {@link FileUtils}.
     */
    @Override
    public FileUtils get()
    {
        // FileUtils has no injected fields, so construction alone yields a complete instance.
        FileUtils result = new FileUtils();
        return result;
    }

}
