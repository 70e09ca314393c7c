package com.mivorio.dev588280.app927269;

/**
 * How AudioService plays a track; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
