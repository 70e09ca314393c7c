/*
 * Runs the audio playlist screen: it shows a list of tracks and mirrors a bound AudioService in
 * the play/pause buttons, seek bar and title line. Play, pause, stop and skip commands go to the
 * service as intents. The playlist is either built directly from resource arrays or, when
 * expandable, obtained from Audio492646_PlaylistManager. That manager answers load, expand and
 * save requests with local broadcasts, which PlaylistManagerReceiver handles. Once
 * isCurrentPlaylistActive holds, the activity and the service share one Playlist object, and most
 * UI updates depend on that check. Context-menu actions set ringtones through permission round
 * trips, share text, show track metadata through managed dialogs 2 and 3, and drive
 * AudioCacheService downloads, while PlaylistCacheTask reconciles cache records off the main
 * thread.
 */
package com.mivorio.dev588280.app927269;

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

import com.mivorio.dev588280.app927269.AudioService.PlaybackState;
import com.mivorio.dev588280.app927269.CacheItem.CacheState;
import com.mivorio.dev588280.app927269.Playlist.RepeatMode;
import com.mivorio.dev588280.app927269.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the list and the transport controls. Its state has two halves that are kept
 * in step: fields restored from the saved Bundle (track-info dialog, refresh spinner flags, status
 * text), and live links to the bound service and local receivers, which are set up again in each
 * onStart and released in onStop.
 */
