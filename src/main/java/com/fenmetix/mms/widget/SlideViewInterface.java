/*
 * Contract for a view that presents one slide. It receives named image, audio, video and text
 * content, toggles the visibility of image, video and text separately, and exposes start, stop,
 * pause and seek controls for audio and video playback.
 */
package com.fenmetix.mms.widget;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

public interface SlideViewInterface extends ViewInterface {

    public void setImage(String name, Bitmap bitmap);
    public void setImageRegionFit(String fit);
    public void setImageVisibility(boolean visible);
    public void setAudio(Uri audio, String name, Map<String, ?> extras);
    public void setVideo(String name, Uri video);
    public void setVideoVisibility(boolean visible);
    public void setText(String name, String text);
    public void setTextVisibility(boolean visible);
    
    public void stopAudio();
    public void stopVideo();
    public void startAudio();
    public void startVideo();
    public void seekAudio(int seekTo);
    public void seekVideo(int seekTo);
    public void pauseAudio();
    public void pauseVideo();
}
