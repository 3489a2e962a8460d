package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * How AudioService plays: the screens send it as the ordinal PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
