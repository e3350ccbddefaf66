/*
 * Holds one list of strings plus the URL of the page to load next. That is the first-page URL
 * while the list is empty, and whatever was given to setNextPageUrl once entries exist.
 */
package com.ixdevio.stuff_from_passport_lib.model;

import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.util.ArrayList;

public class PageableList extends ArrayList<String>{

    private String nextPageUrl = null;

    private final String firstPageUrl;


    public PageableList(String firstPageApi){
        firstPageUrl = PassportServer.addServerIfNeeded(firstPageApi);
    }

    public void setNextPageUrl(String nextPageUrl){
        this.nextPageUrl = nextPageUrl;
    }

    /**
     * Returns null when entries exist but setNextPageUrl was never called.
     */
    public String getUrl(){

        if(size() == 0){
            return firstPageUrl;
        } else {
            return nextPageUrl;
        }

    }
}
