/*
 * Holds a playlist id and a song id, each read back as null when stored as null or -1.
 */
package com.calrania.fakebook.android.utils;

public class Pair
{
	private final Long mPlaylistId;
	private final Long mSongId;
	
	public Pair(Long playlist, Long song) {
		mPlaylistId = playlist;
		mSongId = song;
	}
	
	public Long playlistId() {
		return (null == mPlaylistId || -1 == mPlaylistId) ? null : mPlaylistId;
	}
	public Long songId() {
		return (null == mSongId || -1 == mSongId) ? null : mSongId;
	}
}
