/*
 * Shows one playlist in a RecyclerView and drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads. onCreate either builds the playlist straight from resource
 * arrays or, for an expandable list, asks Audio589556_PlaylistManager to load the saved JSON file;
 * PlaylistManagerReceiver then installs the result, syncs it into the player service and refreshes
 * the list. onStart binds both services and registers three local receivers, and onStop reverses
 * all of it, saves an expandable playlist and cancels the cache sync task. Player state reaches
 * the controls through AudioServiceReceiver broadcasts and a one-second progressUpdater loop
 * posted on the seek bar. Track context menus set sounds after write-settings and storage
 * permission steps, share, download or reset tracks, and open a track info dialog that background
 * metadata tasks fill through the trackInfo fields.
 */
package com.fenmetec;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the playlist adapter's item-click and
 * context-menu listener; refreshList hands this activity to PlaylistAdapter for those roles.
 */
@SuppressWarnings("unused")
public class Audio589556 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean toolbarEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so onCreate must have run before onStart, as the activity lifecycle ensures.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by onToolbarSwatchReady when a swatch color arrives, and used there as the
	 * background of the music controls row.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppLabel.getLabelId.
	 */
	int appLabelId = -1;
	/**
	 * Non-null exactly while registered: onStart creates and registers it only when null, and
	 * onStop unregisters and clears it, so repeated onStart calls never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm), and
	 * pendingTrackIndex holds the playlist index of the chosen track. Both are -1 when
	 * nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One Toast reused by showToast; each call replaces its text and shows it again.
	 */
	private Toast toast = null;
	/**
	 * Starts at a fixed value that applyThemeColors replaces from the toolbar theme or from the
	 * swatch; it tints play, pause, prev, next and the time and title texts, and marks active
	 * repeat and shuffle states.
	 */
	private int primaryColor = -536870913;
	/**
	 * Derived from primaryColor in applyThemeColors; tints the shuffle and repeat indicators when
	 * their mode is off.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Set when the player connection arrives and cleared in onStop and on disconnect; together
	 * with playerBinding it keeps bindService from being called while a bind is already live or
	 * pending.
	 */
	private boolean playerBound = false;
	private CacheBinding cacheBinding;
	/**
	 * Becomes true only when the cache connection arrives, so onStart binds again whenever it is
	 * false and onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * A new task is created on every cache connection; onStop cancels it so no reconciliation runs
	 * after the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; it decides between
	 * loading through the manager and building directly in onCreate, and whether onStop saves and
	 * onRestart reloads. It is saved and restored across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that did not come from the notification; refreshList or
	 * onServiceConnected, whichever first sees both a playlist and a bound service, consumes it by
	 * setting it false.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
	 */
	private boolean configRetained;
	/**
	 * The refresh action item, or null before the options menu exists and when the refresh item is
	 * removed; startRefreshSpinner and stopRefreshSpinner act on it only when non-null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set by startRefreshSpinner when the menu item does not exist yet, so onCreateOptionsMenu can
	 * start the spinner later; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it is played at
	 * most once and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the track info dialog is meant to be up; its OK and cancel handlers clear it, and
	 * a restored true value makes onCreate load the saved playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy; almost every use
	 * checks it for null first.
	 */
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * Flipped by the blinker runnable so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * The playlist shown in the list; onServiceConnected may replace it with the service's own
	 * instance, and PlaylistManagerReceiver with the manager's.
	 */
	private Playlist playlist;
	/**
	 * Found in onCreate; several methods call getAdapter on it without a null check, so they rely
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * This flag and the four below start true and are never reassigned here; each gates its
	 * context menu entry, its handler, or the share action in the options menu.
	 */
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean notificationEnabled = true;
	/**
	 * Rotation of the default display as read in onCreate, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Posted on the seek bar's queue; it reschedules itself every 1000 ms only while the service
	 * reports playing, so the loop ends by itself on pause or stop. refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// onStop nulls seekBar, so a pending run after stopping does nothing and does not
				// reschedule.
				if (seekBar != null)
				{
					int currentTime = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then shows 0:00
					// instead of a formatted time.
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from a track: the title, then any of artist, album and year in parentheses
	 * joined by ", ", then the uri for remote items. Example: title "Song", no artist, album "LP",
	 * year "1999" gives "Song (LP, 1999)". With no title the uri alone is used, and with neither
	 * the text stays empty. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail is present, so a bare title
				// stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						// Reached with neither artist nor album, so the year, if any, is the only
						// detail.
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For a remote item the uri follows the title after one space; a local item gives
				// only the title.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument, while
	 * cancelListener covers a dismissal by back press or touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the pending sound request, then asks the user to open the system write-settings
	 * screen for this package. onActivityResult receives request code 50 and, if the permission is
	 * now held, resumes with setSoundWithPermission using the remembered pair; declining or
	 * cancelling clears the pair.
	 */
	private void setSoundAfterSettingsGrant(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenmetec"));
						// Request code 50 must match the check in onActivityResult, or the pending
						// sound is never applied.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions need no runtime grant for
		// writing settings, so true is returned there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			return android.provider.Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, persists it and
	 * optionally shows a toast. The two playlists may be one object after onServiceConnected
	 * adopts the service's instance; the hasSameOrder check skips a second shuffle when the
	 * service playlist already has the shown playlist's order, keeping their orders in step.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under "PLAYLIST_MODE" in getAppPrefs, which readShuffleMode reads back;
				// commit writes synchronously, so the next getShuffleMode already sees the new
				// value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and get no toast; the shuffle button passes text.
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * The service gets the mode through its setter and the shown playlist through its field; the
	 * value is stored under "REPEAT_MODE", which readRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as the one shown; most UI
	 * updates and the receiver check this so that another playlist's playback does not touch these
	 * controls.
	 */
	private boolean isPlayingPlaylistTrack()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the track index as its item id and the action as its group id (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
	 * index leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasCellularRadio())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands the shown playlist to the service first and then starts the play action
			// at the playlist's current index, or 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					// The action string and class both come from the bound service, so the intent
					// targets the running service class.
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenmetec.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go through the service only when it is playing this playlist;
				// otherwise they only move the playlist's current index and redraw the list, and
				// nothing starts playing.
				boolean playingPlaylist = isPlayingPlaylistTrack();
				if (playingPlaylist)
				{
					Intent intent = new Intent(audioService.getRewindAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (id == R.id.next)
			{
				boolean playingPlaylist = isPlayingPlaylistTrack();
				if (playingPlaylist)
				{
					Intent intent = new Intent(audioService.getSkipAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				Playlist.ShuffleMode current = getShuffleMode();
				if (current == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode current = getRepeatMode();
				switch (current)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies a sound once WRITE_EXTERNAL_STORAGE is granted. When it is already granted the sound
	 * is set at once and the pending pair cleared; otherwise the permission is requested, after an
	 * explanation dialog when the system says one should be shown, with the menu group as request
	 * code so onRequestPermissionsResult can apply the right type.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(
			this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking for it
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog reads pendingRequestCode at click time rather than
								// the requestCode argument, so the request code is whatever the
								// field holds then.
								android.support.v4.app.ActivityCompat.requestPermissions(
									Audio589556.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed: the request goes out directly, with the menu group as
				// request code.
				android.support.v4.app.ActivityCompat.requestPermissions(
					this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission already granted
			switch (requestCode)
			{
				// Request codes 1, 2 and 3 map to the RingtoneManager types set below, the values
				// getSoundTypeName accepts. The same mapping is repeated in
				// onRequestPermissionsResult; keep them in step.
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after applying so a later settings or permission result does not repeat the
			// request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The item id is the track index and the group id the action. Groups 1 to 3 go through the
	 * write-settings step first when canWriteSettings is false; 4 shares; 11 to 13 and 19 manage
	 * downloads; 14 and 15 play; 6 opens track info; 16 to 18 pause, stop or reset the track.
	 * Handled groups return true even when a flag or null check made them do nothing, and unknown
	 * groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			Intent i;
			int group = item.getGroupId();
			switch (group)
			{
				case 1:
					// Ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(1, index);
						}
						else
						{
							setSoundAfterSettingsGrant(1, index);
						}
					}
					break;
				case 2:
					// Notification
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, index);
						}
						else
						{
							setSoundAfterSettingsGrant(2, index);
						}
					}
					break;
				case 3:
					// Alarm
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, index);
						}
						else
						{
							setSoundAfterSettingsGrant(3, index);
						}
					}
					break;
				case 4:
					// Share
					if (shareEnabled)
					{
						i = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								String listeningTo = describeTrack(track);
								// Falls back to the app's label when describeTrack yields empty
								// text.
								if (listeningTo.length() == 0)
								{
									String appName = AppLabel.getLabel(this, appLabelId);
									listeningTo = getString(R.string.listening_to, appName);
								}
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
								i = shareIntent;
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						}
						if (i != null)
						{
							startActivity(i);
						}
					}
					break;
				// Download and then play: a play intent for AudioService carries the index,
				// playlist id, manager prefix, title and a PendingIntent that reloads the saved
				// playlist file; it is wrapped in a PendingIntent with a fresh IdGenerator request
				// code, so separate downloads get separate PendingIntents rather than one shared
				// instance.
				case 11:
					// Download
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						// Items that are not downloadable, and live streams, are skipped without a
						// message.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							i = new Intent(
								"com.fenmetec.audio.action.PLAY",
								null,
								this,
								AudioService.class);
							i.putExtra("com.fenmetec.extra.TRACK_INDEX", index);
							i.putExtra(
								"com.fenmetec.extra.PLAYER_TYPE",
								0);
							if (currentPlaylist != null)
							{
								i.putExtra(
									"com.fenmetec.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							final String managerPrefix = Audio589556_PlaylistManager.getPrefix();
							i.putExtra("com.fenmetec.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
							if (title != null && !title.isEmpty())
							{
								i.putExtra("com.fenmetec.extra.TITLE", title);
							}
							// Create PlaylistManager loader intent
							Intent loadIntent = Audio589556_PlaylistManager.createLoadIntent(this, "Audio589556_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							i.putExtra("com.fenmetec.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
							if (pendingIntent != null)
							{
								// With the cache service bound the request goes straight to it;
								// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.requestDownload(track.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent(
										"com.fenmetec.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.fenmetec.extra.FROM_URI", track.uri);
									intent.putExtra("com.fenmetec.extra.AUTOPLAY", true);
									intent.putExtra("com.fenmetec.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							}
						}
					}
					break;
				// Download without playing: the same bound or unbound routes as above, with
				// AUTOPLAY false and no PendingIntent.
				case 12:
					// Download without playing
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.fenmetec.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.fenmetec.extra.FROM_URI", track.uri);
								intent.putExtra("com.fenmetec.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Stores the item and shows the progress dialog; onPrepareDialog for
				// DIALOG_GET_METADATA then starts the lookup.
				case 6:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							trackInfoItem = track;
							showDialog(DIALOG_GET_METADATA);
						}
					}
					break;
				// Pause acts only when this index is the current track of the playlist the service
				// is playing; the resume position is zeroed and auto resume turned off first.
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean playingTrack = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
						if (playingPlaylist)
						{
							playingTrack = playlist.isCurrentIndex(index);
						}
						if (playingTrack)
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							i = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
							startService(i);
						}
					}
					break;
				// Stop follows the same rule as pause: only the playing track of this playlist is
				// stopped.
				case 17:
					if (audioService != null && playlist != null)
					{
						boolean playingTrack = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
						if (playingPlaylist)
						{
							playingTrack = playlist.isCurrentIndex(index);
						}
						if (playingTrack)
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							i = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
							startService(i);
						}
					}
					break;
				// For the playing track the player seeks to 0 and the cached position is zeroed;
				// for any other track only the cached position is zeroed, which needs the bound
				// cache service. The list is redrawn whenever something changed.
				case 18:
					// Reset playback position
					if (audioService != null && playlist != null)
					{
						boolean playingTrack = false;
						boolean refreshNeeded = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
						if (playingPlaylist)
						{
							playingTrack = playlist.isCurrentIndex(index);
						}
						if (playingTrack)
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setPosition(playlist.getUri(index), 0);
							}
							refreshNeeded = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(index), 0);
							refreshNeeded = true;
						}
						if (refreshNeeded)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when not bound.
				case 19:
					// Delete download
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(track.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.fenmetec.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.fenmetec.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Steps run in a fixed order: the controls stub is inflated before its buttons are looked up,
	 * the list is set up before refreshList, and saved state is read before choosing the
	 * playlist's source. Then one of three paths runs: an idle manager with an expandable list
	 * loads the saved file, an idle manager with a plain list builds it from the arrays, and a
	 * busy manager lends its current playlist until its broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Context context = this;
		broadcastManager = LocalBroadcastManager.getInstance(context);
		setToolbarTitle(R.string.Audio589556_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout instead of
			// giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A null result hides the stub, so the controls area takes no space.
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Kept in a field so saveListState and restoreListPosition can read and set the scroll
		// position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1)
		{
			appLabelId = AppLabel.getLabelId(this);
		}
		boolean autoplayThisTime = false;
		if (savedInstanceState != null)
		{
			final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a metadata lookup was pending; with this flag set, the
			// saved playlist is loaded with a max age of 0.
			autoplayThisTime = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown again at once rather than waiting for a broadcast.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra(
				"fromNotification",
				false);
		}
		// Only auto-play on a fresh start that did not come from the notification
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// Unless the playlist manager is already busy, load or build the playlist
		if (!Audio589556_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(context, R.array.Audio589556_track_types, R.array.Audio589556_track_files);
			if (playlistExpandable)
			{
				// The saved playlist is accepted only if younger than the maximum age of a day.
				// With the track info dialog showing or pending, 0 is passed instead.
				refreshNeeded = true;
				// Try loading the saved playlist file
				loadPlaylist(showingTrackInfo || autoplayThisTime ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Create straight playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is set in expandPlaylist.
				builder.id = "Audio589556/playlist_1028486_889520_589556";
				builder = builder.loadResources(context, R.array.Audio589556_track_files, R.array.Audio589556_track_titles, R.array.Audio589556_track_descriptions, R.array.Audio589556_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Init from preferences
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				builder.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				builder.repeatMode = repeatMode;
				builder.ownerClassName = getClass()
					.getName();
				playlist = builder.build();
				// Installs the adapter, restores the scroll position and may start autoplay if the
				// service is already bound.
				refreshList();
			}
		}
		else
		{
			// On recreation playlistExpandable and refreshNeeded already come from the saved
			// state, so they are only computed on a fresh start.
			if (savedInstanceState == null)
			{
				// Ok its loading, do some initializing
				playlistExpandable = Playlist.isExpandable(context, R.array.Audio589556_track_types, R.array.Audio589556_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio589556_PlaylistManager.isExpanding(this))
			{
				// Shows the spinner at once, or via progressWhenReady once the menu exists, while
				// the manager is still expanding.
				startRefreshSpinner();
			}
			// Until the manager's broadcast comes, the list shows the playlist that it holds.
			playlist = Audio589556_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshList();
			}
		}
		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		//noinspection deprecation
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme; a swatch color
		// replaces them later in onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio589556_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the write-settings screen from setSoundAfterSettingsGrant. The user
		// may come back without granting, so canWriteSettings is checked again; on success the
		// storage permission step follows with the stored pair, and on failure the pair is
		// cleared.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Managed dialogs: the track info dialog gets a freshly inflated view each time it is created,
	 * and prepareTrackInfoDialog removes it so each new track builds it again. The metadata dialog
	 * is an indeterminate progress dialog whose cancel aborts the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog newDialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
					.inflate(
						R.layout.audio_track_info,
						null);
				// OK and cancel both clear showingTrackInfo, so a recreated activity does not
				// treat the dialog as still shown.
				newDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}
				).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GET_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				newDialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Only acts while a lookup runs; removing the dialog means the next
							// showDialog creates a new one and onPrepareDialog starts a new
							// lookup.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GET_METADATA);
							}
						}
					}
				);
				break;
			default:
				newDialog = super.onCreateDialog(id);
				break;
		}
		return newDialog;
	}

	/**
	 * Share stays as an always-shown action or is removed. Refresh stays only when refreshNeeded,
	 * and a spinner asked for before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			// Clearing the field makes later spinner calls skip the action view and only update
			// progressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same ad container used in onCreate.
		LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layoutAd);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running metadata lookup and drops the task, item and service references as the
		// activity ends.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Share text comes from the service's now-playing text when it is prepared, skipping
			// the no_track placeholder and adding the uri for a remote track; otherwise from the
			// playlist's current item via describeTrack; and the app's label is the last fallback.
			case R.id.share:
				String listeningTo = "";
				if (audioService != null && audioService.isPrepared())
				{
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, s);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote())
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}
						listeningTo += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningTo = describeTrack(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0)
				{
					String appName = AppLabel.getLabel(this, appLabelId);
					listeningTo = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				handled = true;
				break;
			// The shuffle cases leave handled false, so the item is also passed to super below.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists; otherwise super
				// gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Saves the scroll position and asks the manager to rebuild the playlist; the spinner
			// stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the list scroll position, the playback state and the current track index each
		// time the activity leaves the foreground.
		saveListState();
		configRetained = false;
	}

	/**
	 * For track info, each section (artist, album, year, Shoutcast, description) shows its
	 * heading, line and text only when the value is non-empty, and the title falls back to
	 * track_has_no_title. For metadata it starts the lookup that fits the item: Shoutcast status
	 * for live streams, asset metadata for assets, an HTTP lookup otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String text;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							text = trackInfoTitle;
						}
						else
						{
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}
					View lineView;
					View headingView;
					TextView detailView;
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					detailView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (detailView != null)
						{
							detailView.setText(trackInfoArtist);
							detailView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (detailView != null)
						{
							detailView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					detailView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (detailView != null)
						{
							detailView.setText(trackInfoAlbum);
							detailView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (detailView != null)
						{
							detailView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					detailView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (detailView != null)
						{
							detailView.setText(trackInfoYear);
							detailView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (detailView != null)
						{
							detailView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (detailView != null)
						{
							detailView.setText(trackInfoShoutcast);
							detailView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (detailView != null)
						{
							detailView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					detailView = (TextView) trackInfoView.findViewById(R.id.description_text);
					// Handle maybe visible description
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (detailView != null)
						{
							detailView.setText(trackInfoDescription);
							detailView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted, so the scroll happens after the dialog has laid out its
								// content; scrolling before layout would have nothing to scroll.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (detailView != null)
						{
							detailView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GET_METADATA:
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose uri equals lastBadHtml skips the status request and shows
						// its info without Shoutcast data.
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							Audio589556_ResultCallback callback = new Audio589556_ResultCallback(this, item);
							ShoutcastStatusTask task = new ShoutcastStatusTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						Audio589556_TrackInfoLoadedCallback callback = new Audio589556_TrackInfoLoadedCallback(this, item);
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(callback, new Audio589556_TrackInfoFailedRunnable(this));
							trackInfoTask = task;
							try
							{
								String url = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String filename = url;
								// Assets inside the playlist's folder are opened as "folder/uri";
								// with no folder the uri is used as given.
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Audio589556_ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							HttpLookupTask task = new HttpLookupTask(callback, new Audio589556_TrackInfoFailedRunnable(this));
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item, such as after a cancel, the progress dialog is removed through
					// a post, so removal runs after the current showDialog call has finished.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_METADATA);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for each mode as read from preferences, so the menu matches the
		// indicators.
		MenuItem shuffleModeRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeRoot != null)
		{
			SubMenu shuffleModeMenu = shuffleModeRoot.getSubMenu();
			if (shuffleModeMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeRoot = menu.findItem(R.id.repeat_mode);
		if (repeatModeRoot != null)
		{
			SubMenu repeatModeMenu = repeatModeRoot.getSubMenu();
			if (repeatModeMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = repeatModeMenu.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is the menu group passed to requestPermissions, and pendingTrackIndex is
		// the track index. Pending values are cleared after every result, including codes passed
		// on to super.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists react: an EXPANDED manager status triggers a fresh expansion,
		// and a SAVED status reloads the file with a one-day limit (DateUtils.DAY_IN_MILLIS,
		// 86,400,000 ms); any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio589556_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the activity is being recreated for a configuration change; onPause resets
		// it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here must match the key onCreate reads back. The dialog's scroll offset is
	 * read from the live view only while the dialog is showing; otherwise the last stored value is
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AudioItem trackInfoItem = this.trackInfoItem;
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		boolean showing = showingTrackInfo;
		final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showing);
		if (showing && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent and the cache service, registers the three local
	 * receivers, then refreshes the controls. playerBinding is set before bindService so playTrack
	 * and onStop know a bind is pending even before the connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent intent = new Intent("com.fenmetec.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not yet running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenmetec.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmetec.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmetec.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmetec.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenmetec.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmetec.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmetec.Audio589556.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs again from onServiceConnected once the player connection arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving, so two saves of the same file are not
		// started together.
		if (playlistExpandable && !Audio589556_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when the bind is still pending, so a connection that had not arrived yet is
		// released too.
		if (playerBound || playerBinding)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling the views makes later code look them up again; with seekBar null the
		// progressUpdater loop also stops rescheduling.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusBarColor)
	{
		// -1 means no swatch color, which keeps the theme-derived colors and the existing
		// background; the status bar color is applied in either case.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
			if (lo != null) {
				lo.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * With the service playing this playlist, the bar is enabled, its maximum and position come
	 * from the service, the times and title are refreshed, the progress loop restarts while
	 * playing and a seek listener is installed. Otherwise the controls fall back to the idle look:
	 * bar disabled, times 0:00, title no_track, blinking stopped and the list redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylistTrack())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten when the view was dropped, nothing is stored, or the
					// stored text is the no_track placeholder; playTrack nulls titleView to force
					// this.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					String text;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						text = TimeFormat.format(currentTime);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					// A duration of -1 means none is known, so the total stays 0:00; otherwise,
					// for example, 215000 ms is formatted by TimeFormat.
					text = "0:00";
					if (duration != -1) {
						text = TimeFormat.format(duration);
					}
					setTotalTimeText(text);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only when this playlist is playing; the
							// time text follows the thumb in either case.
							if (fromUser && audioService != null)
							{
								if (isPlayingPlaylistTrack()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinker();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to read the saved JSON file, accepting it only if younger than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, which installs it, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenmetec.Audio589556.PlaylistManager.action.LOAD",
			null,
			this,
			Audio589556_PlaylistManager.class);
		intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589556_playlist.json");
		intent.putExtra("com.fenmetec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenmetec.Audio589556.PlaylistManager.action.SAVE",
			null,
			this,
			Audio589556_PlaylistManager.class);
		intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589556_playlist.json");
		// The SAVE intent carries only the file name, so the playlist goes through the manager's
		// static slot and must be set before the service starts.
		Audio589556_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist with the fixed id and the stored modes and places it in the
	 * manager's static slot; the intent then passes the resource array ids and asks the manager to
	 * save after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenmetec.Audio589556.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio589556_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio589556/playlist_1028486_889520_589556";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Init from preferences
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		builder.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		builder.repeatMode = repeatMode;
		builder.ownerClassName = getClass()
			.getName();
		Playlist playlistToExpand = builder.build();
		Audio589556_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		intent.putExtra("com.fenmetec.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589556_track_files);
		intent.putExtra("com.fenmetec.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589556_track_titles);
		intent.putExtra("com.fenmetec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589556_track_descriptions);
		intent.putExtra("com.fenmetec.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589556_track_types);
		intent.putExtra("com.fenmetec.PlaylistManager.extra.FILENAME", "Audio589556_playlist.json");
		intent.putExtra("com.fenmetec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * With the menu item present the spinner layout replaces its icon; otherwise progressWhenReady
	 * asks onCreateOptionsMenu to start it later.
	 */
	private void startRefreshSpinner()
	{
		boolean needsStart = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		else
		{
			// The menu is not ready yet, start the spinner once it is
			needsStart = true;
		}
		progressWhenReady = needsStart;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * -1 takes the primary color from the toolbar theme's primary text color; any other value is
	 * used as given. If the theme attribute is missing, primaryColor keeps its previous value and
	 * secondaryColor equals it.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Marks the index as current, reads the track through the adapter, hands the playlist to the
	 * service and sends the play action for that index. The first time, the same intent is also
	 * used to bind, and onServiceConnected then refreshes the controls; when already bound, the
	 * controls are refreshed at once. Nothing plays when the adapter returns no item or the
	 * service is not bound.
	 */
	private void playTrack(int itemIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(itemIndex) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.fenmetec.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Nulling titleView makes refreshPlaybackUi rewrite the title with the new now-playing
			// text.
			titleView = null;
			if (!playerBound)
			{
				playerBinding = true;
				bindService(intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position. Autoplay of autoPlayTrack, or of track 0 on a fresh start, happens only
	 * when the service is stopped or is paused on another playlist, so it never interrupts current
	 * playback.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio589556);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// If we should play when created or GUI shown
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The request is consumed even when nothing was played, so a later refresh cannot
				// start it unexpectedly.
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Installs a new playlist into the service. If the service holds a different playlist with
	 * another identity, it is left alone. If it holds an earlier version of the same playlist, the
	 * track now playing is found in the new one, first by item and then by uri, and made current,
	 * so playback keeps its place; the service's playback state is copied across.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verify();
				// Compares with the field playlist, which both callers have just set to
				// newPlaylist.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Make sure the current position stays the same
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service playlist's own index is trusted only when its item matches what
					// the service is actually playing.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem oldCurrentItem = audioService.getCurrentItem();
						if (oldCurrentItem != null)
						{
							currentTrack = newPlaylist.indexOf(oldCurrentItem);
							if (currentTrack == -1)
							{
								// That didn't work, try matching the URI
								currentTrack = newPlaylist.indexOfUri(oldCurrentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fenmetec.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.fenmetec.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist, reapply the stored repeat and
	 * shuffle modes, sync the service and refresh the list and indicators; LOADED also saves the
	 * playlist and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED falls back
	 * to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist also counts as the same.
				boolean samePlayList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist readPlaylist = Audio589556_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;
					// Modes from preferences override whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (samePlayList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylistTrack() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlayList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist readPlaylist = Audio589556_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlayList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.fenmetec.Audio589556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.fenmetec.Audio589556.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenmetec.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist off the UI thread and reports
	 * whether anything changed; onPostExecute redraws the list only when something changed and the
	 * task was not cancelled. The activity field must be set before execute, as cacheConnection
	 * does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio589556 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean dirty)
		{
			if (!isCancelled() && dirty && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void[] params)
		{
			boolean dirty = false;
			// Needs both the playlist and the bound cache service; otherwise nothing is checked
			// and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean saveDownloads = CachePrefs.isCachingEnabled();
				final boolean queued = CachePrefs.isAutoCacheEnabled();
				if (activity.audioService != null)
				{
					boolean loadedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The track the service plays, if it plays this playlist
					AudioItem current = loadedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String id = track.uri;
							boolean equal = track.isSameAs(current);
							// If its in cache database
							if (activity.audioCacheService.hasEntry(id))
							{
								CacheItem item = activity.audioCacheService.getItem(id);
								// Downloaded: drop the flag if the file is gone
								if (item.cached)
								{
									// A download is kept only when caching is on and the file at
									// the stored path exists; for example, with caching turned off
									// every cached entry loses its complete flag.
									boolean keepDownload = saveDownloads && (activity.audioCacheService != null && item.path != null && item.path.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.path)).exists());
									if (!keepDownload)
									{
										activity.audioCacheService.setComplete(id, false);
										dirty = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry in DOWNLOADED state without the complete flag
									// becomes complete if its file exists, or drops to NONE
									// otherwise.
									boolean downloadExists = saveDownloads && (activity.audioCacheService != null && item.path != null && item.path.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.path)).exists());
									if (downloadExists)
									{
										activity.audioCacheService.setComplete(id, true);
									}
									else
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								// Other status checks
								CacheItem.CacheState cacheState = item.state;
								// Queued entries are restarted only when auto caching is on and
								// the track is a downloadable non-stream.
								if (queued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.download(track.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// PLAYING or STREAMING is reset to STOPPED for any track the
									// service is not currently playing from this playlist.
									if (!loadedPlaylist || !equal)
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// Check current track playback
							if (loadedPlaylist && equal)
							{
								if (activity.audioService.isPlaying())
								{
									boolean streaming = activity.audioService.isStreaming();
									if (streaming)
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								dirty = true;
							}
						}
					}
				}
				else
				{
					// Ensure that the field status cache is the same as database
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String id = track.uri;
							// If its in cache database
							if (activity.audioCacheService.hasEntry(id))
							{
								CacheItem item = activity.audioCacheService.getItem(id);
								// Downloaded: drop the flag if the file is gone
								if (item.cached)
								{
									boolean keepDownload = saveDownloads && (activity.audioCacheService != null && item.path != null && item.path.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.path)).exists());
									if (!keepDownload)
									{
										activity.audioCacheService.setComplete(id, false);
										dirty = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean downloadExists = saveDownloads && (activity.audioCacheService != null && item.path != null && item.path.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.path)).exists());
									if (downloadExists)
									{
										activity.audioCacheService.setComplete(id, true);
									}
									else
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}
			return dirty;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
	 * the buttons, seek bar, title and blinking for each state and then redraws the list;
	 * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
	 * error text as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingPlaylistTrack())
			{
				return;
			}
			if ("com.fenmetec.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.fenmetec.extra.STATE");
				intent.getIntExtra("com.fenmetec.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again when the cached reference has been
						// dropped.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinker();

						// After a stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi also restarts the one-second progress loop while
						// playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A paused track blinks its current time until resetBlinker runs.
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenmetec.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenmetec.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.fenmetec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.fenmetec.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track; a non-empty one is blanked while the service is
				// stopped and a real title is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.fenmetec.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.fenmetec.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fenmetec.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	protected LinearLayoutManager layoutManager;

	private void restoreListPosition() {
		// Reads from this activity's own preferences (getPreferences), not from getAppPrefs; with
		// nothing stored the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int currentItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentItem);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, so
	 * restoreListPosition can return to the same place later.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no row fully visible, 0 is stored so restoreListPosition gets a valid
			// position.
			if (currentItem == RecyclerView.NO_POSITION) {
				currentItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, so exactly one of play and pause is visible:
		// pause while this playlist plays, play otherwise.
		isPlaying = isPlaying && isPlayingPlaylistTrack();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A look-up has ended: none runs and none waits.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The track info fields hold a new track's info: the dialog shows it from the top.
	 */
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * A new track's info gets a new dialog.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	private boolean isNewBadHtml(String html) {
		// A null uri counts as not new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state and, on the UI thread, removes the progress dialog, fills the track
	 * info fields and shows the info dialog with its scroll at the top. With Shoutcast data the
	 * title gets the song title after two line separators, for example title "Radio" and song
	 * "Tune" give "Radio", a blank line, then "Tune", and a status block is built; artist, album
	 * and year stay empty here.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// We got the information, so remove the dialog
					removeDialog(DIALOG_GET_METADATA);
					String title = null;
					String artist = "";
					String album = "";
					String year = "";
					String shoutcast = "";
					// Compared by reference with ShoutcastInfo.empty(); only other instances
					// produce the Shoutcast block.
					if (shoutInfo != null && shoutInfo != ShoutcastInfo.empty()) {
						String lineEnd = System.getProperty("line.separator");
						if (shoutInfo.getSongTitle().length() > 0) {
							title = item.title + lineEnd + lineEnd + shoutInfo.getSongTitle();
						}
						else {
							title = item.title;
						}
						// Create formatted shoutcast data
						shoutcast = getString(shoutInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd + getString(R.string.metadata_current_listeners, shoutInfo.currentListeners, shoutInfo.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, shoutInfo.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, shoutInfo.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, shoutInfo.bitrate);
					}
					else {
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String text)
	{
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private SharedPreferences getAppPrefs()
	{
		// Shared file "com.fenmetec.AudioActivity" holds the repeat and shuffle modes, apart from
		// the per-activity file used for the list state.
		return getSharedPreferences("com.fenmetec.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode readRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			// A missing value defaults to OFF; valueOf throws if the stored string is not a
			// RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode readShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			// A missing value defaults to SEQUENTIAL; valueOf throws if the stored string is not a
			// ShuffleMode name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when preferences could not be read.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: preferences first, then playlist, service and OFF only when
	 * preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when no view exists; it is saved across recreation and compared
		// with the no_track placeholder elsewhere.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		int tintColor;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in primaryColor.
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = secondaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The final setColorFilter after the switch replaces this filter, so
					// ALL_TRACKS ends up tinted with primaryColor.
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					tintColor = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		int tintColor;
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = secondaryColor;
					break;
				// SHUFFLE keeps the current drawable and only changes the tint to primaryColor.
				case SHUFFLE:
					tintColor = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasCellularRadio()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Takes a track index and a RingtoneManager type. External storage must be mounted and live
	 * streams are refused. The work itself is handed to SetRingtoneService, whose outcome arrives
	 * as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsSound(int index, int type)
	{
		// A mounted external storage is required; otherwise a toast names the sound type and
		// nothing is sent to SetRingtoneService.
		boolean externalStorageMounted = isExternalStorageMounted();
		if (externalStorageMounted)
		{
			AudioItem track = null;
			if (playlist != null)
			{
				boolean valid = playlist.isValidIndex(index);
				if (valid)
				{
					track = playlist.getItem(index);
				}
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						String typeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						boolean cellular = hasCellularRadio();
						// The ringtone is refused without a radio. Notification
						// and alarm sounds are still allowed.
						if (!cellular && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						}
						else
						{
							Intent intent = new Intent(this,
								SetRingtoneService.class);
							intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_ITEM",
								track);
							// The playlist's folder travels with the item to SetRingtoneService.
							intent.putExtra("com.fenmetec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenmetec.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
				.show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String typeName = null;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only these three types are valid; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void resetBlinker()
	{
		// Stopping the blinker can leave the time text invisible mid-blink, so it is made visible
		// again.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running metadata lookup, or null; package-private so the callback classes given this
	 * activity can reach it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Vertical scroll of the track info dialog, saved and restored across recreation and reset to
	 * 0 for each new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; saved as a parcelable, and its presence on restore
	 * makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * volatile, so reads on any thread see the latest write; isNewBadHtml compares stream uris
	 * with it.
	 */
	volatile String lastBadHtml;
	private String statusText;
	private AudioCacheService audioCacheService;
	/**
	 * True from bindService until onStop unbinds, so no second bind is started while one is
	 * pending.
	 */
	private boolean playerBinding = false;
	/**
	 * Ids for the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	final static int DIALOG_GET_METADATA = 3;
	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler uiHandler = new Handler();

	private View trackInfoView;
	/**
	 * On connect the service is taken from the binder's serviceRef, the controls are refreshed and
	 * a paused track starts blinking. The service then receives the shown playlist when it holds
	 * none or an empty one, or the activity adopts the service's instance when it is the same
	 * playlist. Autoplay follows the same rule as refreshList, and the indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylistTrack() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopting the service's instance makes the list and the service share one
					// playlist object, so index changes made by either side are seen by both.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// As in refreshList, autoplay never interrupts playback: it only starts when the
				// service is stopped, or paused on another playlist.
				if (!audioService.isStopped() &&
						!(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			playerBound = false;
		}
	};
	/**
	 * Sets the shared cache file, merges this activity's own cache file into it, and starts a
	 * reconciliation task on each connection; onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio589556_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio589556.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * The runnable toggles the current time text's visibility on each call; starting and stopping
	 * it is left to BlinkHelper.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
