// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tab with no engine behind it. loadUri asks the navigation delegate and, when allowed, reports
 * the location, the back state and the page's start, progress and stop on the main thread, as a
 * loaded page would. javascript: URIs are kept in scripts, not run.
 */
public class GeckoSession {

    public final GeckoSessionSettings settings;

    /** The javascript: URIs loaded, in order: the page that would run them is not here. */
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    private final List<String> history = new ArrayList<>();

    private int index = -1;

    private boolean open;

    private final Handler main = new Handler(Looper.getMainLooper());

    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();

    private NavigationDelegate navigationDelegate;

    private PromptDelegate promptDelegate;

    private ContentDelegate contentDelegate;

    private PermissionDelegate permissionDelegate;

    private ProgressDelegate progressDelegate;

    private MediaSession.Delegate mediaSessionDelegate;

    public GeckoSession() {
        this(new GeckoSessionSettings());
    }

    public GeckoSession(final GeckoSessionSettings settings) {
        this.settings = settings;
    }

    /**
     * The runtime is ignored and only the flag changes; GeckoView attaches the session to the
     * runtime's engine here.
     */
    public void open(final GeckoRuntime runtime) {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Only the flag is cleared; there are no engine resources to release, unlike in GeckoView.
     */
    public void close() {
        open = false;
    }

    public void loadUri(final String uri) {
        if (uri.startsWith("javascript:")) {
            scripts.add(uri);
            return;
        }
        main.post(() -> {
            final GeckoResult<AllowOrDeny> decision = navigationDelegate == null ? null
                    : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            if (decision == null) {
                visit(uri);
            } else {
                decision.accept(answer -> {
                    if (answer == AllowOrDeny.ALLOW) {
                        visit(uri);
                    }
                });
            }
        });
    }

    private void visit(final String uri) {
        history.subList(index + 1, history.size()).clear();
        history.add(uri);
        index++;
        show(uri);
    }

    public void goBack() {
        main.post(() -> {
            if (index > 0) {
                index--;
                show(history.get(index));
            }
        });
    }

    private void show(final String uri) {
        if (navigationDelegate != null) {
            navigationDelegate.onLocationChange(this, uri, new ArrayList<>(), false);
            navigationDelegate.onCanGoBack(this, index > 0);
        }
        // The start, a single progress value of 100 and a successful stop come together in one
        // main-thread task. GeckoView reports these as the page actually loads, and a load can
        // fail.
        if (progressDelegate != null) {
            progressDelegate.onPageStart(this, uri);
            progressDelegate.onProgressChange(this, 100);
            progressDelegate.onPageStop(this, true);
        }
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public void setNavigationDelegate(final NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setPromptDelegate(final PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setContentDelegate(final ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setPermissionDelegate(final PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setProgressDelegate(final ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setMediaSessionDelegate(final MediaSession.Delegate delegate) {
        mediaSessionDelegate = delegate;
    }

    public MediaSession.Delegate getMediaSessionDelegate() {
        return mediaSessionDelegate;
    }

    public static class SessionState {
    }

    public interface NavigationDelegate {

        class LoadRequest {

            public final String uri;

            public LoadRequest(final String uri) {
                this.uri = uri;
            }
        }

        default void onLocationChange(final GeckoSession session, final String url, final List<PermissionDelegate.ContentPermission> perms, final Boolean hasUserGesture) {
        }

        default void onCanGoBack(final GeckoSession session, final boolean canGoBack) {
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(final GeckoSession session, final LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(final GeckoSession session, final LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(final GeckoSession session, final String uri) {
            return null;
        }
    }

    public interface ProgressDelegate {

        default void onPageStart(final GeckoSession session, final String url) {
        }

        default void onPageStop(final GeckoSession session, final boolean success) {
        }

        default void onProgressChange(final GeckoSession session, final int progress) {
        }

        default void onSessionStateChange(final GeckoSession session, final SessionState sessionState) {
        }
    }

    public interface ContentDelegate {

        default void onExternalResponse(final GeckoSession session, final WebResponse response) {
        }

        default void onCloseRequest(final GeckoSession session) {
        }
    }

    public interface PermissionDelegate {

        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;

        int PERMISSION_AUTOPLAY_AUDIBLE = 5;

        class ContentPermission {

            public static final int VALUE_ALLOW = 1;

            public static final int VALUE_DENY = 2;

            public static final int VALUE_PROMPT = 3;

            public final int permission;

            public ContentPermission(final int permission) {
                this.permission = permission;
            }
        }

        default GeckoResult<Integer> onContentPermissionRequest(final GeckoSession session, final ContentPermission perm) {
            return GeckoResult.fromValue(ContentPermission.VALUE_PROMPT);
        }
    }

    public interface PromptDelegate {

        default GeckoResult<PromptResponse> onAlertPrompt(final GeckoSession session, final AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onChoicePrompt(final GeckoSession session, final ChoicePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onFilePrompt(final GeckoSession session, final FilePrompt prompt) {
            return null;
        }

        /**
         * What the prompt was answered with: null when it was dismissed.
         */
        class PromptResponse {

            public final Object value;

            PromptResponse(final Object value) {
                this.value = value;
            }
        }

        interface PromptInstanceDelegate {

            default void onPromptDismiss(final BasePrompt prompt) {
            }

            default void onPromptUpdate(final BasePrompt prompt) {
            }
        }

        class BasePrompt {

            public final String title;

            private PromptInstanceDelegate delegate;

            protected BasePrompt(final String title) {
                this.title = title;
            }

            /**
             * The delegate is stored but never called, because nothing here dismisses or updates a
             * prompt. In GeckoView, the engine calls it when the page closes or changes the
             * prompt.
             */
            public void setDelegate(final PromptInstanceDelegate delegate) {
                this.delegate = delegate;
            }

            public PromptInstanceDelegate getDelegate() {
                return delegate;
            }

            /**
             * Here the response carries its answer in a readable field, which tests can inspect;
             * GeckoView's response exposes no such value.
             */
            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }

        class AlertPrompt extends BasePrompt {

            public final String message;

            public AlertPrompt(final String title, final String message) {
                super(title);
                this.message = message;
            }
        }

        class ChoicePrompt extends BasePrompt {

            public static class Type {
                public static final int MENU = 1;
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;
            }

            public static class Choice {

                public final String id, label;

                public final boolean selected, disabled, separator;

                public final Choice[] items;

                public Choice(final String id, final String label, final boolean selected, final boolean disabled, final boolean separator, final Choice[] items) {
                    this.id = id;
                    this.label = label;
                    this.selected = selected;
                    this.disabled = disabled;
                    this.separator = separator;
                    this.items = items;
                }
            }

            public final String message;

            public final int type;

            public final Choice[] choices;

            public ChoicePrompt(final String title, final String message, final int type, final Choice[] choices) {
                super(title);
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(final Choice choice) {
                return new PromptResponse(choice.id);
            }

            public PromptResponse confirm(final Choice[] choices) {
                final String[] ids = new String[choices.length];
                for (int i = 0; i < choices.length; i++) {
                    ids[i] = choices[i].id;
                }
                return new PromptResponse(ids);
            }
        }

        class FilePrompt extends BasePrompt {

            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
            }

            public final int type;

            public final String[] mimeTypes;

            public FilePrompt(final String title, final int type, final String[] mimeTypes) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(final Context context, final Uri uri) {
                return new PromptResponse(uri);
            }

            public PromptResponse confirm(final Context context, final Uri[] uris) {
                return new PromptResponse(uris);
            }
        }
    }
}
