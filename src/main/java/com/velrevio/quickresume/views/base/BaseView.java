/*
 * Empty marker type that views attached to a presenter implement.
 */
package com.velrevio.quickresume.views.base;

public interface BaseView {

}
