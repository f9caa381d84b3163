/*
 * Closes the dialog shown for a GeckoView prompt when the page dismisses that prompt; it overrides
 * only that callback.
 */
package androidx.components;

import android.app.AlertDialog;

import org.mozilla.geckoview.GeckoSession;

public final class DialogPromptInstanceDelegate
        implements GeckoSession.PromptDelegate.PromptInstanceDelegate {

  public final AlertDialog dialog;

  public DialogPromptInstanceDelegate(final AlertDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onPromptDismiss(final GeckoSession.PromptDelegate.BasePrompt prompt) {
    dialog.dismiss();
  }
}
