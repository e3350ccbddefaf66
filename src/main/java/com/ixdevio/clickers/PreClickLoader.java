/*
 * Callback with one method that receives a string document to load.
 */
package com.ixdevio.clickers;

public interface PreClickLoader {

    void loadData(String doc);

}
