package app.contract;

import M2.d_2;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import p.a_2;

import v2.p_2;

import w2.C_2;
import w2.g_2;
import w2.m_2;

/**
 * Requests runtime permissions and yields a map from each permission to whether it was granted.
 */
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
      // Empty input is answered at once with C_2.d(), with no request launched.
      if (strArr.length == 0) {
         return new SynchronousResult(C_2.d());
      }
      int length = strArr.length;
      boolean allGranted = false;
      int i = 0;
      // Stops at the first permission whose check is nonzero. The method then returns null, so a
      // real request is launched.
      while (true) {
         if (i >= length) {
            allGranted = true;
            break;
         } else if (a_2.a(context, strArr[i]) != 0) {
            break;
         } else {
            i++;
         }
      }
      if (!allGranted) {
         return null;
      }
      int length2 = strArr.length;
      Map linkedHashMap = new LinkedHashMap(d_2.a(C_2.a(length2), 16));
      // Entries keep the input order, and each maps to TRUE.
      for (String permission : strArr) {
         v2.l_2 entry = p_2.a(permission, Boolean.TRUE);
         linkedHashMap.put(entry.c(), entry.d());
      }
      return new SynchronousResult(linkedHashMap);
   }

   public Map<String, Boolean> parseResult(int i, Intent intent) {
      // -1 is RESULT_OK. Any other code, a null Intent or a missing extra gives C_2.d().
      if (i != -1) {
         return C_2.d();
      }
      if (intent == null) {
         return C_2.d();
      }
      String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
      int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
      if (intArrayExtra == null || stringArrayExtra == null) {
         return C_2.d();
      }
      Collection arrayList = new ArrayList(intArrayExtra.length);
      for (int grantResult : intArrayExtra) {
         // Only 0 (PERMISSION_GRANTED) becomes true.
         arrayList.add(Boolean.valueOf(grantResult == 0));
      }
      // Names and grant results are paired by position.
      return C_2.j(m_2.J(g_2.p(stringArrayExtra), (Iterable) arrayList));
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
         // The action and extra key are the androidx ones; parseResult reads the same extra names
         // back.
         Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
               .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", strArr);
         Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
         return putExtra;
      }
   }
}
