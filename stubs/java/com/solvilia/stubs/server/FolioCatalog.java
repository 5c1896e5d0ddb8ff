// STAND-IN, not the real thing: part of the loopback replacement for the fulfillment server, which cannot be had.
// It reads the sample folio folder (format: /work/tools/folio-format.md) and computes from the files what the
// fulfillment server would answer: folio metadata, part archives (zips with their real MD5) and preview images.
package com.solvilia.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The folios of a data folder: one sub-folder per folio version, with folio.properties and Folio.xml. Each request
 * reads the folder again (it is small), so edits on disk show up at once; part zips are cached until their files
 * change. Of several versions of one folio id, the highest serverVersion is published unless one is pinned.
 */
final class FolioCatalog
{
    /** Fixed entry time, so that the same files always give the same zip bytes and MD5. */
    private static final long ZIP_ENTRY_TIME = 1388534400000L;

    /** One part of a folio version: an article folder (with an index) or a shared folder (no index). */
    static final class Part
    {
        String id;
        Integer index;
        String section = "";
        int version = 1;
        String priority;
        File dir;
    }

    /** One folio version folder. */
    static final class FolioVersion
    {
        File dir;
        String id;
        int serverVersion;
        String productId;
        String issueId;
        boolean isFree;
        String coverDate;
        String filter;
        String formatVersion;
        String targetViewer;
        String orientation;
        boolean rightBinding;
        String date;
        String lastUpdated;
        String targetDimensions;
        String magazineTitle;
        String folioNumber;
        String description;
        final List<Part> parts = new ArrayList<Part>();

        Part part(String partId)
        {
            for (Part part : parts)
            {
                if (part.id.equals(partId))
                {
                    return part;
                }
            }
            return null;
        }

        Set<String> sections()
        {
            Set<String> sections = new LinkedHashSet<String>();
            sections.add("");
            for (Part part : parts)
            {
                sections.add(part.section);
            }
            return sections;
        }

        File preview(String orientation)
        {
            File file = new File(dir, "preview-" + orientation + ".png");
            return file.isFile() ? file : null;
        }
    }

    /** A part archive: the zip of the part folder. */
    static final class Archive
    {
        byte[] bytes;
        String md5;
        long uncompressedSize;
        String stamp;
    }

    private final File _foliosDir;
    private final Map<String, Integer> _pinnedVersions = new HashMap<String, Integer>();
    private final Map<String, Archive> _archives = new HashMap<String, Archive>();
    /** Raised whenever the publication changes, so the list's lastModified moves even if no file did. */
    private long _publicationChanged = 0L;

    FolioCatalog(File foliosDir)
    {
        _foliosDir = foliosDir;
    }

    File getFoliosDir()
    {
        return _foliosDir;
    }

    synchronized void pinVersion(String folioId, Integer serverVersion)
    {
        if (serverVersion == null)
        {
            _pinnedVersions.remove(folioId);
        }
        else
        {
            _pinnedVersions.put(folioId, serverVersion);
        }
        // Rounded up to the next second, and past the previous change, so that an If-Modified-Since of the old list
        // date is older even when two changes fall within one second.
        _publicationChanged = Math.max((System.currentTimeMillis() / 1000L + 1L) * 1000L, _publicationChanged + 1000L);
    }

    /** Every folio version on disk, grouped by folio id (versions ascending). */
    synchronized Map<String, List<FolioVersion>> readAll() throws IOException
    {
        Map<String, List<FolioVersion>> byId = new TreeMap<String, List<FolioVersion>>();
        File[] dirs = _foliosDir.listFiles();
        if (dirs == null)
        {
            return byId;
        }
        Arrays.sort(dirs);
        for (File dir : dirs)
        {
            if (dir.isDirectory() && new File(dir, "Folio.xml").isFile() && new File(dir, "folio.properties").isFile())
            {
                FolioVersion folio = read(dir);
                List<FolioVersion> versions = byId.get(folio.id);
                if (versions == null)
                {
                    versions = new ArrayList<FolioVersion>();
                    byId.put(folio.id, versions);
                }
                versions.add(folio);
            }
        }
        for (List<FolioVersion> versions : byId.values())
        {
            Collections.sort(versions, (a, b) -> Integer.compare(a.serverVersion, b.serverVersion));
        }
        return byId;
    }

