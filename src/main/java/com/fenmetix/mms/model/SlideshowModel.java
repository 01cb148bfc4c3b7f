package com.fenmetix.mms.model;

import android.content.Context;

import com.fenmetix.mms.pdu.PduBody;
import com.fenmetix.mms.pdu.PduPart;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The slides of an MMS body, one for each part but the SMIL layout.
 */
public class SlideshowModel extends ArrayList<SlideModel> {
    private static final long serialVersionUID = 1L;

    private int mMessageSize;

    public static SlideshowModel createFromPduBody(Context context, PduBody body) {
        SlideshowModel slideshow = new SlideshowModel();
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            String type = part.getContentType();
            byte[] data = part.getData();
            slideshow.mMessageSize += data.length;
            if (type.startsWith("text/") || type.startsWith("application/vnd.oma.drm.")) {
                slideshow.add(new SlideModel(new TextModel(type, new String(data, StandardCharsets.UTF_8))));
            } else if (!type.equals("application/smil")) {
                slideshow.add(new SlideModel(null));
            }
        }
        return slideshow;
    }

    /**
     * Returns null past the last slide; a body may have no slides at all.
     */
    @Override
    public SlideModel get(int index) {
        return index < size() ? super.get(index) : null;
    }

    /**
     * The byte count of all parts, the SMIL layout included.
     */
    public int getCurrentMessageSize() {
        return mMessageSize;
    }
}
