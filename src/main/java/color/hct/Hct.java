/*
 * Models a color by CAM16 appearance attributes and converts between them and ARGB. fromInt runs
 * computeCam16 on a color to fill hue, chroma and the other attributes; toIntWithConditions runs
 * the model backwards to XYZ and then to ARGB. solveToInt looks for the ARGB with a requested hue,
 * chroma and L*. An outer binary search over chroma calls solveCamByChroma, which binary-searches
 * J for a color whose L* matches. Requests with too little chroma, an extreme L* or no solution
 * fall back to the grey of that L* from ColorMath.
 */
package color.hct;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.signum;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import colorspace.XyzConverter;

public class Hct {
  /**
   * The fields hold the attributes in the order computeCam16 produces them: lightness is J,
   * brightness Q, colorfulness M, saturation s, then the J*, a* and b* used by distance.
   */
  private final float hue;
  private final float chroma;
  private final float lightness;
  private final float brightness;
  private final float colorfulness;
  private final float saturation;
  private final float jStar;
  private final float aStar;
  private final float bStar;

  Hct(
      float hue,
      float chroma,
      float lightness,
      float brightness,
      float colorfulness,
      float saturation,
      float jStar,
      float aStar,
      float bStar) {
    this.hue = hue;
    this.chroma = chroma;
    this.lightness = lightness;
    this.brightness = brightness;
    this.colorfulness = colorfulness;
    this.saturation = saturation;
    this.jStar = jStar;
    this.aStar = aStar;
    this.bStar = bStar;
  }

  /**
   * 以給定的色相與色度二分搜尋 J，找出 L* 與 lstar 相符的顏色；找不到時回傳 null。
   */
  private static Hct solveCamByChroma(float hueDegrees, float chroma, float lstar) {
    float high = 100.0f;
    float bestdLStar = 1000.0f;
    float low = 0.0f;
    Hct answer = null;
    float bestdE = 1000.0f;
    // J is halved from [0, 100] until the interval is within 0.01, about 14 steps, since 100/2^14
    // is near 0.006. A step is accepted when its L* is within 0.2 of lstar and the round trip
    // through fromInt and fromJch stays within distance 1.0. Each later accepted step replaces the
    // earlier one.
    while (abs(low - high) > 0.01f) {
      float mid = low + (high - low) / 2;
      int argb = fromJch(mid, chroma, hueDegrees).toInt();
      float argbLStar = ColorMath.lStarFromInt(
          argb);
      float dLStar = abs(lstar - argbLStar);
      if (dLStar < 0.2f) {
        Hct solved = Hct.fromInt(argb);
        float dE = solved.distance(
            Hct.fromJch(solved.getLightness(), solved.getChroma(), hueDegrees));
        if (dE <= 1.0f) {
          bestdLStar = dLStar;
          answer = solved;
          bestdE = dE;
        }
      }
      // Leaves early only on an exact match; otherwise the loop runs until the interval closes.
      if (bestdLStar == 0.0f && bestdE == 0.0f) {
        break;
      }
      // A result darker than lstar raises low, so the next J is higher; otherwise high drops.
      if (argbLStar < lstar) {
        low = mid;
      } else {
        high = mid;
      }
    }
    return answer;
  }

  static Hct fromInt(int argb) {
    // j receives the seven attributes. hJstar first takes XYZ and then hue and chroma, so it needs
    // three slots.
    float[] j = new float[7];
    float[] hJstar = new float[3];
    computeCam16(argb, ResultInfo.DEFAULT, j, hJstar);
    float chroma = hJstar[1];
    return new Hct(hJstar[0], chroma, j[0], j[1], j[2], j[3], j[4], j[5], j[6]);
  }

