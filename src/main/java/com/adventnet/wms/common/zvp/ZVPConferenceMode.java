package com.adventnet.wms.common.zvp;

/**
 * Meeting modes available now
 * #1 -> DEFAULT_WITH_SS = All the participants are added to the meeting, screen share container is also enabled
 * #2 -> DEFAULT = All the participants are added to the meeting
 * #3 -> SPOTLIGHT = Only spotlighted participants are added to the meeting
 * #4 -> SPOTLIGHT_WITH_SS = Only spotlighted participants are added to the meeting, screen share container is enabled
 *
 */
public enum ZVPConferenceMode
{
    DEFAULT_WITH_SS,
    DEFAULT,
    SPOTLIGHT_WITH_SS,
    SPOTLIGHT,
    CONTENT;
}
