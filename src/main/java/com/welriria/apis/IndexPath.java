/*
 * Mutable section-and-row position of a list cell; the copy constructor gives an independent
 * instance.
 */
package com.welriria.apis;

import java.io.Serializable;

public final class IndexPath implements Serializable {

    public int section;
    public int row;

    public IndexPath(int section, int row) { this.section = section; this.row = row; }

    public IndexPath() {}

    public IndexPath(IndexPath that) { section = that.section; row = that.row; }
}