public class Audio492646 extends MivorioActivity implements
		android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean initialRun = true;
	/**
	 * One helper shared by all instances of the class; here it is used only to ask whether the
	 * parent screen can be reached.
	 */
	private static MivorioActivity.AnalyticsHelper analytics = new MivorioActivity.AnalyticsHelper();
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. The connection arrives
	 * some time after onStart, so nearly every method tests it for null before use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Index into AppNames, looked up once in onCreate, where -1 means not yet looked up. It feeds
	 * the app-name fallback of the share text.
	 */
	int appNameIndex = -1;

	/**
	 * A sound setting that is waiting on a permission. pendingType is the context-menu group (1
	 * ringtone, 2 notification, 3 alarm) and pendingItem is the list index. Both are -1 when
	 * nothing is pending and are reset after each grant, refusal or cancel. pendingType also
	 * serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingItem = -1;

	/**
	 * Each receiver is registered in onStart only while its field is null, and is unregistered and
	 * nulled in onStop, so at most one of each is registered at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * The playlist this screen shows. When the service already holds an equal playlist,
	 * onServiceConnected replaces this reference with the service's own instance, so both sides
	 * edit one object.
	 */
	private Playlist playlist;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Last text put into the title line. It is saved across recreation, and it is compared with
	 * the no_track string to decide whether service text may overwrite it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the one on screen instead
	 * of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls. onCreate replaces the default through applyToolbarColors, which
	 * also derives inactiveColor from it.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = activeColor;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu. It is null until the menu is built, or when the menu
	 * drops the action, and while it is null startRefreshAnimation defers through refreshPending.
	 */
	private MenuItem refreshItem;

	// Flags
	boolean showingTrackInfo;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	/**
	 * Set when bindService is called and cleared on unbind. This keeps onStart from binding a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	// start the refresh progress as soon as the refresh action exists
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh action. It follows playlistExpandable or is
	 * restored from saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the track arrays describe a playlist that the manager must expand. This decides
	 * between loading through the manager and building directly from resources.
	 */
	private boolean playlistExpandable;
	private boolean serviceBound = false;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a connected service
	 * consumes it and resets it to -1. autoPlayPending instead asks for track 0.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheBound;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInOptions = true;
	private CacheLoader cacheHandle;
	/**
	 * The visibility the blink runnable applies next to the current-time view; it flips on each
	 * tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created in the constructor with the no-argument Handler, which ties it to the constructing
	 * thread's looper. Dialog work from the metadata callbacks is posted back through it.
	 */
	private final Handler handler;
	/**
	 * Content view of dialog 2. It is inflated in onCreateDialog and read in onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. showTrackInfo fills them, and they are saved and restored
	 * with the instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while progress dialog 3 is up; a non-null value means a
	 * fetch is wanted. It is parcelled into the saved state, so the fetch starts again after
	 * recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch. It is kept so that cancelling dialog 3, or onDestroy, can cancel it.
	 */
	MetadataTask metadataTask;
	private BlinkTimer blinkTask;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private Runnable seekRunnable;
	/**
	 * Uri of the last live stream whose status fetch gave null or empty info. isNewUrl compares
	 * against it so that stream is not fetched again, and it survives recreation through the saved
	 * state.
	 */
	volatile String lastBadUrl;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connect, the method repaints the controls, reconciles the activity's playlist with
		// the service's, applies any pending auto-play, and then repaints the mode icons.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. The steps below still test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			// Repaints first, so the seek bar, buttons and title move from the placeholder shown
			// in onStart to the service's real state.
			refreshPlaybackUi();

			if (audioService != null && isCurrentPlaylistActive()) {
				if (audioService.getState() == PlaybackState.Paused) {
					startBlinking();
				}
			}

			// If the service has nothing to play, it takes this playlist without starting. If it
			// already has an equal playlist, this activity adopts the service's instance and
			// points the adapter at it, so index and state changes made by the service show in the
			// list. A different, non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// Auto-play from the launching intent. Example: AutoPlayTrack 4 with the service
				// stopped plays track 4. With the service paused on this same playlist, nothing
				// starts, so a paused session is not restarted. Either way the request is consumed
				// here.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Repaints the shuffle and repeat icons from the persisted modes.
			updateModeIndicators();
		}

		// Called when the service goes away unexpectedly. Only the bound flag drops here;
		// audioService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Connection for AudioCacheService. Once connected, it sets audio_cache.dat as the service's
	 * current file and asks the service to merge Audio492646_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMerge("Audio492646_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}

	};

	/**
	 * The handler and both runnables are built in the constructor, so they exist before any
	 * lifecycle callback posts them.
	 */
	public Audio492646() {
		super();
		handler = new Handler();

		// Each tick flips the current-time view. blinkOn starts false, so the first tick hides the
		// view and the next one shows it. Ticks do nothing until the view has been looked up by
		// setCurrentTime.
		blinkTask = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					currentTimeView
							.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});

		// Polls the service once a second while it plays and copies the position into the seek bar
		// and the time label. It stops rescheduling itself as soon as isPlaying is false, and
		// refreshPlaybackUi starts it again.
		seekRunnable = new Runnable() {
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// A position of -1 puts 0:00 in the label instead of a formatted time.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(seekRunnable, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share line for one item. Non-empty parts follow the title in parentheses, joined
	 * by commas, and remote items add a space and their URL. Example: title Song, album A, no
	 * artist and year 1999 give Song (A, 1999). Without a title, only the URL is used. The result
	 * is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackTitle += artist;
							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else {
							if (hasYear) {
								trackTitle += year;
							}
						}
					}
					trackTitle += ")";
				}
				// trackTitle is non-empty in this branch, because the branch requires a title, so
				// the space before the URL is always added.
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.url;
				}
				nowPlayingText = trackTitle;
			} else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.url;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * A row tap plays the tapped index; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active. The other modes reset the
	 * shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both playlists, repaints the icon, persists the mode under
	 * PLAYLIST_MODE, and shows the toast when one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local playlist or the two
				// orders differ. A service list that already matches the freshly shuffled local
				// order is left as it is.
				if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode, which reads these preferences,
				// sees the new mode at once.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up tinted
	 * active, and OFF and unknown modes end up inactive.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode through setRepeatMode rather than through a field of its playlist.
	 * The local playlist is updated as well, then the mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both getters read the persisted modes, so the icons follow preferences rather than the
	 * playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Shows exactly one of play and pause. A playing service counts only while it plays this
	 * screen's playlist, so playback of another playlist leaves the play button visible. Both
	 * buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492646_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return analytics.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestWriteSettings. On
	 * return, the permission is checked again. If it is granted and a sound request is still
	 * pending, that request resumes through requestSetSound; otherwise the pending request is
	 * dropped. Every request code is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItem != -1) {
					requestSetSound(pendingType, pendingItem);
				}
			} else {
				pendingType = -1;
				pendingItem = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar. Play, pause and stop are sent to the service as intents. Prev
	 * and next go to the service only when it plays this playlist; otherwise they just move the
	 * local cursor. Shuffle and repeat cycle through their modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts it at the list's current
				// index, or at 0 without a playlist. Without a connected service the tap does
				// nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					// Player type 0 is the same value onStart binds with.
					intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pausePlayback = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pausePlayback);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopPlayback = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopPlayback);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistActive()) {
					Intent prevTrack = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(prevTrack);
				} else {
					// The service is not on this list, so only the local current index moves, and
					// the list is redrawn so the highlighted row follows.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter ra = recyclerView.getAdapter();
						if (ra != null) {
							ra.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio492646.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					Intent nextTrack = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextTrack);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter ra = recyclerView.getAdapter();
						if (ra != null) {
							ra.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio492646.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL; each
				// change shows a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
				// new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}

	}

	/**
	 * Builds the long-press menu for one row. The group id encodes the action (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info), and the item id carries the list index that
	 * onContextItemSelected reads back. An invalid index gets no entries at all.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {

			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, listIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both its flag and a phone radio; without a radio it is
			// hidden.
			if (ringtoneAllowed) {
				if (isPhoneAvailable()) {
					contextMenu.add(1, listIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				contextMenu.add(2, listIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, listIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, listIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes a menu choice: getItemId is the list index and getGroupId is the action. An id of -1
	 * is not a row index, so it goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		// Groups 1 to 3 need write-settings access first. Without it, requestWriteSettings stores
		// the request and resumes it when the settings screen returns.
		case 1: // set ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestSetSound(1, position);
				} else {
					requestWriteSettings(1, position);
				}
				return true;
			}
			break;

		case 2: // set notification
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSetSound(2, position);
				} else {
					requestWriteSettings(2, position);
				}
				return true;
			}
			break;

		case 3: // set alarm
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSetSound(3, position);
				} else {
					requestWriteSettings(3, position);
				}
				return true;
			}
			break;

		case 4: // share
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Shares the row's now-playing line as plain text. The app-name fallback
						// applies only if that line comes back empty.
						String nowPlayingText = getNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									AppNames.getName(this, appNameIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;

		// Starts the metadata flow: gettingTrackInfo names the item, and preparing progress dialog
		// 3 launches the fetch.
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;

		// Play in background, which applies only to cacheable items that are not live streams: the
		// item is downloaded, then played. The play intent is wrapped in a PendingIntent with a
		// fresh IdGenerator request code, so it does not replace an earlier pending play.
		case 11: // play in background
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist pl = playlist;
					String editionTitle = audioItem.title;
					Intent intent = new Intent(
							"com.mivorio.dev588280.app927269.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", pl.id);
					}
					intent.putExtra(
							"com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
							Audio492646_PlaylistManager.getActionPrefix());
					if (editionTitle != null && !editionTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", editionTitle);
					}
					// The play request also carries a PendingIntent that asks the playlist manager
					// to load Audio492646_playlist.json.
					Intent loadIntent = Audio492646_PlaylistManager.createLoadIntent(this,
							"Audio492646_playlist.json");
					PendingIntent reloadPlaylist = PendingIntent.getService(
							this, IdGenerator.next(), loadIntent, 0);
					intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT",
							reloadPlaylist);
					PendingIntent contentIntent = PendingIntent.getService(this,
							requestCode, intent, 0);
					if (contentIntent != null) {
						// With the cache service connected, the download starts directly.
						// Otherwise an intent starts the service with the same URL, the autoplay
						// flag and the play intent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, true,
									contentIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
							.putExtra(
									"com.mivorio.dev588280.app927269.extra.FROM_URI",
									audioItem.url);
							cacheIntent
							.putExtra(
									"com.mivorio.dev588280.app927269.extra.AUTOPLAY",
									true);
							cacheIntent
							.putExtra(
									"com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT",
									contentIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;

		// Download for later uses the same cacheability test as above, but without autoplay.
		case 12: // download for later
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.url);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent
						.putExtra(
								"com.mivorio.dev588280.app927269.extra.FROM_URI",
								audioItem.url);
						cacheIntent
						.putExtra(
								"com.mivorio.dev588280.app927269.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
					return true;
				}
			}
			break;

		// Cancel works only through a connected cache service; without one, nothing happens and
		// the final return true is reached.
		case 13: // Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
			break;

		// Both stream entries play the row in place.
		case 14: // stream audio
		case 15: // stream video
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and Stop act only when the row is the service's current track on this same
		// playlist. Otherwise they fall through to the final return true without effect.
		case 16: // pause
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService
							.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pausePlayback = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pausePlayback);
						return true;
					}
				}
			}
			break;

		case 17: // Stop
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService
							.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent stopPlayback = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopPlayback);
						return true;
					}
				}
			}
			break;

		// Clear rewinds the row. For the service's current track it seeks to 0 and zeroes the
		// cached progress; for another row it only zeroes the cached progress, which needs the
		// cache service.
		case 18: // Clear current track
			if (audioService != null) {
				if (playlist != null) {
					boolean clear = false;
					boolean isCurrent = playlist.isSameAs(audioService
							.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position),
									0);
						}
						clear = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position),
									0);
							clear = true;
						}
					}
					if (clear) {
						RecyclerView.Adapter ra = recyclerView.getAdapter();
						if (ra != null) {
							ra.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

		case 19: // clear download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.url);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent
						.putExtra(
								"com.mivorio.dev588280.app927269.extra.FROM_URI",
								audioItem.url);
						startService(cacheIntent);
					}
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		// Groups that leave the switch through break still report the item as consumed.
		return true;
	}

	/**
	 * The order of steps matters here. The control stub is inflated before its buttons are looked
	 * up, and the recycler must exist before refreshList or playTrack run. Saved flags are
	 * restored before the playlist decision, which reads showingTrackInfo.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492646_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from the music_controls layout.
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler: it is used without a null check here and in
		// playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameIndex == -1) {
			appNameIndex = AppNames.getIndex(this);
		}
		boolean trackInfoShowing = false;
		// Restores what onSaveInstanceState wrote. A non-null GettingTrackInfo also counts as the
		// dialog showing.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoShowing;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Putting the restored text on the title now lets it survive until the service
				// connects, because refreshPlaybackUi keeps a restored status text while no
				// service exists.
				setStatusText(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves -1, which means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading, its broadcast will deliver the playlist, so no new
		// request is made.
		if (!Audio492646_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio492646_track_types,
					R.array.Audio492646_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. While the track info is showing, 0
				// is passed instead.
				long maxAgeMillis = 86400000; // one day
				if (showingTrackInfo || trackInfoShowing) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the stored modes and this class name as id, and is shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio492646/playlist_927269_588280_492646";
				playlistExpander = playlistExpander.fromResources(this,
						R.array.Audio492646_track_files,
						R.array.Audio492646_track_titles,
						R.array.Audio492646_track_descriptions,
						R.array.Audio492646_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.playlistId = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// Fresh start during a load: the flags that saved state would otherwise supply are
			// computed again here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio492646_track_types,
						R.array.Audio492646_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner restarts only for an expansion in progress; a plain load shows none.
			if (Audio492646_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors read the foreground color from the toolbar theme.
		// onToolbarSwatchReady may later repaint with a real color.
		applyToolbarColors(-1);
	}

	/**
	 * Two managed dialogs: 2 shows the track info, and 3 is the cancellable progress dialog shown
	 * while that info is fetched. Their content is filled in onPrepareDialog, not here.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			// OK and cancel both clear showingTrackInfo, so a later save does not record the
			// dialog as open.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			builder.setPositiveButton(android.R.string.ok, clickListener);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			builder.setOnCancelListener(cancelListener);
			dialog = builder.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch, forgets the item and removes the
			// dialog, so the next request creates it fresh. With no running task, nothing is
			// cleared.
			DialogInterface.OnCancelListener cancelMetadataFetchListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			};
			progressDialog.setOnCancelListener(cancelMetadataFetchListener);
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	/**
	 * Builds the options menu and hooks up the refresh action. If a refresh was requested before
	 * the menu existed, refreshPending is set and the spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInOptions) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without a refresh need, the action is removed and refreshItem is nulled, which leaves
		// startRefreshAnimation in deferred mode.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

		// Prefers the service's now-playing text when it has a track, skipping the no_track
		// placeholder, and adds the URL for remote items. Otherwise it uses the playlist's current
		// item, and finally the app name.
		case R.id.share:
			String nowPlayingText = "";
			boolean isPlaying = audioService != null ? audioService.hasTrack()
					: false;
			if (isPlaying) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = getNowPlayingText(audioItem);
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppNames.getName(this, appNameIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(Audio492646.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Shuffle items apply the mode but report unhandled, so the superclass also sees them and
		// its answer is returned.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat items need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopPlayback = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopPlayback);
			}
			handled = true;
			break;

		// Refresh saves the scroll position first, then asks the manager to expand again.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled) {
			boolean parentHandled = super.onOptionsItemSelected(item);
			if (parentHandled) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position and the playback cursor on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		configRetained = false;
	}

	/**
	 * Runs before each show of a managed dialog, including when the framework restores the dialogs
	 * after recreation. For dialog 2 it copies the trackInfo fields into the view; for dialog 3 it
	 * starts the metadata fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each optional field has a heading, a divider line and a text view. All three are
			// shown for non-empty text and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String text = trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleTextView.setText(text);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out. trackInfoScrollY comes from saved state, or is 0 after a new
							// fetch.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// A live stream is fetched only when its URL differs from the one that last returned
			// nothing; otherwise empty info is shown straight away. Other items read their
			// metadata from the packaged asset or from the remote URL.
			if (gettingTrackInfo != null) {
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem.type.isLiveStream()) {
					if (isNewUrl(audioItem.url)) {
						gettingTrackInfo = audioItem;
						MetadataTask.Listener streamListener = new MetadataTask.Listener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo trackInfo) {
								// remember a stream whose status page gave nothing usable
								if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
									// The test is by reference, so only null or the very object
									// returned by empty() marks the URL.
									lastBadUrl = audioItem.url;
								}
								showTrackInfo(audioItem, trackInfo);
							}
						};
						ShoutcastInfoTask metadataFetchTask = new ShoutcastInfoTask(
								streamListener);
						metadataTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { audioItem.url });
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = audioItem;
					final MetadataTask.Listener listener;
					listener = new MetadataTask.Listener() {
						@Override
						public void onShoutcastInfo(ShoutcastInfo trackInfo) {
							showTrackInfo(audioItem, trackInfo);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								listener);
						metadataTask = assetInfoTask;
						try {
							String uri = audioItem.url;
							// The asset path is folder/uri when the playlist has a non-empty
							// folder, and the bare uri otherwise. Example: folder music and uri
							// a.mp3 give music/a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							String assetPath;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + uri;
							} else {
								assetPath = uri;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// An asset that cannot be opened ends the fetch. The state is cleared,
							// and on the handler the progress dialog is removed and empty info is
							// shown.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showTrackInfo(audioItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask infoTask = new RemoteInfoTask(listener);
						metadataTask = infoTask;
						infoTask.execute(new String[] { audioItem.url });
					}
				}
			} else {
				// With no item to fetch, the dialog is removed on a later handler turn rather than
				// while it is still being prepared.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the persisted modes. SEQUENTIAL checks
	 * shuffle_mode_off and any other shuffle mode checks shuffle_mode_on; repeat starts from
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int shuffleModeItem = R.id.shuffle_mode_on;
				ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleModeItem = R.id.shuffle_mode_off;
					break;

				default:
					shuffleModeItem = R.id.shuffle_mode_on;
					break;
				}
				MenuItem itemToCheck = subMenu.findItem(shuffleModeItem);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int repeatModeItem = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeItem = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeItem = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem itemToCheck = subMenu.findItem(repeatModeItem);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups passed in as pendingType. They map to the
	 * RingtoneManager types TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4, which is why
	 * code 3 passes 4. The pending state is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFor(pendingItem, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFor(pendingItem, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFor(pendingItem, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingType = -1;
		pendingItem = -1;
	}

	/**
	 * When the activity returns from stopped, an expandable playlist is refreshed according to the
	 * manager's status. EXPANDED triggers a new expansion and SAVED a reload with the one-day
	 * limit; any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio492646_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000; // one day
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is sampled and stored
	 * only while the track-info dialog is open with its view.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Sets up again everything onStop released: it binds AudioService, registers the three local
	 * receivers and repaints the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens at most once per start, with the START action and player type 0 in the
		// bind intent. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev588280.app927269.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager keeps these broadcasts inside the app process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the "no track" state, or a restored status text, until the service connects.
		refreshPlaybackUi();
	}

	/**
	 * Persists and releases. It saves an expandable playlist unless the manager is already saving,
	 * cancels the cache task, unbinds, unregisters the receivers, and drops cached views so they
	 * are looked up again on the next refresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio492646_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still waiting for its connection, which matches the flag
		// set in onStart and playTrack.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		this.stopRefreshAnimation();
		stopBlinking();
	}

	/**
	 * A background of -1 means no swatch color, so the controls keep their background. The
	 * foreground is applied either way, and -1 makes applyToolbarColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// -1 takes the foreground color from the toolbar theme
	private void applyToolbarColors(int toolbarattr) {
		// Computes activeColor, derives inactiveColor from the toolbar theme when there is one
		// (otherwise the two are equal), then tints the controls. The locals below shadow the
		// fields of the same names, so the cached view fields are not touched. Shuffle and repeat
		// get the inactive tint until updateModeIndicators repaints them by mode.
		if (toolbarattr == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
			}
		} else {
			activeColor = toolbarattr;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
					toolbarTheme), activeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards.
	 * A playlist built from an expander with only path, modes and id set is parked in the manager
	 * first. The result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast, and either
	 * one stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio492646_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio492646/playlist_927269_588280_492646";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		Audio492646_PlaylistManager.setCurrentPlaylist(playlistExpander
				.build());
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio492646_track_files);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio492646_track_titles);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio492646_track_descriptions);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio492646_track_types);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
				"Audio492646_playlist.json");
		intent.putExtra(
				"com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The modes live in this named file, while savePreferences and refreshList use the activity's
	 * own getPreferences store.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev588280.app927269.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes the RingtoneManager type values 1, 2 and 4, not menu groups; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
		case 1:
			resourceId = R.string.ringtone;
			break;
		case 2:
			resourceId = R.string.notification_sound;
			break;
		case 4:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);

	}

	/**
	 * The spinner is the refresh item's expanded action view.
	 */
	private void startRefreshAnimation() {
		if (refreshItem == null) {
			// the refresh action isn't there yet; start once it is
			refreshPending = true;
		} else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Repaints the control bar from the service, and does nothing when the layout has no seek bar.
	 * When the service is absent or plays another playlist, everything returns to a no-track
	 * state. Otherwise the bar is sized to the duration and positioned, the title and times are
	 * filled in, and polling starts while the service plays.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// With no service yet, a restored status text is kept. Once a service is connected
				// but on another playlist, no_track replaces it.
				if (audioService != null || statusText == null) {
					setStatusText(getString(R.string.no_track));
				}
				this.stopBlinking();
				RecyclerView.Adapter ra = recyclerView.getAdapter();
				if (ra != null) {
					ra.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// onStop and playTrack null titleView to force the service's title in.
					// Otherwise only a missing or placeholder title is replaced, so text already
					// on screen, such as an error, stays.
					if (titleView == null) {
						setStatusText(audioService.getNowPlayingText());
					} else if (statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService
							.getDuration();
					String timeStr = "0:00";
					if (duration != -1) {
						timeStr = TimeFormatter.format(duration);
					}
					setTotalTime(timeStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. Only user drags seek, and only while
				// this playlist is active; the label follows the thumb whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter
									.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Stores the first fully visible row, for refreshList to scroll back to, plus the playlist's
	 * playback state and current index.
	 */
	private void savePreferences() {
		int firstVisible;

		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned when no row is fully visible; 0 is saved in that case.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playbackState", playlist.playbackState.name());
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches the adapter once and afterwards only swaps its playlist. It then restores the
	 * scroll row and runs any pending auto-play if the service is already connected.
	 */
	private void refreshList() {
		int scrollToIndex;
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
						this, this,
						playlist, R.layout.audio_list_row_audio492646);
				recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				scrollToIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollToIndex);
				}
			}
			boolean playlistIsCurrent;
			if (playlist != null && audioService != null) {
				// Same rule as in onServiceConnected: only a stopped service, or one paused on
				// another playlist, is told to play. Example: a service paused on this playlist
				// with autoPlayTrack 2 keeps its pause, and the request is simply cleared.
				if (autoPlayTrack >= 0) {
					playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistIsCurrent)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistIsCurrent)) {
						playTrack(0);
					}
				}
				autoPlayPending = false;

			}
		}

	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. Enum.valueOf never returns null and throws on an
	 * unknown name, so the fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Central gate: true only while a service is connected and its playlist isSameAs this one.
	 * When it is false, controls, broadcasts and seeks are ignored or handled locally.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService
						.getPlaylist());
	}

	/**
	 * Before API 23 this permission is granted at install, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * phoneType 0 is TelephonyManager.PHONE_TYPE_NONE. A missing telephony manager counts as
	 * available.
	 */
	private boolean isPhoneAvailable() {
		boolean available = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			available = phoneType != 0;
		}
		return available;
	}

	/**
	 * Called from PlaylistCacheTask's background thread; it checks the cache service's path for
	 * the file on disk. Null or empty names count as missing.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stopping needs the time view. The view is then forced visible, so blinking cannot leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Moves the playlist cursor, then starts playback of that index through the service. The item
	 * comes from the adapter, so nothing plays until the adapter exists and the service is
	 * connected, although the cursor still moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = pa != null ? pa.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			titleView = null;

			// If no binding exists, the play intent doubles as the bind intent; otherwise the UI
			// is refreshed straight away.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The manager takes the playlist from its static slot, so the slot is filled before the SAVE
	 * intent starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.SAVE",
				null, this, Audio492646_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
				"Audio492646_playlist.json");
		Audio492646_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The text is stored even when no title view exists, so it can be saved and shown later.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Remembers the request and explains why system-settings access is needed. OK opens this
	 * package's write-settings screen with request code 50; Cancel or dismissing clears the
	 * pending request.
	 */
	private void requestWriteSettings(int settingType, int trackIndex) {
		pendingType = settingType;
		pendingItem = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingType = -1;
					pendingItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				pendingType = -1;
				pendingItem = -1;
			}
		};

		showPermissionDialog(
				getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	/**
	 * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If that permission is
	 * missing, a rationale dialog or a direct request follows, with the menu group as request code
	 * so onRequestPermissionsResult can resume. If it is granted, the sound is set now and the
	 * pending request is cleared.
	 */
	private void requestSetSound(int settingType, int trackIndex) {
		pendingType = settingType;
		pendingItem = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
							.requestPermissions(
									Audio492646.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
							break;

						default:
							pendingType = -1;
							pendingItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						pendingType = -1;
						pendingItem = -1;
					}
				};

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						settingType);
			}
		} else {
			// Maps menu groups to RingtoneManager types: 1 to the ringtone, 2 to the notification
			// sound, 3 to the alarm.
			switch (settingType) {
			case 1:
				setSoundFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSoundFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSoundFor(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingItem = -1;
		}
	}

	/**
	 * OK and Cancel go to the same listener, which switches on the button id; dismissing by back
	 * or outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Ends a fetch. It clears the task and the item, then on the handler removes progress dialog
	 * 3, fills the trackInfo fields and shows dialog 2. Artist, album and year are blanked, so
	 * only the title, the status block and the description appear.
	 */
	private void showTrackInfo(final AudioItem audioItem,
			final ShoutcastInfo trackInfo) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String status;
					removeDialog(3);
					// With no data, the plain title and an empty status are used. Otherwise the
					// song title is added after a blank line, and the status has five lines.
					// Example: item Radio X with song Tune gives Radio X, a blank line, then Tune.
					if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
						status = "";
						trackInfoTitle = audioItem.title;
					} else {
						String eol = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title
									+ eol + eol + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						String statusText = getString(trackInfo.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String listenerText = getString(
								R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakText = getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners);
						String maxText = getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners);
						String bitrateText = getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
						status = statusText + eol + listenerText + eol + peakText
								+ eol + maxText + eol + bitrateText;
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioItem.url);
				}
			});
		}
	}

	/**
	 * A null URL is never new, so a live stream without a URL gets empty info without a fetch.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Takes a RingtoneManager type. It needs mounted external storage, a valid row, an item that
	 * is not a live stream and, for ringtones, a phone radio; otherwise a toast explains why. On
	 * success, the item, folder and type go to SetRingtoneService.
	 */
	private void setSoundFor(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				boolean itemFound = playlist.isValidIndex(trackIndex);
				if (itemFound) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
										Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to read the saved JSON playlist with the given maximum age. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.LOAD",
				null, this, Audio492646_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
				"Audio492646_playlist.json");
		intent.putExtra(
				"com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Hands a freshly loaded or expanded playlist to the service, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign playlist before the call, so the isEqualTo test compares the
		// service's list with the new one. If the lists differ and are not the same playlist by
		// isSameAs, the service keeps its own and nothing changes. Otherwise the service's current
		// track is carried over.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is the service's current
					// item. If not, that item is looked up in the new list by item, then by URL.
					// Example: index -1 and current URL U at position 5 of the new list set the
					// index to 5.
					if (currentTrack == -1
							|| !AudioItem.areSame(svcPlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentTrack = newPlaylist.indexOf(currentAudioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUrl(currentAudioItem.url);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's playback state and then replaces the service's
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Mirrors service broadcasts into the control bar, and ignores them all while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistIsCurrent = isCurrentPlaylistActive();
			if (!playlistIsCurrent) {
				return;
			}
			if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws on null or on an
				// unknown name.
				PlaybackState state = PlaybackState
						.valueOf(stateStr);
				switch (state) {
				// Preparing shows pause, stops blinking and zeroes the position ahead of playback.
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Stopped clears the title unless it already shows no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;

				// Playing does a full refresh, which also restarts the once-a-second polling.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused keeps the position and blinks the time label.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Row highlights depend on the playback state, so the list is redrawn after each
				// state change.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String strValue = intent
						.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, a title showing
				// anything but no_track is cleared, matching the Stopped case.
				if (strValue == null || strValue.length() == 0) {
					strValue = getString(R.string.no_track);
				} else if (audioService != null) {
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							strValue = "";
						}
					}
				}

				setStatusText(strValue);
			} else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
				String strValue = intent
						.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
				if (strValue != null) {
					setStatusText(strValue);
				}
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces this one, takes the
	 * persisted modes and is handed to the service; a failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the replacement: the service counts as following this screen
				// when it has no playlist or holds the old one, and such a service is handed the
				// new list below.
				boolean playlistIsActive = audioService != null ? audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist) : false;
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio492646_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A loaded list is saved straight back; the expanded path below skips this
					// step because its request set SAVE_AFTER_EXPANDING.
					savePlaylistToFile();

					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistActive()) {
						if (audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// There is no usable saved file, so the list is rebuilt instead.
				expandPlaylist();
			} else if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistIsActive = audioService != null ? audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist) : false;
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio492646_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorInfo = intent
						.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
				if (errorInfo != null) {
					// Only ERROR_EXPANDING changes the UI; valueOf throws on a status name it does
					// not know.
					PlaylistStatus status = PlaylistStatus.valueOf(errorInfo);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives SetRingtoneService's result actions while the activity is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles cache records with the disk and with playback on a background thread, and redraws
	 * the list if anything changed. It reads the outer activity through its activity field, which
	 * must be set before execute. Cancelling stops the scan at the next track.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio492646 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Needs both a playlist and a connected cache service.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean keepCache = CacheSettings.isStorageAvailable();
				boolean cacheQueuedSongs = CacheSettings.isAutoDownloadEnabled();
				int trackCount;
				if (activity.audioService != null) {
					AudioItem audioItem;
					// The service's current item is used only when the service plays this
					// playlist; otherwise each row is matched against AudioItem.empty() instead.
					boolean isCurrentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					if (isCurrentPlaylist) {
						audioItem = activity.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentTrack = item.matches(audioItem);
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record flagged as cached keeps the flag only if storage is
								// kept and the file exists. A DOWNLOADED record not yet flagged
								// gets the flag when the file exists, and otherwise falls back to
								// NONE.
								if (cacheItem.cached) {
									boolean isValid = keepCache
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (!isValid) {
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheState.DOWNLOADED) {
									boolean isValid = keepCache
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (isValid) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri,
												CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheStatus = cacheItem.status;
								// Queued downloads start when auto-download is on. A row still
								// marked PLAYING or STREAMING that is not the service's current
								// track is set to STOPPED.
								if ((cacheQueuedSongs)
										&& (cacheStatus == CacheState.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService
													.download(item.url);
										}
									}
								} else if ((cacheStatus == CacheState.PLAYING)
										|| (cacheStatus == CacheState.STREAMING)) {
									if ((!isCurrentPlaylist) || (!isCurrentTrack)) {
										activity.cacheService
												.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track on this playlist gets STREAMING, PLAYING
							// or PAUSED from the service. A track that is neither playing nor
							// paused is skipped without marking a change.
							if (isCurrentPlaylist) {
								if (isCurrentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri,
													CacheState.STREAMING);
										} else {
											activity.cacheService.setStatus(uri,
													CacheState.PLAYING);
										}
									} else {
										if (!activity.audioService.isPaused()) {
											continue;
										}
										activity.cacheService.setStatus(uri,
												CacheState.PAUSED);
									}
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file flags are reconciled. The continue
					// statements skip rows whose record already agrees with the disk, so those
					// rows leave changed false.
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean isValid = keepCache
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (!isValid) {
										activity.cacheService.setFlag(uri, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.status == CacheState.DOWNLOADED) {
										boolean isValid = keepCache
												&& activity.isCachedFileAvailable(cacheItem.fileName);
										if (isValid) {
											activity.cacheService.setFlag(uri, true);
										} else {
											activity.cacheService.setStatus(uri,
													CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed result for onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled task skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
						if (ra != null) {
							ra.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
