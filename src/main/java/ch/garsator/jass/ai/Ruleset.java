package ch.garsator.jass.ai;

/**
 * Only TRADITIONELL changes inHand; the other values behave alike there.
 */
public enum Ruleset {
    OHNE,
    OFFIZIELL,
    TRADITIONELL
}
