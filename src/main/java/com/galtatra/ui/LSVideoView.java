/*
 * A VideoView subclass with the three usual view constructors, for creation in code and layout
 * inflation. Its setVideoSize method only stores the given width and height in its own two fields.
 */
package com.galtatra.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class LSVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public LSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LSVideoView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }


}
