package app.ui;

import android.view.View;

// Click listener for a card: action 0 expands the item, any other action
// reports a button click for the position
public final class ItemClickListener implements View.OnClickListener {
  public final int action;
  public final ItemActionHandler.OnCardActionListener callback;
  public final int position;

  /**
   * Argument order differs from field order: position comes before action.
   */
  public ItemClickListener(ItemActionHandler.OnCardActionListener callback, int position, int action) {
    this.action = action;
    this.callback = callback;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    ItemActionHandler.OnCardActionListener l;
    int i;
    // Every non-zero action counts as a button click. A null callback makes the click a no-op.
    if (action != 0) {
      l = callback;
      i = this.position;
      if (l != null)
        l.onButtonClick(view, i);
    } else {
      l = callback;
      i = this.position;
      if (l != null)
        l.onItemExpand(i);
    }
  }
}
