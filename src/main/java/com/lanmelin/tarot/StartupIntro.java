/*
 * Full-screen intro shown once on a fresh launch: the raw lanmelin_intro image, centred on the
 * app's background. It ends by itself after a short time or at a tap, and then calls the given
 * Runnable once. release() stops it for good; after it the intro calls nothing and holds nothing.
 */
package com.lanmelin.tarot;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class StartupIntro extends ImageView {
    private static final int DURATION_MS = 1800;

    private final Runnable finish = this::end;
    private Runnable onEnd;

    StartupIntro(Context context, Runnable onEnd) {
        super(context);
        this.onEnd = onEnd;
        setScaleType(ScaleType.CENTER);
        setImageBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.raw.lanmelin_intro)));
        setOnClickListener(view -> end());
    }

    void play() {
        if (onEnd != null) postDelayed(finish, DURATION_MS);
    }

    /**
     * The callback is cleared before it runs, so a tap and the timer together end the intro once.
     */
    private void end() {
        Runnable ended = onEnd;
        release();
        if (ended != null) ended.run();
    }

    void release() {
        onEnd = null;
        removeCallbacks(finish);
        setOnClickListener(null);
        setImageDrawable(null);
    }
}
