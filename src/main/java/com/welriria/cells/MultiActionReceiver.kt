/*
 * Routes broadcasts to one of many app components: the constructor fixes an integer kind and a
 * target object, and onReceive casts the target to the type that kind expects and reacts only to
 * the actions that component cares about. Most branches turn foreground, network-on, token-renewed
 * or season-switch broadcasts into fetches or reloads. Several branches gate network work on
 * timestamps and ETags kept in AppPrefs, so repeated broadcasts do not repeat requests. Both kind
 * and target stay fixed for the receiver's lifetime, and a target of the wrong type for its kind
 * throws ClassCastException on the first broadcast.
 */
package com.welriria.cells

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import app.account.ApiUtils
import broadcast.IntentUpdater
import app.account.AppContext
import app.account.AppPrefs
import app.account.AppSession
import app.account.TicketStore
import app.account.CamsManager
import app.account.ContactsSync
import app.account.EventManager
import app.account.ForecastManager
import app.account.HttpClient
import app.account.LeaderboardService
import app.account.LocationSyncWorker
import app.account.NoticeChecker
import app.account.ProviderHolder
import app.account.PushState
import app.account.ReceiverRunnable
import app.account.TaggedCallback
import app.account.TrackingController
import app.account.TrackingEvent
import app.account.TrailsFeature
import callbacks.ResponseCallback
import com.google.android.gms.internal.measurement.zzqp
import com.welriria.app.AppManager
import data.DataMap
import executors.ExecutorHolder
import java.util.Date
import logging.Logger2
import measurement.FeatureFlags
import measurement.MeasurementReceiver
import okhttp3.Request
import results.ResultCallback
import results.ResultParser
import state.StateUpdater
import tasks.ReceiverTask
import trackers.BatteryLogTags
import trackers.PowerLogTags
import trackers.PowerStateListener
import trackers.StorageLogTags

/**
 * A BroadcastReceiver that forwards broadcasts to [target].
 * [kind] tells which type the target has and which actions it reacts to.
 */
class MultiActionReceiver(target : Any, kind : Int) : BroadcastReceiver() {

	/**
	 * Values 0 to 17 each have their own branch in onReceive. Any other value reaches the else
	 * branch, which treats the target as a MeasurementReceiver.
	 */
	val kind: Int = kind
	val target: Any = target

	/**
	 * No branch matches 18, so this constructor always routes broadcasts to the
	 * MeasurementReceiver handling in the else branch.
	 */
	constructor(target : MeasurementReceiver) : this(target, 18)

