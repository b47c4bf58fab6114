package app.di.component;

import app.mvp.ToolbarPresenter;

/**
 * ToolbarPresenter bound to Object, adding nothing of its own.
 */
public class DefaultObjectCache extends ToolbarPresenter<Object> {

}
