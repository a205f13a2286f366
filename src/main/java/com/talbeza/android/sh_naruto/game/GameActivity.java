/*
 * Declares a game screen with no members of its own, so it only inherits CustomActivity's
 * behavior.
 */
package com.talbeza.android.sh_naruto.game;

import com.talbeza.android.sh_naruto.app.CustomActivity;

public class GameActivity
	extends CustomActivity
{
	
	
}
