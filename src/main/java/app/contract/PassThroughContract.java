/*
 * Hands the caller's Intent through unchanged as the launch Intent, and wraps the returned result
 * code and Intent in an ActivityResult.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.Intrinsics;

public final class PassThroughContract extends ResultContract {
   public static final PassThroughContract.Companion Companion = new PassThroughContract.Companion();

   public Intent passThrough(Context context, Intent intent) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(intent, "input");
      return intent;
   }

   public ActivityResult parseResult(int i, Intent intent) {
      return new ActivityResult(i, intent);
   }

   public static final class Companion {
      private Companion() {
      }
   }

   public Intent createIntent(Context context, Object input) {
      // The untyped input is cast to Intent, so any other input type fails here with
      // ClassCastException.
      return passThrough(context, (Intent)input);
   }

}
