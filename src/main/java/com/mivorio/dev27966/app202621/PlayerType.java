package com.mivorio.dev27966.app202621;

/** How the player gets a track; the PLAYER_TYPE extra carries its ordinal. */
public enum PlayerType {
    STREAM
}