    /** The published version of every folio, in folio id order. */
    synchronized List<FolioVersion> published() throws IOException
    {
        List<FolioVersion> result = new ArrayList<FolioVersion>();
        for (Map.Entry<String, List<FolioVersion>> entry : readAll().entrySet())
        {
            FolioVersion chosen = choose(entry.getKey(), entry.getValue());
            if (chosen != null)
            {
                result.add(chosen);
            }
        }
        return result;
    }

    synchronized FolioVersion published(String folioId) throws IOException
    {
        List<FolioVersion> versions = readAll().get(folioId);
        return versions == null ? null : choose(folioId, versions);
    }

    /** A given version of a folio, or null. */
    synchronized FolioVersion version(String folioId, int serverVersion) throws IOException
    {
        List<FolioVersion> versions = readAll().get(folioId);
        if (versions != null)
        {
            for (FolioVersion folio : versions)
            {
                if (folio.serverVersion == serverVersion)
                {
                    return folio;
                }
            }
        }
        return null;
    }

    private FolioVersion choose(String folioId, List<FolioVersion> versions)
    {
        Integer pinned = _pinnedVersions.get(folioId);
        if (pinned != null)
        {
            for (FolioVersion folio : versions)
            {
                if (folio.serverVersion == pinned)
                {
                    return folio;
                }
            }
            return null;
        }
        return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    /**
     * The newest modification time of the published folios' files, of the folios folder (which a folio's removal
     * changes) and of the publication itself, in ms.
     */
    synchronized long lastModified() throws IOException
    {
        long newest = Math.max(_publicationChanged, _foliosDir.lastModified());
        for (FolioVersion folio : published())
        {
            newest = Math.max(newest, newestFileTime(folio.dir));
        }
        return newest;
    }

    /** The part's zip, built from its folder and kept until a file in it changes. */
    synchronized Archive archive(Part part) throws IOException
    {
        String key = part.dir.getCanonicalPath();
        String stamp = stamp(part.dir);
        Archive archive = _archives.get(key);
        if (archive == null || !archive.stamp.equals(stamp))
        {
            archive = buildArchive(part.dir);
            archive.stamp = stamp;
            _archives.put(key, archive);
        }
        return archive;
    }

    /** The sum of the part zips: what a full download of the folio transfers. */
    long downloadSize(FolioVersion folio) throws IOException
    {
        long size = 0L;
        for (Part part : folio.parts)
        {
            size += archive(part).bytes.length;
        }
        return size;
    }

    // ----------------------------------------------------------------------------------------------------------------

    private FolioVersion read(File dir) throws IOException
    {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dir, "folio.properties")), StandardCharsets.ISO_8859_1))
        {
            properties.load(reader);
        }

        FolioVersion folio = new FolioVersion();
        folio.dir = dir;
        Element root = parseXml(new File(dir, "Folio.xml")).getDocumentElement();
        folio.id = root.getAttribute("id");
        if (folio.id.isEmpty())
        {
            throw new IOException("Folio.xml without id in " + dir);
        }
        folio.formatVersion = root.getAttribute("version");
        folio.targetViewer = root.hasAttribute("targetViewer") ? root.getAttribute("targetViewer") : "20.0";
        folio.orientation = root.hasAttribute("orientation") ? root.getAttribute("orientation") : "always";
        folio.rightBinding = "right".equals(root.getAttribute("bindingDirection"));
        folio.date = emptyToNull(root.getAttribute("date"));
        folio.lastUpdated = emptyToNull(root.getAttribute("lastUpdated"));
        Element dimension = first(root, "targetDimension");
        if (dimension != null)
        {
            int a = Integer.parseInt(dimension.getAttribute("wideDimension").trim());
            int b = Integer.parseInt(dimension.getAttribute("narrowDimension").trim());
            folio.targetDimensions = Math.max(a, b) + "x" + Math.min(a, b);
        }
        Element metadata = child(root, "metadata");
        if (metadata != null)
        {
            folio.magazineTitle = text(child(metadata, "magazineTitle"));
            folio.folioNumber = text(child(metadata, "folioNumber"));
            folio.description = text(child(metadata, "description"));
        }

        folio.serverVersion = Integer.parseInt(properties.getProperty("serverVersion", "1").trim());
        folio.productId = emptyToNull(properties.getProperty("productId", "").trim());
        folio.issueId = properties.getProperty("issueId", "").trim();
        if (folio.issueId.isEmpty())
        {
            folio.issueId = folio.productId != null ? folio.productId : folio.id;
        }
        folio.isFree = Boolean.parseBoolean(properties.getProperty("isFree", "false").trim());
        folio.coverDate = emptyToNull(properties.getProperty("coverDate", "").trim());
        folio.filter = emptyToNull(properties.getProperty("filter", "").trim());

        // Articles: the content stacks in reading order; then every other sub-folder as a part without index.
        Set<String> seen = new LinkedHashSet<String>();
        Element stacks = child(root, "contentStacks");
        int index = 0;
        if (stacks != null)
        {
            for (Element stack : children(stacks, "contentStack"))
            {
                Part part = new Part();
                part.id = stack.getAttribute("id");
                part.index = index;
                part.section = stack.getAttribute("section");
                part.dir = new File(dir, part.id);
                part.priority = properties.getProperty("part." + part.id + ".priority", index == 0 ? "high" : "medium").trim();
                part.version = Integer.parseInt(properties.getProperty("part." + part.id + ".version", "1").trim());
                if (!part.dir.isDirectory())
                {
                    throw new IOException("Article folder missing: " + part.dir);
                }
                folio.parts.add(part);
                seen.add(part.id);
                index++;
            }
        }
        File[] subDirs = dir.listFiles(File::isDirectory);
        if (subDirs != null)
        {
            Arrays.sort(subDirs);
            for (File subDir : subDirs)
            {
                if (!seen.contains(subDir.getName()))
                {
                    Part part = new Part();
                    part.id = subDir.getName();
                    part.dir = subDir;
                    part.priority = properties.getProperty("part." + part.id + ".priority", "medium").trim();
                    part.version = Integer.parseInt(properties.getProperty("part." + part.id + ".version", "1").trim());
                    folio.parts.add(part);
                }
            }
        }
        return folio;
    }

    private static Archive buildArchive(File partDir) throws IOException
    {
        Map<String, File> files = new TreeMap<String, File>();
        collect(partDir, "", files);
        Archive archive = new Archive();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Map.Entry<String, File> entry : files.entrySet())
            {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(ZIP_ENTRY_TIME);
                zip.putNextEntry(zipEntry);
                byte[] content = Files.readAllBytes(entry.getValue().toPath());
                zip.write(content);
                zip.closeEntry();
                archive.uncompressedSize += content.length;
            }
        }
        archive.bytes = bytes.toByteArray();
        archive.md5 = md5(archive.bytes);
        return archive;
    }

    private static void collect(File dir, String prefix, Map<String, File> files)
    {
        File[] entries = dir.listFiles();
        if (entries != null)
        {
            for (File entry : entries)
            {
                if (entry.isDirectory())
                {
                    collect(entry, prefix + entry.getName() + "/", files);
                }
                else if (entry.isFile())
                {
                    files.put(prefix + entry.getName(), entry);
                }
            }
        }
    }

    private static String stamp(File dir)
    {
        Map<String, File> files = new TreeMap<String, File>();
        collect(dir, "", files);
        StringBuilder stamp = new StringBuilder();
        for (Map.Entry<String, File> entry : files.entrySet())
        {
            stamp.append(entry.getKey()).append(':').append(entry.getValue().length()).append(':')
                    .append(entry.getValue().lastModified()).append(';');
        }
        return stamp.toString();
    }

    private static long newestFileTime(File dir)
    {
        long newest = dir.lastModified();
        File[] entries = dir.listFiles();
        if (entries != null)
        {
            for (File entry : entries)
            {
                newest = Math.max(newest, entry.isDirectory() ? newestFileTime(entry) : entry.lastModified());
            }
        }
        return newest;
    }

    static String md5(byte[] bytes)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Document parseXml(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(in);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Unreadable " + file + ": " + e.getMessage(), e);
        }
    }

    private static Element child(Element parent, String name)
    {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName()))
            {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element first(Element root, String name)
    {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String text(Element element)
    {
        return element == null ? null : element.getTextContent().trim();
    }

    private static String emptyToNull(String value)
    {
        return value == null || value.isEmpty() ? null : value;
    }
}
