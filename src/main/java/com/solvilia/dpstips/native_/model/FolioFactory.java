/*
 * Builds folios, articles, other parts, sections and subscriptions, each by the same three steps.
 * It constructs the object from a descriptor or receipt, injects the new object's fields from the
 * application graph, then calls postConstruct. Injection comes before postConstruct, so that hook
 * can rely on injected fields. The graph is itself injected into this singleton.
 */
package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.model.vo.SectionDescriptor;
import com.solvilia.dpstips.native_.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory
{
    /**
     * Set by FolioFactory$$InjectAdapter after construction. A factory made with plain new has
     * this null, and every create method then fails at the inject call.
     */
    @Inject
    ObjectGraph applicationGraph;
    
    @Inject
    public FolioFactory()
    {
    }
    
    public Folio createFolio(FolioDescriptor descriptor)
    {
        Folio folio = new Folio(descriptor, this);
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }
    
    public Article createArticle(ArticleDescriptor descriptor, Folio folio)
    {
        Article article = new Article(descriptor, folio);
        applicationGraph.inject(article);
        article.postConstruct();
        return article;
    }
    
    public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio folio)
    {
        OtherFolioPart otherFolioPart = new OtherFolioPart(descriptor, folio);
        applicationGraph.inject(otherFolioPart);
        otherFolioPart.postConstruct();
        return otherFolioPart;
    }
    
    public Section createSection(SectionDescriptor descriptor, Folio folio)
    {
        Section section = new Section(descriptor, folio);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }
    
    public Subscription createSubscription(Receipt receipt)
    {
        Subscription subscription = new Subscription(receipt);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }
}
