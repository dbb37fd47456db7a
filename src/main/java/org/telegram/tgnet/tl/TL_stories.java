package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class TL_stories {

    public static class StoryItem extends TLObject {
        public int id;
        public long dialogId;
        /** The group call of a live story, null for other stories. */
        public TLRPC.InputGroupCall call;
    }
}
