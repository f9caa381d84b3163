package androidx.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * Answers the page's prompts and sends the licence request. Alerts from the media scripts in
 * MediaPlaybackController carry track info or the pause position and are never shown.
 */
public final class PromptHandler implements GeckoSession.PromptDelegate {

    public final ApplicationActivity activity;

    /**
     * Slot 0 holds the licence answer's notice and slot 1 its link. NavigationHandler shows the
     * notice at the next location change and then clears slot 0.
     */
    public final String[] responseHeaders = new String[2];

    /**
     * ApplicationActivity assembles the request body as prefix, purchase code, separator, site URL
     * and suffix. The suffix carries the parameters given to loadConfig.
     */
    public String payloadPrefix = "{\"purchase_code\":\"", payloadSeparator = "\",\"site\":\"", payloadSuffix, requestPayload;

    public String licenseAddress;

    public FilePrompt pendingFilePrompt;

    public GeckoResult<PromptResponse> pendingFileResult;

    public PromptHandler(ApplicationActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the licence address and its parameters exactly as given.
     */
    public void loadConfig(String address, String params) {

        licenseAddress = address;

        payloadSuffix = "\",\"params\":\"" + params + "\"}";

    }

    /**
     * Posts requestPayload to the licence address on a background worker. An answer fills
     * responseHeaders and LicenseState on the main thread; no answer leaves both as they were.
     */
    public void sendRequest() {

        activity.backgroundExecutor.execute(() -> {

            HttpURLConnection connection = null;

            try {

                connection = (HttpURLConnection) new URL(licenseAddress).openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Content-Type", "application/json");

                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestPayload.getBytes(StandardCharsets.UTF_8));
                }

                ByteArrayOutputStream body = new ByteArrayOutputStream();

                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                }

                JSONObject answer = new JSONObject(body.toString("UTF-8"));

                String notice = answer.getString("notice");
                String link = answer.getString("link");
                boolean reset = answer.getBoolean("reset");

                activity.mainHandler.post(() -> {
                    responseHeaders[0] = notice;
                    responseHeaders[1] = link;
                    LicenseState.resetRequired = reset;
                });

            } catch (Exception noAnswer) {

                // No server, an error status or an answer that is not JSON: nothing changes.

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }

            }

        });

    }

    @Override
    public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {

        final String message = String.valueOf(prompt.message);

        final MediaPlaybackController media = ApplicationActivity.mediaState;

        // "title#$^artist#$^coverUrl" from the track script: the metadata, the notification and
        // the cover change only when the track does.
        if (message.contains("#$^")) {

            media.trackInfo = message.split("#\\$\\^", -1);

            String title = media.trackInfo[0];
            String artist = media.trackInfo[1];

            if (!title.equals(media.lastTitle) || !artist.equals(media.lastArtist)) {

                media.lastTitle = title;
                media.lastArtist = artist;

                MediaPlaybackController.metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                MediaPlaybackController.metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                MediaPlaybackController.mediaSession.setMetadata(MediaPlaybackController.metadataBuilder.build());

                MediaPlaybackController.notificationBuilder.setContentTitle(title).setContentText(artist);
                media.notificationManager.notify(101, MediaPlaybackController.notificationBuilder.build());

                media.loadAlbumArt(media.trackInfo[2]);

            }

            return GeckoResult.fromValue(prompt.dismiss());

        }

        // "position$!*" from the pause script: the position in seconds is published as paused.
        if (message.endsWith("$!*")) {

            long position = (long) (Double.parseDouble(message.substring(0, message.length() - 3)) * 1000);

            MediaPlaybackController.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 1);
            MediaPlaybackController.mediaSession.setPlaybackState(MediaPlaybackController.playbackStateBuilder.build());

            return GeckoResult.fromValue(prompt.dismiss());

        }

        final GeckoResult<PromptResponse> result = new GeckoResult<>();

        // OK only closes the dialog: closing it, by any way, answers the prompt once.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(prompt.title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        dialog.setOnDismissListener(closed -> result.complete(prompt.dismiss()));

        prompt.setDelegate(new DialogPromptInstanceDelegate(dialog));

        dialog.show();

        return result;

    }

    @Override
    public GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {

        final GeckoResult<PromptResponse> result = new GeckoResult<>();

        showChoicePrompt(prompt.title, prompt.message, prompt.type, prompt.choices, prompt, result);

        return result;

    }

    /**
     * Shows the choices in a list. MENU and SINGLE answer with the tapped choice, MULTIPLE with
     * the checked ones on OK, and closing the dialog otherwise answers dismiss.
     */
    public void showChoicePrompt(String title, String message, int type, ChoicePrompt.Choice[] choices, ChoicePrompt prompt, GeckoResult<PromptResponse> result) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message);

        final ListView listView = new ListView(builder.getContext());

        if (type == ChoicePrompt.Type.MULTIPLE) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        final ChoicePromptAdapter adapter = new ChoicePromptAdapter(builder.getContext(), type, builder, listView);

        addChoiceItems(adapter, choices);

        listView.setAdapter(adapter);

        builder.setView(listView);

        if (type == ChoicePrompt.Type.MULTIPLE) {

            builder.setPositiveButton(android.R.string.ok, (shown, button) -> {

                ((AlertDialog) shown).setOnDismissListener(null);

                List<ChoicePrompt.Choice> checked = new ArrayList<>();

                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).selected) {
                        checked.add(adapter.getItem(i).choice);
                    }
                }

                result.complete(prompt.confirm(checked.toArray(new ChoicePrompt.Choice[0])));

            });

        }

        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener((parent, view, position, id) -> {

            final ChoiceItem item = adapter.getItem(position);

            if (type == ChoicePrompt.Type.MULTIPLE) {
                // The list has already toggled the row, so its checked state is the new one.
                item.selected = listView.isItemChecked(position);
                return;
            }

            dialog.setOnDismissListener(null);
            dialog.dismiss();

            result.complete(prompt.confirm(item.choice));

        });

        dialog.setOnDismissListener(closed -> result.complete(prompt.dismiss()));

        prompt.setDelegate(new ChoicePromptInstanceDelegate(this, dialog, result));

        dialog.show();

    }

    /**
     * Adds each choice, and a group's items right after its header.
     */
    public void addChoiceItems(ChoicePromptAdapter adapter, ChoicePrompt.Choice[] choices) {

        for (ChoicePrompt.Choice choice : choices) {

            adapter.add(new ChoiceItem(choice));

            if (choice.items != null) {
                addChoiceItems(adapter, choice.items);
            }

        }

    }

    @Override
    public GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);

        if (prompt.mimeTypes != null && prompt.mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, prompt.mimeTypes);
        }

        if (prompt.type == FilePrompt.Type.MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        pendingFilePrompt = prompt;

        pendingFileResult = new GeckoResult<>();

        // The picker's result comes back through ApplicationActivity.onActivityResult.
        activity.startActivityForResult(intent, 1);

        return pendingFileResult;

    }

    /**
     * Answers the waiting file prompt with the picked uri or uris, or dismisses it when the picker
     * was cancelled.
     */
    public void handleFileResult(int resultCode, Intent data) {

        if (pendingFileResult == null) {
            return;
        }

        final GeckoResult<PromptResponse> result = pendingFileResult;

        pendingFileResult = null;

        if (resultCode != Activity.RESULT_OK || data == null) {

            result.complete(pendingFilePrompt.dismiss());

        } else if (data.getClipData() != null) {

            Uri[] uris = new Uri[data.getClipData().getItemCount()];

            for (int i = 0; i < uris.length; i++) {
                uris[i] = data.getClipData().getItemAt(i).getUri();
            }

            result.complete(pendingFilePrompt.confirm(activity, uris));

        } else {

            result.complete(pendingFilePrompt.confirm(activity, data.getData()));

        }

    }

}
