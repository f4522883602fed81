package com.norletor.smartid.features;

import android.content.Context;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves feature flags from SmartIdFeatureCache. A periodic pull keeps the cache fresh, and reads
 * pull first whenever the cache has expired.
 */
public class SmartIdFeatureClientImplementation implements SmartIdFeatureClient {

  private static final String TAG = "SmartIdFeatureClientImpl";

  private SmartIdFeatureCache featureCache;
  private Disposable scheduleDisposable;

  public SmartIdFeatureClientImplementation(Context ctx) {

    featureCache = new SmartIdFeatureCache(ctx);

    // First tick delay. For example, with a 60000 ms period and 15000 ms left, the first pull runs
    // at 15000 ms and then every 60000 ms.
    long initialDelay;
    if (featureCache.isExpired()) {
      // Expired cache => wait a full period, requests pull on demand meanwhile
      initialDelay = featureCache.getMsExpirePeriod();
    } else {
      // Fresh cache => let's wait it expire
      initialDelay = featureCache.getMsUntilExpiration();
    }

    // Schedule a periodical pull of the fresh feature state
    scheduleDisposable =
        Observable.interval(initialDelay, featureCache.getMsExpirePeriod(), TimeUnit.MILLISECONDS)
            .flatMap(
                x -> {
                  // Errors are swallowed per tick, because one error reaching interval would end
                  // the whole schedule.
                  Log.d(TAG, "Periodical pull");
                  // Prevent termination for requested feature(s) in case of error
                  return pullFeatures().onErrorResumeNext(e -> Completable.complete()).toObservable();
                }
            )
            .subscribe();
    Log.d(TAG, "Periodical pull was scheduled");
  }

  @Override
  public Completable pullFeatures() {
    Log.d(TAG, "pullFeatures");
    return featureCache.pullFeatures();
  }

  @Override
  public Single<Boolean> getFeatureEnabled(String featureName) {

    Log.d(TAG, "getFeatureEnabled " + featureName);

    // A failed pull, or a failed lookup after it, falls back to the cached value. A feature absent
    // from the cache still ends in NoSuchElementException.
    if (featureCache.isExpired()) {
      // Fresh feature priority
      return pullFeatures()
          .andThen(getFeatureSingle(featureName))
          .onErrorResumeNext(getFeatureSingle(featureName));
    } else {
      // We have up to date cache just return is
      return getFeatureSingle(featureName);
    }
  }

  @Override
  public Observable<Boolean> observeFeatureEnabled(String featureName) {

    Log.d(TAG, "observeFeatureEnabled " + featureName);

    if (featureCache.isExpired()) {
      // Fresh feature priority
      return pullFeatures()
          .andThen(getFeatureObservable(featureName))
          .onErrorResumeNext(getFeatureObservable(featureName));
    } else {
      // We have up to date cache just return observable
      return getFeatureObservable(featureName);
    }
  }

  /**
   * Single.create reads the cache only on subscription, so after andThen it sees the state written
   * by the pull.
   */
  private Single<Boolean> getFeatureSingle(String featureName) {
    return Single.create(
        emitter -> {
          Boolean isFeatureEnabled = featureCache.getFeatureEnabled(featureName);
          if (isFeatureEnabled != null) {
            emitter.onSuccess(isFeatureEnabled);
          } else {
            emitter.onError(new NoSuchElementException("Feature is missing: " + featureName));
          }
        }
    );
  }

  /**
   * Holds the listener registered at subscription so that dispose can unregister it.
   */
  private Observable<Boolean> getFeatureObservable(String featureName) {
    AtomicReference<SmartIdFeatureCache.FeatureListener> listenerAtomicReference = new AtomicReference<>();
    return Observable.create(
        (ObservableEmitter<Boolean> emitter) -> {
          // Feature cache lock not required. We will receive fresh state in any case.
          if (!featureCache.isEmpty()) {
            // We have at least something in the cache. Use this value for early notification.
            final Boolean features = featureCache.getFeatureEnabled(featureName);
            // A non-empty cache without this feature ends the stream before any listener is
            // registered. An empty cache emits nothing until the first change notification.
            if (features == null) {
              emitter.onError(new NoSuchElementException("Feature is missing: " + featureName));
              return;
            } else {
              emitter.onNext(features);
            }
          }
          final SmartIdFeatureCache.FeatureListener featureListener =
              (feature, isEnabled) -> {
                // The cache notifies every feature change, so only this name is forwarded.
                if (featureName.equals(feature)) {
                  Log.d(TAG, "Notify ID feature " + feature + " change to " + isEnabled);
                  emitter.onNext(isEnabled);
                }
              };
          listenerAtomicReference.set(featureListener);

          featureCache.subscribe(featureListener);
        })
        .doOnDispose(() -> {
              Log.d(TAG, "Feature observer dispose for " + featureName);
              SmartIdFeatureCache.FeatureListener listener = listenerAtomicReference.get();
              if (listener != null) {
                featureCache.unsubscribe(listener);
              }
            }
        );
  }
}
