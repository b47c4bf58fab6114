package app.home2;

import app.mvp.ToolbarView;
import app.prefs.FeatureType;

import java.util.List;

/**
 * Interface for the home screen
 */
public interface HomeView extends ToolbarView {

  /**
   * Show the currently active index in the bottom navigation bar
   * @param currentPosition The current feature position
   * @param enableEffect Whether the change was made from a feature selection
   */
  void setBottomBarTabPosition(int currentPosition, boolean enableEffect);

  /**
   * Show the currently active feature page
   * @param position Position of current feature
   * @param type Type of current feature
   */
  void setCurrentFeaturePage(int position, FeatureType type);

  /**
   * Opens the developer options screen.
   */
  void goToDevOptions();

  /**
   * Moves focus to the feature tab at the given position.
   */
  void setFeatureFocus(int position);

  /**
   * Graph option 0 means the selection was automatic and 1 means it was user initiated.
   */
  void setFeatureGraphOption(FeatureType featureType, int graphOption);

  /**
   * Moves the feature card on the home page to the given position.
   */
  void setHomeFeatureCardPosition(int position);

  /**
   * Set up the bottom nav tabs and colors
   * @param homeCardPolicy Features to show as tabs
   * @param bgColorHex Background color
   * @param activeColorHex Color for active tab
   * @param inactiveColorHex Background color for inactive tab
   * @param homeName Label of the home tab
   */
  void setupBottomNav(List<FeatureType> homeCardPolicy, String bgColorHex, String activeColorHex,
                      String inactiveColorHex, String homeName);

  /**
   * Show or hide the bottom bar
   * @param visible Whether the bottom bar is visible
   */
  void setBottomBarVisible(boolean visible);

  /**
   * Focus on the previous feature tab
   */
  void focusPreviousFeature();

  /**
   * Focus on the next feature tab
   */
  void focusNextFeature();

  /**
   * Show tooltips for explaining the bottom nav bar
   * @param features Features to show a tooltip on
   */
  void showBottomNavFeatureTooltips(List<Integer> features, String action, String skip);

  /**
   * Hide feature tooltips
   */
  void hideBottomNavFeatureTooltips();

}
