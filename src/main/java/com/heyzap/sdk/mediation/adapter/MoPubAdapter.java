/*
 * Mediates MoPub interstitial, rewarded video and banner ads. onInit reads phone and tablet ad
 * unit ids from the configuration into two maps and records each unit that has at least one id.
 * fetch first checks that every requested unit was configured, then branches on creative type.
 * Interstitials and rewarded videos return a pending future that their listener completes on the
 * load callback. Banners return an already-completed result that wraps a shared CachedBanner,
 * which builds and loads a MoPubView only when shown. Listener callbacks then drive the AdDisplay
 * handed back by show, and getFetchFailureReason turns MoPub error codes into fetch failure
 * reasons.
 */
package com.heyzap.sdk.mediation.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.LargeSet;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.MediationResult;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;
import com.heyzap.mediation.request.MediationRequest;
import com.heyzap.sdk.ads.HeyzapAds;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoPubAdapter extends FetchBackedNetworkAdapter {
    /**
     * Phone ad unit ids, keyed by unit, read by onInit from keys of the form lowercased unit plus
     * "_ad_unit_id".
     */
    private final Map<Constants.AdUnit, String> placementIds = new HashMap<>();
    /**
     * Tablet ad unit ids, read from the same keys with "_tablet" appended.
     */
    private final Map<Constants.AdUnit, String> tabletPlacementIds = new HashMap<>();
    /**
     * Units with a phone id, a tablet id or both. fetch fails any request that names a unit
     * outside this set, and the set is returned as-is as the configured capabilities.
     */
    private final EnumSet<Constants.AdUnit> configuredAdUnits = EnumSet.noneOf(Constants.AdUnit.class);
    /**
     * Created on the first banner fetch and reused by every later banner fetch, because it holds
     * no per-request state.
     */
    private CachedBanner cachedBannerAd;

    @Override
    public Boolean isOnBoard() {
        // Reports the network as on board only when the MoPub SDK entry class can be found at
        // runtime.
        return Utils.classExists("com.mopub.common.MoPub");
    }

    @Override
    public String getMarketingName() {
        return "MoPub";
    }

    @Override
    public String getMarketingVersion() {
        return "4.15.0";
    }

    @Override
    public String getCanonicalName() {
        return "mopub";
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so a back press is never consumed here.
        return false;
    }

    @Override
    public EnumSet<Constants.AdUnit> getAllAdUnitCapabilities() {
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL, Constants.AdUnit.BANNER);
    }

    @Override
    public EnumSet<Constants.AdUnit> getConfiguredAdUnitCapabilities() {
        return configuredAdUnits;
    }

    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType type) {
        // STATIC creatives map to INTERSTITIAL, and the other two types map to the unit of the
        // same name. Any other type gets an empty set.
        switch(type) {
            case STATIC:
                return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            case INCENTIVIZED:
                return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            case BANNER:
                return EnumSet.of(Constants.AdUnit.BANNER);
            default:
                return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    @Override
    protected SettableFuture<DisplayableFetchResult>  fetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> fetchFuture;

        // A unit counts as configured when either its phone or its tablet id was given. The id
        // looked up at load time falls back to the other form factor's id when one is missing.
        if (!configuredAdUnits.containsAll(fetchOptions.getAdUnits().getBackingSet())) {
            // The failure result is set before the future is returned, so the caller sees it at
            // once. For example, a banner request when only interstitial ids were configured ends
            // here with CONFIGURATION_ERROR.
            fetchFuture = SettableFuture.create();
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "No configuration found for ad type: " + fetchOptions.getCreativeType())));
        } else {
            switch (fetchOptions.getCreativeType()) {
                case STATIC:
                    final InterstitialListener listener = new InterstitialListener();
                    // The interstitial is built and loaded on the UI thread, while the future is
                    // returned to the caller right away.
                    uiThreadExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // getActivity is used without a null check because onInit already
                            // throws when there is no Activity.
                            MoPubInterstitial interstitial = new MoPubInterstitial(getContextRef().getActivity(), getAdUnitIdForFormFactor(Constants.AdUnit.INTERSTITIAL));
                            interstitial.setInterstitialAdListener(listener);
                            // In debug builds the ad is put in testing mode.
                            if (Utils.isDebug(getContextRef().getActivity())) {
                                interstitial.setTesting(true);
                            }
                            interstitial.load();
                        }
                    });
                    // Stays pending until the listener gets onInterstitialLoaded or
                    // onInterstitialFailed.
                    fetchFuture = listener.getFuture();

                    break;
                case INCENTIVIZED:
                    RewardedVideoListener videoListener = new RewardedVideoListener();
                    // The listener is set through a static call before the load, so the callbacks
                    // for this load complete this listener's future.
                    MoPubRewardedVideos.setRewardedVideoListener(videoListener);

                    // No data is being passed
                    MoPubRewardedVideos.loadRewardedVideo(getAdUnitIdForFormFactor(Constants.AdUnit.INCENTIVIZED), new MediationSettings[0]);
                    // Completes when the load succeeds or fails, through
                    // onRewardedVideoLoadSuccess or onRewardedVideoLoadFailure.
                    fetchFuture = videoListener.getFuture();

                    break;
                case BANNER:
                    // Banners do not fetch, they are ready instantly.

                    if (cachedBannerAd == null) {
                        // Created only once and then shared across banner fetches.
                        cachedBannerAd = new CachedBanner();
                    }

                    fetchFuture = SettableFuture.create();
                    fetchFuture.set(new DisplayableFetchResult(cachedBannerAd));
                    break;
                default:
                    fetchFuture = SettableFuture.create();
            }
        }

        return fetchFuture;
    }

    /**
     * Returns null when the unit has no id in either map. fetch only reaches it for configured
     * units, and those always have at least one id.
     */
    private String getAdUnitIdForFormFactor(Constants.AdUnit adUnit) {
        // The decor view height is scaled back and compared with 720. At or below 720 the phone
        // ids are used, above it the tablet ids. For example, a scaled height of 800 picks
        // tabletPlacementIds. Before layout the height is 0, so phone ids are used. A unit with no
        // id for the chosen form factor uses its id for the other one.
        int height = getContextRef().getActivity().getWindow().getDecorView().getHeight();
        int scaledHeight = Utils.getInverseScaledSize(getContextRef().getActivity(), height);

        if (scaledHeight <= 720) {
            return placementIds.containsKey(adUnit) ? placementIds.get(adUnit) : tabletPlacementIds.get(adUnit);
        } else {
            return tabletPlacementIds.containsKey(adUnit) ? tabletPlacementIds.get(adUnit) : placementIds.get(adUnit);
        }
    }

    @Override
    public List<String> getPermissions() {
        // Android permissions the MoPub integration expects the host app to declare.
        return Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public List<String> getActivities() {
        // Activity classes from the MoPub SDK that must be declared in the app manifest.
        return Arrays.asList("com.mopub.mobileads.MoPubActivity", "com.mopub.mobileads.MraidActivity",
                "com.mopub.common.MoPubBrowser", "com.mopub.mobileads.MraidVideoPlayerActivity",
                "com.mopub.mobileads.RewardedMraidActivity");
    }

    @Override
    protected void onInit() {
        // Every later step in this adapter calls getActivity without checking it, so a context
        // that is not an Activity is rejected here.
        if (getContextRef().getActivity() == null) {
            throw new ConfigurationError("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable MoPub.");
        } else {
            // Each unit is checked for two keys. For a unit whose string form is BANNER, the keys
            // are "banner_ad_unit_id" and "banner_ad_unit_id_tablet".
            for (Constants.AdUnit adUnit : Constants.AdUnit.values()) {
                List<String> idTypes = Arrays.asList("", "_tablet");
                for (String suffix : idTypes) {
                    String param = adUnit.toString().toLowerCase() + "_ad_unit_id" + suffix;

                    String placementId = getConfiguration().getValue(param);
                    if (placementId != null) {
                        try {
                            // The empty suffix stores the id in the phone map, and "_tablet"
                            // stores it in the tablet map.
                            if (suffix == "") {
                                placementIds.put(adUnit, placementId);
                            } else {
                                tabletPlacementIds.put(adUnit, placementId);
                            }
                            // A unit becomes configured as soon as either id is found. Adding it
                            // twice has no effect in an EnumSet.
                            configuredAdUnits.add(adUnit);
                        } catch (IllegalArgumentException e) {
                            // An IllegalArgumentException raised while storing the id is reported
                            // as a ConfigurationError that names the id.
                            throw new ConfigurationError("Invalid placementId: " + placementId);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // When a banner is configured, a banner-only fetch starts here, so a cached banner result
        // is ready before the first show.
        if (configuredAdUnits.contains(Constants.AdUnit.BANNER)) {
            // pre-fetch banner
            FetchOptions options = FetchOptions.builder("mopub", Constants.CreativeType.BANNER, Constants.AuctionType.MONETIZATION).setAdUnit(LargeSet.of(Constants.AdUnit.BANNER)).build();
            start(options);
        }

        // Rewarded video is initialized once at start, and only when an incentivized id was
        // configured.
        if (configuredAdUnits.contains(Constants.AdUnit.INCENTIVIZED)) {
            // initalize video
            MoPubRewardedVideos.initializeRewardedVideo(getContextRef().getActivity(), new MediationSettings[0]);
        }
    }

    /**
     * Groups MoPub error codes by cause. For example, NETWORK_NO_FILL becomes NO_FILL, and
     * NO_CONNECTION becomes NETWORK_ERROR. Codes not listed here become UNKNOWN.
     */
    private Constants.FetchFailureReason getFetchFailureReason(MoPubErrorCode mopubErrorCode) {
        switch (mopubErrorCode) {
            case NO_FILL:
            case NETWORK_NO_FILL:
                return Constants.FetchFailureReason.NO_FILL;
            case SERVER_ERROR:
                return Constants.FetchFailureReason.REMOTE_ERROR;
            case ADAPTER_CONFIGURATION_ERROR:
                return Constants.FetchFailureReason.BAD_CREDENTIALS;
            case NETWORK_TIMEOUT:
                return Constants.FetchFailureReason.TIMEOUT;
            case NETWORK_INVALID_STATE:
            case VIDEO_DOWNLOAD_ERROR:
            case NO_CONNECTION:
                return Constants.FetchFailureReason.NETWORK_ERROR;
            case MRAID_LOAD_ERROR:
            case INTERNAL_ERROR:
            case ADAPTER_NOT_FOUND:
            case VIDEO_CACHE_ERROR:
            case VIDEO_NOT_AVAILABLE:
            case VIDEO_PLAYBACK_ERROR:
            case EXPIRED:
            case WARMUP:
            case CANCELLED:
            case REWARD_NOT_SELECTED:
            case REWARDED_CURRENCIES_PARSING_ERROR:
                return Constants.FetchFailureReason.INTERNAL;
            default:
                return Constants.FetchFailureReason.UNKNOWN;
        }
    }

    /**
     * Holds the fetch future and the AdDisplay for one rewarded video fetch. Load callbacks
     * complete the future, and playback callbacks drive the display.
     */
    private class RewardedVideoListener implements MoPubRewardedVideoListener {
        private final SettableFuture<DisplayableFetchResult> fetchFuture;

        private final AdDisplay adDisplay;

        public RewardedVideoListener() {
            fetchFuture = SettableFuture.create();

            adDisplay = new AdDisplay(false);
            // Unlike the interstitial listener, the rewarded display gets a refetch delay of 60.
            adDisplay.setRefetchDelay(60);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onRewardedVideoLoadSuccess(final String adUnitId) {
            // The cached ad keeps the loaded ad unit id. Each show plays that id and returns the
            // same AdDisplay that later callbacks update.
            fetchFuture.set(new DisplayableFetchResult(new CachedAd() {
                @Override
                public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions options) {
                    // Called on the caller's thread, whereas the interstitial show is posted to
                    // the UI thread.
                    MoPubRewardedVideos.showRewardedVideo(adUnitId);
                    return adDisplay;
                }

                // Left empty, so an expiry listener is never notified.
                @Override
                public void setExpiryListener(ExpiryListener expiryListener) {
                }
            }));
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            // The MoPub error code is passed through getFetchFailureReason, so failures such as
            // NO_FILL reach the caller in mediation terms.
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(getFetchFailureReason(errorCode))));
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            // Display is reported when playback starts, not when show is called.
            adDisplay.notifyDisplay();
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            // Not sure if the ad has finished or failed or what. Wait for close?
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            // Clicks reach the display as they happen.
            adDisplay.handleClick();
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            // will this be triggered after a failed load?
            adDisplay.notifyHide();
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
            // Every completion is reported as valid and finished, and as incentivized only when
            // the network reports the reward as successful.
            AdDisplay.CompletionStatus status = reward.isSuccessful() ?
                    AdDisplay.CompletionStatus.forFlags(AdDisplay.VALID,
                            AdDisplay.FINISHED,
                            AdDisplay.INCENTIVIZED) :
                    AdDisplay.CompletionStatus.forFlags(AdDisplay.VALID,
                            AdDisplay.FINISHED);
            // The reward status decides only whether the INCENTIVIZED flag is added to the
            // completion.
            adDisplay.notifyComplete(status);
        }

        public SettableFuture<DisplayableFetchResult> getFuture() {
            return fetchFuture;
        }
    }



    /**
     * Holds the fetch future and the AdDisplay for one interstitial fetch. The loaded interstitial
     * is captured by the cached ad it produces.
     */
    private class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {
        private final SettableFuture<DisplayableFetchResult> fetchFuture;

        private final AdDisplay adDisplay;

        public InterstitialListener() {
            fetchFuture = SettableFuture.create();

            adDisplay = new AdDisplay(false);
        }

        @Override
        public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
            // The cached ad keeps the loaded MoPubInterstitial, so show needs no further lookup.
            fetchFuture.set(new DisplayableFetchResult(new CachedAd() {
                @Override
                public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions options) {
                    // show is posted to the UI thread, and adDisplay is returned before the ad
                    // appears. Display is reported later by onInterstitialShown.
                    uiThreadExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            interstitial.show();
                        }
                    });
                    return adDisplay;
                }

                @Override
                public void setExpiryListener(ExpiryListener expiryListener) {
                }
            }));
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            // Load failures complete the future with a reason mapped from the MoPub error code.
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(getFetchFailureReason(errorCode))));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // Marks the display as shown once the interstitial is on screen.
            adDisplay.notifyDisplay();
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // Dismissal is reported as a hide.
            adDisplay.notifyHide();
        }

        public SettableFuture<DisplayableFetchResult> getFuture() {
            return fetchFuture;
        }
    }

    /**
     * Links one banner view to its AdDisplay and to the layout that wraps it. The layout is
     * attached to the activity only after the first successful load.
     */
    private class BannerListener implements MoPubView.BannerAdListener {
        private final AdDisplay adDisplay;
        private RelativeLayout layout;

        BannerListener(AdDisplay adDisplay, RelativeLayout layout) {
            this.adDisplay = adDisplay;
            this.layout = layout;
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            // The layout is put on the activity's content once; a refreshed banner is already in it.
            if (layout.getParent() == null) {
                // The wrapper layout fills the content area, and the banner sits inside it at
                // bottom center through its layout rules.
                getContextRef().getActivity().addContentView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            adDisplay.notifyDisplay();
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode mopubErrorCode) {
            // Every banner error is reported as ON_LOAD_FAILED, whatever the MoPub code.
            adDisplay.notifyFailure(Constants.AdUnit.BANNER, Constants.FailureReason.ON_LOAD_FAILED);
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            // An expand counts as the click.
            adDisplay.handleClick();
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            // A collapse is reported as a hide.
            adDisplay.notifyHide();
        }
    }

    /*
       The MoPub banner needs no fetch: it builds and loads its MoPubView when shown.
    */
    private class CachedBanner implements CachedAd {
        /**
         * Each show builds a new layout, MoPubView and AdDisplay, so repeated shows never share a
         * view. The view is built on the UI thread, and the display is returned before it exists.
         */
        @Override
        public AdDisplay show(final MediationRequest request, MediationResult result, DisplayOptions options) {
            final AdDisplay adDisplay = new AdDisplay();
            uiThreadExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout layout = new RelativeLayout(getContextRef().getActivity());

                    int width;
                    int height;


                    // The request must carry banner options, because they are read without a null
                    // check.
                    HeyzapAds.BannerOptions bannerOptions = request.getBannerOptions();

                    // A positive container size is converted back to scaled units. A non-positive
                    // size, such as -1 or -2, is kept as a flag. A generic banner size is used as
                    // given.
                    if (bannerOptions.getContainerViewSize() != null) {
                        HeyzapAds.CreativeSize size = bannerOptions.getContainerViewSize();

                        if (size.getWidth() > 0) {
                            width = Utils.getInverseScaledSize(getContextRef().getActivity(), size.getWidth());
                        } else {
                            width = size.getWidth();
                        }

                        if (size.getHeight() > 0) {
                            height = Utils.getInverseScaledSize(getContextRef().getActivity(), size.getHeight());
                        } else {
                            height = size.getHeight();
                        }
                    } else {
                        HeyzapAds.CreativeSize size = bannerOptions.getGenericBannerSize();
                        width = size.getWidth();
                        height = size.getHeight();

                    }

                    // A width of -1 means the full decor view width in pixels. Any other width is
                    // scaled from units to pixels.
                    if (width == -1) {
                        width = getContextRef().getActivity().getWindow().getDecorView().getWidth();
                    } else {
                        width = Utils.getScaledSize(getContextRef().getActivity(), width);
                    }

                    // A height of -1 or -2 is chosen from the screen height. For example, a scaled
                    // height of 600 gives 50, and 900 gives 90 on a tablet or 50 otherwise.
                    // Heights of 400 or less give 32.
                    if (height == -2 || height == -1) {
                        int dheight = getContextRef().getActivity().getWindow().getDecorView().getHeight();
                        int scaledHeight = Utils.getInverseScaledSize(getContextRef().getActivity(), dheight);

                        if (scaledHeight <= 400) {
                            height = 32;
                        } else if (scaledHeight <= 720) {
                            height = 50;
                        } else if (Utils.isTablet(getContextRef().getActivity())) {
                            height = 90;
                        } else {
                            height = 50;
                        }
                    }

                    // The height, whether given or chosen, is now scaled to pixels, just as the
                    // width was above.
                    height = Utils.getScaledSize(getContextRef().getActivity(), height);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

                    // The banner is placed at the bottom of the layout, centered horizontally.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);


                    MoPubView moPubView= new MoPubView(getContextRef().getActivity());
                    // The form factor is decided at show time, from the decor view height at that
                    // moment.
                    moPubView.setAdUnitId(getAdUnitIdForFormFactor(Constants.AdUnit.BANNER));
                    BannerListener listener = new BannerListener(adDisplay, layout);
                    moPubView.setBannerAdListener(listener);

                    if (Utils.isDebug(getContextRef().getActivity())) {
                        moPubView.setTesting(true);
                    }

                    // The view goes into the layout before the load starts. The layout itself
                    // reaches the screen only in onBannerLoaded.
                    layout.addView(moPubView, params);

                    moPubView.loadAd();
                }
            });

            return adDisplay;

        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
            // No ads expire
        }
    }
}