  // hueChroma receives the XYZ of argb first and holds hue and chroma on return.
  static void computeCam16(
      int argb, ResultInfo result, float[] mJstar, float[] hueChroma) {
    ColorMath.xyzFromInt(argb, hueChroma);
    float[][] y = ColorMath.XYZ_TO_CAM16RGB;
    float rT = hueChroma[0] * y[0][0] + hueChroma[1] *
        y[0][1] + hueChroma[2] * y[0][2];
    float gT = hueChroma[0] * y[1][0] + hueChroma[1] *
        y[1][1] + hueChroma[2] * y[1][2];
    float bT = hueChroma[0] * y[2][0] + hueChroma[1] *
        y[2][1] + hueChroma[2] * y[2][2];
    float rD = result.getRgbD()[0] * rT;
    float gD = result.getRgbD()[1] * gT;
    float bD = result.getRgbD()[2] * bT;
    // Each channel is compressed by its magnitude and the sign is restored afterwards, so negative
    // channel values stay negative.
    float rAF = (float) pow(result.getFl() * abs(rD) / 100.0, 0.42);
    float gAF = (float) pow(result.getFl() * abs(gD) / 100.0, 0.42);
    float bAF =
        (float) pow(result.getFl() * abs(bD) / 100.0, 0.42);
    float rA = signum(rD) * 400.0f * rAF / (rAF + 27.13f);
    float gA = signum(gD) * 400.0f * gAF / (gAF + 27.13f);
    float bA = signum(bD) * 400.0f * bAF / (bAF + 27.13f);
    float a = (float) (11.0 * rA + -12.0 * gA + bA) / 11.0f;
    float b = (float) (rA + gA - 2.0 * bA) / 9.0f;
    float u = (20.0f * rA + 20.0f * gA + 21.0f * bA) / 20.0f;
    float p2 = (40.0f * rA + 20.0f * gA + bA) / 20.0f;
    float atan2 = (float) atan2(b, a);
    float atanDegrees = atan2 * 180.0f / (float) Math.PI;
    // atan2 yields degrees in (-180, 180], so a negative angle is moved into [0, 360); for
    // example, -90 becomes 270.
    if (atanDegrees < 0.0f) {
      atanDegrees += 360.0f;
    } else if (atanDegrees >= 360.0f) {
      atanDegrees -= 360.0f;
    }
    float hueRadians = atanDegrees * (float) Math.PI / 180.0f;
    float ac = p2 * result.getNbb();
    float j = 100.0f * (float) pow(ac /
        result.getAw(), result.getC() * result.getZ());
    float q = 4.0f / result.getC() * (float) sqrt(j /
        100.0f) * (result.getAw() + 4.0f) * result.getFlRoot();
    float huePrime = atanDegrees < 20.14 ? atanDegrees + 360 : atanDegrees;
    float eHue = 0.25f * (float)
        (cos(huePrime * Math.PI / 180.0 + 2.0) + 3.8);
    float p1 = eHue * (50000.0f / 13.0f) * result.getNc() * result.getNcb();
    float t =
        p1 * (float) sqrt(a * a + b * b) / (u + 0.305f);
    float alpha = (float) pow(t, 0.9) * (float) pow(1.64 -
        pow(0.29, result.getN()), 0.73);
    float c = (float) sqrt(j / 100.0) * alpha;
    float m = c * result.getFlRoot();
    float s = 50.0f * (float) sqrt((alpha * result.getC()) /
        (result.getAw() + 4.0f));
    float jstar = (1.0f + 100.0f * 0.007f) * j / (1.0f + 0.007f * j);
    float mstar = 43.85965f * (float) log(1.0f + 0.0228f * m);
    float astar = mstar * (float) cos(hueRadians);
    float bstar = mstar * (float) sin(hueRadians);
    hueChroma[0] = atanDegrees;
    hueChroma[1] = c;
    // mJstar may be null when only hue and chroma are wanted; otherwise it needs at least seven
    // entries.
    if (mJstar != null) {
      mJstar[0] = j;
      mJstar[1] = q;
      mJstar[2] = m;
      mJstar[3] = s;
      mJstar[4] = jstar;
      mJstar[5] = astar;
      mJstar[6] = bstar;
    }
  }

  private static Hct fromJch(float j, float chroma, float hue) {
    return fromJchWithConditions(j, chroma, hue, ResultInfo.DEFAULT);
  }

  /**
   * Derives Q, M, s, J*, a* and b* from J, chroma and hue directly under the given conditions,
   * without converting through ARGB.
   */
  private static Hct fromJchWithConditions(float j, float chroma, float hue, ResultInfo result) {
    float q = (4.0f / result.getC()) * (float) sqrt(j /
        100.0) * (result.getAw() + 4.0f) * result.getFlRoot();
    float m = chroma * result.getFlRoot();
    float s = (float) sqrt(chroma
        / (float) sqrt(j / 100.0) * result.getC() / (result.getAw() + 4.0f)) * 50.0f;
    float jstar = (1.0f + 100.0f * 0.007f) * j / (1.0f + 0.007f * j);
    float mstar = 43.85965f * (float) log(1.0
        + 0.0228 * m);
    double huetmp = (float) Math.PI * hue / 180.0f;
    float astar = mstar * (float) cos(huetmp);
    float bstar = mstar * (float) sin(huetmp);
    return new Hct(hue, chroma, j, q, m, s, jstar, astar, bstar);
  }

  public static int solveToInt(float hue, float chroma, float lstar) {
    return solveToIntWithConditions(hue, chroma, lstar, ResultInfo.DEFAULT);
  }

