/*
 * Holds one GeckoView choice together with its own editable copies of the choice's selected flag
 * and label.
 */
package androidx.components;

import org.mozilla.geckoview.GeckoSession;

public final class ChoiceItem {
  public final GeckoSession.PromptDelegate.ChoicePrompt.Choice choice;
  public boolean selected;
  public String label;

  public ChoiceItem(final GeckoSession.PromptDelegate.ChoicePrompt.Choice choice) {
    this.choice = choice;
    selected = choice.selected;
    label = choice.label;
  }
}
