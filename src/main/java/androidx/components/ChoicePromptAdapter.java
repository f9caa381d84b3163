/*
 * Feeds a GeckoView choice prompt's items into a ListView inside an AlertDialog, choosing one of
 * six row kinds per item. getItemViewType classifies each item from its choice flags and the
 * prompt mode. getView maps that kind to a platform row layout or a shared divider view, then
 * fills in the label, enabled state and checked state. isEnabled decides which rows can be
 * clicked. The dialog builder supplies the context for inflating rows, and the ListView receives
 * the multiple-choice checks.
 */
package androidx.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Objects;

import org.mozilla.geckoview.GeckoSession;

public final class ChoicePromptAdapter extends ArrayAdapter<ChoiceItem> {
  public final int choiceMode;
  public final AlertDialog.Builder dialogBuilder;
  public final ListView listView;
  public View dividerView;
  public LayoutInflater inflater;

  public ChoicePromptAdapter(final Context context, final int choiceMode, final AlertDialog.Builder dialogBuilder, final ListView listView) {
    // Default resource for the superclass; getView inflates the layout per item type
    super(context, android.R.layout.simple_list_item_1);
    this.choiceMode = choiceMode;
    this.dialogBuilder = dialogBuilder;
    this.listView = listView;
  }

  @Override
  public int getViewTypeCount() {
    // Six kinds: 0 menu row, 1 checked menu row, 2 separator, 3 group header, 4 single-choice row,
    // 5 multiple-choice row. ListView recycles views only within the same kind.
    return 6;
  }

  @Override
  public int getItemViewType(final int position) {
    final ChoiceItem choiceItem = getItem(position);
    Objects.requireNonNull(choiceItem);
    // Order matters here. Separators win over everything, and in MENU mode a group item still gets
    // 0 or 1 because the mode test comes before the items test.
    if (choiceItem.choice.separator) {
      return 2;
    } else if (choiceMode == GeckoSession.PromptDelegate.ChoicePrompt.Type.MENU) {
      return choiceItem.selected ? 1 : 0;
    } else if (choiceItem.choice.items != null) {
      return 3;
    } else if (choiceMode == GeckoSession.PromptDelegate.ChoicePrompt.Type.SINGLE) {
      return 4;
    } else if (choiceMode == GeckoSession.PromptDelegate.ChoicePrompt.Type.MULTIPLE) {
      return 5;
    } else {
      // Reached only for a non-separator, non-group item when the mode is none of MENU, SINGLE or
      // MULTIPLE.
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public View getView(final int position, View view, final ViewGroup parent) {
    final int type = getItemViewType(position);

    if (type == 2) {
      // One divider view is built lazily and returned for every separator position. It fills the
      // width, is 2 pixels high and carries view type 2 in its layout params.
      if (dividerView == null) {
        dividerView = new View(getContext());
        dividerView.setLayoutParams(
                new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        2,
                        type
                )
        );

        final TypedArray typedArray =
                getContext().obtainStyledAttributes(
                        new int[]{ android.R.attr.listDivider });
        // The theme's listDivider drawable becomes the background, and a missing attribute gives
        // resource id 0. The TypedArray must be recycled once it has been read.
        dividerView.setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();
      }

      return dividerView;
    }

    final int layout;
    if (type == 0) {
      layout = android.R.layout.simple_list_item_1;
    } else if (type == 1) {
      layout = android.R.layout.simple_list_item_checked;
    } else if (type == 3) {
      layout = android.R.layout.preference_category;
    } else if (type == 4) {
      layout = android.R.layout.simple_list_item_single_choice;
    } else if (type == 5) {
      layout = android.R.layout.simple_list_item_multiple_choice;
    } else {
      throw new UnsupportedOperationException();
    }

    // A recycled view is reused as is, because getItemViewType guarantees it came from the same
    // layout. New rows are inflated with the builder's context so they match the dialog.
    if (view == null) {
      if (inflater == null) {
        inflater = LayoutInflater.from(dialogBuilder.getContext());
      }

      view = inflater.inflate(layout, parent, false);
    }

    final ChoiceItem choiceItem = getItem(position);
    Objects.requireNonNull(choiceItem);
    ((TextView) view).setEnabled(!choiceItem.choice.disabled);
    ((TextView) view).setText(choiceItem.label);

    if (view instanceof CheckedTextView) {
      final boolean checked = choiceItem.selected;
      // Multiple-choice rows record the check in the ListView's own checked-item state, which the
      // list applies to the row. Other checkable layouts are set directly.
      if (type == 5) {
        listView.setItemChecked(position, checked);
      } else {
        ((CheckedTextView) view).setChecked(checked);
      }
    }

    return view;
  }

  @Override
  public boolean isEnabled(final int position) {
    final ChoiceItem choiceItem = getItem(position);
    Objects.requireNonNull(choiceItem);
    if (choiceItem.choice.separator || choiceItem.choice.disabled) {
      return false;
    }

    // Group headers are only labels in SINGLE and MULTIPLE mode. In MENU mode a group item stays
    // clickable.
    if ((choiceMode == GeckoSession.PromptDelegate.ChoicePrompt.Type.SINGLE ||
            choiceMode == GeckoSession.PromptDelegate.ChoicePrompt.Type.MULTIPLE) &&
            choiceItem.choice.items != null) {
      return false;
    }

    return true;
  }
}
