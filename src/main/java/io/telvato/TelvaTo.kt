/*
 * Tracks an app install once, resolves and routes deferred and re-engagement deep links, and sends
 * conversion events to a remote API, with an optional consent gate. configure builds every
 * collaborator around one key-value store, replaces the shared instance, retries the offline event
 * queue and may start install tracking. Fire-and-forget methods launch on a supervisor scope and
 * hand failures to the error callback, while the suspend variants run the same private paths and
 * rethrow. Install, consent, attribution, device id and queue state persist under fixed keys;
 * callbacks, dedupe state and the in-flight install job are fields guarded by one lock, and every
 * callback runs on the Main dispatcher.
 */
package io.telvato

import android.content.Context
import android.net.Uri
import io.telvato.internal.AppSetIdProvider
import io.telvato.internal.ClickIdProvider
import io.telvato.internal.DeepLinkParser
import io.telvato.internal.DeviceIdProvider
import io.telvato.internal.DeviceIdentity
import io.telvato.internal.DeviceInfo
import io.telvato.internal.EventQueue
import io.telvato.internal.InstallReferrerProvider
import io.telvato.internal.KeyValueStore
import io.telvato.internal.Logger
import io.telvato.internal.ParsedLink
import io.telvato.internal.SharedPrefsStore
import io.telvato.internal.json.Json
import io.telvato.internal.net.EventRequest
import io.telvato.internal.net.HttpUrlConnectionClient
import io.telvato.internal.net.InstallRequest
import io.telvato.internal.net.TelvaToApi
import io.telvato.internal.net.OpenRequest
import io.telvato.model.TelvaToAttribution
import io.telvato.model.TelvaToDeepLink
import io.telvato.model.TelvaToEventResult
import io.telvato.model.TelvaToLinkSource
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * On-device TelvaTo SDK client.
 *
 * Configure once at app launch:
 * ```
 * val telvato = TelvaTo.configure(context, "pk_live_…")
 * telvato.onAttribution { result -> analytics.setUserProperty("campaign", result.deepLink?.campaign) }
 * telvato.onLink { link, source -> navigate(link.path) }
 * ```
 *
 * If your app shows a consent UI, pass `TelvaToOptions(requireConsent = true)` and call [setConsent]
 * after the user decides — until then the SDK resolves the deferred link (needed to route the install)
 * but records nothing.
 *
 * Fire-and-forget calls don't throw; failures surface through [onError], logging
 * ([TelvaToOptions.logEnabled]), or the `async` (`*Async`/`trackInstallAsync`) variants, which throw.
 */
