package org.telegram.ui.Stories;

import org.telegram.tgnet.tl.TL_stories;

import java.util.HashMap;

/**
 * Stories of an account, by peer and id.
 */
public class StoriesController {

    private final HashMap<String, TL_stories.StoryItem> stories = new HashMap<>();

    public void putStory(TL_stories.StoryItem story) {
        stories.put(story.dialogId + "_" + story.id, story);
    }

    public TL_stories.StoryItem findStory(long dialogId, int storyId) {
        return stories.get(dialogId + "_" + storyId);
    }
}
