package com.tencent.qqgamemi.forumplugin;

/**
 * The game the plug-in runs over, as the host describes it; the panel reads its name and forum url.
 */
public class GameItem {
	public final String name;
	public final String forumUrl;

	public GameItem(String packageName, String name, String iconUrl, String forumUrl) {
		this.name = name;
		this.forumUrl = forumUrl;
	}
}
