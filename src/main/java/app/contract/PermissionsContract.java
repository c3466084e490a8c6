/*
 * Builds the platform permission-request Intent for an array of permission names, and turns its
 * result back into a map from each permission to a granted flag. getSynchronousResult lets a
 * caller skip the launch. It returns an all-true map when every permission is already granted and
 * null otherwise, and on null the caller must launch the Intent from createIntent. parseResult
 * reads the two result extras and pairs names with grant codes by position.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class PermissionsContract extends ResultContract {

   public static final PermissionsContract.Companion Companion = new PermissionsContract.Companion();

   public Intent createIntentForPermissions(Context context, String[] strArr) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(strArr, "input");
      return Companion.buildRequestIntent(strArr);
   }

   public ResultContract.SynchronousResult checkPermissionsSync(Context context, String[] strArr) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(strArr, "input");
      // Empty input is answered at once with MapsKt.emptyMap(), with no request launched.
      if (strArr.length == 0) {
         return new SynchronousResult(MapsKt.emptyMap());
      }
      int length = strArr.length;
      // The loop stops at the first permission whose check is not 0 (granted). allGranted becomes
      // true only when the index runs past the last element.
      boolean allGranted = false;
      int i = 0;
      while (true) {
         if (i >= length) {
            allGranted = true;
            break;
         } else if (ContextCompat.checkSelfPermission(context, strArr[i]) != 0) {
            break;
         } else {
            i++;
         }
      }
      if (!allGranted) {
         // null means there is no immediate answer, so the request has to be launched.
         return null;
      }
      int length2 = strArr.length;
      // The capacity comes from mapCapacity and is never below 16. LinkedHashMap keeps the input
      // order, and duplicate names collapse into one entry.
      Map linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(length2), 16));
      for (String permission : strArr) {
         Pair entry = TuplesKt.to(permission, Boolean.TRUE);
         linkedHashMap.put(entry.getFirst(), entry.getSecond());
      }
      return new SynchronousResult(linkedHashMap);
   }

   public Map<String, Boolean> parseResult(int i, Intent intent) {
      // -1 is RESULT_OK. Any other code, a null Intent or a missing extra gives MapsKt.emptyMap().
      if (i != -1) {
         return MapsKt.emptyMap();
      }
      if (intent == null) {
         return MapsKt.emptyMap();
      }
      String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
      int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
      if (intArrayExtra == null || stringArrayExtra == null) {
         return MapsKt.emptyMap();
      }
      // Each grant code becomes true only when it equals 0. Any other code, such as -1, becomes
      // false.
      Collection arrayList = new ArrayList(intArrayExtra.length);
      for (int grantResult : intArrayExtra) {
         arrayList.add(Boolean.valueOf(grantResult == 0));
      }
      // zip stops at the shorter list, so names [A, B] with results [0, -1] give {A=true,
      // B=false}, and any extra name or result is dropped. Null names are removed before pairing,
      // so each remaining name pairs with the result at its new position.
      return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(stringArrayExtra), (Iterable) arrayList));
   }

   @Override
   public ResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
      return checkPermissionsSync(context, (String[]) input);
   }

   public Intent createIntent(Context context, Object input) {
      return createIntentForPermissions(context, (String[])input);
   }

   public static final class Companion {
      private Companion() {
      }

      public final Intent buildRequestIntent(String[] strArr) {
         Intrinsics.checkNotNullParameter(strArr, "input");
         // The permissions array goes into the same extra key that parseResult later reads the
         // names back from.
         Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
               .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", strArr);
         Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
         return putExtra;
      }
   }
}