class TelvaTo private constructor(
    /** The options this instance was configured with. */
    val options: TelvaToOptions,
    private val logger: Logger,
    private val api: TelvaToApi,
    private val deviceInfo: DeviceInfo,
    private val deviceIdProvider: DeviceIdProvider,
    private val clickIdProvider: ClickIdProvider,
    private val store: KeyValueStore,
    internal val eventQueue: EventQueue,
    workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Holds the process-wide entry points; JvmStatic exposes the shared instance and these
     * functions to Java callers as statics.
     */
    companion object {
        /** SDK version. */
        const val VERSION = "0.0.5"

        /**
         * configure and resetForTesting must use the same name, so that the reset clears exactly
         * the state the client reads.
         */
        private const val PREFS_NAME = "io.telvato"

        /**
         * The most recently configured shared instance. The app-side entry point for activities
         * that receive deep-link intents (`TelvaTo.shared?.handleDeepLink(intent.data)`).
         */
        @JvmStatic
        @Volatile
        var shared: TelvaTo? = null
            /**
             * Only configure assigns it, and Volatile makes the newly configured instance visible
             * to other threads at once.
             */
            private set

        /**
         * Configures and registers the shared instance, then (by default) tracks the first install
         * and flushes the offline event queue. Safe to call repeatedly — later calls shut down and
         * replace the shared instance.
         *
         * @param context any [Context]; the application context is retained
         * @param apiKey your publishable key (`pk_live_…` / `pk_test_…`)
         */
        @JvmOverloads
        @JvmStatic
        fun configure(
            context: Context,
            apiKey: String,
            options: TelvaToOptions = TelvaToOptions(),
        ): TelvaTo {
            // Whitespace is trimmed before the emptiness check, so a key made only of spaces fails
            // with MissingApiKey, and the trimmed key is what the API client sends.
            val trimmedKey = apiKey.trim()
            if (trimmedKey.isEmpty()) throw TelvaToError.MissingApiKey

            // Only the application context is kept, so holding it for the life of the client does
            // not hold on to an activity.
            val appContext = context.applicationContext
            val logger = Logger(options.logEnabled, options.logLevel)
            val store = SharedPrefsStore(appContext, PREFS_NAME)
            // Timeout and retry policy come straight from the options; this one client serves the
            // install, open, resolve, event and queue flush calls.
            val api = TelvaToApi(
                baseUrl = options.baseUrl,
                http = HttpUrlConnectionClient(options.requestTimeoutMillis),
                logger = logger,
                apiKey = trimmedKey,
                retryPolicy = options.retryPolicy,
            )
            // The device id is kept in the same store under DEVICE_ID, and the click id comes from
            // the install referrer provider.
            val telvato = TelvaTo(
                options = options,
                logger = logger,
                api = api,
                deviceInfo = DeviceInfo.from(appContext),
                deviceIdProvider = DeviceIdentity(
                    store = store,
                    storeKey = Keys.DEVICE_ID,
                    appSetIdProvider = AppSetIdProvider(appContext, logger),
                ),
                clickIdProvider = InstallReferrerProvider(appContext, logger),
                store = store,
                eventQueue = EventQueue(store, Keys.EVENT_QUEUE, logger),
            )
            // The previous instance's scope is cancelled before it is replaced, which stops its
            // pending work; it used the same store keys, so persisted state carries over to the
            // new instance.
            shared?.shutdown()
            shared = telvato

            logger.info { "Configured — base URL: ${options.baseUrl}" }
            // Events queued by earlier launches are retried in the background as soon as the
            // client exists.
            telvato.scope.launch { telvato.flushEvents(api) }
            // trackInstall returns at once; the gates in performInstall decide whether the network
            // is used.
            if (options.autoTrackInstall) telvato.trackInstall()
            return telvato
        }

        /** Wipe persisted install/consent/queue state. Debug builds / tests only. */
        @JvmStatic
        fun resetForTesting(context: Context) {
            // A fresh store over the same preferences name is enough, so no client is needed; a
            // live client's in-memory last attribution and last deep link are left as they are.
            val store = SharedPrefsStore(context.applicationContext, PREFS_NAME)
            // Removing all seven keys makes the next launch behave as a first install with no
            // consent decision.
            store.remove(Keys.INSTALL_TRACKED)
            store.remove(Keys.DEFERRED_ROUTED)
            store.remove(Keys.LAST_ATTRIBUTION)
            store.remove(Keys.EVENT_QUEUE)
            store.remove(Keys.DEVICE_ID)
            store.remove(Keys.CONSENT_SET)
            store.remove(Keys.CONSENT_GRANTED)
        }

        /** Test seam: build an instance with injected collaborators (no Context needed). */
        internal fun createForTest(
            options: TelvaToOptions,
            logger: Logger,
            api: TelvaToApi,
            deviceInfo: DeviceInfo,
            deviceIdProvider: DeviceIdProvider,
            clickIdProvider: ClickIdProvider,
            store: KeyValueStore,
            eventQueue: EventQueue,
            workDispatcher: CoroutineDispatcher,
        ): TelvaTo = TelvaTo(
            options, logger, api, deviceInfo, deviceIdProvider, clickIdProvider, store, eventQueue, workDispatcher,
        )
    }

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; shutdown cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + workDispatcher)
    /**
     * Guards the callbacks, the dedupe value, the install job and the pending link; callbacks are
     * always invoked after it is released.
     */
    private val lock = Any()

    // Callbacks are delivered on the Main dispatcher (fire-and-forget). Guarded by [lock].
    private var attributionCallback: ((TelvaToAttribution) -> Unit)? = null
    /**
     * Receives deferred links from deliverAttribution and re-engagement links from
     * deliverDeepLink.
     */
    private var linkCallback: ((TelvaToDeepLink, TelvaToLinkSource) -> Unit)? = null
    private var errorCallback: ((Throwable) -> Unit)? = null

    // De-dupes attribution deliveries. Guarded by [lock].
    private var lastDeliveredAttribution: TelvaToAttribution? = null

    // De-dupes concurrent install requests onto one in-flight call. Guarded by [lock].
    private var installJob: Deferred<TelvaToAttribution>? = null

    // A deferred link that routed the install but arrived before the host wired onLink(). Guarded by [lock].
    private var pendingDeferredLink: TelvaToDeepLink? = null

    /**
     * Volatile so that lastAttribution read from any thread sees the value written by persist or
     * init without taking the lock.
     */
    @Volatile
    private var _lastAttribution: TelvaToAttribution? = null

    /**
     * Written only by runOpen, just before the link is delivered.
     */
    @Volatile
    private var _lastDeepLink: TelvaToDeepLink? = null

    /** The most recent attribution (from this launch or a previous one); null until if/when stored. */
    val lastAttribution: TelvaToAttribution? get() = _lastAttribution

    /** The most recent deep link opened this session, if any. */
    val lastDeepLink: TelvaToDeepLink? get() = _lastDeepLink

    /**
     * Keys shared by every instance; renaming one orphans state already persisted under the old
     * name.
     */
    private object Keys {
        const val DEVICE_ID = "device_id"
        const val INSTALL_TRACKED = "install_tracked"
        const val DEFERRED_ROUTED = "deferred_routed"
        const val LAST_ATTRIBUTION = "last_attribution"
        const val EVENT_QUEUE = "event_queue"
        const val CONSENT_SET = "consent_set"
        const val CONSENT_GRANTED = "consent_granted"
    }

    /**
     * The cached attribution is reloaded during construction, so lastAttribution and onAttribution
     * work before any network call; a stored value that fails to parse is ignored and leaves it
     * null.
     */
    init {
        store.getString(Keys.LAST_ATTRIBUTION)?.let { stored ->
            runCatching { _lastAttribution = Json.parseAttribution(stored) }
        }
    }

    /**
     * Called once per distinct attribution (organic or attributed), on first configure and whenever
     * the attribution changes — including when a deferred link first routes. Delivered on the Main
     * dispatcher. If an attribution already exists it fires immediately. Replaces any previous.
     */
    fun onAttribution(callback: (TelvaToAttribution) -> Unit) {
        // The callback is stored before the cache is read, so an attribution produced later
        // reaches it through deliverAttribution.
        val cached = synchronized(lock) {
            attributionCallback = callback
            _lastAttribution
        }
        if (cached != null) {
            // Recording the cached value as delivered makes deliverAttribution skip an equal
            // result, so one attribution does not fire the callback twice.
            synchronized(lock) { lastDeliveredAttribution = cached }
            runOnMain(AttributionCallbackAction(callback, cached))
        }
    }

    /**
     * Called when a deep link should be routed — a deferred link on first install and re-engagement
     * links on every subsequent open. Delivered on the Main dispatcher. If a deferred link already
     * routed the install before the host wired this up, it is delivered here once this is registered.
     * Replaces any previous callback.
     */
    fun onLink(callback: (TelvaToDeepLink, TelvaToLinkSource) -> Unit) {
        val pending = synchronized(lock) {
            linkCallback = callback
            // The buffered link is read and cleared in the same locked block, so at most one
            // callback receives it.
            pendingDeferredLink.also { pendingDeferredLink = null }
        }
        // Always tagged DEFERRED because only deliverAttribution fills the buffer.
        if (pending != null) runOnMain(DeferredLinkAction(callback, pending))
    }

    /**
     * Called when an SDK operation fails in the fire-and-forget API. Delivered on the Main
     * dispatcher. Optional — failures are always logged when [TelvaToOptions.logEnabled], and the
     * `*Async` variants throw. Replaces any previous callback.
     */
    fun onError(callback: (Throwable) -> Unit) {
        // Applies to reportError calls made afterwards; an error already scheduled by runOnMain
        // keeps the callback read at that moment.
        synchronized(lock) { errorCallback = callback }
    }

    // Consent gate
    private val consentGranted: Boolean
        get() = !options.requireConsent ||
            (store.getBoolean(Keys.CONSENT_SET) && store.getBoolean(Keys.CONSENT_GRANTED))

    /**
     * Record the user's answer to your consent UI (only meaningful when
     * [TelvaToOptions.requireConsent] is true). `true` sends any queued events (and the held install
     * when [TelvaToOptions.autoTrackInstall] is set); `false` discards the queued events and leaves
     * only the routed deferred link. The decision persists.
     */
    fun setConsent(granted: Boolean) {
        // CONSENT_SET records that a decision exists; consentGranted needs both keys true, while
        // the held-install branch of performInstall checks only CONSENT_SET.
        store.putBoolean(Keys.CONSENT_SET, true)
        store.putBoolean(Keys.CONSENT_GRANTED, granted)
        logger.info { "Consent ${if (granted) "granted" else "denied"}" }
        // Re-running install tracking releases a held install; after a denial it can still resolve
        // the deferred link for routing once, and later calls stop at the already-routed check.
        if (options.autoTrackInstall) trackInstall()
        // Granting flushes the queue in the background; denying clears it before this call
        // returns.
        if (granted) scope.launch { flushEvents(api) } else eventQueue.clear()
    }

    // Install tracking
    /**
     * Sends the install event and resolves any attributed deferred link. Safe to call on every
     * launch — it only hits the network on the first install; subsequent calls are cached locally.
     * Fire-and-forget.
     */
    fun trackInstall(force: Boolean = false) {
        // Errors never leave the launched coroutine; they are logged and passed to the error
        // callback.
        scope.launch {
            runCatching { performInstall(force) }
                .onFailure { error ->
                    logger.error { "Install tracking failed: ${error.message}" }
                    reportError(error)
                }
        }
    }

    /** Async [trackInstall]: runs it and throws on failure. */
    suspend fun trackInstallAsync(force: Boolean = false): TelvaToAttribution = performInstall(force)

    /**
     * Three early returns avoid the network, each giving the cached attribution or an unattributed
     * placeholder; force skips all of them, including the consent holds.
     */
    private suspend fun performInstall(force: Boolean): TelvaToAttribution {
        // Only a consented install sets INSTALL_TRACKED, so a routing-only run never makes later
        // calls stop here.
        if (!force && store.getBoolean(Keys.INSTALL_TRACKED)) {
            logger.info { "Install already tracked — skipping network call" }
            return _lastAttribution ?: TelvaToAttribution(attributed = false)
        }

        // Consent required and still pending — hold the install; nothing is recorded until consent
        // is decided.
        if (!force && options.requireConsent && !store.getBoolean(Keys.CONSENT_SET)) {
            // A held call leaves DEFERRED_ROUTED untouched, so the deferred link is resolved only
            // after a consent decision is recorded.
            logger.info { "Install held — awaiting consent decision" }
            return _lastAttribution ?: TelvaToAttribution(attributed = false)
        }

        // Consent denied and the deferred link already routed — nothing more to do.
        if (!force && !consentGranted && store.getBoolean(Keys.DEFERRED_ROUTED)) {
            // Applies only when consent is not granted; with requireConsent off, consentGranted is
            // always true and this branch never runs.
            logger.info { "Deferred link already routed — nothing more without consent" }
            return _lastAttribution ?: TelvaToAttribution(attributed = false)
        }

        // Coalesce concurrent callers onto one in-flight install.
        val consent = consentGranted
        // The first caller's consent snapshot drives the shared job; callers that join an
        // in-flight install get its result even if consent changed meanwhile.
        val job = synchronized(lock) {
            // The job runs in the client scope, not in a caller's, so cancelling one waiting
            // caller does not cancel the install for the others.
            installJob ?: scope.async {
                try {
                    runInstall(consent)
                } finally {
                    // Clearing in finally lets the next call start a new install after success or
                    // failure; a failure reaches every waiting caller through await.
                    synchronized(lock) { installJob = null }
                }
            }.also { installJob = it }
        }
        return job.await()
    }

    /**
     * Sends one install request, then persists, logs, flushes and delivers the result;
     * consentAtStart decides whether this counts as the tracked install or only resolves the
     * deferred link.
     */
    private suspend fun runInstall(consentAtStart: Boolean): TelvaToAttribution {
        logger.info {
            if (consentAtStart) "Sending install event…" else "Resolving deferred link (no consent — not recorded)…"
        }

        val deviceId = deviceId()
        val clickId = clickIdProvider.fetchClickId()
        // Snapshot before it is set below, so the deferred link is routed only once.
        val routedBefore = store.getBoolean(Keys.DEFERRED_ROUTED)
        val request = InstallRequest(
            bundleId = deviceInfo.bundleId,
            platform = deviceInfo.platform,
            clickId = clickId,
            deviceId = deviceId,
            consentGranted = consentAtStart,
        )
        // Example: device id d1 gives key install:d1, so every attempt from that device shares one
        // key; a null id yields install:null.
        val key = "install:$deviceId" // deterministic per device
        var result = api.install(request, idempotencyKey = key)

        // Without consent, attributed is forced to false before the result is persisted or
        // delivered.
        if (!consentAtStart) {
            // No identity was recorded (consent denied / still awaiting) — route only.
            result = result.copy(id = null, attributed = false)
        }
        // Persisted before delivery, so lastAttribution and the stored copy already hold the
        // result when callbacks run.
        persist(result)

        if (!consentAtStart) {
            logger.debug { "Deferred link resolved for routing only → path: ${result.deepLink?.path ?: "/"}" }
        } else {
            // Consent granted: persist the install check so we never re-send the install, then
            // flush any events queued before consent was decided.
            store.putBoolean(Keys.INSTALL_TRACKED, true)
            // Events queued while consent was pending are sent right after the install, inside the
            // same job.
            flushEvents(api)
            if (result.attributed) {
                logger.info { "Install attributed" }
                logger.debug {
                    val campaign = result.deepLink?.campaign ?: "—"
                    val path = result.deepLink?.path ?: "/"
                    "Attribution → campaign: $campaign, path: $path"
                }
            } else {
                logger.info { "Organic install (no attribution match)" }
            }
        }

        // Set on both consent paths; this is what later lets performInstall stop routing-only
        // calls.
        store.putBoolean(Keys.DEFERRED_ROUTED, true)
        // Example: a first routing-only run sees routedBefore false and routes the link as
        // DEFERRED; a later consented run sees true and delivers only the attribution.
        deliverAttribution(result, deferredRouted = !routedBefore)
        return result
    }

    /**
     * Updates memory and the store together; init reads the stored form back with
     * Json.parseAttribution.
     */
    private fun persist(result: TelvaToAttribution) {
        _lastAttribution = result
        store.putString(Keys.LAST_ATTRIBUTION, Json.writeAttribution(result))
    }

    /**
     * Resolved again for every request through the provider, and it may be null.
     */
    private suspend fun deviceId(): String? = deviceIdProvider.resolve()

    // Deep-link handling
    /**
     * Resolves and delivers a TelvaTo deep link received via an intent. Returns `true` if the URL
     * was recognized as a TelvaTo link (and was handled), `false` otherwise. Fire-and-forget;
     * resolution is reported through [onLink] / [onError].
     */
    fun handleDeepLink(uri: Uri?): Boolean {
        // The link must parse and its host must match; a null uri is rejected before either check.
        val parsed = uri?.let { parse(it) }
        if (uri == null || parsed == null || !isTelvaToHost(uri)) {
            logger.debug { "Not a TelvaTo link — ignoring: $uri" }
            return false
        }
        // Returning true only means the link was accepted; resolution finishes later and is
        // reported through onLink or onError.
        scope.launch {
            runCatching { runOpen(uri, parsed) }
                .onFailure { error ->
                    logger.error { "Deep link handling failed: ${error.message}" }
                    reportError(error)
                }
        }
        return true
    }

    /**
     * Async [handleDeepLink]: resolves and returns the resolved link. Throws
     * [TelvaToError.NotATelvaToUrl] if [uri] isn't a TelvaTo URL.
     */
    @Throws(TelvaToError.NotATelvaToUrl::class)
    suspend fun handleDeepLinkAsync(uri: Uri): TelvaToDeepLink {
        // Same checks as handleDeepLink, but a rejected uri throws NotATelvaToUrl and resolution
        // runs in the caller's coroutine.
        val parsed = parse(uri)
        if (parsed == null || !isTelvaToHost(uri)) throw TelvaToError.NotATelvaToUrl
        return runOpen(uri, parsed)
    }

    /**
     * Always produces a link: a consented open is recorded with a fresh idempotency key, otherwise
     * it is only resolved, and a failure or null result falls back to a URL-only link.
     */
    private suspend fun runOpen(uri: Uri, parsed: ParsedLink): TelvaToDeepLink {
        logger.debug { "Handling deep link: $uri" }

        // Resolve the link so the host can route. Only a consented open is recorded; without consent
        // the destination is only resolved.
        val handled = runCatching {
            if (consentGranted) {
                val deviceId = deviceId()
                // A random key per call means each handled open is sent as a separate request.
                api.open(
                    OpenRequest(
                        bundleId = deviceInfo.bundleId,
                        platform = deviceInfo.platform,
                        clickId = null,
                        deviceId = deviceId,
                        host = parsed.host,
                        slug = parsed.slug,
                    ),
                    idempotencyKey = UUID.randomUUID().toString(),
                ).deepLink
            } else {
                logger.info { "Deep-link open not recorded — resolving destination only (no consent)" }
                api.resolve(host = parsed.host, slug = parsed.slug)
            }
        }.onFailure { error ->
            logger.warning { "Deep-link resolve failed — delivering a URL-only link: ${error.message}" }
            // The error is reported but the fallback link is still returned, so
            // handleDeepLinkAsync does not throw when resolution fails.
            reportError(error)
        }.getOrNull() ?: TelvaToDeepLink(
            // Never swallow a TelvaTo link: without a resolved link still hand the host the original
            // URL (path = query["path"] if present).
            slug = parsed.slug,
            url = uri.toString(),
            deepLinkPath = parsed.queryParams["path"],
        )

        // Set before delivery, so lastDeepLink matches what onLink receives.
        _lastDeepLink = handled
        logger.debug { "Deep link resolved → path: ${handled.path}" }
        // Always delivered as REENGAGEMENT; deferred links reach onLink only through
        // deliverAttribution.
        deliverDeepLink(handled)
        return handled
    }

    /**
     * Empty path segments are dropped, and a query parameter whose value is null becomes an empty
     * string through orEmpty.
     */
    private fun parse(uri: Uri): ParsedLink? =
        DeepLinkParser.parse(
            uri.host,
            (uri.pathSegments ?: emptyList()).filter { it.isNotEmpty() },
            uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() },
        )

    /**
     * Matches case-insensitively on whole labels: domain x.y accepts x.y and a.x.y but not ax.y;
     * an empty list accepts any host, and a uri with no host is rejected.
     */
    private fun isTelvaToHost(uri: Uri): Boolean {
        val domains = options.linkDomains
        if (domains.isEmpty()) return true
        val host = uri.host?.lowercase() ?: return false
        return domains.any { domain ->
            val d = domain.lowercase()
            host == d || host.endsWith(".$d")
        }
    }

    // Events
    /**
     * Reports a conversion / custom event. No-op when [TelvaToOptions.requireConsent] is set and
     * consent hasn't been granted (logged). Events are queued on failure and flushed later.
     * Fire-and-forget.
     */
    fun trackEvent(name: String, value: Double? = null, currency: String? = null) {
        // Exceptions from the async variant are dropped here because it has already logged, queued
        // and reported them.
        scope.launch {
            runCatching { trackEventAsync(name, value, currency) }
        }
    }

    /**
     * Async [trackEvent]: throws on failure. When dropped by the consent gate it returns a
     * non-attributing result without throwing.
     */
    suspend fun trackEventAsync(name: String, value: Double? = null, currency: String? = null): TelvaToEventResult {
        // Consent is checked before a request is built, so dropped events are neither sent nor
        // queued.
        if (!consentGranted) {
            logger.info { "Event '$name' dropped — awaiting consent" }
            return TelvaToEventResult(attributed = false)
        }
        val deviceId = deviceId()
        // Currency is uppercased, so usd is sent as USD; this same request object is the one
        // queued on failure.
        val request = EventRequest(
            bundleId = deviceInfo.bundleId,
            eventName = name,
            value = value,
            currency = currency?.uppercase(),
            platform = deviceInfo.platform,
            clickId = null,
            deviceId = deviceId,
        )
        // The key is made once and queued together with the request, so a retry from the queue
        // reuses it.
        val key = UUID.randomUUID().toString()
        try {
            val result = api.event(request, idempotencyKey = key)
            // After each successful send the queue is flushed too, so older queued events are
            // retried while the network is reachable.
            flushEvents(api)
            return result
        } catch (error: Throwable) {
            logger.warning { "Event '$name' failed; queued for retry: ${error.message}" }
            eventQueue.enqueue(request, key)
            reportError(error)
            // Rethrown after queueing, so the async caller sees the error even though the event
            // will be retried.
            throw error
        }
    }

    // Delivery
    private suspend fun deliverAttribution(result: TelvaToAttribution, deferredRouted: Boolean) = withContext(Dispatchers.Main) {
        // Runs on Main; callbacks and dedupe state are read under the lock, then invoked after it
        // is released.
        val shouldFire: Boolean
        val cb: ((TelvaToAttribution) -> Unit)?
        val link: ((TelvaToDeepLink, TelvaToLinkSource) -> Unit)?
        synchronized(lock) {
            // Equality decides duplicates: a result equal to the last delivered one, including one
            // already sent by onAttribution, fires nothing, not even the deferred link.
            shouldFire = lastDeliveredAttribution != result
            lastDeliveredAttribution = result
            cb = attributionCallback
            link = linkCallback
        }
        if (!shouldFire) return@withContext
        cb?.invoke(result)
        // Only the run that first set DEFERRED_ROUTED routes the link, and only when it has a
        // routable destination.
        if (deferredRouted) {
            result.deepLink?.let { deep ->
                if (deep.hasRoutableDestination) {
                    // With no onLink registered, the link is buffered for onLink instead; a newer
                    // buffered link replaces an older one.
                    if (link != null) {
                        link.invoke(deep, TelvaToLinkSource.DEFERRED)
                    } else {
                        // The host hasn't wired onLink yet — buffer until it does (don't drop the deep link).
                        synchronized(lock) { pendingDeferredLink = deep }
                    }
                }
            }
        }
    }

    private suspend fun deliverDeepLink(link: TelvaToDeepLink) = withContext(Dispatchers.Main) {
        // The callback is read at delivery time; a re-engagement link that arrives before onLink
        // is registered is not buffered.
        val cb = synchronized(lock) { linkCallback }
        cb?.invoke(link, TelvaToLinkSource.REENGAGEMENT)
    }

    private fun reportError(error: Throwable) {
        // With no error callback nothing is scheduled; logging is done by the callers.
        val cb = synchronized(lock) { errorCallback } ?: return
        runOnMain(ErrorCallbackAction(cb, error))
    }

    private fun runOnMain(block: () -> Unit) {
        // Launched on the client scope, so blocks still queued at shutdown are cancelled with it.
        scope.launch(Dispatchers.Main) { io.telvato.runOnMain(block) }
    }

    /**
     * Called only from configure when a newer instance replaces this one; it stops pending work
     * but leaves persisted state intact.
     */
    private fun shutdown() {
        scope.cancel()
    }
}
