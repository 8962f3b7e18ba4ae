/*
 * Immutable pairing of a document address and a page index, used to build one pager page's tile
 * datasources.
 */
package com.bellano.bimx.hm.documentnavigation;

import com.bellano.bimx.hm.hyperdocument.Address2D;

public class PublisherItemPage {
    private final Address2D mAddress;
    private int mPageIndex;

    public PublisherItemPage(Address2D address2D, int pageIndex) {
        mAddress = address2D;
        mPageIndex = pageIndex;
    }

    public Address2D getAddress2D() {
        return mAddress;
    }

    public int getPageIndex() {
        return mPageIndex;
    }
}
