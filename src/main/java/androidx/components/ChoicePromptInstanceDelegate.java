/*
 * Keeps an open choice dialog in step with GeckoView. When the page updates the prompt, the old
 * dialog is closed and the owner shows a fresh one for the same result. When the page dismisses
 * the prompt, the dialog simply closes.
 */
package androidx.components;

import android.app.AlertDialog;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public final class ChoicePromptInstanceDelegate
        implements GeckoSession.PromptDelegate.PromptInstanceDelegate {

  public final PromptHandler owner;
  public final AlertDialog dialog;
  public final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result;

  public ChoicePromptInstanceDelegate(
          final PromptHandler owner,
          final AlertDialog dialog,
          final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result) {
    this.owner = owner;
    this.dialog = dialog;
    this.result = result;
  }

  @Override
  public void onPromptUpdate(final GeckoSession.PromptDelegate.BasePrompt prompt) {
    // The listener is cleared first so that dismissing this stale dialog does not run its dismiss
    // handling, because the same result is passed on to the replacement.
    dialog.setOnDismissListener(null);
    dialog.dismiss();

    final GeckoSession.PromptDelegate.ChoicePrompt choicePrompt =
            (GeckoSession.PromptDelegate.ChoicePrompt) prompt;

    owner.showChoicePrompt(
            choicePrompt.title,
            choicePrompt.message,
            choicePrompt.type,
            choicePrompt.choices,
            choicePrompt,
            result);
  }

  @Override
  public void onPromptDismiss(final GeckoSession.PromptDelegate.BasePrompt prompt) {
    dialog.dismiss();
  }
}