  static int solveToIntWithConditions(float hueDegrees, float chroma, float lstar, ResultInfo result) {
    // Returns the grey of lstar when chroma is below 1, or when lstar rounds to 0 or less or to
    // 100 or more. For example, lstar 99.6 rounds to 100 and takes this path.
    if (chroma < 1.0 || Math.round(lstar) <= 0.0 || Math.round(lstar) >= 100.0) {
      return ColorMath.intFromLStar(lstar);
    }
    // Hue is clamped to [0, 360], so -10 becomes 0.
    hueDegrees = (hueDegrees < 0.0f) ? 0.0f : min(360.0f, hueDegrees);
    float answer = chroma;
    float upperBound = chroma;
    float lowerBound = 0.0f;
    boolean answerFound = true;
    Hct availableHct = null;
    // The requested chroma is tried first and returned if it solves; otherwise the search looks in
    // [0, chroma] for the largest chroma that still solves. If chroma 40 fails, 20 is tried next.
    // If 20 solves, lowerBound becomes 20 and 30 is tried, and so on until the bounds are less
    // than 0.4 apart.
    while (abs(lowerBound - upperBound) >= 0.4f) {
      Hct hct = solveCamByChroma(hueDegrees, answer, lstar);
      if (answerFound) {
        if (hct != null) {
          return hct.toIntWithConditions(result);
        } else {
          answer = lowerBound + (upperBound - lowerBound) / 2;
          answerFound = false;
        }
      } else if (hct == null) {
        upperBound = answer;
      } else {
        lowerBound = answer;
        availableHct = hct;
      }
      answer = lowerBound + (upperBound - lowerBound) / 2;
    }
    // No chroma in the range solved, so the result falls back to grey.
    if (availableHct == null) {
      return ColorMath.intFromLStar(lstar);
    }
    return availableHct.toIntWithConditions(result);
  }

  /**
   * Takes the Euclidean distance of J*, a* and b*, then compresses it. A raw distance of 1 gives
   * 1.41, and 10 gives about 6.0.
   */
  float distance(Hct other) {
    float dJ = this.getJStar() - other.getJStar();
    float dA = this.getAStar() - other.getAStar();
    float dB = this.getBStar() - other.getBStar();
    double dEPrime =
        sqrt((double) (dJ * dJ + dA * dA + dB * dB));
    double dE = 1.41 * pow(dEPrime, 0.63);
    return (float) dE;
  }

  float getAStar() {
    return aStar;
  }

  float getBStar() {
    return bStar;
  }

  float getChroma() {
    return chroma;
  }

  float getHue() {
    return hue;
  }

  float getLightness() {
    return lightness;
  }

  float getJStar() {
    return jStar;
  }

  int toIntWithConditions(ResultInfo result) {
    // alpha is 0 when chroma or J is 0, which avoids dividing by sqrt(0).
    float alpha = (this.getChroma() == 0.0f || this.getLightness() == 0.0f)
        ? 0.0f
        : this.getChroma() / (float) sqrt(this.getLightness() / 100.0);
    float t = (float) pow(alpha / pow(1.64 - pow(0.29, result.getN()), 0.73),
        1.0 / 0.9);
    double hueRadians = this.getHue() * (float) Math.PI / 180.0f;
    float eHue = 0.25f * (float)
        (cos(hueRadians + 2.0) + 3.8);
    // Inverts the J formula of computeCam16 to recover the achromatic response.
    float ac = result.getAw() * (float) pow(this
        .getLightness() / 100.0, 1.0 / result.getC() / result.getZ());
    float p1 = eHue * (50000.0f / 13.0f) * result.getNc() * result.getNcb();
    float p2 = ac / result.getNbb();
    double hSin = sin(hueRadians);
    double hCos = cos(hueRadians);
    float gamma = 23.0f * (p2 + 0.305f) * t / (23.0f * p1 + 11.0f * t
        * (float) hCos + 108.0f * t * (float) hSin);
    float a = (float) hCos * gamma;
    float b = (float) hSin * gamma;
    float rA = (460.0f * p2 + 451.0f * a + 288.0f *
        b) / 1403.0f;
    float gA = (460.0f * p2 - 891.0f * a - 261.0f *
        b) / 1403.0f;
    float bA = (460.0f * p2 - 220.0f * a - 6300.0f *
        b) / 1403.0f;
    // max(0, ...) keeps the base non-negative when a channel's magnitude exceeds 400, so pow never
    // gets a negative base.
    float rCBase = (float) max(0.0, (27.13 * abs(rA)) / (400.0 - abs(rA)));
    float rC = signum(rA) * (100.0f / result.getFl()) * (float) pow(
        rCBase, 1.0 / 0.42);
    float gCBase = (float) max(0.0, (27.13 * abs(gA)) / (400.0 - abs(gA)));
    float gC = signum(gA) * (100.0f / result.getFl()) * (float) pow(
        gCBase, 1.0 / 0.42);
    float bCBase = (float) max(0.0, (27.13 * abs(bA)) / (400.0 - abs(bA)));
    float bC = signum(bA) * (100.0f / result.getFl()) * (float) pow(
        bCBase, 1.0 / 0.42);
    // Undoes the per-channel factor that computeCam16 applied, then maps back to XYZ for
    // XyzConverter.
    float rF = rC / result.getRgbD()[0];
    float gF = gC / result.getRgbD()[1];
    float bF = bC / result.getRgbD()[2];
    float[][] matrix = ColorMath.CAM16RGB_TO_XYZ;
    float x = rF * matrix[0][0] + gF * matrix[0][1] + bF *
        matrix[0][2];
    float y = rF * matrix[1][0] + gF * matrix[1][1] + bF *
        matrix[1][2];
    float z = rF * matrix[2][0] + gF * matrix[2][1] + bF *
        matrix[2][2];
    return XyzConverter.toArgb(x, y, z);
  }

  int toInt() {
    return toIntWithConditions(ResultInfo.DEFAULT);
  }
}
