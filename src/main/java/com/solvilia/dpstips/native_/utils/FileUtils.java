package com.solvilia.dpstips.native_.utils;

import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * FileUtils contains helper methods for use on files.
 */
@Singleton
public class FileUtils
{
    // Numerous combinations of diacritics and combining characters make this the most simple method
    // to implement.
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {
            Normalizer.Form.NFD,
            Normalizer.Form.NFC};

    /**
     * The index is the power of 1024 computed in getReadableFileSize: 0 is bytes, 1 is kilobytes,
     * and so on up to 4 for terabytes. The strings are resolved once, when the class is first
     * loaded.
     */
    private static final String[] FILE_SIZE_UNITS = {
            MainApplication.getResourceString(R.string.storage_size_bytes),
            MainApplication.getResourceString(R.string.storage_size_kilobytes),
            MainApplication.getResourceString(R.string.storage_size_megabytes),
            MainApplication.getResourceString(R.string.storage_size_gigabytes),
            MainApplication.getResourceString(R.string.storage_size_terabytes)};

    /**
     * Empty constructor for injection.
     */
    @Inject
    public FileUtils()
    {}

    /**
     * Recursively deletes the provided file.
     *
     * @param rootFile   the file to recursively delete. Must not be null.
     * @param fileFilter the filter to determine which files should be deleted.
     * @return {@code true} if all files under the root and the root file itself were deleted
     *         {@code false} otherwise.
     * @throws NullPointerException if the provided file is null.
     */
    public boolean recursiveDelete(File rootFile, FileFilter fileFilter)
    {
        if (null == rootFile)
        {
            throw new NullPointerException();
        }

        boolean allDeleted = true;
        if (rootFile.isDirectory())
        {
            File[] children = rootFile.listFiles();
            // listFiles() returns null on an I/O error. That directory is then treated as having
            // no children.
            if (children != null)
            {
                for (File child : children)
                {
                    // Recursing before the && keeps deleting the remaining children after one of
                    // them fails.
                    allDeleted = recursiveDelete(child, fileFilter) && allDeleted;
                }
            }
        }
        // A directory is deleted only after all its children are. A root the filter rejects stays
        // in place, and the result then reflects only its children.
        if (allDeleted && (fileFilter == null || fileFilter.accept(rootFile)))
        {
            return rootFile.delete();
        }
        else
        {
            return allDeleted;
        }
    }

    /**
     * @see File#createTempFile(java.lang.String, java.lang.String, java.io.File)
     */
    public File createTempFile(String prefix,
                               String suffix,
                               File directory) throws IOException
    {
        return File.createTempFile(prefix, suffix, directory);
    }

    /**
     * Instantiates a new file with the provided absolute pathname.
     *
     * @param absolutePathname the absolute pathname of the file object to create.
     * @return the instantiated File for the provided absolute pathname.
     * @see File#File(String)
     */
    public File createFile(String absolutePathname)
    {
        return new File(absolutePathname);
    }

    /**
     * Instantiates a new file with the provided parent and child path.
     *
     * @param parent    the parent file of the file about to be created.
     * @param childPath the child path of the file about to be created.
     * @return the instantiated File for the provided parent and child path.
     * @see File#File(java.io.File, String)
     */
    public File createFile(File parent, String childPath)
    {
        return new File(parent, childPath);
    }

    /**
     * Appends the provided path to the passed file's absolute path, creating a new file as a result.
     *
     * @param file the file whose absolute path will be suffixed with the provided path.
     * @param path the path to suffix the file with. This may be a single topmost parent, or arbitrarily
     * deep.
     * @return the file after the path is appended.
     */
    public File appendPathToFile(File file,
                                 String path)
    {
        // Plain string join with no normalization; for example, /data and a/b give /data/a/b.
        String pathname = file.getAbsolutePath()
                + File.separatorChar
                + path;
        return createFile(pathname);
    }

    /**
     * Returns a stats object used to retrieve the available space on the file system.
     *
     * @param path the path of the file system's partition.
     * @return a stats object used to retrieve the available space on the file system.
     * @see StatFs#StatFs(String)
     */
    public StatFs createStatFs(String path)
    {
        return new StatFs(path);
    }

    /**
     * Returns whether a file with the provided path exists on the file system or not.
     *
     * @param path the path to the file to check the existence of.
     * @return true if the file exists, false otherwise.
     */
    public boolean pathExists(String path)
    {
        return new File(path).exists();
    }

