/*
 * Carries one page of exhibitor search results: paging counts, lists of exhibitor ids and top
 * exhibitor ids, and a list of flagged entries. The top-product and top-company accessors read
 * only the first flagged entry. They fall back to false or null when that list is null or empty.
 * The top-of-category flag is set by callers rather than parsed.
 */
package com.misalia.messefrankfurt.net;

import java.util.List;

public class ExhibitorSearchResult
{
    int resultsTotal;
    int resultsReturned;
    int resultsPosition;
    List<String> exhibitorIds;
    List<String> topExhibitorIds;
    List<ExhibitorOrProduct> exhibitorOrProduct;
    /**
     * Transient, so Gson skips it; it stays false until setTopOfCategory is called.
     */
    private transient boolean isTopOfCategory;

    public int getResultsTotal() {
        return resultsTotal;
    }

    public int getResultsReturned() {
        return resultsReturned;
    }

    public int getResultsPosition() {
        return resultsPosition;
    }

    public List<String> getExhibitorIds() { return exhibitorIds; }

    public List<String> getTopExhibitorIds() { return topExhibitorIds; }

    public boolean hasMoreResults()
    {
        // Positions are 1-based: 41 total, position 1, 40 returned leaves the 41st for the next page.
        return resultsTotal >= ( resultsPosition + resultsReturned);
    }

    /**
     * Shared by the four top accessors below; null covers both a missing and an empty list.
     */
    private ExhibitorOrProduct getFirstExhibitorOrProduct()
    {
        if(exhibitorOrProduct != null && exhibitorOrProduct.size() > 0)
            return exhibitorOrProduct.get(0);
        return null;
    }
    public boolean isTopOfCategory()
    {
        return isTopOfCategory;
    }

    public void setTopOfCategory( boolean topOfCategory)
    {
        isTopOfCategory = topOfCategory;
    }

    public boolean isTopProduct()
    {
        ExhibitorOrProduct exhibitorOrProduct = getFirstExhibitorOrProduct();
        if(exhibitorOrProduct != null)
            return exhibitorOrProduct.isTopProduct;
        return false;
    }

    public boolean isTopCompany()
    {
        ExhibitorOrProduct exhibitorOrProduct = getFirstExhibitorOrProduct();
        if(exhibitorOrProduct != null)
            return exhibitorOrProduct.isTopCompany;
        return false;
    }

    public String getTopProductId()
    {
        ExhibitorOrProduct exhibitorOrProduct = getFirstExhibitorOrProduct();
        if(exhibitorOrProduct != null)
            return exhibitorOrProduct.productId;
        return null;
    }

    public String getTopExhibitorId()
    {
        ExhibitorOrProduct exhibitorOrProduct = getFirstExhibitorOrProduct();
        if(exhibitorOrProduct != null)
            return exhibitorOrProduct.exhibitorId;
        return null;
    }

    /**
     * Only the first element of the list is ever read, through getFirstExhibitorOrProduct.
     */
    private static class ExhibitorOrProduct
    {
        private String exhibitorId;

        private String productId;

        boolean isTopProduct;
        boolean isTopCompany;
    }
}
