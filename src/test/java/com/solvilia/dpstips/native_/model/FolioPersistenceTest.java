/*
 * Builds a folio from descriptors with one named section and three parts: two indexed articles and
 * an HTMLResources part with no index. It sets folio and article scroll positions, persists,
 * clears every DAO object cache and loads the folio again through LibraryModel. The reloaded
 * folio's fields, sections, parts, article order, positions and section membership are compared
 * with what was built. A raw SQL count on the database ApplicationOpenHelper opened checks how
 * many article rows exist.
 */
package com.solvilia.dpstips.native_.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.model.vo.SectionDescriptor;
import com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.utils.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A folio with its articles, sections and reading positions stored and read back through the app's DAOs
 * on the database ApplicationOpenHelper opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioPersistenceTest
{
    @Test
    public void folioWithArticlesSectionsAndPositionReadsBack() throws Exception
    {
        FolioFactory factory = AppGraph.get(FolioFactory.class);

        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "folio-1";
        descriptor.productId = "com.example.spring";
        descriptor.magazineTitle = "Spring";
        descriptor.isFree = true;
        // The server version is read back later as getCurrentServerVersion.
        descriptor.serverVersion = 3;
        descriptor.formatVersion = new Version(2, 0);
        SectionDescriptor extra = new SectionDescriptor();
        extra.name = "extras";
        extra.serverVersion = 3;
        descriptor.sectionDescriptors.add(extra);
        // b is added before a, with indexes 2 and 1. The reloaded order a, b shows that articles
        // are ordered by index, not by insertion.
        descriptor.articleDescriptors.add(article("b", 2, "extras"));
        descriptor.articleDescriptors.add(article("a", 1, ""));
        // With a null index this part counts among the three parts, but not among the articles or
        // the article rows.
        ArticleDescriptor resources = article("HTMLResources", null, "");
        descriptor.articleDescriptors.add(resources);
        Folio folio = factory.createFolio(descriptor);

        ScrollPosition folioPosition = new ScrollPosition(1024, 1, 1, 1);
        folio.setScrollPosition(folioPosition, this, false);
        // get(1) is b here as well, because the position set now is checked later on the reloaded
        // b.
        folio.getArticles().get(1).setScrollPosition(new ScrollPosition(300, 2, 3, 2), this, false);
        folio.persist();
        // The folio's local storage id is the folioId value used in the SQL below.
        String localId = folio.getLocalStorageId();

        // Read back as after a restart: forget the objects in memory, load rows through the DAOs.
        Folio.getDao().clearObjectCache();
        Article.getDao().clearObjectCache();
        Section.getDao().clearObjectCache();
        OtherFolioPart.getDao().clearObjectCache();
        // The library loads its folios from the folio table (LibraryModel.getFolios).
        Folio loaded = AppGraph.get(LibraryModel.class).getFolios().get("folio-1");
        assertNotSame(folio, loaded);
        assertEquals("folio-1", loaded.getId());
        assertEquals("Spring", loaded.getMagazineTitle());
        assertEquals(3, loaded.getCurrentServerVersion());
        // The format version is compared with compareTo == 0, not equals.
        assertEquals(0, new Version(2, 0).compareTo(loaded.getFormatVersion()));
        assertEquals(folioPosition, loaded.getScrollPosition());
        // Two sections, although only "extras" was described.
        assertEquals(2, loaded.getSections().size());
        assertTrue(loaded.getSections().containsKey("extras"));
        assertEquals(3, loaded.getPartsMap().size());
        List<String> ids = new ArrayList<String>();
        for (Article article : loaded.getArticles())
        {
            ids.add(article.getId());
            assertEquals(loaded, article.getFolio());
        }
        assertEquals(List.of("a", "b"), ids);
        Article b = loaded.getArticles().get(1);
        assertEquals(new ScrollPosition(300, 2, 3, 2), b.getScrollPosition());
        assertEquals("extras", b.getSection().getName());
        // The extras section's own parts map is keyed by b's local storage id.
        assertTrue(loaded.getSections().get("extras").getPartsMap().containsKey(b.getLocalStorageId()));

        // The rows are in the database file ApplicationOpenHelper opened.
        android.database.sqlite.SQLiteDatabase database = AppGraph.get(ApplicationOpenHelper.class).getReadableDatabase();
        assertEquals("com.solvilia.dpstips.native.db", new File(database.getPath()).getName());
        // try-with-resources closes the cursor. The count of 2 excludes the HTMLResources part.
        try (android.database.Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM article WHERE folioId = ?",
                new String[] { localId }))
        {
            assertTrue(cursor.moveToFirst());
            assertEquals(2, cursor.getInt(0));
        }
    }

    private static ArticleDescriptor article(String id, Integer index, String section)
    {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.id = id;
        descriptor.serverId = id;
        descriptor.index = index;
        descriptor.section = section;
        descriptor.serverVersion = 3;
        return descriptor;
    }

}