    /**
     * Normalizes a filepath if not already normalized.
     *
     * @param path the path to the filename to be normalized.
     * @return the normalized path if a file exists at it, otherwise the provided path.
     */
    public String normalizeUnicodeInFilePath(String path)
    {
        // Alternate forms are tried only when the path as given does not exist.
        if (!pathExists(path))
        {
            // NFD is tried before NFC, and the first variant that exists wins.
            for (Normalizer.Form normalizeForm : UNICODE_NORMALIZATION_FORMS)
            {
                // A form the path is already in would only reproduce the same missing path.
                if (!Normalizer.isNormalized(path, normalizeForm))
                {
                    String normalizedPath = Normalizer.normalize(path, normalizeForm);

                    if (pathExists(normalizedPath))
                    {
                        return normalizedPath;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Gets the number of bytes in a human readable unit: kb, mb, gb, tb.
     *
     * @param bytes the number of bytes to format.
     * @return a string containing the number of units and the unit size.
     */
    public Pair<String, String> getReadableFileSize(long bytes)
    {
        Pair<String, String> fileSize;
        // A zero or negative size gives "0" with an empty unit.
        if (bytes <= 0)
        {
            fileSize = new Pair<String, String>("0", "");
        }
        else
        {
            // Floor of log base 1024. For example, 1536 gives 1, and 1536 / 1024 formats as 1.5
            // with the kilobytes unit.
            int unitId = (int) (Math.log10(bytes) / Math.log10(1024));

            // At most one decimal, with grouping. For example, 1000 bytes stays in unit 0 and
            // formats as 1,000.
            DecimalFormat df = new DecimalFormat("#,##0.#");
            String size = df.format(bytes / Math.pow(1024, unitId));

            fileSize = new Pair<String, String>(size, FILE_SIZE_UNITS[unitId]);
        }

        return fileSize;
    }

    /**
     * Check whether we can write to the given file or directory.
     *
     * @param file directory of the file we wish to write to.
     * @return True if we can write to the file, else false.
     */
    public boolean canWriteCompat(File file)
    {
        boolean canWriteCompat = false;
        if (file != null)
        {
            final String state = EnvironmentCompat.getStorageState(file);
            // A mounted volume counts as writable without checking the file itself. An unknown
            // state falls back to File.canWrite(). A null file or any other state gives false.
            canWriteCompat =
                    "mounted".equals(state) ||
                    ("unknown".equals(state) && file.canWrite());
        }
        return canWriteCompat;
    }

    /**
     * Creates a file path using the provided base and path segments.
     * <p/>
     * If prevParent is null, then the first/initial segment is used as the parent.
     *
     * @param prevParent base parent for the file path. Null is interpreted as not-provided.
     * @param segments path segments
     * @return final file with all of the path segments.
     */
    public File buildPath(File prevParent, String... segments)
    {
        // With a null parent and no segments the result is null. With a null parent, the first
        // segment becomes the start of the path.
        File file = prevParent;
        for (String segment : segments)
        {
            if (file == null)
            {
                file = new File(segment);
            }
            else
            {
                file = new File(file, segment);
            }
        }

        return file;
    }

    /**
     * If the specified directory does not exist, tries to create the directory. If the directory
     * still does not exist after the attempted creation, returns null
     *
     * @param dir the directory to ensure existence.
     * @return the provided parameter if it already existed, or if it was successfully created.
     *         Null if it failed to be created.
     */
    public File ensureDirExists(File dir)
    {
        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                // Spec just because the directory creation fails, does not mean that it
                // definitely failed and does not exist.
                if (!dir.exists())
                {
                    DpsLog.v(DpsLogCategory.UTILS,
                             "Failed to ensure existence of directory: %s",
                             dir);

                    return null;
                }
            }
        }

        return dir;
    }

    /**
     * Reads the first line of the given file.
     *
     * @see com.google.common.io.Files#readFirstLine(java.io.File, java.nio.charset.Charset)
     */
    public String readFirstLine(File file, Charset charset) throws IOException
    {
        // Guava returns null for an empty file.
        return Files.readFirstLine(file, charset);
    }

    /**
     * Writes the specified byte[] to the given file.
     *
     * @see Files#write(byte[], File)
     */
    public void write(byte[] bytes, File file) throws IOException
    {
        // Replaces any existing content of the file.
        Files.write(bytes, file);
    }

    /**
     * Touches the specified file, creating it if it does not yet exist.
     *
     * @param file The file to be touched.
     * @throws IOException when touching the file fails.
     *
     * @see Files#touch(File)
     */
    public void touch(File file) throws IOException
    {
        // An existing file keeps its content and gets a new modification time.
        Files.touch(file);
    }
}
