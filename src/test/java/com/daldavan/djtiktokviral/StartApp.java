package com.daldavan.djtiktokviral;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does: boots the launcher Activity and prints the tiles it shows.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host.boot();
		Audioplayer_1606833745_3a9d9e7b0a player = Robolectric.buildActivity(Audioplayer_1606833745_3a9d9e7b0a.class).setup().get();
		RecyclerView tracks = player.findViewById(R.id.tracks);
		Host.await(() -> tracks.getAdapter().getItemCount() > 0);
		System.out.println(player.getTitle());
		for (int i = 0; i < tracks.getChildCount(); i++) {
			System.out.println("[ " + ((TextView) tracks.getChildAt(i)).getText() + " ]");
		}
	}
}
