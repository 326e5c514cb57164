package com.draravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.draravel.play.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.MediaLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibrarySongsTest {

	@Test
	public void songsOfTheMusicFolderWithTheirTags() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File music = Device.install(app, Device.SAMPLES);

		List<Song> songs = MediaLibrary.querySongs(app, true);

		List<String> titles = new ArrayList<String>();
		for (Song song : songs) {
			titles.add(song.title);
		}
		assertEquals(Arrays.asList("Blue Night", "Dawn", "Harbor", "Late Train", "Noon", "Tide"), titles);
		Song harbor = songs.get(2);
		Song tide = songs.get(5);
		assertEquals(new File(music, "Ana Lima/02 Tide.mp3").getPath(), tide.path);
		assertEquals("Guest Voice", tide.artist);
		assertEquals("Sea Songs", tide.album);
		assertTrue(tide.duration > 2000 && tide.duration < 3000);
		assertEquals(harbor.albumId, tide.albumId);
		assertNotEquals(harbor.artistId, tide.artistId);
		assertNotEquals(songs.get(1).albumId, harbor.albumId);
	}
}
