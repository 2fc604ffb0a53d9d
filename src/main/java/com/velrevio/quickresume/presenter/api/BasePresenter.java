/*
 * Keeps one view from attachView until detachView clears it to null; a second attachView replaces
 * the first view.
 */
package com.velrevio.quickresume.presenter.api;

import com.velrevio.quickresume.views.base.BaseView;

public abstract class BasePresenter<V extends BaseView> {

    private V view;

    public void attachView(V baseView) {
        this.view = baseView;
    }

    public void detachView() {
        this.view = null;
    }

}
