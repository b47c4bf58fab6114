package app.mvp;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feature.defaults.DefaultFeature;

/**
 * The toolbar set-up a presenter gives the views it is attached to (the app's start loads the
 * branding config the colours come from).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarPresenterTest {

    /** A view that records the names of the calls it gets. */
    private static ToolbarView recordingView(final List<String> calls) {
        return (ToolbarView) Proxy.newProxyInstance(ToolbarView.class.getClassLoader(),
                new Class<?>[]{ToolbarView.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "view";
                    }
                    calls.add(method.getName());
                    return null;
                });
    }

    @Test
    public void aNewViewIsSetUpButTheSameViewAttachedAgainIsNot() {
        DefaultFeature presenter = new DefaultFeature();
        List<String> firstCalls = new ArrayList<String>();
        ToolbarView first = recordingView(firstCalls);
        presenter.attachView(first);
        // The activity's stop clears the reference; its start attaches the same view again.
        presenter.viewRef.clear();
        presenter.attachView(first);

        List<String> secondCalls = new ArrayList<String>();
        presenter.attachView(recordingView(secondCalls));

        List<String> setUp = Arrays.asList("setupToolbar", "setLineBreakColor", "updateToolbarBackButton", "setBackgroundColor");
        assertEquals(setUp, firstCalls);
        assertEquals(setUp, secondCalls);
    }
}
