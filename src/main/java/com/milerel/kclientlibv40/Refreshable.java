/*
 * A contract for objects that can be told to redo their content through one no-argument refresh
 * call.
 */
package com.milerel.kclientlibv40;

public interface Refreshable {

    public void refresh();
}
