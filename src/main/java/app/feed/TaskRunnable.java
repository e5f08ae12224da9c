/*
 * Runs one of several unrelated deferred tasks, chosen by kind, against target. Each case casts
 * target to the type its kind expects, so a mismatched pair fails with ClassCastException. The
 * tasks include dismissing a bridge host's dialog, unloading the native model, invalidating an
 * options menu and running a pending fully-drawn report. Others refresh an activity delegate, load
 * emoji font metadata, dispatch process pause and stop events, and recreate an activity. Instances
 * hold only the kind and target they were built with.
 */
package app.feed;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import app.chundu.yug.YugLlm;

import emoji.EmojiSupport;
import fontprovider.FontLoader;
import fontprovider.FontResult;
import recreate.RecreateCallbacks;
import recreate.RecreateReflection;
import recreate.RecreateTask;
import typeface.TypefaceFactory;
import ui.ActivityDelegate;
import ui.BaseActivity;
import widget.ViewState;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

public final class TaskRunnable implements Runnable {
  public final int kind;
  public final Object target;

  public TaskRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        Dialog dialog = (Dialog) ((JsBridge) target).host.dialog;
        dialog.dismiss();
        return;
      }

      case 1: {
        YugLlm llm = (YugLlm) target;
        // The native unload runs only when the native library is loaded, but loadedModelId is
        // cleared either way.
        if (YugLlm.nativeLoaded) {
          llm.getClass();
          YugLlm.nUnload();
        }
        llm.loadedModelId = null;
        return;
      }

      case 2:
        ((BaseActivity) target).invalidateOptionsMenu();
        return;

      case 3: {
        androidx.activity.ReportFullyDrawnExecutor reporter = (androidx.activity.ReportFullyDrawnExecutor) target;
        // The pending runnable runs once and is cleared after a normal return. It stays set if it
        // throws.
        Runnable runnable = reporter.runnable;
        if (runnable != null) {
          runnable.run();
          reporter.runnable = null;
          return;
        }
        return;
      }

      case 4:
        ActivityDelegate.refresh((ActivityDelegate) target);
        return;

      case 5: {
        androidx.emoji2.text.FontRequestMetadataLoader loader = (androidx.emoji2.text.FontRequestMetadataLoader) target;
        // When callback is already null, no font work is done at all.
        synchronized (loader.lock) {
          // The callback is checked under loader.lock, the same lock held when it is read again
          // below.
          if (loader.callback == null) {
            return;
          }
        }
        Throwable failure;
        try {
          FontResult font = loader.retrieveFontInfo();
          int resultCode = font.resultCode;
          if (resultCode == 2) {
            synchronized (loader.lock) {
            }
          }
          // Any non-zero result code throws, and the outer catch turns that into onFailed.
          if (resultCode != 0) {
            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
          }
          androidx.emoji2.text.MetadataRepo repo;
          try {
            // The trace sections nest, and the finally blocks close the inner one before the outer
            // even when creation throws.
            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
            FontLoader helper = loader.fontLoader;
            Context context = loader.context;
            helper.getClass();
            // Loading needs both a typeface built from the font and a memory-mapped view of its
            // file, and fails if either is null.
            Typeface typeface = TypefaceFactory.impl.createFromFonts(context, new FontResult[]{font}, 0);
            MappedByteBuffer buffer = EmojiSupport.mapFile(loader.context, font.uri);
            if (buffer == null || typeface == null) {
              throw new RuntimeException("Unable to open file.");
            }
            try {
              Trace.beginSection("EmojiCompat.MetadataRepo.create");
              repo = new androidx.emoji2.text.MetadataRepo(typeface, EmojiSupport.readMetadata(buffer));
            } finally {
              Trace.endSection();
            }
          } finally {
            Trace.endSection();
          }
          // The callback is read again under the lock because it may have become null during
          // loading, in which case the result is dropped.
          synchronized (loader.lock) {
            EmojiSupport callback = loader.callback;
            if (callback != null) {
              callback.onLoaded(repo);
            }
          }
          // cleanUp() runs after both the success and the failure callbacks.
          loader.cleanUp();
          return;
        } catch (Throwable th) {
          failure = th;
        }
        synchronized (loader.lock) {
          EmojiSupport callback = loader.callback;
          if (callback != null) {
            callback.onFailed(failure);
          }
        }
        loader.cleanUp();
        return;
      }

      case 6: {
        androidx.lifecycle.ProcessLifecycleOwner lifecycleOwner = (androidx.lifecycle.ProcessLifecycleOwner) target;
        int resumedCount = lifecycleOwner.resumedCounter;
        androidx.lifecycle.LifecycleRegistry registry = lifecycleOwner.registry;
        // ON_STOP is dispatched only once startedCounter is also 0 and the pause has been recorded
        // in pauseSent.
        if (resumedCount == 0) {
          lifecycleOwner.pauseSent = true;
          registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
        }
        if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
          registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
          lifecycleOwner.stopSent = true;
          return;
        }
        return;
      }

      case 7: {
        Activity activity = (Activity) target;
        // Nothing is done for an activity that is already finishing.
        if (!activity.isFinishing()) {
          int sdk = Build.VERSION.SDK_INT;
          // On Android 9 and later, the platform recreate is used directly.
          if (sdk >= Build.VERSION_CODES.P) {
            activity.recreate();
            return;
          }
          // Taking the reflective path needs a stop method on every release, plus the relaunch
          // method on Android 8.0 and 8.1.
          boolean relaunchNeeded = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1;
          Method relaunch = RecreateReflection.relaunchMethod;
          // Relaunch through the activity thread where reflection allows it, else recreate normally.
          if ((!relaunchNeeded || relaunch != null)
              && (RecreateReflection.stopMethod != null || RecreateReflection.stopMethodLegacy != null)) {
            try {
              // The token and thread are read by reflection. If either is null, or any reflective
              // step throws, control falls through to a plain recreate.
              Object token = RecreateReflection.tokenField.get(activity);
              if (token != null) {
                Object thread = RecreateReflection.threadField.get(activity);
                if (thread != null) {
                  Application application = activity.getApplication();
                  RecreateCallbacks callbacks = new RecreateCallbacks(activity);
                  application.registerActivityLifecycleCallbacks(callbacks);
                  Handler handler = RecreateReflection.mainHandler;
                  // One RecreateTask is posted before recreating and a second one in the finally
                  // block, so the second is queued even if the recreate call throws.
                  handler.post(new RecreateTask(callbacks, 0, token));
                  try {
                    if (relaunchNeeded) {
                      // The arguments are passed by position to the reflected method, so they must
                      // match its parameter count and types.
                      relaunch.invoke(thread, token, null, null, 0, false, null, null, false, false);
                    } else {
                      activity.recreate();
                    }
                  } finally {
                    handler.post(new RecreateTask(application, callbacks, 1, false));
                  }
                  return;
                }
              }
            } catch (Throwable th2) {
            }
          }
          activity.recreate();
          return;
        }
        return;
      }

      default: {
        ViewState state = (ViewState) target;
        state.getClass();
        return;
      }
    }
  }
}
