/*
 * Shows one fixed set of audio tracks as a scrollable list with player controls, and keeps that
 * screen in step with three services: a bound audio player, an audio cache and a playlist manager.
 * On start, onCreate either builds the playlist at once from resource arrays or asks the playlist
 * manager to load or expand it; the manager's broadcasts land in PlaylistManagerReceiver, which
 * swaps the playlist field, hands it to the player through updateServicePlaylist and refreshes the
 * adapter. The player's broadcasts land in AudioServiceReceiver, which drives the seek bar, time
 * labels, title, play/pause buttons and the blinking pause display. onStart binds the player and
 * registers receivers, and onStop undoes both and saves the list. Shuffle and repeat modes live in
 * a shared preferences file and are read back by getShuffleMode and getRepeatMode, while context
 * menu actions cover track info, sharing, ringtone-style sounds behind a permission flow, and
 * cache downloads.
 */
package com.mivorio.dev588280.app927269;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The PlaylistAdapter built in refreshList gets this activity as its click and context-menu
 * listener, so each row tap arrives in onItemClick and each long press arrives in
 * onCreateContextMenu, both with the row's playlist position.
 */
public class Audio492673 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered with the local broadcast manager in onStart for five player actions and
	 * unregistered in onStop, so it only updates the UI while the activity is started. A broadcast
	 * is acted on only when the player's playlist isSameAs the one shown here, so playback of some
	 * other playlist never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// Always ignore broadcasts from an audio service not using
				// the current playlist.
				return;
			}

			if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
				// Enum.valueOf throws if the STATE extra is missing or does not name a
				// PlaybackState constant, so the sender must always include a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

				switch (state) {
					// Preparing shows the pause button at once, before any audio is heard, and
					// resets the position display to the start of the track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
					break;

					// On pause, the blinker starts toggling the current-time label so the stopped
					// position flashes; every other state calls stopBlink, which leaves the label
					// visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					break;

					// onStop sets seekBar to null, so a Stopped broadcast can arrive with no
					// cached reference, and the view is looked up again before it is reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is cleared only when it is not already the "no track"
						// placeholder, so a stop never wipes out that placeholder text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					break;

					default:
					break;
				}

				// Rows are redrawn after every state change so that the current-track highlight
				// follows the new state; recyclerView is set in onCreate and is not checked for
				// null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in the same units as the seek bar's maximum, which
				// updatePlayerUi sets from getDuration, and it is formatted for the label by
				// TimeFormatter.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					// If there is no now-playing text, show "No track".
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// For example, with the player stopped and the title reading a track name, a
					// non-empty now-playing text becomes "" and blanks the title; if the title
					// already shows the placeholder, the new text is shown.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title in place; otherwise the message
				// replaces the title until the next state or text broadcast.
				String message = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
	 * and savePlaylist send to the playlist manager, and fetches the resulting playlist from the
	 * manager's static getCurrentPlaylist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before the playlist field is replaced, because it compares
				// the player's playlist with the old one; a player that holds no playlist counts
				// as matching.
				boolean sameAsCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// The modes are read first so the new playlist carries the user's current shuffle
				// and repeat settings rather than the values it arrived with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio492673_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// After a load, the playlist with the user's modes is written back through the
					// manager.
					savePlaylist();

					if (sameAsCurrent) {
						// If the reloaded playlist is the same as the one
						// being played, tell the audio service about the
						// newly-loaded playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// updatePlayerUi calls stopBlink when this playlist is not playing, so the
					// blink is restarted here if the player is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from resources; that
				// request ends in a PLAYLIST_EXPANDED or ERROR broadcast.
				expandPlaylist();
			}
			else if ("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This follows the loaded case, but it does not save, because expandPlaylist
				// already asks the manager to save after expanding, and it does not call
				// updatePlayerUi. The refresh progress is hidden even when the manager has no
				// playlist to hand back.
				boolean sameAsCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio492673_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameAsCurrent) {
						// If the reloaded playlist is the same as the one
						// being played, tell the audio service about the
						// newly-loaded playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
				// effect, clearing the refresh progress that expandPlaylist started.
				String statusValue = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
						break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background to bring the cache service's per-URL records into line with the files
	 * on disk and with the player's current state, and returns whether anything changed so
	 * onPostExecute can redraw the list. doInBackground dereferences activity without a check, so
	 * the field has to be set before execute; onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		Audio492673 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			// Nothing is reconciled unless both a playlist and a bound cache service are present;
			// the result is then false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Audio service is present. See whether we are processing
					// the current playlist, and if so, get the current item.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());

					// When another playlist is playing, an empty item stands in for the current
					// one; the isCurrentPlaylist check further down keeps rows from being treated
					// as current in any case.
					AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						// Cancellation is checked once per row, so cancel(true) from onStop ends
						// the scan after the current item.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String listenTo = item.url;
						boolean isCurrentItem = item.matches(currentItem);

						if (activity.audioCacheService.isLoaded(listenTo)) {
							// The item is known to the cache service. Get its
							// current status.
							CacheItem info = activity.audioCacheService.getItem(listenTo);
							// A record flagged as cached loses its flag when storage is
							// unavailable, the file name is empty or the file is gone. For
							// example, with CacheSettings reporting no storage, fileExists is
							// false for every item, so every cached flag is cleared.
							if (info.cached) {
								// Make sure the file still exists.
								boolean fileExists = cachingEnabled &&
										activity.audioCacheService != null &&
										info.fileName != null && info.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(
												info.fileName)).exists();

								if (!fileExists) {
									activity.audioCacheService.setFlag(listenTo, false);
									changed = true;
								}
							}
							else if (info.status == CacheItem.CacheState.DOWNLOADED) {
								// Just make sure the file still exists.
								boolean fileExists = cachingEnabled &&
										activity.audioCacheService != null &&
										info.fileName != null && info.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(
												info.fileName)).exists();

								// A downloaded but unflagged record is flagged when its file
								// exists and reset to NONE when it does not; either way the row
								// changed, so changed is set.
								if (fileExists) {
									activity.audioCacheService.setFlag(listenTo, true);
								}
								else {
									// The file has been deleted externally.
									activity.audioCacheService.setStatus(listenTo, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Queued items are downloaded again; items which are
							// no longer playing are marked as stopped.
							CacheItem.CacheState status = info.status;
							// Queued items are downloaded again only when auto-download is on and
							// the item is cacheable and not a live stream. Rows left in PLAYING or
							// STREAMING become STOPPED unless they are the player's current item
							// on this playlist.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.url);
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentItem) {
									activity.audioCacheService.setStatus(listenTo, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Reflect the player's state for the current item.
						if (isCurrentPlaylist && isCurrentItem) {
							// Only the player's current item on this playlist gets a live status:
							// STREAMING or PLAYING while playing, and PAUSED while paused. A
							// stopped player leaves the status that was set above.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(listenTo, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(listenTo, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(listenTo, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Audio service isn't running, so there is no current item.
					int n = activity.playlist.size();
					// Without a bound player there is no current item, so this branch only checks
					// files and neither queues downloads nor changes play statuses.
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String listenTo = item.url;
						if (activity.audioCacheService.isLoaded(listenTo)) {
							// The item is known to the cache service. Get its
							// current status.
							CacheItem info = activity.audioCacheService.getItem(listenTo);
							if (info.cached) {
								// Make sure the file still exists.
								boolean fileExists = cachingEnabled &&
										activity.audioCacheService != null &&
										info.fileName != null && info.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(
												info.fileName)).exists();

								if (!fileExists) {
									activity.audioCacheService.setFlag(listenTo, false);
									changed = true;
								}
							}
							else if (info.status == CacheItem.CacheState.DOWNLOADED) {
								// Just make sure the file still exists.
								boolean fileExists = cachingEnabled &&
										activity.audioCacheService != null &&
										info.fileName != null && info.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(
												info.fileName)).exists();

								if (fileExists) {
									activity.audioCacheService.setFlag(listenTo, true);
								}
								else {
									// The file has been deleted externally.
									activity.audioCacheService.setStatus(listenTo, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only after a run that was not cancelled and that changed at
			// least one record.
			if (isCancelled() || !changed) {
				return;
			}

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * -1 means the app-name index has not been resolved yet; onCreate resolves it through
	 * AppNames.getIndex, and the share paths pass it to AppNames.getName.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	/**
	 * Together with pendingTrackIndex, this holds the sound action (1 ringtone, 2 notification, 3
	 * alarm) and the row it applies to while the user goes through permission screens; -1 means
	 * nothing is pending, and both are reset once the request ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex  = -1;

	private static MivorioActivity.AnalyticsHelper activityHelper = new MivorioActivity.AnalyticsHelper();
	private static boolean enabled = true;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Used directly for downloads, cancels and deletes when it is non-null; otherwise those
	 * actions fall back to starting the cache service with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLoader cacheStatusListener;
	private CacheSyncTask cacheSyncTask;

	private TextView titleView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Mirrors whatever setTrackTitle last showed; it is compared against the "no track" string to
	 * tell the placeholder from a real title and is saved across recreation.
	 */
	private String statusText;

	private Toast toast = null;

	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in onStart; play intents sent from this screen carry a fixed
	 * player type of 0 rather than this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Both colors start out the same, and applyToolbarColors replaces them from the toolbar theme
	 * or swatch; the shuffle and repeat indicators then switch between them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * The track-info fields are filled by showTrackInfo or by the file-info listener, read by
	 * onPrepareDialog for dialog 2, and saved and restored so an open info dialog survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Written from the metadata listener's onError and read by isNewUrl; volatile makes a write
	 * from another thread visible to the UI thread.
	 */
	volatile String lastBadUrl;
	/**
	 * The item whose info is being fetched; it is set before showDialog(3), consumed in
	 * onPrepareDialog, and parcelled in onSaveInstanceState so a fetch can resume after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Kept so that cancelling the progress dialog or destroying the activity can stop the running
	 * fetch.
	 */
	MetadataTask trackInfoTask;

	/**
	 * bound becomes true only in onServiceConnected, while bindPending marks a bindService call
	 * still waiting for it; onStop unbinds if either is set, so a bind that is still in flight is
	 * also released.
	 */
	private boolean bound = false;

	private boolean bindPending = false;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the ServiceBinder's serviceRef, and every use below
			// checks it for null before calling the player.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			bound = true;
			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) { blinker.start(); }
			}

			// If the playlist being displayed matches the playlist contained
			// in the audio service, use the audio service's playlist instead.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();

				// An empty player gets this playlist without starting playback, so binding alone
				// never starts audio.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					// The service doesn't have a playlist itself. Send it our
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					// When both describe the same playlist, the player's instance is adopted so
					// the current index and state shown in the list are the ones the player uses.
					if (playlist.isSameAs(activePlaylist)) {
						// The two playlists are the same.
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// The AutoPlayTrack extra is used once and reset to -1, so a later rebind does not
				// play it again. As in refreshList, it plays only when the service is stopped, or
				// paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					// pendingAutoPlay plays the first track, and only when no AutoPlayTrack index
					// was given; unlike the branch above, it does not check the player's state
					// first.
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
			// back to the player's modes once it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			cacheBound = true;
			// The service is given its current data file first and then asked to merge this
			// screen's own file, so both calls use a service that is already set up.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio492673_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the listener on disconnect means a reconnect has to install a new one.
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	/**
	 * When true, the first track is played once both the player and the playlist exist;
	 * onServiceConnected and refreshList each clear it after one use.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	/**
	 * playlistExpandable is saved across recreation and decides whether onStop saves and onRestart
	 * reloads or re-expands through the playlist manager.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show the refresh progress made while refreshItem did not exist yet;
	 * onCreateOptionsMenu replays it once the menu is built.
	 */
	private boolean progressPending;

	/**
	 * Each tick toggles the current-time label. Because blinkVisible starts false, the first tick
	 * hides the label and sets the flag, the second shows it, and so on, giving a flash while
	 * paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Decides whether the refresh menu item is kept; it is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread, where dialogs and views may be touched.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the AutoPlayTrack intent extra, or -1 for none; it is consumed once by
	 * onServiceConnected or refreshList and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492673_activity_title);

		// The player controls are inflated into the stub. NO_ID keeps the inflated root's own
		// layout id, and if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached for updatePlayPauseButtons, and every lookup tolerates a layout
		// that lacks the view.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the RecyclerView and its LayoutManager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The -1 check keeps an index that has already been resolved.
		if (appNameResId == -1) {
			appNameResId = AppNames.getIndex(this);
		}

		// Whether track info is being shown or fetched; if so, the playlist
		// is loaded without a maximum age.
		boolean trackInfoPending;

		// Info is treated as pending if the info dialog was open or a fetch was under way; that
		// disables the playlist's maximum age below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// These keys must match the ones written in onSaveInstanceState exactly, or the values
			// come back null or false.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restoring progressPending lets onCreateOptionsMenu show the refresh progress again
			// after a rotation.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// getIntExtra returns -1 when the AutoPlayTrack extra is absent, which means no track is
		// auto-played.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// If the manager is already loading or expanding, no new request is started and its
		// broadcast will deliver the playlist; expandability is computed only on a fresh start,
		// since otherwise it was restored.
		if (Audio492673_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio492673_track_types, R.array.Audio492673_track_files);
			}

			if (Audio492673_PlaylistManager.isExpanding(this)) {
				// Show the progress item.
				showRefreshItem();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492673_track_types, R.array.Audio492673_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 ms, which is 24 hours, in normal use, and 0 when
				// track info is shown or pending; for example, a restore with ShowingTrackInfo
				// true passes 0.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built right away from the four resource arrays with
				// the current modes and the class name as its id, and refreshList then creates the
				// adapter for it.
				Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
				creator.path = "Audio492673/playlist_927269_588280_492673";

				creator = creator.fromResources(this,
						R.array.Audio492673_track_files,
						R.array.Audio492673_track_titles,
						R.array.Audio492673_track_descriptions,
						R.array.Audio492673_track_types);
				creator.expandMode = Playlist.ExpandMode.AUTOMATIC;
				creator.shuffleMode = getShuffleMode();
				creator.repeatMode = getRepeatMode();
				creator.playlistId = getClass().getName();
				playlist = creator.build();

				refreshList();
			}
		}

		// Let the hardware volume keys control the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is loaded into its layout here, and again in onDelayedAdLoad.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// The display rotation is recorded when the activity is created; it stays -1 if there is
		// no display.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text color from the toolbar theme, since no
		// swatch has arrived yet.
		applyToolbarColors(-1);
	}

	/**
	 * These flags decide which context menu entries exist; with these initial values only track
	 * info and share are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Each entry's group id encodes the action and its item id encodes the row, which
	 * onContextItemSelected decodes; for example, a long press on row 4 adds share with group 4
	 * and id 4.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; hasTelephony counts a missing
			// TelephonyManager as having it.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem requestedItem) {
		// The item id is the position in the playlist.
		int position = requestedItem.getItemId();
		// Menus not built by onCreateContextMenu can carry -1 here.
		if (position == -1) {
			// The context menu invocation did not come from the RecyclerView.
			return super.onContextItemSelected(requestedItem);
		}

		// Groups handled: 6 track info, 1 to 3 sounds, 4 share, 11 to 19 cache and playback
		// actions; anything else goes to the superclass. Cases that break instead of returning
		// fall through to the end and return true.
		int grouping = requestedItem.getGroupId();
		switch (grouping) {
			// The item is stored before showDialog(3), because the progress dialog's
			// onPrepareDialog reads pendingItem to start the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(position);
					if (trackInfo != null) {
						trackInfo.type.isLiveStream();
						pendingItem = trackInfo;
						showDialog(3);
					}
				}
				return true;
			}

			// Where writing system settings is not allowed, the code and row are stored and the
			// user is sent to the settings screen; onActivityResult continues the request
			// afterwards.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetSound(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			}

			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetSound(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			}

			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetSound(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			}

			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Build the text to share.
							String listeningTo = buildListeningText(item);
							// An empty text falls back to the listening_to string with the app's
							// name.
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}

			// A PendingIntent that will later start playback of this row is built and handed to
			// the cache service, which fires it when the download finishes. A fresh IdGenerator
			// code keeps it from replacing other PendingIntents for the same service.
			case 11: {
				// Download the file, then play it.
				if (playlist == null) {
					return true;
				}

				AudioItem item = playlist.getItem(position);
				if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
					return true;
				}

				int requestCode = IdGenerator.next();
				Playlist p = playlist;
				String title = item.title;
				Intent intent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

				if (p != null) {
					intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", p.id);
				}
				intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492673_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty()) {
					intent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
				}

				// Pass a PendingIntent which will retrieve the newest
				// playlist.
				Intent loadIntent = Audio492673_PlaylistManager.buildLoadIntent(this, "Audio492673_playlist.json");
				// A second PendingIntent lets the player reload the saved playlist file through
				// the manager.
				intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// With no PendingIntent there is nothing to fire after the download, so the action
				// ends with an error toast.
				PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
				if (playIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// The audio cache service starts playback once the download
				// completes.
				if (audioCacheService != null) {
					// A bound cache service is called directly; otherwise the download is started
					// with an intent that carries the autoplay PendingIntent.
					audioCacheService.startDownload(item.url, false, true, playIntent);
				}
				else {
					Intent cacheServiceIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item.url);
					cacheServiceIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
					cacheServiceIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", playIntent);

					startService(cacheServiceIntent);
				}
				break;
			}

			case 12: {
				// Download the file.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// With a bound cache service the download is requested directly and the
						// method returns; otherwise the cache service is started with a DOWNLOAD
						// intent and autoplay off.
						if (audioCacheService != null) {
							audioCacheService.download(item.url);
							return true;
						}
						Intent cacheServiceIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item.url);
						cacheServiceIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);

						startService(cacheServiceIntent);
					}
				}
				return true;
			}

			// A download can only be cancelled through a bound cache service; without one this
			// does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				return true;
			}

			case 14:
			case 15: {
				playTrack(position);
				break;
			}

			// The pause action is sent only when this row is the current track of the playlist the
			// player holds; startIndex and autoStart are reset first.
			case 16: {
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			case 17: {
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			// For the row that is playing, the player seeks to 0 and the cached progress is reset;
			// for any other row, only the stored progress is reset, which needs the cache service.
			// The list is redrawn only when one of these happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// A bound cache service deletes the file directly; otherwise the cache service is
			// started with a DELETE intent for the URL.
			case 19: {
				// Delete the file from the local storage.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.url);
							return true;
						}
						Intent cacheServiceIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item.url);

						startService(cacheServiceIntent);
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(requestedItem);
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Builds the share text from the item's tags. For example, title "Song", artist "A", no album
	 * and year "1999" give "Song (A, 1999)", and a remote item appends " " and its URL. An empty
	 * title uses the URL alone.
	 */
	private String buildListeningText(AudioItem trackInfo) {
		// Build the text to share.
		String title = "";
		if (trackInfo != null) {
			title = trackInfo.title;
			String artist = trackInfo.artist;
			String album = trackInfo.album;
			String year = trackInfo.year;

			if (title != null && title.length() > 0) {
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details go in one pair of parentheses, with artist, then album, then year,
				// separated by commas.
				if (hasArtist || hasAlbum || hasYear) {
					// Add the details, if available.
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (trackInfo.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += trackInfo.url;
				}
			}
			else {
				title = trackInfo.url;
				if (title == null || title.length() == 0) {
					title = "";
				}
			}
		}
		// The result is always wrapped in the listening_to format string, even when the title is
		// empty.
		return getString(R.string.listening_to, title);
	}

	///////////////////////////////////////////////////////////////////////////
	// Activity lifecycle.
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending stops a second bind while one is in flight; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!bound && !bindPending) {
			// ACTION_START makes sure the service is started before binding.
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets it back to null, so one start/stop cycle registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This runs before the connection callback; if no service has connected yet, the controls
		// show the stopped layout until onServiceConnected calls updatePlayerUi again.
		updatePlayerUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while the info dialog is
		// showing; otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only if it is expandable and the manager is not already
		// saving or expanding, which would write it anyway.
		if (playlistExpandable && !Audio492673_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling the sync task stops it from touching this activity after stop.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only a bind is pending also covers a connection that has not completed
		// yet.
		if (bound || bindPending) {
			unbindService(playerConnection);
			bound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are cleared so the next update looks them up again in the current
		// layout.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
		stopBlink();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here stores the list position and the current track before the activity can be
		// stopped or killed.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			// On returning, an expanded playlist is expanded again and a saved one is reloaded if
			// it is no older than 24 hours; other statuses leave the current list as it is.
			PlaylistStatus productStatus = Audio492673_PlaylistManager.getStatus(this);
			if (productStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (productStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its listener does not post dialogs after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	///////////////////////////////////////////////////////////////////////////
	// Dialogs.
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 shows progress while the info is fetched.
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3: {
				// Progress dialog shown while the track info is fetched.
				// Accept cancellation.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds it anew and runs onPrepareDialog with a new
				// pendingItem.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled each time it is shown; any section whose value is empty has its
		// heading, line and text hidden. For example, an item with no artist hides all three
		// artist views.
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new description is laid
							// out; scrolling earlier would be clamped to the old content height.
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

				}
				break;
			}

			case 3: {
				final AudioItem item = pendingItem;
				// Without an item there is nothing to fetch, and the dialog is removed through a
				// post so that this happens after onPrepareDialog returns.
				if (item == null) {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(id);
							}
						});
					}
				} else {
					// A live stream gets its metadata from the stream;
					// other items are read from the asset or the URL.
					if (item.type.isLiveStream()) {
						// A live stream is fetched only when its URI differs from lastBadUrl.
						// Otherwise the dialog opens with empty info, so it shows just the title
						// and description.
						if (isNewUrl(item.url)) {
							// The live-stream fetch goes through ShoutcastInfoTask, whose result
							// goes to showTrackInfo.
							pendingItem = item;

							MetadataTask.Listener listener = new MetadataTask.Listener() {
								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								// As its twin Audio492673$16: only codes -3 and -1 keep the URL.
								@Override
								public void onError(String url, int errorCode) {
									// Once the URL is stored, isNewUrl returns false for it, so
									// the next request skips the fetch and shows empty info; other
									// error codes leave lastBadUrl unchanged, so the fetch is
									// tried again.
									if ((errorCode == -3) || (errorCode == -1)) {
										lastBadUrl = url;
									}
								}
							};

							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
						else {
							// A URL that failed earlier opens the info dialog at once with empty
							// stream info.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingItem = item;

						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A file's tags go to the dialog as its twin Audio492673$17 puts
								// them; showTrackInfo would show them as stream status.
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								// A null info gives empty artist, album and year, so those
								// sections are hidden in dialog 2.
								trackInfoArtist = info != null ? info.getArtist() : "";
								trackInfoAlbum = info != null ? info.getAlbum() : "";
								trackInfoYear = info != null ? info.getYear() : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						// An asset name is prefixed with the playlist's folder when one is set, so
						// "a.mp3" in folder "x" opens "x/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try {
								String assetName = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								task.execute(getAssets().openFd(assetName));
							}
							catch (IOException e) {
								e.printStackTrace();

								// When the asset cannot be opened, the task is dropped and the
								// dialog still opens with the title and description, posted so it
								// happens after onPrepareDialog returns.
								trackInfoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
							// Any item that is neither a live stream nor an asset is treated as
							// remote, and its URL is handed to the fetch task.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * The task and item are cleared at once, but dialog work is posted to the UI handler, since
	 * the listener may call in from outside the UI thread. There the progress dialog is removed
	 * and dialog 2 is filled and shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Info is compared by reference with ShoutcastInfo.empty(); matching or null
					// info shows only the item's title.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						// A song title is added below the item title after a blank line; for
						// example "Radio" and "Song" give "Radio", two line separators, then
						// "Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + newline + newline + info.getSongTitle() :
								item.title;

						// The stream status is built as five lines: online state, current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(
								info.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
								newline +
								getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * True for any non-null URL that differs from the last failed one; when lastBadUrl is null,
	 * any non-null URL counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	///////////////////////////////////////////////////////////////////////////
	// Menus.
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is always shown as an action when enabled. The refresh item is kept only
		// when needRefreshAction is set, and its reference is stored so progress can be shown on
		// it later.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// A progress request made before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Puts check marks on the shuffle and repeat submenu entries that match the stored modes each
	 * time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem subitem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem subitem = repeatMenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A null TelephonyManager counts as telephony present; only a reported phone type of NONE
	 * rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From API 23 on, writing system settings needs a runtime grant; older releases always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * retVal stays false for unhandled items and for the shuffle entries, so those also reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
			break;

			// The playback state is saved before the playlist is rebuilt from resources.
			case R.id.refresh:
				retVal = true;

				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
			break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
			break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
			break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
			break;

			case R.id.share: {
				retVal = true;

				String listeningTo = "";

				// When the player has a track, the share text uses its now-playing text unless
				// that is the placeholder, plus the URL of a remote item; otherwise the playlist's
				// current item is used.
				if (audioService != null && audioService.hasTrack()) {
					// Get the current track title.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, trackTitle);
						}
					}

					// See if the track has a URL which should be included.
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += item2.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = buildListeningText(playlist.getCurrentItem());
				}

				// With nothing to describe, the app's name fills the listening_to string.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

				startActivity(shareIntent);
			} break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

			// The stop action is only sent when a player is bound.
			case R.id.stop:
				retVal = true;

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			break;

			default:
			break;
		}

		return retVal || super.onOptionsItemSelected(item);
	}

	///////////////////////////////////////////////////////////////////////////
	// General stuff.
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492673_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 for the sidebar color means no swatch, so the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int sidebarColor, int displayColor) {
		if (sidebarColor != -1) {
			toolbarColor = sidebarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(displayColor);
	}

	/**
	 * A display color of -1 means the theme is read instead. If the theme is not found,
	 * activeColor keeps its earlier value. inactiveColor starts equal to activeColor and is
	 * replaced by a theme-derived shade when possible.
	 */
	private void applyToolbarColors(int displayColor) {
		if (displayColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				displayColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = displayColor;
			}
		}
		else {
			activeColor = displayColor;
		}

		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		// The transport buttons and the time and title texts use the active color, while the
		// shuffle and repeat indicators start inactive until updateShuffleIndicator or
		// updateRepeatIndicator runs.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen.
		if (requestCode == 50) {
			// After the write-settings screen returns, a granted permission continues the stored
			// sound request, and a refusal clears it.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////////////////////////////////////////////////////////
	// Playlist handling
	///////////////////////////////////////////////////////////////////////////

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds;
		// the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent newIntent = new Intent("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.action.LOAD", null, this, Audio492673_PlaylistManager.class);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492673_playlist.json");
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(newIntent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent newIntent = new Intent("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.action.SAVE", null, this, Audio492673_PlaylistManager.class);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492673_playlist.json");
		Audio492673_PlaylistManager.setCurrentPlaylist(playlist);
		startService(newIntent);
	}

	private void expandPlaylist() {
		Intent newIntent = new Intent("com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492673_PlaylistManager.class);

		// A playlist with only the path, modes and id is placed in the manager's slot, and the
		// track resource arrays are passed by id, along with the file name and a request to save
		// after expanding.
		Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
		creator.path = "Audio492673/playlist_927269_588280_492673";
		creator.expandMode = Playlist.ExpandMode.AUTOMATIC;
		creator.shuffleMode = getShuffleMode();
		creator.repeatMode = getRepeatMode();
		creator.playlistId = getClass().getName();

		Playlist mCreator = creator.build();

		Audio492673_PlaylistManager.setCurrentPlaylist(mCreator);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492673_track_files);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492673_track_titles);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492673_track_descriptions);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492673_track_types);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492673_playlist.json");
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(newIntent);
		// The refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast hides it.
		showRefreshItem();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track where the playlists match.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Hands a new playlist to the player while keeping its current track. If the player's
		// playlist is neither equal to the shown one nor the same as the new one, the method
		// returns and the player keeps its own. Otherwise the current index is carried over, or
		// found again by item and then by URL.
		if (audioService != null && newPlaylist != null) {
			Playlist savedPlaylist = audioService.getPlaylist();
			if (savedPlaylist != null) {
				Playlist.prepare();

				if (!savedPlaylist.isEqualTo(playlist)) {
					if (!savedPlaylist.isSameAs(newPlaylist)) {
						// The loaded playlist doesn't match the saved
						// playlist at all.
						return;
					}

					// For example, if the saved index is 3 but the player's current item is not at
					// index 3, the item is searched for in the new playlist; if it is found at 5,
					// 5 becomes the current index.
					int currentTrack = savedPlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
							!AudioItem.areSame(savedPlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						// The preserved track wasn't where we thought it was.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								// Try by URI instead.
								currentTrack = newPlaylist.indexOfUrl(item.url);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves the new playlist's
					// own current index in place.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The player's state is copied into the playlist, so savePlaybackState records it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			// Nothing to refresh.
			return;
		}

		// The adapter is created once, with this activity as its listeners and the row layout;
		// later calls only swap in the current playlist.
		RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
		if (theAdapter == null) {
			// This should only happen when creating the activity.
			theAdapter = new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio492673);
			recyclerView.setAdapter(theAdapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)theAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position is restored from the "listIndex" preference that savePlaybackState
		// writes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				boolean paused = audioService.isPaused();
				// Auto-play starts only when the player is stopped, or paused on another playlist,
				// so playback already under way is never interrupted; the request is cleared
				// either way.
				if (audioService.isStopped() || (paused && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				boolean paused = audioService.isPaused();
				if (audioService.isStopped() || (paused && !playing)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Saves the list position, the player state and the current track.
	 */
	private void savePlaybackState() {
		// The first fully visible row is stored, or 0 when none is fully visible (-1).
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) { listIndex = 0; }

			// These values go to the activity's own preferences, separate from the getPrefs file
			// that holds the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The blinker is stopped only when the time view exists, and the label is then left visible
	 * whatever phase the blink was in.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();

				// Always leave the text visible.
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable in the active color; sequential and any other mode
	 * show the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (mode) {
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					color = inactiveColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				default:
					color = inactiveColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * All-tracks and one-track repeat use the active color, with the one-track mode showing its
	 * own icon; off uses the plain icon in the inactive color. The last setColorFilter replaces
	 * the colorPrimary filter set in the ALL_TRACKS case.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case ALL_TRACKS:
					color = activeColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;

				case ONE_TRACK:
					color = activeColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case OFF:
					color = inactiveColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				default:
					color = inactiveColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the shown playlist to the player and plays its current index, or 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the player is on this playlist, prev and next are sent to it; otherwise only
			// the local cursor moves and the list is redrawn, without starting audio.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between sequential and shuffle and shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles off, then one track, then all tracks, then off again, with
			// a toast at each step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// User interface.
	///////////////////////////////////////////////////////////////////////////

	private void playTrack(int index) {
		// The index is set on the playlist before the adapter's item is checked, so the current
		// index changes even when nothing is played.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackInfo = adapter != null ? adapter.getItem(index) : null;
		// Nothing is sent unless the adapter returns an item for the index and a player is bound.
		if (trackInfo != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Make sure the track name is shown.
			titleView = null;

			// If the connection has not completed, binding again with the play intent lets
			// onServiceConnected refresh the UI; otherwise the UI is refreshed now.
			if (!bound) {
				bindPending = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only for this playlist; for example, with another playlist playing, the
		// play button is shown and the pause button hidden.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A named preferences file for the modes, distinct from the one getPreferences returns.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws if a stored name matches no constant; the playlist, player and sequential
		// fallbacks are reached only when prefs is null.
		Playlist.ShuffleMode mode = prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Works like getShuffleMode, with OFF as both the stored default and the final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The shown playlist is shuffled when shuffle is turned on. The player's playlist is shuffled
	 * too unless hasSameOrder reports that it matches the shown one. The mode is then persisted.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServiceList = audioService != null ? audioService.getPlaylist() : null;
		if (audioServiceList != null) {
			audioServiceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServiceList.hasSameOrder(playlist)) {
					audioServiceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The mode goes to the player and the shown playlist, and it is persisted so getRepeatMode
	 * returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A single Toast is reused and given new text, so quick repeated taps replace the message
	 * instead of queuing new toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Give the total time column the file's total length.
	 */
	private void setTotalTime(String totalTime) {
		// The view is looked up lazily and cached after the first successful lookup.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Give the current time column the current playback position
	 * @param currentTime The position.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * The seek bar is looked up on every call. It is enabled only while the player is on this
	 * playlist, and then it takes its maximum, position and times from the player.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it has no view, no text or only the
					// placeholder, so a title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 is shown as 0:00.
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					// While playing, progressRunnable is scheduled to update the position once a
					// second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the player only while it is on this playlist, but the
						// time label follows the drag in any case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// When this playlist is not playing, the controls are reset to zero.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// The placeholder title is set when a player is bound or no title exists yet.
				if (audioService != null || statusText == null) {
					setTrackTitle(getString(R.string.no_track));
				}

				// Make sure the lit row is no longer lit.
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is set even when no title view exists, so the title survives recreation and
	 * placeholder comparisons still work.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the player is playing and stops rescheduling once it
	 * is not.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * True only when both the player and a playlist exist and the player's playlist isSameAs the
	 * shown one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is
	 * remembered in progressPending.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The same listener handles both buttons and tells them apart by the button argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pending request is stored first. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult checks; cancel or back clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}

	private void setItemAsSound(int index, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and telephony for a ringtone. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else if (item.type.isLiveStream()) {
					// A live stream can't be used as a sound.
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
				// The user cannot set the ringtone if the device has no
				// telephony.
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else {
					// SetRingtoneService receives the item, the playlist folder and the sound
					// type.
					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
					service.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
					startService(service);
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Without storage permission, the user either sees a rationale dialog or gets the system
	 * request with the same code (1 to 3), and the result continues in onRequestPermissionsResult.
	 * With permission, the code is mapped to a RingtoneManager type at once.
	 */
	private void requestSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio492673.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);

				return;
			}

			// The request code is handled in onRequestPermissionsResult().
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

			return;
		}

		switch (requestCode) {
			case 1:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

			case 2:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

			case 3:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

			default:
			break;
		}

		// The pending request is cleared after a direct attempt, whatever its outcome.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Codes 1 to 3 continue with the stored row if the first result is a grant; an empty results
	 * array, as when the request is interrupted, does nothing. The pending request is cleared for
	 * every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case 1:
				if (results.length > 0 &&
						results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;

			case 2:
				if (results.length > 0 &&
						results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;

			case 3:
				if (results.length > 0 &&
						results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
}
