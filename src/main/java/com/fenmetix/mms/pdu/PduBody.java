package com.fenmetix.mms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an MMS body, in their stored order.
 */
public class PduBody {
    private final List<PduPart> mParts = new ArrayList<PduPart>();

    public void addPart(PduPart part) {
        mParts.add(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }
}