	public override fun onReceive(context: Context?, intent: Intent?) {

		// Branches 4 to 17 read the action through intent!!, so a null intent throws there. Only
		// the else branch checks for null and returns.
		when (kind) {
			0 -> (target as IntentUpdater).update(intent)
			// The work moves off the broadcast thread onto the target's executor, and the task
			// receives the context and this receiver.
			1 -> (target as ExecutorHolder).executor.execute(ReceiverTask(8, context, this))

			2 -> (target as StateUpdater).refresh()

			3 -> {
				// A sticky broadcast replayed at registration is skipped, so onResult only sees
				// changes that happen after registration.
				if (!isInitialStickyBroadcast) {
					(target as ResultCallback)
						.onResult(ResultParser.parse(context, intent, target.parserOptions, target.parserTarget))
				}
			}
			4 -> {
				if (".appToForeground" == intent!!.action) (target as com.welriria.apis.HomePopup).close()
			}
			5 -> {
				(target as CamsManager).let{
					// Both foreground and network-on lead to a fetch, while a season switch
					// reloads instead.
					if (".appToForeground" == intent!!.action ||
						".networkOn" == intent.action
					) it.fetchCams()
					else if (".switchSeason" == intent.action) it.reloadCams()
				}
			}
			6 -> {
				(target as ForecastManager).let{

					if (".appToForeground" == intent!!.action) {

						it.fetchForecast(false)

					}
					else if (".switchSeason" == intent.action) {

						it.reloadForecast()

					}
					else if (AppSession.ACTION_LIFTS_UPDATED == intent.action) {

						// The lift count is written only when the stat has no value yet or its
						// sourceKey starts with "internal", so a value from another source is
						// kept. ACTION_UPDATED is broadcast either way.
						val liftsOpen = it.stats.find("liftsOpen") as DataMap?

						if (!liftsOpen!!.values.containsKey("value") ||
							(liftsOpen.values.containsKey("sourceKey") &&
							 liftsOpen.getString("sourceKey")!!.startsWith("internal"))) {

							liftsOpen.putValue(AppSession.openLifts, "value")

						}

						AppContext.broadcast(ForecastManager.ACTION_UPDATED)

					}
					else if (TrailsFeature.ACTION_TRAILS_UPDATED == intent.action) {

						// One flag covers both trail stats, so at most one broadcast is sent. For
						// example, if trailsOpen is internal and trailsGroomed has another source,
						// only trailsOpen is written and one broadcast goes out. If both have
						// other sources, nothing is broadcast.
						var updated = false
						val trailsOpen = it.stats.find("trailsOpen") as DataMap?

						if (!trailsOpen!!.values.containsKey("value") ||
							(trailsOpen.values.containsKey("sourceKey") &&
							 trailsOpen.getString("sourceKey")!!.startsWith("internal"))) {

							trailsOpen.putValue(TrailsFeature.status().open, "value")
							updated = true

						}

						val trailsGroomed = it.stats.find("trailsGroomed") as DataMap?

						if (!trailsGroomed!!.values.containsKey("value") ||
							(trailsGroomed.values.containsKey("sourceKey") &&
							 trailsGroomed.getString("sourceKey")!!.startsWith("internal"))) {

							trailsGroomed.putValue(TrailsFeature.status().groomed, "value")
							updated = true

						}

						if (updated) AppContext.broadcast(ForecastManager.ACTION_UPDATED)

					}

				}
			}
			7 -> {
				if (".appToForeground" == intent!!.action) {

					val contacts = target as ContactsSync

					// Three gates apply: no check already in flight, a network connection, and a
					// last check that is not recent.
					if (!contacts.checking && AppContext.isNetworkAvailable() &&
						!ApiUtils.isRecent(AppPrefs.getDate("RT-ContactsLastCheck"))) {

						// The flag is set before the request is enqueued, so a second foreground
						// broadcast arriving meanwhile fails the !checking test and does not send
						// a duplicate.
						contacts.checking = true

						// Conditional request, only sends the stored ETag when contacts are cached
						val requestBuilder = Request.Builder()
						requestBuilder.url(contacts.url)

						// The ETag is sent only when a cached copy exists, so a not-modified
						// answer can be matched with local data.
						if (contacts.cached != null && AppPrefs.prefs.contains("RT-ContactsLastETag")) {

							requestBuilder.header("If-None-Match", AppPrefs.getString("RT-ContactsLastETag")!!)

						}

						val request = requestBuilder.build()
						HttpClient.enqueue(request, ResponseCallback(contacts, 15))

					}

				}
			}
			8 -> {

				val location = target as LocationSyncWorker

				if (".networkOn" == intent!!.action) {

					// Pending data takes priority over a refresh. Otherwise the refresh runs only
					// if more than 60,000 ms have passed since lastSync. For example, with
					// lastSync at 10:00:00, a network-on at 10:00:45 does nothing.
					if (location.pending != null && !location.syncing) location.sendPending()
					else if (System.currentTimeMillis() > location.lastSync.time + (1000 * 60)) location.refresh()

				}
			}
			9 -> {

				val events = target as EventManager

				if (".appToForeground" == intent!!.action ||
					".networkOn" == intent.action) {

					events.fetchEvents(false)

				}
				else if (".switchSeason" == intent.action) {

					events.reloadEvents()

				}
			}
			10 -> {

				val leaderboard = target as LeaderboardService
				val action = intent!!.action

				if (".networkOn" == action) {

					leaderboard.refresh()

				}
				else if (TrackingController.ACTION_STATE_CHANGED == action) {

					if (leaderboard.account != null) {

						// The profile is uploaded only when the TRACKING bit of the new mode is
						// clear.
						if ((TrackingController.getInstance().mode and AppManager.TRACKING) == 0) {

							val profile = ProviderHolder.provider.current()

							if (profile != null) {

								leaderboard.uploadProfile(profile, false, null)

							}

						}

					}

				}
				else if (".appToForeground" == action) {

					if (leaderboard.account != null) {

						// The account is registered again when the stored push device ID differs
						// from the profile's pushwoosh_user_id. With no stored ID, this step is
						// skipped.
						val deviceID = AppPrefs.getString("RT-PushDeviceID")

						if (deviceID != null &&
							!deviceID.equals(leaderboard.profile.getString("pushwoosh_user_id"))) {
							leaderboard.register(null,
										  TrackingEvent(1))
						}

					}

					// Sharing counters reset at most once per day, because the reset time is then
					// set to now and later checks on the same day see the same day.
					if (!ApiUtils.isSameDay(null,
										 AppPrefs.getDate("RT-SharingResetTime"))) {

						TrackingController.getInstance().shareCount = 0
						leaderboard.sharingData = null
						leaderboard.sharingSession = null
						AppPrefs.putDate("RT-SharingResetTime", Date())

					}
				}
			}
			11 -> {
				val session = target as AppSession

				if (".appToForeground" == intent!!.action ||
					".networkOn" == intent.action ||
					".appTokenRenewed" == intent.action
				) session.fetch(false)
				else if (".switchSeason" == intent.action) session.reload()
			}
			12 -> {
				(target as TrackingController).let { settings ->
					if ("android.intent.action.BATTERY_CHANGED" == intent!!.action) {

						// A missing extra yields -1, so it falls to the else branch and counts as
						// a full battery.
						if (intent.getIntExtra("plugged", -1) == 0) {

							// Set the battery level when we aren't plugged in so that we can decide
							// based on the level of battery that remains.

							val scale = intent.getIntExtra("scale", 0)
							val level = intent.getIntExtra("level", 0)
							// For example, level 45 with scale 100 gives 0.45.
							settings.batteryLevel = level.toFloat() / scale

						} else settings.batteryLevel = 1.0f

						// React to the new battery value.
						settings.onBatteryChanged()

					} else if ("android.os.action.POWER_SAVE_MODE_CHANGED" == intent.action) {

						val powerManager = AppContext.context.getSystemService(Context.POWER_SERVICE) as PowerManager

						// Restoring happens only when neither general nor location power saving is
						// active.
						if (!powerManager.isPowerSaveMode && powerManager.locationPowerSaveMode <= 0) {

							// suspendedMode holds the mode saved before suspension, and 0 means
							// there is nothing to restore.
							val oldState = settings.suspendedMode

							if (oldState != 0) {

								// Turn sharing/tracking back on if they were on before.
								if (AppContext.isStarted) settings.setMode(oldState)
								// This is cleared even when the app is not started, so in that
								// case the saved mode is dropped rather than restored later.
								settings.suspendedMode = 0

							}

						} else if ((settings.mode and 0xc) > 0) {

							settings.showWarning("Battery Saver is on. Tracking and sharing are disabled when Battery Saver is on.")

						}

					}
				}
			}
			13 -> {

				if (".appToForeground" == intent!!.action ||
					".networkOn" == intent.action) {

					val notice = target as NoticeChecker
					// A null date means no check has happened yet, so the one-hour window of
					// 3,600,000 ms does not block it.
					val lastCheck = AppPrefs.getDate("RT-LastNoticeCheck")

					//Skip if already checked in the last hour
					if ((lastCheck == null ||
						 System.currentTimeMillis() > lastCheck.time + (1000 * 60 * 60)) &&
						!notice.checking &&
						AppContext.isNetworkAvailable()) {

						notice.checking = true

						val requestBuilder = Request.Builder()

						// The device locale is inserted as a language tag such as "en-US".
						requestBuilder.url(String.format(notice.urlFormat, java.util.Locale.getDefault().toLanguageTag()))

						if (AppPrefs.prefs.contains("RT-LastNoticeETag")) {

							requestBuilder.header("If-None-Match", AppPrefs.getString("RT-LastNoticeETag")!!)

						}

						val request = requestBuilder.build()
						HttpClient.enqueue(request, ResponseCallback(notice, 17))

					}

				}
			}
			14 -> {

				if (".appToForeground" == intent!!.action ||
					".networkOn" == intent.action ||
					".appTokenRenewed" == intent.action) {

					val pushState = target as PushState

					// The topics request is limited to days other than the stored check date.
					if (!ApiUtils.isSameDay(null, AppPrefs.getDate("RT-PushTopicsCheckDate"))) {

						val requestBuilder = Request.Builder()
						requestBuilder.url(pushState.topicsUrl)
						requestBuilder.addHeader("Authorization", "Bearer " + AppPrefs.getString("RT-AppAuthToken"))

						val request = requestBuilder.build()
						HttpClient.enqueueAuthorized(request, TaggedCallback(pushState, 4))

					}

				}
			}
			15 -> {

				if (".appToBackground" == intent!!.action) {

					(target as TicketStore).onAppBackground()

				}
			}
			16 -> {

				val trails = target as TrailsFeature

				if (".appToForeground" == intent!!.action ||
					".networkOn" == intent.action ||
					".appTokenRenewed" == intent.action
				) {

					trails.fetchTrails(false)

				}
				else if (".switchSeason" == intent.action) {

					trails.reloadTrails()

				}
			}
			17 -> {
				(target as PowerStateListener).let {
					// The type selects which set of actions is watched: 0 for power connection, 1
					// for battery level, and any other value for storage. Other actions are logged
					// and then ignored.
					when (it.type) {
						0 -> {
							val action = intent!!.action
							if (action != null) {
								Logger2.get().debug(PowerLogTags.TAG, "Received " + action)
								when (action) {
									"android.intent.action.ACTION_POWER_DISCONNECTED" -> it.setState(false)
									"android.os.action.DISCHARGING" -> it.setState(false)
									"android.os.action.CHARGING" -> it.setState(true)
									"android.intent.action.ACTION_POWER_CONNECTED" -> it.setState(true)
								}
							}
						}
						1 -> {
							if (intent!!.action != null) {
								Logger2.get().debug(BatteryLogTags.TAG, "Received " + intent.action)
								when (intent.action) {
									"android.intent.action.BATTERY_OKAY" -> it.setState(true)
									"android.intent.action.BATTERY_LOW" -> it.setState(false)
								}
							}
						}
						else -> {
							if (intent!!.action != null) {
								Logger2.get().debug(StorageLogTags.TAG, "Received " + intent.action)
								when (intent.action) {
									"android.intent.action.DEVICE_STORAGE_OK" -> it.setState(true)
									"android.intent.action.DEVICE_STORAGE_LOW" -> it.setState(false)
								}
							}
						}
					}
				}
			}
			else -> {
				(target as MeasurementReceiver).let {
					// checkInitialized runs before each use of log or worker. Both null cases log
					// a warning and return without further work.
					if (intent == null) {
						MeasurementReceiver.checkInitialized(it.log)
						it.log.warning.write("App receiver called with null intent")
						return
					}
					val action = intent.action
					if (action == null) {
						MeasurementReceiver.checkInitialized(it.log)
						it.log.warning.write("App receiver called with null action")
						return
					}

					when (action) {
						"com.google.android.gms.measurement.BATCHES_AVAILABLE" -> {
							MeasurementReceiver.checkInitialized(it.log)
							it.log.verbose.write("[sgtm] App Receiver notified batches are available")
							MeasurementReceiver.checkInitialized(it.worker)
							// Returning here keeps the code from reaching the unknown-action
							// warning below.
							it.worker.post(ReceiverRunnable(this, 9))
							return
						}
						"com.google.android.gms.measurement.TRIGGERS_AVAILABLE" -> {
							zzqp.zza()
							// Triggers are handled only when the TRIGGER_NOTIFICATIONS flag is
							// enabled. Otherwise the branch returns without logging.
							if (!it.config.isEnabled(null, FeatureFlags.TRIGGER_NOTIFICATIONS)) return
							MeasurementReceiver.checkInitialized(it.log)
							it.log.verbose.write("App receiver notified triggers are available")
							MeasurementReceiver.checkInitialized(it.worker)
							it.worker.post(ReceiverRunnable(it, 10))
							return
						}
					}

					// Reached only for actions other than the two matched above.
					MeasurementReceiver.checkInitialized(it.log)
					it.log.warning.write("App receiver called with unknown action")
				}
			}
		}
	}
}
