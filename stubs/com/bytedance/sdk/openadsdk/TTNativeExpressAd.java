package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Pangle SDK's TTNativeExpressAd (an ad service, not rebuilt): a loaded banner.
 * {@link #render} builds a view holding the bid markup on the loader's context and reports it
 * with {@code onRenderSuccess(view, width, height)} (the accepted size of the slot); the view
 * reports {@code onAdShow} the first time it is attached to a window and {@code onAdClicked} when
 * clicked. After {@link #destroy} nothing more is reported. Callbacks run on the calling thread.
 */
public final class TTNativeExpressAd {
    /** The markup says nothing about how a click is handled. */
    private static final int INTERACTION_TYPE = 0;

    private final Context context;
    private final AdSlot adSlot;
    private final String markup;
    private volatile ExpressAdInteractionListener listener;
    private volatile boolean shown;

    TTNativeExpressAd(Context context, AdSlot adSlot, String markup) {
        this.context = context;
        this.adSlot = adSlot;
        this.markup = markup;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(@Nullable View view, int type);

        void onAdShow(@Nullable View view, int type);

        void onRenderFail(@Nullable View view, @Nullable String message, int code);

        void onRenderSuccess(@Nullable View view, float width, float height);
    }

    public void setExpressInteractionListener(@NotNull ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Builds the banner's view on the main thread and reports it to the listener there. */
    public void render() {
        new Handler(Looper.getMainLooper()).post(this::renderView);
    }

    private void renderView() {
        TextView view = new TextView(context);
        view.setText(markup);
        view.setOnClickListener(v -> {
            ExpressAdInteractionListener l = listener;
            if (l != null) l.onAdClicked(v, INTERACTION_TYPE);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ExpressAdInteractionListener l = listener;
                if (l != null && !shown) {
                    shown = true;
                    l.onAdShow(v, INTERACTION_TYPE);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        ExpressAdInteractionListener l = listener;
        if (l != null) {
            l.onRenderSuccess(view, adSlot.getExpressWidth(), adSlot.getExpressHeight());
        }
    }

    /** Releases the banner: it reports nothing more. */
    public void destroy() {
        listener = null;
    }
}
