/*
 * A presenter for the base view type that creates its own private TextBox model when it is
 * constructed.
 */
package com.velrevio.quickresume.presenter.impl;

import com.velrevio.quickresume.model.TextBox;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.views.base.BaseView;

public class ResumePresenter extends BasePresenter<BaseView> {

    private TextBox model;

    public ResumePresenter(){
        model = new TextBox();
    }

}
