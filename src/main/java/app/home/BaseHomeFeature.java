package app.home;

/**
 * Base class for the features that are shown on the home screen
 *
 */
public abstract class BaseHomeFeature {
}
