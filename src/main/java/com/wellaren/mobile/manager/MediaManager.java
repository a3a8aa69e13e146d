/*
 * Plays podcast enclosures from a playlist. Downloaded audio plays through a single MediaPlayer;
 * video, and audio whose file is missing, go to an external viewer. Open() selects an item. Play()
 * first ends any earlier session with Stop(), then sets up a new one: player, audio focus,
 * media-button registration, headset-plug receiver and call-state listener. The prepared callback
 * restores the saved position, starts playback, the progress notification, the one-second view
 * refresh and MediaService. Stop() undoes all of this except the media-button registration, saving
 * the position both in the background and on the in-memory item. Completion and the previous/next
 * buttons pick a neighbouring downloaded playlist item according to the shuffle and repeat
 * settings.
 */
package com.wellaren.mobile.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.PlayListActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.receiver.CommonReceiver;
import com.wellaren.mobile.receiver.MyPhoneStateListener;
import com.wellaren.mobile.service.MediaService;
import com.wellaren.mobile.util.AsyncTask;
import com.wellaren.mobile.wrapper.AudioFocusChangeListenerWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MediaManager {
    /**
     * Reflected AudioManager methods, looked up once for all instances by the static initializer.
     * Each stays null when the platform lacks it, and registerRemoteControl() and
     * unregisterRemoteControl() then return without doing anything.
     */
    private static Method mRegisterMediaButtonEventReceiver;
    private static Method mUnregisterMediaButtonEventReceiver;
    /**
     * Set by the static initializer; when false, requestFocus() and abandonFocus() skip the
     * wrapper and return false.
     */
    private static boolean mIsAudioFocusChangeListenerAvailable;

    private ApplicationContext mApplicationContext;
    /**
     * Item currently opened. Only Open() replaces it, and it is kept after Stop() so that Play()
     * can restart it at its saved position.
     */
    private FeedItem mFeedItem;
    private PlayListActivity mMediaControllerActivity;
    /**
     * Null whenever no session is active: Play() creates it and Stop() releases and clears it, so
     * most methods test it before use.
     */
    private MediaPlayer mMediaPlayer;
    private MediaProgressNotification mMediaProgressNotification;
    private boolean mIsPrepared;
    private CommonReceiver mCommonReceiver;
    private MyPhoneStateListener mPhoneStateListener;
    private AudioManager mAudioManager;
    /**
     * Component that receives media-button events. It stays set after Stop(), so
     * unregisterRemoteControl() can still pass it.
     */
    private ComponentName mRemoteControlResponder;
    /**
     * Kept so that Stop() stops the same MediaService that onPrepared started; it is null when
     * none was started since the last Stop().
     */
    private Intent mMediaServiceIntent;
    /**
     * True only after Pause(); Stop() resets it, so a plain stop reads as not paused.
     */
    private boolean mIsPause;
    /**
     * Both handlers bind to the looper of the thread that constructs the manager: mHandler drives
     * the one-second status refresh, mSleepTimerHandler the sleep timer.
     */
    private Handler mHandler = new Handler();
    private Handler mSleepTimerHandler = new Handler();
    private boolean mIsSleepTimerEnabled;
    /**
     * Source of shufflePodcast()'s random choice.
     */
    private Random mRandom = new Random();

    static {
        // Runs once when the class loads. Throwable is caught rather than Exception, so an Error
        // thrown by the availability check also leaves the flag false instead of failing class
        // initialization.
        initializeRemoteControlRegistrationMethods();
        try {
            AudioFocusChangeListenerWrapper.checkAvailable();
            mIsAudioFocusChangeListenerAvailable = true;
        } catch (Throwable t) {
            mIsAudioFocusChangeListenerAvailable = false;
        }
    }

    public MediaManager(ApplicationContext applicationContext) {
        // Holds the context only; nothing is registered until Play().
        mApplicationContext = applicationContext;
    }

    /**
     * <p>
     * Initializes the remote-control registration methods. They are looked up
     * through reflection so that platforms without these APIs don't fail.
     * </p>
     */
    private static void initializeRemoteControlRegistrationMethods() {
        try {
            // The null checks make repeat calls cheap. If the register lookup throws, the
            // unregister lookup is never attempted, leaving both fields null.
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
                        new Class[] { ComponentName.class });
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
                        "unregisterMediaButtonEventReceiver", new Class[] { ComponentName.class });
            }
        } catch (NoSuchMethodException e) {
            // Silently fail when the platform lacks these methods.
        }
    }

    /**
     * <p>
     * Registers the media button receiver, only if the reflected method exists
     * on the current platform version.
     * </p>
     */
    public void registerRemoteControl() {
        try {
            // Play() sets mAudioManager and mRemoteControlResponder just before calling this; if
            // either is null, or the platform lacks the method, nothing is registered.
            if ((mRegisterMediaButtonEventReceiver == null) || (mRemoteControlResponder == null)
                    || (mAudioManager == null))
                return;

            mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
        } catch (InvocationTargetException ite) {
            // Unpack original exception when possible
            Throwable cause = ite.getCause();
            // The reflected call wraps whatever the platform method throws. Unchecked causes are
            // rethrown as they are, so callers see the real exception; Play() catches it as an
            // Exception, logs it and shows the error toast.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            // An access failure is only logged, so registration is skipped without interrupting
            // the rest of Play()'s setup.
            LoggingHelper.logError(ie);
        }
    }

    /**
     * @see #registerRemoteControl()
     */
    public void unregisterRemoteControl() {
        try {
            // Stop() keeps the registration, so that a media button can resume playback, but
            // clears mAudioManager; the audio service is therefore asked for here.
            if ((mUnregisterMediaButtonEventReceiver == null) || (mRemoteControlResponder == null))
                return;

            mUnregisterMediaButtonEventReceiver.invoke(mApplicationContext.getSystemService(Context.AUDIO_SERVICE),
                    mRemoteControlResponder);
        } catch (InvocationTargetException ite) {
            // Unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            LoggingHelper.logError(ie);
        }
    }

    public MediaProgressNotification getMediaProgressNotification() {
        return mMediaProgressNotification;
    }

    /**
     * Attaches the activity's controls and brings them up to date with the current session.
     * unbindMediaControllerView() must be called when the activity goes away, because
     * MediaUpdate(), Stop() and onPrepared touch the bound activity's views.
     */
    public void bindMediaControllerView(PlayListActivity mediaControllerActivity) {
        try {
            mMediaControllerActivity = mediaControllerActivity;
            // setup all events
            handleMediaControllerEvent();
            // update UI
            UpdateTitle();
            MediaUpdate();
            // Run the update timer if playing
            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying() == true)) {
                // The refresh timer runs only during playback; when stopped, the single
                // MediaUpdate() above is enough.
                StartMediaUpdateTimer();
            }
            ImageButton mcwPlayPause = (ImageButton) mMediaControllerActivity.findViewById(R.id.pause);
            // The button shows the pause image while playing and the play image otherwise,
            // matching what OnClickPlayPause will do.
            if (getIsPlaying() == true) {
                mcwPlayPause.setImageResource(R.drawable.media_player_pause_button_selector);
            } else {
                mcwPlayPause.setImageResource(R.drawable.media_player_play_button_selector);
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    // ------------------------
    // Control
    // ------------------------

    public void Stop() {
        // Each resource is tested for null before it is released, so calling Stop() with nothing
        // open is harmless. mFeedItem and the media-button registration are left in place.
        try {
            // Flags are reset first. Pause() sets mIsPause again after this returns, which is why
            // it calls Stop() before setting the flag.
            mIsPrepared = false;
            mIsPause = false;
            if (mMediaPlayer != null && mFeedItem != null) {
                // The position is in milliseconds. It is saved on a background task
                // and also copied into the in-memory item, so a replay before that task finishes
                // still resumes at this point.
                int currentPosition = mMediaPlayer.getCurrentPosition();
                new CloseTask(currentPosition).execute();
                mFeedItem.setEnclosureCurrentPosition(currentPosition);
            }
            StopMediaUpdateTimer();
            // The player is released only after its position was read above. MediaUpdate() runs
            // before release so the display shows the final position.
            if (mMediaPlayer != null) {
                MediaUpdate();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // Focus is abandoned while mAudioManager is still set, because abandonFocus() passes
            // it to the wrapper.
            if (mAudioManager != null) {
                abandonFocus();
                mAudioManager = null;
            }

            if (mCommonReceiver != null) {
                mApplicationContext.unregisterReceiver(mCommonReceiver);
                mCommonReceiver = null;
            }

            // LISTEN_NONE unsubscribes the call-state listener that Play() registered.
            if (mPhoneStateListener != null) {
                ((TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE))
                        .listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mPhoneStateListener = null;
            }

            if (mMediaProgressNotification != null) {
                mMediaProgressNotification.remove();
                mMediaProgressNotification = null;
            }

            if (mMediaControllerActivity != null) {
                ImageButton mcwPlayPause = (ImageButton) mMediaControllerActivity.findViewById(R.id.pause);
                mcwPlayPause.setImageResource(R.drawable.media_player_play_button_selector);
            }
            // Runs after mMediaPlayer is null, so the status displayer is built without a player.
            MediaUpdate();
            // The playlist rows are redrawn so they reflect the stop.
            if ((mMediaControllerActivity != null) && (mMediaControllerActivity.mAdapter != null)) {
                mMediaControllerActivity.mAdapter.notifyDataSetChanged();
            }

            // Stops the MediaService that onPrepared started, using the intent it stored.
            if (mMediaServiceIntent != null) {
                mApplicationContext.stopService(mMediaServiceIntent);
                mMediaServiceIntent = null;
            }
        } catch (Exception ex) {
            // A failure part-way is logged and the remaining teardown steps are not run.
            LoggingHelper.logError(ex);
        }
    }

    public void Close() {
    }

    public FeedItem getFeedItem() {
        return mFeedItem;
    }

    public boolean getIsPlaying() {
        // Also false while the player is still preparing after Play(), since start() is called
        // only in onPrepared.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void loadLastPlayed() {
        // Reopens the item played last without starting it; see LoadLastPlayedTask.
        new LoadLastPlayedTask().execute();
    }

    // ------------------------
    // Init
    // ------------------------

    public void Open(FeedItem feeditem) {
        // A null item leaves the current session untouched. Open() only selects the item; callers
        // follow it with Play() to start it.
        if (feeditem == null)
            return;
        // Stop() runs while mFeedItem is still the old item, so the old item's position is saved
        // under its own id before the new item replaces it.
        try {
            // stop current
            Stop();
            // init from feeditem
            mFeedItem = feeditem;
            // remember last played feed item id
            mApplicationContext.SettingManager.setMediaLastPlayedFeedItemId(String.valueOf(mFeedItem.getFeedItemId()));
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
            showErrorMessage();
        }
    }

    public void Pause() {
        // Pause is a full stop with the flag set: the position is saved and the player released. A
        // later Play() rebuilds the player and seeks back to that position.
        try {
            // stop playing
            Stop();
            // set pause
            mIsPause = true;
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
            showErrorMessage();
        }
    }

    public void Play() {
        try {

            // With nothing opened Play() does nothing; Open() or loadLastPlayed() must come first.
            if (mFeedItem == null) {
                return;
            }

            if (mFeedItem.getEnclosureType().toLowerCase().contains("video")) {
                if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted
                        && mApplicationContext.FileManagerPodcast.IsFileExist(mFeedItem.getEnclosureLinkMD5())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.parse("file://" + mApplicationContext.FileManagerPodcast.getFilePath(mFeedItem
                                    .getEnclosureLinkMD5())), mFeedItem.getEnclosureType());
                    mApplicationContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(mFeedItem.getEnclosureLink().toString()), mFeedItem.getEnclosureType());
                    mApplicationContext.startActivity(intent);
                }
            } else {
                // Stop playing
                Stop();
                // update title
                UpdateTitle();
                {
                    // A new player is built on every call, because Stop() just above released and
                    // cleared the previous one.
                    mMediaPlayer = new MediaPlayer();

                    // register receiver
                    mAudioManager = (AudioManager) mApplicationContext
                            .getSystemService(Context.AUDIO_SERVICE);
                    // The media buttons go to CommonReceiver. registerRemoteControl() needs this
                    // field, so it must be set before that call.
                    mRemoteControlResponder = new ComponentName(mApplicationContext.getPackageName(), CommonReceiver.class.getName());
                    // Focus is requested after mAudioManager is set, because the wrapper receives
                    // it. The result is ignored, so playback proceeds even without focus.
                    requestFocus();
                    registerRemoteControl();

                    // Headset plug and unplug broadcasts reach CommonReceiver until Stop()
                    // unregisters it.
                    mCommonReceiver = new CommonReceiver();
                    IntentFilter audio = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                    mApplicationContext.registerReceiver(mCommonReceiver, audio);

                    // Call-state changes reach MyPhoneStateListener until Stop() passes
                    // LISTEN_NONE.
                    mPhoneStateListener = new MyPhoneStateListener(mApplicationContext);
                    ((TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE))
                            .listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                    // check to make sure the file exist
                    if (mApplicationContext.FileManagerPodcast.IsFileExist(mFeedItem.getEnclosureLinkMD5())) {
                        // play from file
                        mMediaPlayer.setDataSource(mApplicationContext.FileManagerPodcast.getFilePath(mFeedItem
                                .getEnclosureLinkMD5()));
                        // Playback starts only in OnPreparedListener, after prepareAsync()
                        // finishes, and the other listeners route completion and errors back into
                        // this class.
                        mMediaPlayer.setOnPreparedListener(OnPreparedListener);
                        mMediaPlayer.setOnCompletionListener(OnCompletionListener);
                        mMediaPlayer.setOnErrorListener(OnErrorListener);
                        mMediaPlayer.setOnInfoListener(OnInfoListener);
                        mMediaPlayer.setOnSeekCompleteListener(OnSeekCompleteListener);

                        // This ensures the MediaPlayer will keep playing even while
                        // the screen is off
                        mMediaPlayer.setWakeMode(mApplicationContext, PowerManager.PARTIAL_WAKE_LOCK);
                        // Preparation is asynchronous, so Play() returns before the saved position
                        // is restored or playback begins.
                        mMediaPlayer.prepareAsync();
                    } else {
                        // the file doesn't exist, mark it as pending download again
                        if (mFeedItem.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
                            // Only the stored status is reset to pending; the in-memory mFeedItem
                            // keeps its status.
                            mApplicationContext.DataManager.updateFeedItemEnclosureStatus(
                                    mFeedItem.getFeedItemId(), EnclosureStatusEnum.DownloadPending);
                        }

                        // hand the link to an external player and notify user
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The link opens in an external player; prepareAsync() is never called on
                        // this path.
                        intent.setDataAndType(Uri.parse(mFeedItem.getEnclosureLink().toString()), mFeedItem.getEnclosureType());
                        mApplicationContext.startActivity(intent);

                        Toast.makeText(mApplicationContext, R.string.playback_hint, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
            showErrorMessage();
        }
    }

    public void unbindMediaControllerView() {
        try {
            // The activity is cleared before the timer stops, so the final MediaUpdate() in
            // StopMediaUpdateTimer() finds no view and does nothing. Playback itself continues.
            mMediaControllerActivity = null;
            StopMediaUpdateTimer();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    // ------------------------
    // Private
    // ------------------------

    private int getFeedItemIndex(List<FeedItem> feedItems, FeedItem feedItem) {
        // Matches by feed item id rather than object identity, because the playlist is fetched
        // anew from DataManager on each click or completion. A return of -1 makes the next and
        // previous methods do nothing.
        for (int i = 0; i < feedItems.size(); i++) {
            FeedItem playListFeedItem = feedItems.get(i);
            if (feedItem.getFeedItemId().equals(playListFeedItem.getFeedItemId())) {
                return i;
            }
        }
        return -1;
    }

    private void handleMediaControllerEvent() {
        // Wires the seek bar and the three buttons of the bound activity to the listeners below;
        // bindMediaControllerView() sets mMediaControllerActivity before calling this.
        try {

            // progress bar
            SeekBar time_progress = (SeekBar) mMediaControllerActivity.findViewById(R.id.time_progress);
            time_progress.setOnSeekBarChangeListener(OnSeekBarChangeListenerProgressBar);

            // playPause button
            ImageButton pause = (ImageButton) mMediaControllerActivity.findViewById(R.id.pause);
            pause.setOnClickListener(OnClickPlayPause);

            // button Previous
            ImageButton previous = (ImageButton) mMediaControllerActivity.findViewById(R.id.prev);
            previous.setOnClickListener(OnClickPrevious);

            // next button
            ImageButton next = (ImageButton) mMediaControllerActivity.findViewById(R.id.next);
            next.setOnClickListener(OnClickNext);
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    public void MediaUpdate() {
        // Builds a MediaStatusDisplayer from the current player, which may be null, and the item,
        // and runs it through runOnUiThread so handler callbacks and player events can call this.
        // With no activity bound it does nothing.
        try {
            if (mMediaControllerActivity != null) {
                MediaStatusDisplayer mediaStatusDisplayer = new MediaStatusDisplayer(mMediaControllerActivity,
                        mMediaPlayer, mFeedItem);
                mMediaControllerActivity.runOnUiThread(mediaStatusDisplayer);
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void nextPodcastManual(List<FeedItem> feedItems, int currentEnclosureIndex) {
        // Handles the next button. With shuffle on it jumps to a random downloaded item; otherwise
        // it walks forward, recursing past items not yet downloaded, and stops at the end of the
        // list without wrapping. Example without shuffle: current index 0, item 1 pending and item
        // 2 downloaded, so the call recurses with 1 and opens item 2.
        try {
            if (mFeedItem == null || feedItems == null || currentEnclosureIndex == -1) {
                return;
            }

            if (mApplicationContext.SettingManager.getPlaylistShuffleEnum() == Constants.PlaylistShuffleEnum.On) {
                // find a shuffle podcast index
                int podcastIndex = shufflePodcast(feedItems, currentEnclosureIndex);
                // do it
                if (podcastIndex < feedItems.size()) {
                    // Reached only for a real index; shufflePodcast() returns the list size when
                    // nothing downloaded is found, and the button then does nothing.
                    FeedItem podcast = feedItems.get(podcastIndex);
                    if (podcast.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
                        Open(podcast);
                        Play();
                    } else {
                        // not completed, find the next
                        currentEnclosureIndex = podcastIndex;
                        nextPodcastManual(feedItems, currentEnclosureIndex);
                    }
                }
            } else {
                // Without shuffle there is no wrap-around: on the last item the button does
                // nothing.
                if (currentEnclosureIndex + 1 < feedItems.size()) {
                    FeedItem podcast = feedItems.get(currentEnclosureIndex + 1);
                    if (podcast.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
                        Open(podcast);
                        Play();
                    } else {
                        // not completed, find the next
                        currentEnclosureIndex++;
                        nextPodcastManual(feedItems, currentEnclosureIndex);
                    }
                }
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void nextPodcastAuto(List<FeedItem> feedItems, int currentEnclosureIndex) {
        // Chooses what to play after a completion, using both the repeat and the shuffle settings.
        // With RepeatPodcast the index is kept, so the same item reopens. Since Stop() saved its
        // end position, onPrepared restarts it from the beginning.
        try {
            if (mFeedItem == null || feedItems == null || currentEnclosureIndex == -1) {
                return;
            }

            // repeating a single podcast keeps the same index
            if (mApplicationContext.SettingManager.getPlaylistRepeatEnum() != Constants.PlaylistRepeatEnum.RepeatPodcast) {
                if (mApplicationContext.SettingManager.getPlaylistShuffleEnum() == Constants.PlaylistShuffleEnum.On) {
                    // find a shuffle podcast index
                    currentEnclosureIndex = shufflePodcast(feedItems, currentEnclosureIndex);
                } else {
                    // Example: three items, current index 2, no shuffle. The index becomes 3, past
                    // the end, so playback ends unless RepeatPlaylist resets it to 0.
                    currentEnclosureIndex++;
                }
                if (currentEnclosureIndex >= feedItems.size()) {
                    if (mApplicationContext.SettingManager.getPlaylistRepeatEnum() != Constants.PlaylistRepeatEnum.RepeatPlaylist) {
                        return;
                    }
                    // start over from the top of the playlist
                    currentEnclosureIndex = 0;
                }
            }

            // do it
            if (currentEnclosureIndex >= 0 && currentEnclosureIndex < feedItems.size()) {
                // The bounds check also covers shufflePodcast() returning the list size.
                FeedItem podcast = feedItems.get(currentEnclosureIndex);
                if (podcast != null) {
                    // A pending item is skipped by recursing from its index, which advances again
                    // under the same settings.
                    if (podcast.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
                        Open(podcast);
                        Play();
                    } else {
                        // not completed, find the next
                        nextPodcastAuto(feedItems, currentEnclosureIndex);
                    }
                }
            }

        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private int shufflePodcast(List<FeedItem> feedItems, int currentEnclosureIndex) {
        // A downloaded item other than the current one, drawn at random; else the current one
        // when it is downloaded; else feedItems.size(), which callers take as nothing to play. So
        // a next… that finds nothing downloaded ends instead of trying again.
        List<Integer> downloaded = new ArrayList<Integer>();
        for (int i = 0; i < feedItems.size(); i++) {
            if (i != currentEnclosureIndex && feedItems.get(i) != null
                    && feedItems.get(i).getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
                downloaded.add(i);
            }
        }
        // Example: four items, current index 1, with items 0, 1 and 3 downloaded. The candidates
        // are [0, 3], each chosen with equal chance. With only item 1 downloaded the candidate
        // list is empty and 1 is returned.
        if (!downloaded.isEmpty()) {
            return downloaded.get(mRandom.nextInt(downloaded.size()));
        }
        if (currentEnclosureIndex >= 0 && currentEnclosureIndex < feedItems.size()
                && feedItems.get(currentEnclosureIndex).getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
            return currentEnclosureIndex;
        }
        return feedItems.size();
    }

    private void prevPodcastManual(List<FeedItem> feedItems, int currentEnclosureIndex) {
        // Handles the previous button. It walks backward from the current index, recursing past
        // items not downloaded, and stops at index 0 without wrapping; shuffle and repeat settings
        // play no part here.
        try {
            if (mFeedItem == null || feedItems == null || currentEnclosureIndex == -1) {
                return;
            }

            // just choose the previous one

            if (currentEnclosureIndex - 1 >= 0) {
                FeedItem podcast = feedItems.get(currentEnclosureIndex - 1);
                if (podcast.getEnclosureStatus() == EnclosureStatusEnum.DownloadCompleted) {
                    Open(podcast);
                    Play();
                } else {
                    // not completed, find the previous
                    currentEnclosureIndex--;
                    prevPodcastManual(feedItems, currentEnclosureIndex);
                }
            }

        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void showErrorMessage() {
        // Shown after failures in Open(), Pause(), Play() and after player errors.
        Toast.makeText(mApplicationContext, R.string.error_media_playback, Toast.LENGTH_LONG).show();
    }

    // ------------------------
    // Update
    // ------------------------

    private void StartMediaUpdateTimer() {
        try {
            // Removing first keeps a single refresh chain, since mRunnable reposts itself. The
            // first refresh comes one second after the start.
            StopMediaUpdateTimer();
            mHandler.postDelayed(mRunnable, 1000);
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void StopMediaUpdateTimer() {
        try {
            // Also refreshes the display once, so the view shows the state at the moment the timer
            // stopped.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            MediaUpdate();
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
    }

    private void UpdateTitle() {
    }

    // ------------------------
    // Other Method
    // ------------------------

    public void SeekDelta(int seconds) {
        if (mMediaPlayer != null) {
            // seconds is scaled to milliseconds, the unit of getCurrentPosition() and seekTo(). A
            // negative value rewinds: -30 at 90000 ms seeks to 60000 ms.
            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + (seconds * 1000));
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public boolean requestFocus() {
        // Returns the wrapper's answer, or false when audio-focus support was not found at class
        // load or the call throws. Exceptions and errors are swallowed, so Play() continues either
        // way.
        boolean requested = false;

        try {
            if (mIsAudioFocusChangeListenerAvailable) {
                AudioFocusChangeListenerWrapper wrapper = new AudioFocusChangeListenerWrapper(
                        mApplicationContext);
                requested = wrapper.requestFocus(mAudioManager);
            }
        } catch (Exception ax) {

        } catch (Error ae) {

        }

        return requested;
    }

    public boolean abandonFocus() {
        // Counterpart of requestFocus(). Stop() calls it before clearing mAudioManager, the value
        // it passes to the wrapper.
        boolean abandoned = false;
        try {

            if (mIsAudioFocusChangeListenerAvailable) {
                AudioFocusChangeListenerWrapper wrapper = new AudioFocusChangeListenerWrapper(
                        mApplicationContext);
                abandoned = wrapper.abandonFocus(mAudioManager);
            }
        } catch (Exception ax) {

        } catch (Error ae) {

        }

        return abandoned;
    }

    public boolean getIsPause() {
        return mIsPause;
    }

    public boolean getIsSleepTimerEnabled() {
        return mIsSleepTimerEnabled;
    }

    public void setSleepTimer(boolean isEnabled, int minutes) {
        // Arms or cancels a one-shot stop. Re-arming removes the pending runnable first, so only
        // the latest delay counts; 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms.
        if (isEnabled) {
            long time = minutes * 60 * 1000; // convert minutes to milliseconds
            mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
            mSleepTimerHandler.postDelayed(mSleepTimerRunnable, time);
        } else {
            mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
        }
        // The flag reflects the request; mSleepTimerRunnable clears it when the timer fires.
        mIsSleepTimerEnabled = isEnabled;
    }

    // ------------------------
    // Event
    // ------------------------

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                MediaUpdate();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
            // Reposting outside the try keeps the refresh going even when an update fails. Only
            // the removeCallbacks in StopMediaUpdateTimer() ends the chain.
            mHandler.postDelayed(this, 1000L);
        }
    };

    private Runnable mSleepTimerRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Fires once and ends the session the same way the play/pause button does, so
                // mIsPause stays false and the item resumes at the saved position on the next
                // Play().
                mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
                mIsSleepTimerEnabled = false;
                Stop();
                Close();
            } catch (Exception ex) {
                LoggingHelper.logError(ex);
            }
        }
    };

    // ------------------------
    // Media Player Event
    // ------------------------

    private MediaPlayer.OnPreparedListener OnPreparedListener = new MediaPlayer.OnPreparedListener() {
        // only play when prepared
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {

                // mMediaPlayer is null if Stop() has run since Play(), in which case nothing below
                // happens.
                mIsPrepared = true;
                if (mMediaPlayer != null) {
                    // The notification is sized by the player's duration in milliseconds and is
                    // updated further down with the position and title.
                    mMediaProgressNotification = new MediaProgressNotification(mApplicationContext,
                            Constants.NOTIFICATION_MEDIA_PROGRESS, mMediaPlayer.getDuration(), null);
                    // sync podcast duration.
                    if (mFeedItem.getEnclosureDuration() != null && mFeedItem.getEnclosureDuration() != 0
                            && mFeedItem.getEnclosureDuration() < (mMediaPlayer.getDuration() + (mMediaPlayer.getDuration() / 200f))
                            && mFeedItem.getEnclosureDuration() > (mMediaPlayer.getDuration() - (mMediaPlayer.getDuration() / 200f))) {
                        // no need to update as it's just 0.5% different
                    } else {
                        // The stored duration is rewritten unless it lies within 0.5% (duration /
                        // 200) of the player's. Example: a player duration of 600000 ms gives the
                        // open window 597000 to 603000 ms, so a stored 601000 is kept while a
                        // stored 0 or null is replaced.
                        mApplicationContext.DataManager.updateFeedItemEnclosureDuration(mFeedItem.getFeedItemId(),
                                mMediaPlayer.getDuration());
                        mFeedItem.setEnclosureDuration(mMediaPlayer.getDuration());
                    }

                    // update the file size
                    long fileSize = mApplicationContext.FileManagerPodcast.getFileSize(mFeedItem.getEnclosureLinkMD5());
                    if (mFeedItem.getEnclosureLength() != null && mFeedItem.getEnclosureLength() != 0
                            && mFeedItem.getEnclosureLength() == fileSize) {
                        // no need to update
                    } else {
                        // The stored length is replaced by the file's actual size unless the two
                        // already match; the size is cast to int for storage.
                        mApplicationContext.DataManager.updateFeedItemEnclosureLength(mFeedItem.getFeedItemId(),
                                (int) fileSize);
                        mFeedItem.setEnclosureLength((int) fileSize);
                    }

                    // update the enclosure status
                    if (mFeedItem.getEnclosureStatus() != EnclosureStatusEnum.DownloadCompleted) {
                        // Play() prepares only from a local file, so a file that prepared is
                        // treated as fully downloaded in both the database and memory.
                        mApplicationContext.DataManager.updateFeedItemEnclosureStatus(mFeedItem.getFeedItemId(),
                                EnclosureStatusEnum.DownloadCompleted);
                        mFeedItem.setEnclosureStatus(EnclosureStatusEnum.DownloadCompleted);
                    }

                    // go to the resume seconds
                    if (mFeedItem.getEnclosureCurrentPosition() == null ||
                            mFeedItem.getEnclosureCurrentPosition() >= (mMediaPlayer.getDuration() - (mMediaPlayer.getDuration() / 200f))) {
                        // it's almost completed, restart again
                        mMediaPlayer.start();
                    } else {
                        // Resume rule: a null position, or one within the last 0.5%, starts from
                        // the beginning; otherwise the player seeks first. Example: a duration of
                        // 600000 ms gives a cutoff of 597000 ms, so a saved 598000 restarts and a
                        // saved 120000 resumes at two minutes.
                        mMediaPlayer.seekTo(mFeedItem.getEnclosureCurrentPosition());
                        mMediaPlayer.start();
                    }

                    if (mMediaControllerActivity != null) {
                        ImageButton mcwPlayPause = (ImageButton) mMediaControllerActivity.findViewById(R.id.pause);
                        mcwPlayPause.setImageResource(R.drawable.media_player_pause_button_selector);
                    }
                    UpdateTitle();

                    MediaUpdate();

                    // The notification gets the position read after start(), and the refresh timer
                    // then keeps the bound view in step.
                    mMediaProgressNotification.update(mMediaPlayer.getCurrentPosition(), mFeedItem.getTitle());
                    StartMediaUpdateTimer();

                    if ((mMediaControllerActivity != null) && (mMediaControllerActivity.mAdapter != null)) {
                        mMediaControllerActivity.mAdapter.notifyDataSetChanged();
                    }

                    // MediaService is started only once playback is actually running, not in
                    // Play().
                    mMediaServiceIntent = new Intent(mApplicationContext, MediaService.class);
                    mApplicationContext.startService(mMediaServiceIntent);

                }
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
        }
    };

    private MediaPlayer.OnCompletionListener OnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Stop() first saves the final position and releases the player. It leaves mFeedItem
            // naming the finished item, so that item's index in the fresh playlist locates the
            // next one.
            try {
                // auto go to next podcast
                Stop();
                Close();

                List<FeedItem> feedItems = mApplicationContext.DataManager.getPlaylistPodcasts();
                int feedItemIndex = getFeedItemIndex(feedItems, mFeedItem);
                nextPodcastAuto(feedItems, feedItemIndex);
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
        }
    };

    private MediaPlayer.OnErrorListener OnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                // Tears the session down and tells the user; returning false reports to
                // MediaPlayer that the error was not handled here.
                Stop();
                Close();
                showErrorMessage();
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }

            return false;
        }
    };

    private MediaPlayer.OnInfoListener OnInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };

    private MediaPlayer.OnSeekCompleteListener OnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener OnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        }
    };

    /**
     * Seek on ProgressBar.
     */
    private SeekBar.OnSeekBarChangeListener OnSeekBarChangeListenerProgressBar = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // Only user drags cause a seek; progress set in code reports fromUser false and is
                // ignored. Progress is taken as milliseconds, the unit of seekTo().
                if (fromUser && mMediaPlayer != null) {
                    mFeedItem.setEnclosureCurrentPosition(progress);
                    mMediaPlayer.seekTo(progress);
                    MediaUpdate();
                }
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * PlayPause button.
     */
    private View.OnClickListener OnClickPlayPause = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Toggles between a full Stop() and Play(); Play() resumes from the position that
                // Stop() copied into the item.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    Stop();
                    Close();
                } else {
                    Play();
                }
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
        }
    };

    /**
     * Previous button.
     */
    private View.OnClickListener OnClickPrevious = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // The playlist is fetched on each click. If the current item is missing from it,
                // the index is -1 and nothing happens.
                List<FeedItem> feedItems = mApplicationContext.DataManager.getPlaylistPodcasts();
                int feedItemIndex = getFeedItemIndex(feedItems, mFeedItem);
                prevPodcastManual(feedItems, feedItemIndex);
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
        }
    };

    /**
     * Next button.
     */
    private View.OnClickListener OnClickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Same lookup as the previous button, followed by nextPodcastManual().
                List<FeedItem> feedItems = mApplicationContext.DataManager.getPlaylistPodcasts();
                int feedItemIndex = getFeedItemIndex(feedItems, mFeedItem);
                nextPodcastManual(feedItems, feedItemIndex);
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
        }
    };

    class CloseTask extends AsyncTask<Void, Void, Void> {
        /**
         * Position in milliseconds, read from the player before Stop() released it.
         */
        private int mCurrentPosition;
        private Long mFeedItemId = mFeedItem.getFeedItemId();

        public CloseTask(int currentPosition) {
            mCurrentPosition = currentPosition;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The item is taken when Stop() creates the task, as Stop() and Open() go on to
                // release the player and replace the item.
                mApplicationContext.DataManager.updateFeedItemEnclosureCurrentPosition(mFeedItemId, mCurrentPosition);
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    class LoadLastPlayedTask extends AsyncTask<Void, Void, Void> {
        /**
         * Restores the last opened item: doInBackground reads the id that Open() saved in settings
         * and loads the item, and onPostExecute passes it to Open(), which selects it without
         * playing.
         */
        FeedItem mLastPlayedFeedItem;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // - Get the last played feed item from setting manager
                int feedItemId = mApplicationContext.SettingManager.getMediaLastPlayedFeedItemId();

                // - If nothing is open yet, load the feed item from DB
                if (mFeedItem == null && feedItemId != -1) {
                    mLastPlayedFeedItem = mApplicationContext.DataManager.getFeedItemByFeedItemId(feedItemId);
                }
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Null when an item was already open, when no id was stored, or when the lookup
                // failed or found nothing.
                if (mLastPlayedFeedItem != null) {
                    Open(mLastPlayedFeedItem);
                }
            } catch (Exception e) {
                LoggingHelper.logError(e);
            }
        }
    }

}
