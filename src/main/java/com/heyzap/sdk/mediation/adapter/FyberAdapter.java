/*
 * Connects the Fyber SDK to the mediation layer as a fetch-backed adapter for interstitial,
 * rewarded and offer wall ads. onInit reads the credentials and builds the lock queues, and
 * onStart configures the SDK and completes initializationFuture after a delay. fetch waits on that
 * future, then sends each creative type to its own fetch method, which resolves a SettableFuture
 * with either a cached ad or a FetchFailure. Each cached ad owns a MutexLock. It releases the lock
 * when its display closes or fails, and the fetch listeners release it on no fill or request
 * error.
 */
package com.heyzap.sdk.mediation.adapter;

import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.ads.interstitials.b_2;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.d;
import com.fyber.requesters.e;
import com.fyber.requesters.f;
import com.fyber.requesters.h;
import com.fyber.requesters.i;
import com.fyber.requesters.j;
import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.MutexLock;
import com.heyzap.common.concurrency.MutexQueue;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.MediationResult;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;
import com.heyzap.mediation.request.MediationRequest;
import com.heyzap.sdk.ads.FyberOfferWallWrapperActivity;
import com.heyzap.sdk.ads.FyberRewardedWrapperActivity;
import com.heyzap.sdk.ads.OfferWall;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FyberAdapter extends FetchBackedNetworkAdapter {

    private String appId;
    private String securityToken;
    /**
     * Serializes interstitials. fetch takes a slot here before requesting, and that lock is
     * released only when the resulting ad closes, fails or never loads.
     */
    private MutexQueue intShownLockQueue;
    /**
     * Same role as intShownLockQueue, but for rewarded ads.
     */
    private MutexQueue rvShownLockQueue;
    /**
     * Shared by both interstitial and rewarded fetches. Its lock is tied to the combined fetch
     * result rather than to display.
     */
    private MutexQueue fetchedLockQueue;
    /**
     * Completed by the delayed task in onStart. Both fetch and requestVirtualCurrencyUpdate wait
     * on it, so a fetch issued before onStart stays pending.
     */
    private SettableFuture<Void> initializationFuture = SettableFuture.create();

    @Override
    public Boolean isOnBoard() {
        return Utils.classExists("com.fyber.Fyber");
    }

    @Override
    public String getMarketingName() {
        return "Fyber Exchange";
    }

    @Override
    public String getMarketingVersion() {
        return Fyber.a;
    }

    @Override
    public String getCanonicalName() {
        return "fyber_exchange";
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> fetch(final FetchOptions options) {
        Logger.debug("FyberAdapter - fetch - " + options.getCreativeType());

        final SettableFuture<DisplayableFetchResult> result = SettableFuture.create();

        // Waits on the single initialization future and then runs the dispatch on the UI thread.
        FutureUtils.allOf(Collections.singletonList((SettableFuture)initializationFuture), executorService).addListener(new Runnable() {
            @Override
            public void run() {

                switch (options.getCreativeType()) {

                    case INCENTIVIZED: {
                        // Resolves once the previous rewarded lock has been released. Until then
                        // this fetch does not start.
                        final SettableFuture<MutexLock> future = rvShownLockQueue.awaitNextSlot();

                        future.addListener(new Runnable() {
                            @Override
                            public void run() {
                                // Takes the fetched-queue lock if one is free right now, or falls
                                // back to a new MutexLock, and binds it to the overall result
                                // future.
                                FutureUtils.getImmediatelyOrDefault(fetchedLockQueue.awaitNextSlot(), new MutexLock()).bindToFuture(result, executorService);

                                // The future has already completed inside its own listener, so
                                // this normally yields the queued lock. The fallback is a fresh
                                // lock.
                                MutexLock lock = FutureUtils.getImmediatelyOrDefault(future, new MutexLock());
                                FutureUtils.bind(fetchRewarded(lock), result, executorService);
                            }
                        }, uiThreadExecutorService);

                        break;
                    }

                    case STATIC: {
                        final SettableFuture<MutexLock> future = intShownLockQueue.awaitNextSlot();

                        future.addListener(new Runnable() {
                            @Override
                            public void run() {
                                FutureUtils.getImmediatelyOrDefault(fetchedLockQueue.awaitNextSlot(), new MutexLock()).bindToFuture(result, executorService);

                                MutexLock lock = FutureUtils.getImmediatelyOrDefault(future, new MutexLock());
                                FutureUtils.bind(fetchInterstitial(lock), result, executorService);
                            }
                        }, uiThreadExecutorService);
                        break;
                    }

                    case OFFERWALL: {
                        // The offer wall doesn't wait on a shown-lock queue, so it gets a fresh lock
                        FutureUtils.bind(fetchOfferWall(new MutexLock()), result, executorService);
                        break;
                    }

                    // Reached for any creative type other than the three handled above. The caller
                    // gets a failure result immediately instead of an exception.
                    default: {
                        result.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "not supported")));
                    }

                }

            }
        }, uiThreadExecutorService);



        return result;
    }

    /**
     * On success the lock passes to the cached ad, which releases it after display. On the two
     * failure callbacks the lock is released here, because no ad will ever own it.
     */
    private SettableFuture<DisplayableFetchResult> fetchOfferWall(final MutexLock lock) {
        Logger.debug("FyberAdapter - fetchOfferWall");

        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        e.a(new f() {

            @Override
            public void a(Intent intent) {
                Logger.debug("FyberAdapter - fetchOfferWall - onAdAvailable");
                // Does not unlock, because the offer wall ad releases the lock in its onHide or
                // onFailedToShow.
                future.set(new DisplayableFetchResult(new FyberOfferWallCachedAd(intent, lock)));
            }

            @Override
            public void a(AdFormat adFormat) {
                Logger.debug("FyberAdapter - fetchOfferWall - onAdNotAvailable");
                future.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "not available")));
                lock.unlock();
            }

            @Override
            public void a(RequestError requestError) {
                Logger.debug("FyberAdapter - fetchOfferWall - onRequestError");
                future.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));
                lock.unlock();
            }

        }).a(getContextRef().getActivity());

        return future;
    }

    /**
     * Completes the interstitial fetch future. A loaded ad is wrapped with the lock, and no-fill
     * or error paths set a failure and release the lock.
     */
    private class InterstitialFetchListener implements com.fyber.requesters.a_2 {

        private final MutexLock lock;
        private SettableFuture<DisplayableFetchResult> future;

        InterstitialFetchListener(MutexLock lock, SettableFuture<DisplayableFetchResult> future) {
            this.lock = lock;
            this.future = future;
        }

        @Override
        public void a(com.fyber.ads.a_2 fyberAd) {
            Logger.debug(getClass() + " onAdAvailable");

            // Casts the delivered ad to the interstitial type the cached ad needs. A different ad
            // type would throw ClassCastException here.
            future.set(new DisplayableFetchResult(new FyberInterstitialCachedAd((com.fyber.ads.interstitials.a_2) fyberAd, lock)));
        }

        @Override
        public void a(AdFormat adFormat) {
            // The future is set before the lock is released, so the next queued fetch starts only
            // after this one has reported.
            future.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "no fill")));
            Logger.debug(getClass() + "onAdNotAvailable - " + adFormat);

            lock.unlock();
        }

        @Override
        public void a(RequestError requestError) {
            future.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));
            Logger.debug(getClass() + "onRequestError - " + requestError.getDescription());

            lock.unlock();
        }
    }


    /**
     * Follows the same lock contract as fetchOfferWall. The Intent from the success callback is
     * kept so the rewarded wrapper activity can later be launched with its extras.
     */
    private SettableFuture<DisplayableFetchResult> fetchRewarded(final MutexLock lock) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        h.a(new f() {
            @Override
            public void a(Intent intent) {
                Logger.debug(getClass() + " onAdAvailable");

                future.set(new DisplayableFetchResult(new FyberIncentivizedCachedAd(lock, intent)));
            }

            @Override
            public void a(AdFormat adFormat) {
                Logger.debug(getClass() + "onAdNotAvailable - " + adFormat);
                future.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "not available")));

                lock.unlock();
            }

            @Override
            public void a(RequestError requestError) {
                Logger.debug(getClass() + "onRequestError - " + requestError.getDescription());

                future.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));
                lock.unlock();
            }


        }).a(getContextRef().getActivity());

        return future;
    }

    /**
     * The listener given to d.a has empty bodies. The future is completed only through the
     * InterstitialFetchListener attached afterward.
     */
    private SettableFuture<DisplayableFetchResult> fetchInterstitial(final MutexLock lock) {


        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        d request = d.a(new f() {
            @Override
            public void a(Intent intent) {

            }

            @Override
            public void a(AdFormat adFormat) {

            }

            @Override
            public void a(RequestError requestError) {

            }
        });

        // Without this listener, neither the future nor the lock would ever be settled for
        // interstitials.
        request.a(new InterstitialFetchListener(lock, future));
        request.a(getContextRef().getActivity());


        return future;
    }

    /**
     * Reads app_id and security_token from configuration. onStart later passes both to the SDK, so
     * they must be set before it runs.
     */
    @Override
    public void onInit() {

        appId = getConfiguration().getValue("app_id");
        securityToken = getConfiguration().getValue("security_token");

        onCallbackEvent("initialized");

        // All three queues run their hand-offs on the adapter's executorService.
        intShownLockQueue = new MutexQueue(executorService);
        rvShownLockQueue = new MutexQueue(executorService);
        fetchedLockQueue = new MutexQueue(executorService);
    }


    /**
     * Initialization is not tied to any SDK callback. Every fetch therefore waits at least until
     * the 6-second timer fires, even if the SDK is ready earlier.
     */
    @Override
    protected void onStart() {
        Fyber.a(appId, getContextRef().getActivity())
                .b(securityToken)
                .b()
                .a(false)
                .b(false);
        // Initialization is treated as complete after a fixed delay
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Completing with null releases every listener waiting in fetch and
                // requestVirtualCurrencyUpdate at once.
                initializationFuture.set(null);
            }
        }, 6, TimeUnit.SECONDS);
    }

    @Override
    public EnumSet<Constants.AdUnit> getAllAdUnitCapabilities() {
        return EnumSet.of(Constants.AdUnit.INTERSTITIAL, Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.OFFERWALL);
    }

    @Override
    public EnumSet<Constants.AdUnit> getConfiguredAdUnitCapabilities() {
        return getAllAdUnitCapabilities();
    }

    /**
     * Maps a creative type to the ad units that serve it, for example STATIC gives {INTERSTITIAL}.
     */
    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        EnumSet<Constants.AdUnit> result;
        switch (creativeType) {
            case STATIC:
                result = EnumSet.of(Constants.AdUnit.INTERSTITIAL);
                break;
            case INCENTIVIZED:
                result = EnumSet.of(Constants.AdUnit.INCENTIVIZED);
                break;
            case OFFERWALL:
                result = EnumSet.of(Constants.AdUnit.OFFERWALL);
                break;
            // Any other creative type gets an empty set, matching the failure fetch returns for
            // unsupported types.
            default:
                result = EnumSet.noneOf(Constants.AdUnit.class);
        }

        return result;
    }

    /**
     * Queues the request until initializationFuture completes, then runs it on executorService.
     * The callback receives either a success or an error through VirtualCurrencyListener.
     */
    public void requestVirtualCurrencyUpdate(final OfferWall.VirtualCurrencyCallback callback, final String currencyId) {
        initializationFuture.addListener(new Runnable() {
            @Override
            public void run() {
                j request = j.a(new VirtualCurrencyListener(callback));

                // The currency id is applied only when non-null. Otherwise the request is sent
                // without it.
                if (currencyId != null) {
                    request = request.b(currencyId);
                }

                request.a(getContextRef().getActivity());
            }
        }, executorService);

    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(new String[]{
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        });
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(new String[]{
                "com.fyber.ads.interstitials.InterstitialActivity",
        });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }


    /**
     * Converts SDK currency results into OfferWall response objects and forwards them to the
     * caller's callback.
     */
    private static class VirtualCurrencyListener implements i {
        private final OfferWall.VirtualCurrencyCallback callback;

        private VirtualCurrencyListener(OfferWall.VirtualCurrencyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void a(com.fyber.currency.a_2 currencyResponse) {
            OfferWall.VirtualCurrencyResponse response = new OfferWall.VirtualCurrencyResponse(currencyResponse.b(), currencyResponse.c(), currencyResponse.d(), currencyResponse.a());
            callback.onSuccess(response);
        }

        @Override
        public void a(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
            OfferWall.VirtualCurrencyErrorResponse.ErrorType errorType;

            // Three SDK error kinds map one to one onto the OfferWall error types, and every other
            // kind becomes ERROR_OTHER.
            switch (virtualCurrencyErrorResponse.a()) {
                case ERROR_INVALID_RESPONSE_SIGNATURE:
                    errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE_SIGNATURE;
                    break;
                case ERROR_INVALID_RESPONSE:
                    errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE;
                    break;
                case SERVER_RETURNED_ERROR:
                    errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.SERVER_RETURNED_ERROR;
                    break;
                default:
                    errorType = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_OTHER;
            }

            OfferWall.VirtualCurrencyErrorResponse response = new OfferWall.VirtualCurrencyErrorResponse(errorType, virtualCurrencyErrorResponse.b(), virtualCurrencyErrorResponse.c());
            callback.onError(response);
        }

        @Override
        public void a(RequestError requestError) {
            // A request-level failure is always reported as ERROR_BAD_REQUEST. The error's string
            // form and its description are passed as the two detail fields.
            callback.onError(new OfferWall.VirtualCurrencyErrorResponse(OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_BAD_REQUEST, requestError.toString(), requestError.getDescription()));
        }
    }

    /**
     * Launches FyberRewardedWrapperActivity with the fetched extras and turns the activity's
     * status callbacks into AdDisplay events. The reward outcome is reported through
     * incentiveListener.
     */
    public class FyberIncentivizedCachedAd implements CachedAd, FyberRewardedWrapperActivity.StatusListener {

        private final MutexLock lock;
        final Intent displayIntent;
        final AdDisplay adDisplay = new AdDisplay();

        FyberIncentivizedCachedAd(MutexLock lock, Intent intent) {
            this.lock = lock;
            // Only the extras are copied from the SDK intent. The component is replaced so the
            // wrapper activity is launched instead.
            final Intent displayIntent = new Intent(getContextRef().getActivity(), FyberRewardedWrapperActivity.class);

            if (intent.getExtras() != null) {
                displayIntent.putExtras(intent.getExtras());
            }

            this.displayIntent = displayIntent;
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult previousResult, DisplayOptions options) {
            // The listener is registered on the activity class before launch so that the activity
            // can report back to this ad. A later show replaces it.
            FyberRewardedWrapperActivity.setStatusListener(this);
            getContextRef().getActivity().startActivity(displayIntent);
            return adDisplay;
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener listener) {
        }

        @Override
        public void onShow() {
            adDisplay.displayEventStream.sendEvent(new DisplayResult());
        }

        @Override
        public void onHide() {
            // Releasing the lock here lets the next queued rewarded fetch begin.
            adDisplay.closeListener.set(true);
            lock.unlock();
        }

        @Override
        public void onFailedToShow() {
            // A failed show also releases the lock. Otherwise rewarded fetching would stay
            // blocked.
            adDisplay.displayEventStream.sendEvent(new DisplayResult("show failed", Constants.FetchFailureReason.INTERNAL));
            lock.unlock();
        }

        @Override
        public void onComplete() {
            // A true value marks the reward as earned, and onIncomplete sets false. Neither call
            // touches the lock, which is released only by onHide or onFailedToShow.
            adDisplay.incentiveListener.set(true);
        }

        @Override
        public void onIncomplete() {
            adDisplay.incentiveListener.set(false);
        }
    }


    /**
     * Works like the rewarded ad, with FyberOfferWallWrapperActivity as the target. Its lock comes
     * from fetch as a fresh MutexLock rather than from a queue.
     */
    public class FyberOfferWallCachedAd implements CachedAd {


        private final Intent displayIntent;
        private final AdDisplay adDisplay = new AdDisplay();

        private final MutexLock lock;

        FyberOfferWallCachedAd(Intent intent, MutexLock lock) {
            final Intent displayIntent   = new Intent(getContextRef().getActivity(), FyberOfferWallWrapperActivity.class);

            if (intent.getExtras() != null) {
                displayIntent.putExtras(intent.getExtras());
            }

            this.displayIntent = displayIntent;
            this.lock = lock;
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult previousResult, DisplayOptions options) {
            Logger.debug("FyberOfferWallCachedAd - show");

            // A new anonymous listener is built on each show. It closes over this ad's adDisplay
            // and lock.
            FyberOfferWallWrapperActivity.setStatusListener(new FyberOfferWallWrapperActivity.StatusListener() {
                @Override
                public void onShow() {
                    adDisplay.displayEventStream.sendEvent(new DisplayResult());
                }

                @Override
                public void onHide() {
                    adDisplay.closeListener.set(true);
                    lock.unlock();
                }

                @Override
                public void onFailedToShow() {
                    adDisplay.displayEventStream.sendEvent(new DisplayResult("failed to show", Constants.FetchFailureReason.UNKNOWN));
                    lock.unlock();
                }
            });

            OfferWall.OfferWallOptions offerWallOptions = request.getOfferWallOptions();

            Logger.debug("FyberOfferWallCachedAd - show - offerWallOptions: " + offerWallOptions);

            // displayIntent is a field, so an extra put here stays on the intent for later shows
            // of the same ad, even when those pass no options.
            if (offerWallOptions != null) {
                displayIntent.putExtra("EXTRA_SHOULD_CLOSE_ON_REDIRECT_KEY", offerWallOptions.closeOnRedirect);
            }

            // Unlike the rewarded ad, this launches from the requesting activity rather than from
            // the adapter's context activity.
            request.getRequestingActivity().startActivity(displayIntent);

            return adDisplay;
        }

        @Override
        public void setExpiryListener(ExpiryListener listener) {
        }
    }



    /**
     * Wraps a loaded interstitial. Its own SDK callbacks drive the AdDisplay streams and release
     * the interstitial lock.
     */
    public class FyberInterstitialCachedAd implements b_2, CachedAd {

        final com.fyber.ads.interstitials.a_2 fyberAd;
        final AdDisplay adDisplay = new AdDisplay();
        /**
         * Set once the ad has been shown, and read by onAdError to tell a display failure from an
         * error after display.
         */
        public boolean shown = false;

        private final MutexLock lock;

        FyberInterstitialCachedAd(com.fyber.ads.interstitials.a_2 fyberAd, MutexLock lock) {
            this.fyberAd = fyberAd;
            this.lock = lock;
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions options) {
            // Registers this object as the ad's listener, then shows it from the requesting
            // activity.
            fyberAd.a(this).a(request.getRequestingActivity());

            return adDisplay;
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener listener) {

        }

        @Override
        public void onAdShown(com.fyber.ads.interstitials.a_2 ad) {
            shown = true;
            adDisplay.displayEventStream.sendEvent(new DisplayResult());
        }

        @Override
        public void onAdClicked(com.fyber.ads.interstitials.a_2 ad) {
            adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public void onAdClosed(com.fyber.ads.interstitials.a_2 ad, InterstitialAdCloseReason reason) {
            // Closing releases the interstitial lock, so a waiting interstitial fetch can proceed.
            adDisplay.closeListener.set(true);
            lock.unlock();
        }

        @Override
        public void onAdError(com.fyber.ads.interstitials.a_2 ad, String errorString) {
            // An error after display is reported as a close. An error before display is reported
            // as a failed display result with the SDK's message. The lock is released in both
            // cases.
            if (shown) {
                adDisplay.closeListener.set(true);
            } else {
                adDisplay.displayEventStream.sendEvent(new DisplayResult(errorString, Constants.FetchFailureReason.INTERNAL));
            }

            lock.unlock();
        }
    }
}
