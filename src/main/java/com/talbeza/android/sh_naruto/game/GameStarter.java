/*
 * Starts one game activity, chosen by index, from the class names listed in the game_list string
 * array resource.
 */
package com.talbeza.android.sh_naruto.game;

import android.content.Context;
import android.content.Intent;

import com.talbeza.android.sh_naruto.R;

public class GameStarter
{
	private static String[] gameList = null;
	
	public static void startGame(Context context, int i)
	{
		// The array is cached in a static field on the first call, so later calls ignore their
		// context's resources. The index i must be non-negative; an index at or past the end
		// returns silently.
		if (gameList == null)
			gameList = context.getResources().getStringArray(R.array.game_list);
		if (gameList.length <= i)
			return;
		
		String gameClassName = gameList[i];
		Intent intent = new Intent();
		intent.setClassName(context, gameClassName);
		context.startActivity(intent);
	}

}
