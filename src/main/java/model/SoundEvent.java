package model;

/**
 * The events that play a sound.
 */
public enum SoundEvent {CHAT_MESSAGE, ONLINE, NEW_MESSAGE, INSTANT_MESSAGE, MESSAGE_SENT, MESSAGES, ALERT, REQUEST}
