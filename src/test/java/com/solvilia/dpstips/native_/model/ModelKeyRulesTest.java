/*
 * Checks ModificationKey rules and unpersist on a folio with one article. setInstalled must throw
 * IllegalArgumentException for a new key on the folio and for a second folio's key on the article,
 * and must accept the folio's own key on the article. After persist, one article row exists for
 * the folio; after unpersist, no article, section or folio row is left.
 */
package com.solvilia.dpstips.native_.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.testing.AppGraph;
import com.solvilia.dpstips.native_.utils.ModificationKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules: who may change a folio and its parts (ModificationKey), and unpersist removing the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelKeyRulesTest
{
    @Test
    public void modelRefusesForeignKeysAndUnpersistRemovesRows() throws Exception
    {
        FolioFactory factory = AppGraph.get(FolioFactory.class);
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "folio-2";
        descriptor.articleDescriptors.add(article("a", 1, ""));
        Folio folio = factory.createFolio(descriptor);
        // The second folio only supplies a key that belongs to another folio.
        Folio other = factory.createFolio(new FolioDescriptor());
        try
        {
            folio.setInstalled(new ModificationKey(), true);
            // Reached only if no exception was thrown; an AssertionError is not caught by the
            // IllegalArgumentException handler.
            throw new AssertionError("a stranger's key was accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            folio.getArticles().get(0).setInstalled(other.modificationKey, true);
            throw new AssertionError("another folio's key was accepted by an article");
        }
        catch (IllegalArgumentException expected)
        {
        }
        // A part accepts its folio's key through its section.
        folio.getArticles().get(0).setInstalled(folio.modificationKey, true);
        assertTrue(folio.getArticles().get(0).isInstalled());

        folio.persist();
        // Rows are looked up by the folio object in the folioId column.
        assertEquals(1, Article.getDao().queryForEq("folioId", folio).size());
        folio.unpersist();
        assertEquals(0, Article.getDao().queryForEq("folioId", folio).size());
        assertEquals(0, Section.getDao().queryForEq("folioId", folio).size());
        // The folio cache is cleared before idExists checks the folio's local storage id.
        Folio.getDao().clearObjectCache();
        assertFalse(Folio.getDao().idExists(folio.getLocalStorageId()));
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
