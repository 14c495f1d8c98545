/*
 * Stand-in for com.sysatro.frame.FrameSequence, the outside animated-image (GIF/WebP) decoder
 * library, which is not available here. It decodes only the first frame, with BitmapFactory, and
 * draws that frame into the bitmap handed to its holder.
 */
package com.sysatro.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

public class FrameSequence {
    private final Bitmap frame;

    private FrameSequence(Bitmap frame) {
        this.frame = frame;
    }

    /** Decodes the first frame of the stream; an undecodable stream throws. */
    public static FrameSequence decodeStream(InputStream inputStream) {
        Bitmap frame = BitmapFactory.decodeStream(inputStream);
        if (frame == null) {
            throw new IllegalArgumentException("cannot decode the image stream");
        }
        return new FrameSequence(frame);
    }

    /** Width of the frame. */
    public int getWidth() {
        return frame.getWidth();
    }

    /** Height of the frame. */
    public int getHeight() {
        return frame.getHeight();
    }

    public Holder getBitmapHolder() {
        return new Holder();
    }

    public final class Holder {
        /** Draws the frame into bitmap. */
        public void setBitmap(Bitmap bitmap) {
            new Canvas(bitmap).drawBitmap(frame, 0f, 0f, null);
        }
    }
}
