/*
 * A toolbar presenter bound to ToolbarView that adds no behavior of its own.
 */
package app.di.component;

import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

public class DefaultObjectCache extends ToolbarPresenter<ToolbarView> {

}
