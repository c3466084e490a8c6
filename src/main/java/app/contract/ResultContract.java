/*
 * Base for contracts that turn an input into a launch Intent and turn a result code plus Intent
 * back into a value. getSynchronousResult returns null unless a subclass overrides it, meaning
 * there is no immediate answer.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultContract {
   public abstract Intent createIntent(Context context, Object obj);

   public SynchronousResult getSynchronousResult(Context context, Object obj) {
      Intrinsics.checkNotNullParameter(context, "context");
      return null;
   }

   public abstract Object parseResult(int i, Intent intent);

   public static final class SynchronousResult<T> {
      private final T value;

      public SynchronousResult(T t) {
         this.value = t;
      }

      public final T getValue() {
         return this.value;
      }
   }
}
