package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

/**
 * What a picture-in-picture session shows: its size, playback state, and the hand-over of its
 * video between the primary view, a floating window and a system pip view.
 */
public interface PipContent {
    int getContentWidth();
    int getContentHeight();
    boolean hasPlaybackControls();
    boolean resumesWithApp();
    boolean isPlaying();
    boolean isCompleted();
    void play();
    void pause();
    long getDuration();
    long getCurrentPosition();
    float getBufferedProgress();
    void seekTo(long positionMs);
    boolean needsPipOutsideApp();
    boolean isPrimaryVisible();
    void getPrimaryVideoRect(Rect outScreenRect);
    void releasePrimary(PipTextureView target);
    void restorePrimary(SurfaceTexture surfaceTexture);
    void onExpandRequested();
    void onDismissed();
    View createSystemView(Context context);
    void onSystemEnter(View view);
    void onSystemEntered(View view);
    void onSystemExit(View view);
    void releaseSystemView(View view);
}
