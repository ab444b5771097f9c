package app.ui;

/**
 * Each state passed in must be a ViewStates.ViewState, or the cast throws.
 */
public final class ItemStateAccessor implements ItemStates.ItemState {
  @Override
  public boolean isSelected(Object state) {
    return ((ViewStates.ViewState) state).selected;
  }

  @Override
  public int getPosition(Object state) {
    return ((ViewStates.ViewState) state).position;
  }
}
