package common;

import activity.ActivityOrigin;

/**
 * The origin of a follow-up flag set from the message list.
 */
public class FollowUpCallback extends ActivityOrigin {
}
